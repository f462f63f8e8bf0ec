package jp.evvetro.android.logger

import android.content.Context
import android.text.TextUtils

/**
 * 位置情報詳細ログに送信するためのPrefStoreラッパー
 */
object LocationParamStore {

    fun getLocationParam(context: Context): String? {
        return PrefStore.getValue(
                context, "tccm_logs.cfg", "vl_detail_loc_param"
        )
    }

    /**
     * Appends one record "lat_lon_alt_seconds" to the stored list, with records separated by "|".
     * createDate is in ms and is kept as whole seconds, e.g. 1234567 -> 1234.
     */
    fun saveLocation(context: Context, latitude: Double, longitude: Double, altitude: Double, createDate: Long) {
        val targetStr = StringBuilder()
        val currentValue = getLocationParam(context)
        if (!TextUtils.isEmpty(currentValue)) {
            targetStr.append(currentValue)
                    .append("|")
        }
        targetStr.append(latitude).append("_")
                .append(longitude).append("_")
                .append(altitude).append("_")
                .append(createDate / 1000)
        PrefStore.putValue(
                context, "tccm_logs.cfg", "vl_detail_loc_param",
                targetStr.toString()
        )
    }

    /**
     * Returns all accumulated records and clears them, so each record is read once. The result is
     * null if nothing was stored.
     */
    fun popLocationParam(context: Context): String? {
        val currentParam = getLocationParam(context)
        PrefStore.removeValue(
                context, "tccm_logs.cfg", "vl_detail_loc_param"
        )
        return currentParam
    }
}
