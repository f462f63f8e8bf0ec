package jp.evvetro.android

import android.content.Context

import jp.evvetro.android.tasks.PPSdkApiReceiver

/**
 * ジオエリア受信リスナー
 */
abstract class PPGeoAreaListener : PPSdkApiReceiver() {

    /**
     * @param context  the context
     * @param geoAreaResult  the area entered, with its tags
     */
    abstract override fun onGeoAreaAt(context: Context, geoAreaResult: PPGeoAreaResult?)

    /**
     * @param context  the context
     * @param geoAreaResult  the area left
     */
    abstract override fun onGeoAreaLeft(context: Context, geoAreaResult: PPGeoAreaResult?)

    /**
     * @param context  the context
     * @param geoAreaResult  the area the device is inside of (inside push)
     */
    abstract override fun onGeoAreaInside(context: Context, geoAreaResult: PPGeoAreaResult?)
}
