/*
 * Builds a service-start iBeacon log whose extra parameters are a fixed proximity value plus the
 * OS version and device model, appended when buildUrl runs.
 */
package jp.evvetro.android.log

import android.content.Context

/**
 * サービス開始時のiBeacon近接情報をサーバーに送信するログクラス
 */
class IBeaconProximityEntity(context: Context) : LogBaseEntity(context) {
    override val type: String
        get() = "ibeacon_proximity"

    /**
     * ログの符号化文字列の生成
     */
    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_proximity", "servicestart")
        queryBuilder.appendQueryParameter("cp_os", getPlatform())
        queryBuilder.appendQueryParameter("cp_ter", getTerminal())
    }

    companion object
}
