package jp.jalvedor.android.common

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.internal.play_billing.zzb
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import g.n_2
import java.util.ArrayList
import java.util.Date
import offline.OfflineTilesFragment
import org.json.JSONObject
import preferences.AppPreferences
import route.RouteFragment
import settings.AreaFragment
import settings.CountryFragment
import settings.LanguageFragment
import settings.WebFragment
import station.StationContentFragment
import stop.StopFragment
import tiles.OfflineTileStore
import upgrade.UpgradeFragment

class MainActivity : n_2() {
    var bottomSheet: BottomSheetBehavior<*>? = null
    var confirmLayout: LinearLayout? = null
    var confirmTitleView: TextView? = null
    var confirmMessageView: TextView? = null
    var menuButton: ImageButton? = null
    var leftButton: Button? = null
    var rightButton: Button? = null
    var headerLayout: LinearLayout? = null
    var iconView: ImageView? = null
    var drawerHeaderTitle: TextView? = null
    var logoView: ImageView? = null
    var firebaseAnalytics: FirebaseAnalytics? = null
    var common: U0.j_2? = null
    var appSettings: OfflineTileStore? = null
    var billingClient: U0.d_2? = null
    var rewardedAd: RewardedAd? = null
    var subtitleView: TextView? = null
    var currentDataset: String? = null
    var lastLocation: Location? = null
    var contentLayout: LinearLayout? = null
    var lastDate: Date? = null
    var statusView: TextView? = null
    var footerLayout: LinearLayout? = null
    var bottomSheetBehavior2: BottomSheetBehavior<*>? = null
    var items: ArrayList<*>? = null
    val handler: Handler

    fun setToolBarTitle(title: String, tag: String) {
        Log.d("MainActivity", String.format("setToolBarTitle title=%s tag=%s", title, tag))

        val stationContentFragment: StationContentFragment? = getStationContentFragment()
        val stopFragment: StopFragment? = getStopFragment()
        val webFragment: WebFragment? = getWebFragment()
        val countryFragment: CountryFragment? = getCountryFragment()
        val areaFragment: AreaFragment? = getAreaFragment()
        val languageFragment: LanguageFragment? = getLanguageFragment()
        val upgradeFragment: UpgradeFragment? = getUpgradeFragment()
        val routeFragment: RouteFragment? = getRouteFragment()
        val offlineTilesFragment: OfflineTilesFragment? = getOfflineFragment()

        // every tag comparison requires common to be set
        fun isTag(fragmentTag: String): Boolean {
            common!!
            return fragmentTag == tag
        }

        var bHiddenSetTitle = false
        // Only the first fragment found in this order decides. If it is shown and the tag is not
        // its own, the title change is refused, so a detail screen keeps its title.
        if (stopFragment != null) {
            bHiddenSetTitle = !isTag("fr_stop_tag")
        } else if (stationContentFragment != null) {
            bHiddenSetTitle = !isTag("fr_station_content_tag")
        } else if (webFragment != null) {
            bHiddenSetTitle = !isTag("fr_web_tag")
        } else if (upgradeFragment != null) {
            bHiddenSetTitle = !isTag("fr_upgrade_tag")
        } else if (countryFragment != null) {
            bHiddenSetTitle = !isTag("fr_country_tag")
        } else if (areaFragment != null) {
            bHiddenSetTitle = !isTag("fr_area_tag")
        } else if (languageFragment != null) {
            bHiddenSetTitle = !isTag("fr_language_tag")
        } else if (offlineTilesFragment != null) {
            bHiddenSetTitle = !isTag("fr_offline_tag")
        }

        // When none of the listed fragments is present, the title is always accepted.
        if (bHiddenSetTitle) {
            Log.d("MainActivity", String.format("setToolBarTitle set title denyed"))
            return
        }

        Log.d("MainActivity", String.format("setToolBarTitle set title accepted"))
        drawerHeaderTitle!!.setText(title)

        val isFlagVisible = isTag("fr_surface_tag") ||
            isTag("fr_tile_tag") ||
            isTag("fr_area_tag") ||
            isTag("fr_route_result_tag") ||
            isTag("fr_transit_result_tag") ||
            isTag("fr_transit_content_tag")

        if (isFlagVisible) {
            iconView!!.setVisibility(View.VISIBLE)
            // A null map leaves the icon visible but keeps whatever image it last showed.
            val mHashMap = common!!.h()
            if (mHashMap != null) {
                val sCountryCd = mHashMap["country_cd"]
                // country_name must be present whenever the map is returned, or this throws. Only
                // country_cd goes into the flag URL.
                val sCountryName: String = mHashMap["country_name"]!!
                val sCountryCode = sCountryName.replace("*", "")
                val sFlagUrl = getResources().getString(R.string.flag_url)
                val sUrl = java.lang.String.format(sFlagUrl, sCountryCd)
                Picasso.get().load(sUrl).into(iconView)
            }
        } else {
            iconView!!.setVisibility(View.GONE)
        }

        // The area screen shows the green circle. The other map and result screens show the blue
        // one. Every other screen hides the logo.
        if (isTag("fr_area_tag")) {
            logoView!!.setVisibility(View.VISIBLE)
            logoView!!.setImageResource(R.drawable.circle_green)
        } else if (isTag("fr_surface_tag") ||
            isTag("fr_tile_tag") ||
            isTag("fr_route_result_tag") ||
            isTag("fr_transit_result_tag") ||
            isTag("fr_transit_content_tag")
        ) {
            logoView!!.setVisibility(View.VISIBLE)
            logoView!!.setImageResource(R.drawable.circle_blue)
        } else {
            logoView!!.setVisibility(View.GONE)
        }

        toggleToolbarItemsVisibility()
        updateDrawerState()

        // Firebase
        Log.d("MainActivity", "setFirebaseAnalyticsUserProperty")
        if (firebaseAnalytics == null) {
            Log.d("MainActivity", "setFirebaseAnalyticsUserProperty mFirebaseAnalytics is not ready.")
        } else {
            val prefs: SharedPreferences = AppPreferences.get(this)
            val setEdit = prefs.edit()

            // A TMP_FC of 0 or less leaves FC_HISTORY unchanged, and neither surface property is
            // sent.
            var iSurfaceCd: Int = prefs.getInt("TMP_FC", 0)
            var sSurfaceCdHistory: String? = prefs.getString("FC_HISTORY", "")
            Log.d("MainActivity", String.format("setFirebaseAnalyticsUserProperty load preference TMP_FC=%d FC_HISTORY=%s", iSurfaceCd, sSurfaceCdHistory))

            if (iSurfaceCd > 0) {
                val sSurfaceCd: String = iSurfaceCd.toString()
                val iSurfaceCdHistoryNum = getResources().getInteger(R.integer.fc_history_num)
                Log.d("MainActivity", java.lang.String.format("setFirebaseAnalyticsUserProperty iSurfaceCdHistoryNum=%d", iSurfaceCdHistoryNum))

                //-- Save Preference
                var sTmp = sSurfaceCd
                // dropLastWhile removes trailing empty pieces. Empty pieces elsewhere are skipped
                // inside the loop.
                val sHistList = sSurfaceCdHistory!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                // iIndex starts at 1 because the new code already fills the first slot, so the
                // list holds at most fc_history_num codes. Example: history "3,5,7", new code 5,
                // limit 3 gives "5,3,7". An earlier copy of the new code is dropped, so it moves
                // to the front instead of repeating.
                var iIndex = 1
                for (sHist in sHistList) {
                    if ((iIndex == iSurfaceCdHistoryNum)) {
                        break
                    }
                    if (sHist == sSurfaceCd) {
                        continue
                    }
                    if (sHist.isEmpty()) {
                        continue
                    }

                    sTmp += "," + sHist
                    iIndex++
                }

                sSurfaceCdHistory = sTmp
                setEdit.putString("FC_HISTORY", sSurfaceCdHistory)
                setEdit.apply()
                Log.d("MainActivity", String.format("setFirebaseAnalyticsUserProperty save preference FC_HISTORY=%s", sSurfaceCdHistory))

                //-- FirebaseAnalytics
                firebaseAnalytics!!.a.zzN(null, "surface_cd", sSurfaceCd, false)
                firebaseAnalytics!!.a.zzN(null, "surface_cd_history", sSurfaceCdHistory, false)
                Log.d("MainActivity", String.format("setFirebaseAnalyticsUserProperty setUserProperty surface_cd=%s surface_cd_history=%s", sSurfaceCd, sSurfaceCdHistory))
            }

            // notification
            var sNotification: String? = prefs.getString("notification", "")
            Log.d("MainActivity", String.format("setFirebaseAnalyticsUserProperty load preference sNotification=%s", sNotification))
            // bSkip set to true keeps the stored "notification" value. Otherwise the value is
            // overwritten with "N".
            var bSkip = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (notificationManager.areNotificationsEnabled()) {
                    // This flag is true when some channel is blocked (IMPORTANCE_NONE). Even with
                    // app notifications enabled, one blocked channel records "N".
                    var bNNotificationsEnabled = false
                    val notificationChannels = notificationManager.getNotificationChannels()
                    for (channel in notificationChannels) {
                        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                            bNNotificationsEnabled = true
                            break
                        }
                    }
                    if (bNNotificationsEnabled) {
                        Log.d("MainActivity", String.format("areNotificationsEnabled bNNotificationsEnabled=%s", "N"))
                    } else {
                        Log.d("MainActivity", String.format("areNotificationsEnabled bNNotificationsEnabled=%s", "Y"))
                        bSkip = true
                    }
                } else {
                    Log.d("MainActivity", String.format("areNotificationsEnabled bNNotificationsEnabled=%s", "N"))
                }
            } else {
                // Below Android O there are no channels, so only the app-wide switch counts.
                val bNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
                Log.d("MainActivity", String.format("areNotificationsEnabled bNNotificationsEnabled=%s", if ((!bNotificationsEnabled)) "N" else "Y"))
                if (bNotificationsEnabled) {
                    bSkip = true
                }
            }
            if ((!bSkip)) {
                val setEdit2: SharedPreferences.Editor = prefs.edit()
                setEdit2.putString("notification", "N")
                setEdit2.apply()

                sNotification = "N"
                Log.d("MainActivity", String.format("setFirebaseAnalyticsUserProperty save preferences notification=%s", "N"))
            }
            // When notifications are enabled, the stored value is sent unchanged. That is an empty
            // string if nothing was ever stored.
            firebaseAnalytics!!.a.zzN(null, "notification", sNotification, false)
            Log.d("MainActivity", String.format("setFirebaseAnalyticsUserProperty setUserProperty notification=%s", sNotification))
        }
    }

    private fun closeFirewallBottomSheet() {
        Log.d("MainActivity", String.format("closeBottomSheetFirewall"))
        // This sheet is bottomSheetBehavior2. closeNextBottomSheet hides the other one,
        // bottomSheet.
        bottomSheetBehavior2!!.C(BottomSheetBehavior.STATE_HIDDEN)
    }

    private fun handlePurchase(purchase: Purchase) {
        Log.d("MainActivity", String.format("handlePurchase purchase=%s", purchase.toString()))

        val jsonObject: JSONObject = purchase.c
        // A purchase without an "acknowledged" field counts as acknowledged and goes straight to
        // checkProductPaid.
        if (jsonObject.optBoolean("acknowledged", true)) {
            checkProductPaid()
        } else {
            // optString returns its fallback instead of null, so a missing token arrives here as
            // an empty string. The isEmpty branch below catches it.
            val token: String? = jsonObject.optString("token", jsonObject.optString("purchaseToken"))
            if (token == null) {
                throw IllegalArgumentException("Purchase token must be set")
            }

            val purchaseParams = U0.a_2()
            purchaseParams.b = token

            val billingClient = this.billingClient!!
            // Each failure branch reports its result through v0 and then calls
            // onAcknowledgePurchaseResponse. The callback therefore runs on every path that does
            // not start the request.
            if (!billingClient.n0()) {
                val billingResult: U0.i_2? = U0.y_2.l
                billingClient.v0(U0.w_2.a(2, 3, billingResult))
                onAcknowledgePurchaseResponse(billingResult)
            } else if (TextUtils.isEmpty(purchaseParams.b)) {
                zzb.zzk("BillingClient", "Please provide a valid purchase token.")
                val billingResult: U0.i_2? = U0.y_2.i
                billingClient.v0(U0.w_2.a(26, 3, billingResult))
                onAcknowledgePurchaseResponse(billingResult)
            } else if (!billingClient.l) {
                val billingResult: U0.i_2? = U0.y_2.b
                billingClient.v0(U0.w_2.a(27, 3, billingResult))
                onAcknowledgePurchaseResponse(billingResult)
            } else if (billingClient.u0(
                    U0.t_2(billingClient, purchaseParams, this, 3),
                    30000L,
                    m.j_2(billingClient, this, 14),
                    billingClient.q0()
                ) == null) {
                val billingResult: U0.i_2? = billingClient.s0()
                billingClient.v0(U0.w_2.a(25, 3, billingResult))
                onAcknowledgePurchaseResponse(billingResult)
            }
        }
    }

    private fun shouldOpenMyLocationFragment(): Boolean {
        val bShuoldOpen = common!!.W("my_location")
        Log.d("MainActivity", String.format("shouldOpenMyLocationFragment bShouldOpen=%s", if ((bShuoldOpen)) "Y" else "N"))
        return bShuoldOpen
    }

    internal fun closeNextBottomSheet() {
        Log.d("MainActivity", String.format("closeBottomSheetNext"))
        bottomSheet!!.C(BottomSheetBehavior.STATE_HIDDEN)
    }

    private fun initConfirmView() {
        Log.d("MainActivity", "initConfirmView")

        // Resetting visibility, text and drawables keeps the previous confirm dialog's content
        // from showing in the next one.
        confirmTitleView!!.setVisibility(View.VISIBLE)
        confirmMessageView!!.setVisibility(View.VISIBLE)
        leftButton!!.setVisibility(View.VISIBLE)
        rightButton!!.setVisibility(View.VISIBLE)

        confirmTitleView!!.setText("")
        confirmMessageView!!.setText("")
        leftButton!!.setText("")
        rightButton!!.setText("")

        leftButton!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        rightButton!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

        // The menu button doubles as the close control while the confirm overlay is set up.
        menuButton!!.setOnClickListener {
            confirmLayout!!.setVisibility(View.GONE)
        }
        // consume touches so they do not reach the views below
        confirmLayout!!.setOnTouchListener { view, _ ->
            view.performClick()
            true
        }

        appSettings!!.setMode(0)
    }
}
