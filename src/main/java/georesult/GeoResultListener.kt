/*
 * Base receiver that unpacks a geo result from its broadcast and passes it to onGeoResult, which
 * subclasses override; the default ignores it.
 */
package georesult

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.co.evvetro.ppsdk.geo.PPGEOResult

/**
 * The app's receiver of geo results: a subclass declared in the manifest as a receiver gets each
 * result that the core detects, sent to it by its class name (extra EXTRA_GEO_RESULT).
 */
open class GeoResultListener : BroadcastReceiver() {

    /**
     * Returns whether the app handled the result.
     */
    open fun onGeoResult(result: PPGEOResult): Boolean = false

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra, or one that isn't a PPGEOResult, ends here without calling onGeoResult.
        val result = intent.getSerializableExtra(EXTRA_GEO_RESULT) as? PPGEOResult ?: return
        onGeoResult(result)
    }

    companion object {
        const val EXTRA_GEO_RESULT = "geo_result"
    }
}
