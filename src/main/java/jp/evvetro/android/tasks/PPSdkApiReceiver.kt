/*
 * Receives SDK broadcasts, keeps only intents that name this app's package and carry a non-empty
 * action, then routes by action string to one private handler per event family (beacon, beacon
 * tag, Wi-Fi, Wi-Fi tag, geo area), or passes the extras straight to onErrorCause. Each handler
 * walks every key of the extras bundle. For each key it recognises, it reads the visit or result
 * object and calls the matching open callback, whose default body is empty, so a subclass
 * overrides only the events it needs. Tag arrive events and at/inside geo-area events first attach
 * a copy of the received object to its tags as their parent. Any exception raised during this work
 * ends processing of that broadcast and is logged by onReceive.
 */
package jp.evvetro.android.tasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import jp.evvetro.android.PPGeoAreaResult
import jp.evvetro.android.PPWifiTagVisit
import jp.evvetro.android.PPWifiVisit
import jp.evvetro.android.PPiBeaconTagVisit
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.util.SerializationUtil

public abstract class PPSdkApiReceiver : BroadcastReceiver() {
    /**
     * Both arguments are nullable in this override, and a null in either one ends handling with no
     * log.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            if (intent == null || context == null) {
                return
            }
            // Only intents addressed to this app. The sender is not checked here: the app declares
            // its receivers unexported, which keeps other apps' broadcasts out.
            if (intent.`package` == null || context.packageName != intent.`package`) {
                return
            }

            val action = intent.action
            if (TextUtils.isEmpty(action)) {
                return
            }
            LogUtil.logContext(context)
            // An action that matches no branch produces no callback. Each branch asserts that
            // extras is non-null, so a broadcast without extras throws NullPointerException, which
            // the catch below logs.
            when (action) {
                "jp.evvetro.android.BEACON" -> actBeacon(context, intent.extras!!)
                "jp.evvetro.android.BEACON_TAG" -> actBeaconTag(context, intent.extras!!)
                "jp.evvetro.android.WIFI" -> actWifi(context, intent.extras!!)
                "jp.evvetro.android.WIFI_TAG" -> actWifiTag(context, intent.extras!!)
                "jp.evvetro.android.ERROR_CAUSE" -> onErrorCause(context, intent.extras!!)
                "jp.evvetro.android.GEOAREA" -> actGeoArea(context, intent.extras!!)
            }
        } catch (e: Exception) {
            // This single catch covers all handlers, and none of them catches per key, so an
            // exception thrown for one key also skips every key not yet visited in that bundle.
            LogUtil.logException("[PPSdkApiReceiver][onReceive] : " + e.message, e)
        }

    }

    /**
     * The visit, sighting and depart callbacks take non-null objects because their handlers throw
     * before calling them when the extra is missing.
     */
    open fun onBeaconSighting(context: Context, visit: PPiBeaconVisit) {}

    open fun onBeaconArrive(context: Context, visit: PPiBeaconVisit) {}

    open fun onBeaconDepart(context: Context, visit: PPiBeaconVisit) {}

    open fun onWifiSighting(context: Context, visit: PPWifiVisit) {}

    open fun onWifiArrive(context: Context, visit: PPWifiVisit) {}

    open fun onWifiDepart(context: Context, visit: PPWifiVisit) {}

    open fun onBeaconTagSighting(context: Context, visit: PPiBeaconTagVisit) {}

    /**
     * This parameter is nullable because the arrive branch passes on whatever the safe cast
     * produced, including null.
     */
    open fun onBeaconTagArrive(context: Context, visit: PPiBeaconTagVisit?) {}

    open fun onBeaconTagDepart(context: Context, visit: PPiBeaconTagVisit) {}

    open fun onWifiTagSighting(context: Context, visit: PPWifiTagVisit) {}

    open fun onWifiTagArrive(context: Context, visit: PPWifiTagVisit?) {}

    open fun onWifiTagDepart(context: Context, visit: PPWifiTagVisit) {}

    open fun onGeoAreaAt(context: Context, geoAreaResult: PPGeoAreaResult?) {}

    open fun onGeoAreaInside(context: Context, geoAreaResult: PPGeoAreaResult?) {}

    open fun onGeoAreaLeft(context: Context, geoAreaResult: PPGeoAreaResult?) {}

    /**
     * Receives the raw bundle unparsed; interpreting its keys is left to the override.
     */
    open fun onErrorCause(context: Context, extras: Bundle) {}

    private fun actWifiTag(context: Context, extras: Bundle): Unit {
        // Every key is checked, so a bundle with several recognised keys fires one callback per
        // key. Unrecognised keys are ignored.
        for (key in extras.keySet()) {
            when (key) {
                "ppsdk_action_wifi_tag_visit" -> {
                    // `as?` gives null when the key's value is absent or of another type, and the
                    // elvis turns that into an exception handled in onReceive.
                    val pPWifiVisit = extras.get(key) as? PPWifiTagVisit
                            ?: throw NullPointerException()
                    onWifiTagSighting(context, pPWifiVisit)
                }
                "ppsdk_action_wifi_tag_arrive" -> {
                    val pPWifiVisit = extras.get(key) as? PPWifiTagVisit
                    // The copy step runs only when both the visit and its tag are present;
                    // otherwise the visit, or null, goes to the callback unchanged.
                    if (pPWifiVisit?.getPpWifiTag() != null) {
                        // The tag keeps a deep copy of the visit as its parent
                        try {
                            // The copy is taken before the parent link is set on the received
                            // visit, so it reflects the visit as it arrived.
                            val visit = SerializationUtil.deepCopy(pPWifiVisit) as PPWifiTagVisit
                            pPWifiVisit.getPpWifiTag().setParentWifiTagVisit(visit)
                        } catch (e: Exception) {
                            // A failed copy is only printed. The callback below still runs, and
                            // the tag then has no parent link set here.
                            e.printStackTrace()
                        }

                    }
                    onWifiTagArrive(context, pPWifiVisit)
                }
                "ppsdk_action_wifi_tag_depart" -> {
                    val pPWifiVisit = extras.get(key) as? PPWifiTagVisit
                            ?: throw NullPointerException()
                    onWifiTagDepart(context, pPWifiVisit)
                }
            }
        }
    }

    private fun actWifi(context: Context, extras: Bundle): Unit {
        for (key in extras.keySet()) {
            when (key) {
                "ppsdk_action_wifi_visit" -> {
                    // All three Wi-Fi events require a PPWifiVisit value; none of them is passed
                    // on as null.
                    val pPWifiVisit = extras.get(key) as? PPWifiVisit ?: throw NullPointerException()
                    onWifiSighting(context, pPWifiVisit)
                }
                "ppsdk_action_wifi_arrive" -> {
                    val pPWifiVisit = extras.get(key) as? PPWifiVisit ?: throw NullPointerException()
                    onWifiArrive(context, pPWifiVisit)
                }
                "ppsdk_action_wifi_depart" -> {
                    val pPWifiVisit = extras.get(key) as? PPWifiVisit ?: throw NullPointerException()
                    onWifiDepart(context, pPWifiVisit)
                }
            }
        }
    }

    private fun actBeacon(context: Context, extras: Bundle): Unit {
        for (key in extras.keySet()) {
            when (key) {
                "ppsdk_action_beacon_visit" -> {
                    // As in actWifi, a missing or mistyped beacon visit throws instead of reaching
                    // the callback.
                    val pPiBeaconVisit = extras.get(key) as? PPiBeaconVisit
                            ?: throw NullPointerException()
                    onBeaconSighting(context, pPiBeaconVisit)
                }
                "ppsdk_action_beacon_arrive" -> {
                    val pPiBeaconVisit = extras.get(key) as? PPiBeaconVisit
                            ?: throw NullPointerException()
                    onBeaconArrive(context, pPiBeaconVisit)
                }
                "ppsdk_action_beacon_depart" -> {
                    val pPiBeaconVisit = extras.get(key) as? PPiBeaconVisit
                            ?: throw NullPointerException()
                    onBeaconDepart(context, pPiBeaconVisit)
                }
            }
        }
    }

    private fun actBeaconTag(context: Context, extras: Bundle): Unit {
        for (key in extras.keySet()) {
            when (key) {
                "ppsdk_action_beacon_tag_visit" -> {
                    val beaconTagvisit = extras.get(key) as? PPiBeaconTagVisit
                            ?: throw NullPointerException()
                    onBeaconTagSighting(context, beaconTagvisit)
                }
                "ppsdk_action_beacon_tag_arrive" -> {
                    val beaconTagVisit = extras.get(key) as? PPiBeaconTagVisit
                    // Mirrors the Wi-Fi tag arrive path: copy only when the tag exists, and call
                    // the callback in every case.
                    if (beaconTagVisit?.pPiBeaconTag != null) {
                        // The tag keeps a deep copy of the visit as its parent
                        try {
                            val beaconTagVisit2 = SerializationUtil.deepCopy(beaconTagVisit) as PPiBeaconTagVisit
                            beaconTagVisit.pPiBeaconTag.setParentBeaconTagVisit(beaconTagVisit2)
                        } catch (e: Exception) {
                            // As on the Wi-Fi path, a copy failure is printed and the arrive
                            // callback still receives the visit.
                            e.printStackTrace()
                        }

                    }
                    onBeaconTagArrive(context, beaconTagVisit)
                }
                "ppsdk_action_beacon_tag_depart" -> {
                    val beaconTagVisit = extras.get(key) as? PPiBeaconTagVisit
                            ?: throw NullPointerException()
                    onBeaconTagDepart(context, beaconTagVisit)
                }
            }
        }
    }

    private fun actGeoArea(context: Context, extras: Bundle){
        for (key in extras.keySet()) {
            // The cast runs for every key before the action is matched, so a key whose value is
            // not a PPGeoAreaResult yields null here.
            val pPGeoAreaResult = extras.get(key) as? PPGeoAreaResult

            when (key) {
                "ppsdk_action_geo_area_at" -> {
                    if(pPGeoAreaResult?.ppGeoArea != null){
                        // The copy is made by writing the result to a parcel and rebuilding it
                        // through CREATOR. This is outside any try, so a failure here skips the
                        // callback and aborts the broadcast.
                        val copied:PPGeoAreaResult = PPGeoAreaResult.CREATOR.createFromParcel(SerializationUtil.toParcel(pPGeoAreaResult!!));
                        // Every tag of the area receives the same copied instance as its parent.
                        for(tag in pPGeoAreaResult!!.ppGeoArea.tags){
                            tag.setParentGeoAreaResult(copied);
                        }
                    }
                    onGeoAreaAt(context, pPGeoAreaResult);
                }
                "ppsdk_action_geo_area_inside" -> {
                    if(pPGeoAreaResult?.ppGeoArea != null){
                        val copied:PPGeoAreaResult = PPGeoAreaResult.CREATOR.createFromParcel(SerializationUtil.toParcel(pPGeoAreaResult!!));
                        for(tag in pPGeoAreaResult!!.ppGeoArea.tags){
                            tag.setParentGeoAreaResult(copied);
                        }
                    }
                    onGeoAreaInside(context, pPGeoAreaResult);
                }
                "ppsdk_action_geo_area_left" -> {
                    // No copy is made for a departure, and the result is passed on even when it is
                    // null.
                    onGeoAreaLeft(context, pPGeoAreaResult);
                }
            }
        }
    }

}
