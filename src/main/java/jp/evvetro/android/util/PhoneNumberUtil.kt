package jp.evvetro.android.util

import android.text.TextUtils

object PhoneNumberUtil {

    /**
     * 電話番号かどうかを判定
     * nullまたは空の場合はfalse
     * 11桁を超えたらfalse
     * 数値以外が入ったらfalse
     * @param phone 電話番号
     * @return true : 電話番号  false : 電話番号以外
     */
    fun isPhoneNumber(phone: String?): Boolean {
        var ret = false

        // null、または空はfalse
        if (phone != null && phone.isNotEmpty()) {
            // 11桁を超えたらfalse
            if (phone.length <= 11) {
                // 数字以外が入っていたらfalse
                ret = TextUtils.isDigitsOnly(phone)
            }
        }
        return ret
    }
}
