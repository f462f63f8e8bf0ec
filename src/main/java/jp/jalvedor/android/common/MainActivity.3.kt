package jp.jalvedor.android.common

import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.Purchase
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.util.ArrayList
import java.util.regex.Pattern

/**
 * Implements a long list of callback interfaces so that fragments and helpers can call back into
 * this single activity.
 */
class MainActivity : g.n_2(), o7.f_2, o7.e_2, AdapterView.OnItemClickListener, m.J0_2, z7.j_2, z7.s_2, z7.p_2,
    z7.r_2, z7.k_2, z7.g_2, z7.i_2, z7.n_2, z7.m_2, z7.t_2, z7.l_2, z7.q_2, z7.u_2, z7.o_2, z7.h_2, x7.j_2, x7.k_2,
    x7.g_2, x7.i_2, x7.h_2, x7.d_2, q7.e_2, q7.f_2, q7.d_2, q7.c_2, q7.j_2, q7.i_2, q7.g_2, q7.h_2, C7.f_2, C7.h_2,
    C7.g_2, C7.d_2, C7.c_2, C7.b_2, y7.c_2, y7.a_2, y7.b_2, y7.h_2, y7.i_2, y7.g_2, v7.a_2, v7.b_2, v7.c_2, o7.b_2,
    androidx.fragment.app.X_2, Serializable, o7.k_2, p7.j_2, s7.e_2, s7.g_2, B7.c_2, B7.b_2, B7.a_2, u7.x_2, u7.y_2,
    u7.r_2, u7.s_2, u7.u_2, u7.w_2, u7.v_2, u7.t_2, u7.z_2, u7.k_2, u7.m_2, u7.l_2, u7.n_2, u7.j_2, u7.i_2, u7.U_2,
    u7.V_2, u7.S_2, u7.W_2, u7.T_2, u7.F_2, u7.G_2, u7.H_2, u7.E_2, u7.L_2, u7.K_2, p7.q_2, p7.l_2, p7.k_2, p7.o_2,
    p7.i_2, p7.n_2, p7.p_2, p7.m_2, p7.e_2, p7.c_2, p7.d_2, r7.Q_2, r7.O_2, r7.P_2, r7.C_2, r7.z_2, r7.B_2, r7.u_2,
    r7.x_2, r7.y_2, r7.s_2, r7.w_2, r7.d_2, r7.c_2, r7.b_2, r7.L_2, r7.J_2, r7.K_2, r7.H_2, r7.M_2, r7.I_2, r7.G_2,
    t7.m_2, t7.k_2, t7.l_2, t7.h_2, t7.g_2, t7.e_2, t7.f_2, t7.i_2, t7.j_2, t7.d_2, t7.c_2, U0.o_2, U0.b_2, n7.b_2,
    u7.C_2, u7.e_2, x7.c_2, x7.a_2, s7.f_2, p7.b_2, r7.a_2, r7.t_2, r7.A_2, r7.v_2, r7.n_2, r7.l_2, r7.j_2, r7.i_2,
    r7.g_2, r7.m_2, r7.h_2, p7.x_2, p7.t_2, p7.w_2, p7.v_2, p7.u_2, A7.K_2, A7.I_2, A7.M_2, A7.r_2, A7.p_2, A7.x_2,
    A7.v_2, A7.t_2, A7.E_2, A7.L_2, A7.q_2, A7.A_2, A7.C_2, A7.s_2, A7.z_2, A7.y_2, A7.u_2, A7.D_2, A7.B_2, A7.H_2,
    A7.F_2, A7.G_2, A7.w_2, A7.J_2, p7.C_2, p7.B_2, p7.z_2, p7.A_2, x7.n_2, x7.m_2, A7.j_2, A7.i_2, A7.h_2, A7.f_2,
    A7.e_2, A7.g_2
{
    // Matches a leading number, a run of letters or hyphens, an underscore and more digits; for
    // "12AB-c_345" the groups are "12", "AB-c" and "345". Only the start is anchored, so trailing
    // text after the last digits still matches.
    companion object {
        /**
         * 文字列の正規表現
         */
        @JvmField
        val codePattern: Pattern = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)")
    }

    // ----------------------------------------------------------
    // 遅延初期化(lateinit)
    // ----------------------------------------------------------
    lateinit var contentFrame: FrameLayout
    lateinit var drawerLayout: DrawerLayout
    lateinit var contentLayout: LinearLayout
    lateinit var bottomBarLayout: LinearLayout
    lateinit var statusText: TextView
    lateinit var logoView: ImageView
    lateinit var titleText: TextView
    lateinit var iconView: ImageView
    lateinit var headerText2: TextView
    lateinit var common: U0.j_2
    lateinit var apiClient: U0.p_2
    lateinit var billingClient: U0.d_2
    lateinit var mainActionBar: n6.c_2
    lateinit var drawerToggle: n7.C_2
    lateinit var bottomSheet: BottomSheetBehavior<*>
    lateinit var progressBar: ProgressBar
    lateinit var drawerHeaderTitle: TextView
    lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var refreshTimer: java.util.Timer

    // ----------------------------------------------------------
    // null許容型の初期化
    // ----------------------------------------------------------
    var pages: ArrayList<Any>? = null
    var menuItem: MenuItem? = null
    var settingsClient: SettingsClient? = null
    var locationSettingsRequest: LocationSettingsRequest? = null
    var locationCallback: n7.A_2? = null
    var boolFlag: Boolean? = null
    var currentDataset: String? = null
    var lastLocation: Location? = null
    var fileDownloadTask: o7.a_2? = null

    // ----------------------------------------------------------
    // 基本データ型の初期化
    // ----------------------------------------------------------
    var agreed = false

    // Both handlers are created with the activity, so they bind to the looper of the thread that
    // constructs it, normally the main thread.
    val handler = Handler()
    val uiHandler = Handler()

    fun updateDrawerState() {
        Log.d("MainActivity", String.format("toggleDrawerIndicator"))

        val stationContentFragment: x7.e_2? = getStationContentFragment()
        val agreementFragment: p7.f_2? = getAgreementFragment()
        val mapFragment: p7.r_2? = getMapFragment()
        val countryFragment: r7.D_2? = getCountryFragment()
        val areaFragment: r7.e_2? = getAreaFragment()
        val languageFragment: r7.N_2? = getLanguageFragment()
        val upgradeFragment: t7.n_2? = getUpgradeFragment()
        val webFragment: r7.S_2? = getWebFragment()
        val routeResultFragment: u7.o_2? = getRouteResultFragment()
        val transitResultFragment: u7.X_2? = getTransitResultFragment()
        val transitContentFragment: u7.J_2? = getTransitContentFragment()
        val articleListFragment: r7.o_2? = getArticleListFragment()
        val articleFragment: r7.k_2? = getArticleFragment()
        val myLocationFragment: p7.y_2? = getMyLocationFragment()
        val offlineFragment: A7.l_2? = getOfflineFragment()

        // The drawer can be swiped open only when none of these fifteen fragments is showing; any
        // one of them locks it closed.
        val bDrawer: Boolean = ( stationContentFragment == null && agreementFragment == null && mapFragment == null && countryFragment == null && areaFragment == null && languageFragment == null && upgradeFragment == null && webFragment == null && routeResultFragment == null && transitResultFragment == null && transitContentFragment == null && articleListFragment == null && articleFragment == null && myLocationFragment == null && offlineFragment == null )
        Log.d("MainActivity", String.format("isDrawerEnabled bDrawer=%s", if(bDrawer) "Y" else "N"))

        if(bDrawer) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        val frAgreement = getAgreementFragment()
        val frMap = getMapFragment()
        val frInstallCountry = getInstallCountryFragment()
        val frWeb = getWebFragment()
        // The web fragment turns the home indicator on even while the agreement, map or
        // install-country fragment is present.
        val bIndicator: Boolean = (( frAgreement == null && frMap == null && frInstallCountry == null ) || frWeb != null)
        Log.d("MainActivity", String.format("isIndicatorEnabled bIndicator=%s", if(bIndicator) "Y" else "N"))

        if(bIndicator) {
            this.mainActionBar.x0(true)

            val toggle: n7.C_2 = this.drawerToggle
            val agreementFragment = getAgreementFragment()
            val mapFragment = getMapFragment()
            val countryFragment = getCountryFragment()
            val areaFragment = getAreaFragment()
            val upgradeFragment = getUpgradeFragment()
            val languageFragment = getLanguageFragment()
            val webFragment = getWebFragment()
            val routeResultFragment = getRouteResultFragment()
            val transitResultFragment = getTransitResultFragment()
            val transitContentFragment = getTransitContentFragment()
            val articleListFragment = getArticleListFragment()
            val articleFragment = getArticleFragment()
            val myLocationFragment = getMyLocationFragment()
            val stationContentFragment = getStationContentFragment()
            val offlineFragment = getOfflineFragment()

            // 戻る操作を許可するフラグメントがなければドロワーのインジケーターを表示する
            val bDrawerIndicator: Boolean
            if (
                stationContentFragment != null ||
                agreementFragment != null ||
                mapFragment != null ||
                countryFragment != null ||
                areaFragment != null ||
                upgradeFragment != null ||
                languageFragment != null ||
                webFragment != null ||
                routeResultFragment != null ||
                transitResultFragment != null ||
                transitContentFragment != null ||
                articleListFragment != null ||
                articleFragment != null ||
                myLocationFragment != null ||
                offlineFragment != null
            ) {
                Log.d("MainActivity", String.format("isDrawerIndicatorEnabled fragments which allow go back are existing"))
                bDrawerIndicator = false
            } else {
                Log.d("MainActivity", String.format("isDrawerIndicatorEnabled fragments are not existing which allow go back"))
                bDrawerIndicator = true
            }
            Log.d("MainActivity", String.format("isDrawerIndicatorEnabled bDrawerIndicator=%s", if(bDrawerIndicator) "Y" else "N"))

            // toggle.f holds the indicator state currently shown, so the drawable is swapped only
            // when that state changes.
            if ((bDrawerIndicator) != toggle.f) {
                if (bDrawerIndicator) {
                    val drawerArrowDrawable = toggle.c
                    val dl = toggle.b
                    val view = dl.d(GravityCompat.START)
                    val drawerOpen = view != null && DrawerLayout.m(view)
                    // Passes toggle.h when the start-side drawer is already open and toggle.g
                    // otherwise.
                    toggle.a(drawerArrowDrawable, if (drawerOpen) toggle.h else toggle.g)
                } else {
                    // Any fragment that allows going back replaces the drawer icon with toggle.e.
                    toggle.a(toggle.e, 0)
                }

                toggle.f = bDrawerIndicator
            }
        } else {
            this.mainActionBar.x0(false)
        }
    }

    /**
     * 購入の消費に失敗した場合はエラーを表示する
     */
    fun consumeProductFailure() {
        Log.d("MainActivity", "consumeProductFailure")

        val fragment = getUpgradeFragment()
        // Nothing is shown when the upgrade fragment is not present.
        if(fragment != null) {
            Log.d("UpgradeFragment", "consumeProductFailure")

            fragment.j("purchased")

            val title = U0.j_2.Z("error")
            val message = U0.j_2.Z("mes_upgrade_cancel_failure") // mes_upgrade_cancel_failure
            // The dialog cannot be cancelled, so it closes only through the close button handler.
            AlertDialog.Builder(fragment.d)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                    fragment.resources.getString(R.string.button_close),
                    t7.a_2(
                        fragment,
                        4
                    )
                )
                .show()
        }
    }

    /**
     * アプリ内購入(課金)が利用可能か確認する
     * @return 利用可能ならtrue
     */
    fun isPurchaseEnabled(): Boolean {
        // Purchasing is allowed only after the user has agreed; the flag starts false.
        val bPurchase = this.agreed

        Log.d("MainActivity", String.format("isPurchaseEnabled bPurchase=%s", if (bPurchase) "Y" else "N"))

        return bPurchase
    }

    fun postLayoutUpdate() {
        // Posting to the content frame runs the update later on that view's queue instead of
        // inside the current call.
        contentFrame.post(n7.G_2(this, 1))
    }

    /**
     * 購入の消費を行う
     * @param purchase 購入情報
     */
    fun consumePurchase(purchase: Purchase) {
        Log.d("MainActivity", "consumePurchase")

        val json = purchase.c
        // A purchase without an "acknowledged" field is treated as acknowledged; only an explicit
        // false goes to the failure dialog.
        if(json.optBoolean("acknowledged", true)) {
            // Uses "token" when present and falls back to "purchaseToken".
            val purchaseToken = json.optString("token", json.optString("purchaseToken"))
            if (purchaseToken == null) {
                throw IllegalArgumentException("Purchase token must be set")
            }
            val consumeParams = U0.j_2(0)
            consumeParams.b = purchaseToken

            val client = this.billingClient
            val listener = n7.q_2(this, 4)
            // When the billing client is not connected, the listener is told straight away with
            // the stored result instead of waiting for a call.
            if (!client.n0()) {
                // 未接続の場合は切断エラーを通知する
                val result = U0.y_2.l
                client.v0(U0.w_2.a(2, 4, result))
                listener.a(result, consumeParams.b)
            } else if (client.u0(U0.t_2(client, consumeParams, listener, 0), 30000L,
                    K.a_2(client, listener, consumeParams, 10, 0), client.q0()) == null) {
                // 実行できなかった場合はエラーを通知する
                val result = client.s0()
                client.v0(U0.w_2.a(25, 4, result))
                listener.a(result, consumeParams.b)
            }
        } else {
            consumeProductFailure()
        }
    }

    fun onExPhotoInfoLoadFailed(dataset: String) {
        Log.d("MainActivity", String.format("loadExPhotoInfoByStationFailure dataset=%s", dataset))

        if(dataset == "exPhotoPagerByStation") {
            val fragment = getPhotoPagerFragment()
            if (fragment != null) {
                Log.d("PhotoPagerFragment", "loadPhotoInfoFailure dataset=" + dataset)
                try {
                    val inflater = fragment.activity!!.layoutInflater
                    val view = inflater.inflate(R.layout.photo_info_not_found, null)
                    fragment.e.addView(view)

                    val notFoundView = fragment.e.findViewById<TextView>(R.id.textview_photo_info_not_found)
                    val retryButton = fragment.e.findViewById<Button>(R.id.button_photo_info_retry)
                    retryButton.setOnClickListener(s7.a_2(fragment, 2))
                } catch (e: Exception) {
                    Log.d("PhotoPagerFragment", "loadPhotoInfoFailure cannot display not_found retry")
                }
            }
        }
    }

    // The setting is stored as the string "Y" or "N", not as a boolean, so readers must compare
    // strings.
    fun saveNextSetting(bAnchor: Boolean) {
        val route_next = if(bAnchor) "Y" else "N"

        val pref = I5.a_2.C(this)
        val editor = pref.edit()
        editor.putString("next", route_next) // next
        // apply() writes in the background, so the bottom sheet closes without waiting for the
        // save.
        editor.apply()

        Log.d("MainActivity", String.format("toggleNextSetting save preferences route_start=%s", route_next))

        closeNextBottomSheet()
    }

    @Throws(IOException::class)
    fun copyStreamToFile(input: InputStream, dst: String) {
        Log.d("MainActivity", String.format("copyFileUsingBufferedInputStreamByBuffer dst=%s", dst))

        var output: FileOutputStream? = null
        var out: BufferedOutputStream? = null
        try {
            // MODE_PRIVATE replaces any existing file of the same name; an empty input leaves an
            // empty file.
            output = openFileOutput(dst, Context.MODE_PRIVATE)
            out = BufferedOutputStream(output)
            val buffer = ByteArray(4096)
            var len: Int
            // Copies 4096 bytes at a time until read() returns -1, writing only the len bytes
            // actually read.
            while (input.read(buffer).also { len = it } != -1) {
                out.write(buffer, 0, len)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            // The error is logged and then rethrown, so callers still see the IOException.
            throw ex
        } finally {
            input.close()
            out?.close()
            output?.close()
        }
    }

    fun loadExStationByStation(station_cd: String, ex_service: String, ex_station_cd: String, ex_station_name: String, dataset: String) {
        Log.d("MainActivity", String.format(
            "loadExStationByStation station_cd=%s ex_service=%s ex_station_cd=%s ex_station_name=%s dataset=%s",
            station_cd, ex_service, ex_station_cd, ex_station_name, dataset))

        val appCountry = U0.j_2.h()
        // Without an installed country the request is not sent and the install screen is opened
        // instead.
        if(appCountry == null) {
            openInstallFragment()
        } else {
            val country = appCountry["country_cd"] as String?
            val font = U0.j_2.k()

            val language = I5.a_2.C(this).getString("lang", getString(R.string.settings_language_default))

            val params = com.applovin.impl.sdk.c.f_2.e(
                "dataset", dataset,
                "script", "ex_station.php"
            )

            // The server expects these short parameter keys together with "dataset" and "script".
            params.putString("sc", station_cd)
            params.putString("cc", country)
            params.putString("lc", language)
            params.putString("lm", font)

            // ex_service
            params.putString("exsv", ex_service)
            params.putString("exsc", ex_station_cd)
            params.putString("exsn", ex_station_name)

            this.apiClient.d().b(apiClient.e(this, params)).d(
                n7.F_2(
                    this,
                    0
                )
            )
        }
    }

    fun toggleRouteLayoutSize() {
        Log.d("MainActivity", String.format("toggleRouteLayoutSize"))

        // The stored value defaults to false, so the first toggle switches the layout size to
        // true.
        val route_layout_size = I5.a_2.C(this).getBoolean("ROUTE_RESIZE", false)
        Log.d("MainActivity", String.format("toggleRouteLayoutSize load preference route_resize=%s", if(route_layout_size) "Y" else "N"))

        setRouteLayoutSize(!route_layout_size)
    }

    fun displaySurfaceOrTile(dataset: String) {
        Log.d("MainActivity", String.format("displaySurfaceOrTile dataset=%s", dataset))

        val frSurface = getSurfaceFragment()
        val frTile = getTileFragment()

        // When neither the surface nor the tile fragment exists, the surface is created from
        // scratch and the back stack is left untouched.
        if(frSurface == null && frTile == null) {
            Log.d("MainActivity", "displaySurfaceOrTile both frSurface and frTile are not existing")
            initSurface()
            return
        }

        // These datasets keep the back stack; every other dataset clears it before showing the
        // view.
        when (dataset) {
            // 以下のデータセットではバックスタックを削除しない
            "stationEarthByTransitLocation",
            "resumeSurface",
            "stationListByMapLocation",
            "stationInfoByTransitLocation",
            "stationTileByTransitLocation" -> {
            }
            else -> removeBackStackFragments(true)
        }

        // The install check comes after the back stack is cleared, so the install screen opens on
        // a cleared stack.
        if(U0.j_2.h() == null) {
            openInstallFragment()
            return
        }

        // The "tile" and "earth" flags both open the tile fragment, even when a surface fragment
        // already exists.
        if (U0.j_2.f("tile")) {
            openTileFragment()
        } else if(U0.j_2.f("earth")) {
            openTileFragment()
        } else if (frSurface != null) {
            frSurface.f(dataset)
        } else {
            openTileFragment()
        }

        if(dataset == "nextSurfaceInfoByPosition") {
            Log.d("MainActivity", String.format("openBottomSheetNext"))

            // The bottom sheet is expanded only when U0.j_2.W("next") holds, and h0 is then called
            // with the same key.
            if(U0.j_2.W("next")) {
                this.bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
                U0.j_2.h0("next")
            }
        }
    }

    fun loadExStationInfo(station_cd: String) {
        Log.d("MainActivity", String.format("loadExStationInfo station_cd=%s", station_cd))

        // ekispert takes priority over gplaces; when neither flag is set nothing is loaded. The
        // station code and name are passed empty.
        if (U0.j_2.f("ex_service_ekispert")) {
            this.loadExStationByStation(station_cd, "ekispert", "", "", "exStationByStation")
        } else if (U0.j_2.f("ex_service_gplaces")) {
            this.loadExStationByStation(station_cd, "gplaces", "", "", "exStationByStation")
        }
    }

    fun saveRouteStartSetting(bChecked: Boolean) {
        val route_start = if(bChecked) "Y" else "N"

        val pref = I5.a_2.C(this)
        val editor = pref.edit()
        editor.putString("route_start", route_start) // route_start
        editor.apply()

        Log.d("MainActivity", String.format("toggleRouteStartSetting save preferences route_start=%s", route_start))

        val frRouteSearch = getRouteSearchFragment()
        if (frRouteSearch != null) {
            // Nothing in the route list changes while the fragment has no route list.
            val routes = frRouteSearch.g
            if(routes != null) {
                Log.d("MainActivity", String.format("toggleRouteStartSetting frRouteSearch is existing"))

                val iRouteCount: Int = routes.size
                Log.d("MainActivity", String.format("toggleRouteStartSetting iRouteCount=%d", iRouteCount))

                if (bChecked) {
                    // The current-location entry is added only when the list holds one or two
                    // routes and none of them is already "current", so it is never duplicated.
                    if (iRouteCount >= 1 && iRouteCount <= 2) {
                        var bAdd = true
                        for (i in 0 until iRouteCount) {
                            Log.d("MainActivity", String.format("toggleRouteStartSetting route(%d)=%s", i, (routes[i] as u7.a_2).a))

                            if ((routes[i] as u7.a_2).a == "current") {
                                bAdd = false
                                break
                            }
                        }
                        Log.d("MainActivity", String.format("toggleRouteStartSetting bAdd=%s", if (bAdd) "Y" else "N"))

                        if (bAdd) {
                            val route = u7.a_2(
                                "current",
                                this.getResources().getString(R.string.route_current_point) // 現在地
                            )
                            // The entry always goes first, and only position 0 is reported to the
                            // adapter, so the rest of the list is not redrawn.
                            routes.add(0, route)
                            frRouteSearch.f.notifyItemInserted(0)
                        }
                    }
                } else {
                    // Only the first entry is checked when unchecking; a "current" entry at any
                    // other position is left in place. An empty list is skipped.
                    if (iRouteCount >= 1) {
                        Log.d("MainActivity", String.format("toggleRouteStartSetting route(%d)=%s", 0, (routes[0] as u7.a_2).a))

                        if((routes[0] as u7.a_2).a == "current") {
                            routes.removeAt(0)
                            frRouteSearch.f.notifyItemRemoved(0)
                        }
                    }
                }
            }
        }

        // The bottom sheet closes whether or not the route list changed.
        closeBottomSheetRoute()
    }
}
