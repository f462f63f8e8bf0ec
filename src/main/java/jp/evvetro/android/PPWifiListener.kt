package jp.evvetro.android

import android.content.Context

import jp.evvetro.android.tasks.PPSdkApiReceiver

/**
 * Wifi受信リスナー
 */
@Deprecated(message = "")
abstract class PPWifiListener : PPSdkApiReceiver() {

    /**
     * @param context  the context
     * @param ppWifiVisit  the pp wifi visit
     */
    abstract override fun onWifiSighting(context: Context, ppWifiVisit: PPWifiVisit)

    /**
     * @param context  the context
     * @param ppWifiVisit  the pp wifi visit
     */
    abstract override fun onWifiArrive(context: Context, ppWifiVisit: PPWifiVisit)

    /**
     * @param context  the context
     * @param ppWifiVisit  the pp wifi visit
     */
    abstract override fun onWifiDepart(context: Context, ppWifiVisit: PPWifiVisit)

    /**
     * @param context  the context
     * @param ppWifiTagVisit  the pp wifi tag visit
     */
    abstract override fun onWifiTagSighting(context: Context, ppWifiTagVisit: PPWifiTagVisit)

    /**
     * @param context  the context
     * @param ppWifiTagVisit  the pp wifi tag visit
     */
    abstract override fun onWifiTagArrive(context: Context, ppWifiTagVisit: PPWifiTagVisit?)

    /**
     * @param context  the context
     * @param ppWifiTagVisit  the pp wifi tag visit
     */
    abstract override fun onWifiTagDepart(context: Context, ppWifiTagVisit: PPWifiTagVisit)
}
