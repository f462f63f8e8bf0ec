/*
 * Rotates the leading hex digit of a string down by 7, modulo 16, and leaves the rest of the
 * string unchanged.
 */
package jp.evvetro.android.logger.device

object HexDigitShifter {
    /**
     * 先頭の1文字に対して特定の値に7を引いてから文字列に格納し、
     * 残りの文字と結合して返す
     *
     * @param str 変換対象の文字列
     * @return 変換後の文字列
     */
    fun shiftFirstDigit(str: String): String {
        val firstDigit = str.substring(0, 1)
        val firstDigitVal = Integer.parseInt(firstDigit, 16)
        // Masking wraps negative results: '3' gives -4, which masks to 12 and is written as
        // lowercase 'c'.
        val newfirstDigitVal = Integer.toHexString(firstDigitVal - 7 and 0x0F)
        val remainingString = str.substring(1)
        return newfirstDigitVal + remainingString
    }
}
