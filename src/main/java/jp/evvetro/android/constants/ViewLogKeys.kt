/*
 * Holds three view-log key strings in one array whose elements callers can still reassign.
 */
package jp.evvetro.android.constants

object ViewLogKeys {
    val keys: Array<String> = arrayOf("vl_user", "vl_area", "vl_error")
}
