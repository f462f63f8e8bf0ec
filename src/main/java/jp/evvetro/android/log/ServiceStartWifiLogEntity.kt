/*
 * Builds a service-start Wi-Fi entry that reuses the "wifi_proximity" type but fixes cp_proximity
 * to "servicestart_wifi" and adds platform and terminal fields.
 */
package jp.evvetro.android.log

import android.content.Context

/**
 * サービス開始時のWIFIログエンティティクラス定義
 *
 */
class ServiceStartWifiLogEntity(context: Context) : LogBaseEntity(context) {

    override val type: String
        get() = "wifi_proximity"

    override fun appendExtraParams() {
        queryBuilder.appendQueryParameter("cp_proximity", "servicestart_wifi")
        queryBuilder.appendQueryParameter("cp_os", getPlatform())
        queryBuilder.appendQueryParameter("cp_ter",getTerminal())
    }

    companion object
}
