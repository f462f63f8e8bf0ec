/*
 * Converts bytes to a lowercase hex string of exactly two characters per byte.
 */
package jp.evvetro.android.util

import java.util.Locale

internal object HexUtil {
    fun bytesToHex(data: ByteArray): String {
        val builder = StringBuilder(data.size * 2)
        for (b in data) {
            var s = Integer.toHexString(b.toInt())
            // toHexString neither pads nor drops the sign: 10 gives "a", padded to "0a", while -1
            // gives "ffffffff", cut to "ff".
            if (s.length == 1) {
                builder.append("0")
            } else if (s.length == 8) {
                s = s.substring(6)
            }
            builder.append(s)
        }
        return builder.toString().lowercase(Locale.getDefault())
    }
}
