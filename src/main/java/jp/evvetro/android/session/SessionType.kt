/*
 * Lists the session sources with fixed integer codes; fromCode maps a stored code back to its
 * constant and returns null for any other value.
 */
package jp.evvetro.android.session

enum class SessionType(val code: Int) {
    IBEACON(1),
    PPBEACON(2),
    GEOAREA(11),
    WIFI(21);

    companion object SessionTypeLookup {
        fun fromCode(code: Int): SessionType? {
            return when (code) {
                1 -> IBEACON
                2 -> PPBEACON
                11 -> GEOAREA
                21 -> WIFI
                else -> null
            }
        }
    }
}
