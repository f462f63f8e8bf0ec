package jp.jalvedor.android.common

import A7.D_2
import A7.OfflineTilesFragment
import A7.TileFragment
import C7.StationTrafficFragment
import C7.b_2
import I5.AppPreferences
import U0.AppSettings
import U0.BillingManager
import a7.OfflineTileStore
import n7.DrawerAdapter
import n7.LocationUpdateCallback
import q7.StationMapFragment
import r7.WebFragment
import t7.UpgradeFragment
import u7.RoutePoint
import x7.StationContentFragment
import x7.StationHandleFragment
import y7.StopFragment
import y7.StopInnerFragment

import android.os.Bundle
import android.os.Handler
import android.transition.Slide
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView
import android.net.ConnectivityManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.X_2
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationSettingsRequest

import g.n_2
import java.io.Serializable
import java.util.HashMap
import java.util.Timer
import java.util.regex.Pattern

import m.J0_2

import o7.e_2
import o7.f_2

import q7.c_2

import r7.A_2
import r7.B_2
import r7.C_2
import r7.I_2
import r7.J_2
import r7.M_2
import r7.O_2
import r7.P_2
import r7.Q_2

import u7.E_2
import u7.F_2
import u7.G_2
import u7.H_2
import u7.K_2
import u7.L_2
import u7.S_2
import u7.T_2
import u7.U_2
import u7.V_2
import u7.W_2
import u7.v_2
import u7.w_2
import u7.x_2
import u7.y_2
import u7.z_2

import x7.d_2

import y7.a_2

import z7.g_2
import z7.h_2
import z7.i_2
import z7.j_2
import z7.k_2
import z7.l_2
import z7.m_2
import z7.o_2
import z7.p_2
import z7.q_2
import z7.r_2
import z7.s_2
import z7.t_2
import z7.u_2

class MainActivity : n_2(), f_2, e_2, AdapterView.OnItemClickListener, J0_2, j_2, s_2, p_2,
        r_2, k_2, g_2, i_2, z7.n_2, m_2, t_2, l_2, q_2, u_2, o_2, h_2, x7.j_2, x7.k_2, x7.g_2, x7.i_2, x7.h_2, d_2,
        q7.e_2, q7.f_2, q7.d_2, c_2, q7.j_2, q7.i_2, q7.g_2, q7.h_2, C7.f_2, C7.h_2, C7.g_2, C7.d_2, C7.c_2, b_2,
        y7.c_2, a_2, y7.b_2, y7.h_2, y7.i_2, y7.g_2, v7.a_2, v7.b_2, v7.c_2, o7.b_2, X_2, Serializable, o7.k_2, p7.j_2,
        s7.e_2, s7.g_2, B7.c_2, B7.b_2, B7.a_2, x_2, y_2, u7.r_2, u7.s_2, u7.u_2, w_2, v_2, u7.t_2, z_2, u7.k_2, u7.m_2,
        u7.l_2, u7.n_2, u7.j_2, u7.i_2, U_2, V_2, S_2, W_2, T_2, F_2, G_2, H_2, E_2, L_2, K_2, p7.q_2, p7.l_2, p7.k_2,
        p7.o_2, p7.i_2, p7.n_2, p7.p_2, p7.m_2, p7.e_2, p7.c_2, p7.d_2, Q_2, O_2, P_2, C_2, r7.z_2, B_2, r7.u_2, r7.x_2,
        r7.y_2, r7.s_2, r7.w_2, r7.d_2, r7.c_2, r7.b_2, r7.L_2, J_2, r7.K_2, r7.H_2, M_2, I_2, r7.G_2, t7.m_2, t7.k_2,
        t7.l_2, t7.h_2, t7.g_2, t7.e_2, t7.f_2, t7.i_2, t7.j_2, t7.d_2, t7.c_2, U0.o_2, U0.b_2, n7.b_2, u7.C_2, u7.e_2,
        x7.c_2, x7.a_2, s7.f_2, p7.b_2, r7.a_2, r7.t_2, A_2, r7.v_2, r7.n_2, r7.l_2, r7.j_2, r7.i_2, r7.g_2, r7.m_2,
        r7.h_2, p7.x_2, p7.t_2, p7.w_2, p7.v_2, p7.u_2, A7.K_2, A7.I_2, A7.M_2, A7.r_2, A7.p_2, A7.x_2, A7.v_2, A7.t_2,
        A7.E_2, A7.L_2, A7.q_2, A7.A_2, A7.C_2, A7.s_2, A7.z_2, A7.y_2, A7.u_2, D_2, A7.B_2, A7.H_2, A7.F_2, A7.G_2,
        A7.w_2, A7.J_2, p7.C_2, p7.B_2, p7.z_2, p7.A_2, x7.n_2, x7.m_2, A7.j_2, A7.i_2, A7.h_2, A7.f_2, A7.e_2, A7.g_2 {

    @JvmField
    var confirmMessageView: TextView? = null

    @JvmField
    var timer: Timer? = null

    @JvmField
    var locationTimer: Timer? = null

    @JvmField
    var common: AppSettings? = null

    @JvmField
    var appSettings: OfflineTileStore? = null

    @JvmField
    var menuItem: MenuItem? = null

    @JvmField
    var agreed = false

    @JvmField
    var containerLayout: LinearLayout? = null

    @JvmField
    var billingClient: BillingManager? = null

    @JvmField
    var pendingItems: ArrayList<*>? = null

    @JvmField
    var lineList: ArrayList<*>? = null

    @JvmField
    var drawerAdapter: DrawerAdapter? = null

    @JvmField
    var historyList: ArrayList<*>? = null

    @JvmField
    var rewardedAd: RewardedAd? = null

    @JvmField
    var adShown = false

    @JvmField
    var connectivityManager: ConnectivityManager? = null

    @JvmField
    var fusedLocationClient: FusedLocationProviderClient? = null

    @JvmField
    var locationSettingsRequest: LocationSettingsRequest? = null

    @JvmField
    var locationCallback: LocationUpdateCallback? = null

    @JvmField
    var boolFlag: Boolean? = null

    @JvmField
    var currentDataset: String? = null

    @JvmField
    val handler = Handler()

    fun openUpgradeFragment(map: HashMap<String?, String?>?) {
        Log.d("MainActivity", "openUpgradeFragment")
        val supportFragmentManager = supportFragmentManager
        try {
            val transaction = supportFragmentManager.beginTransaction()
            if (getUpgradeFragment() != null) {
                Log.d("MainActivity", "openUpgradeFragment frUpgrade is already exists")
            } else {
                val bundle = Bundle()
                bundle.putString("dataset", "openUpgradeList")
                // map!! and the String cast of each key sit inside the try. A null map or a null
                // key is therefore caught and logged as "cannot access fragments".
                val iterator: Iterator<*> = map!!.keys.iterator()
                while (iterator.hasNext()) {
                    val key = iterator.next() as String
                    // Map entries are copied after "dataset", so a "dataset" key in the map
                    // overwrites "openUpgradeList".
                    bundle.putString(key, map[key])
                }
                val upgradeFragment: Fragment = UpgradeFragment()
                upgradeFragment.arguments = bundle
                // The back stack entry uses the same name as the fragment tag, so popping by that
                // tag removes this fragment.
                transaction.addToBackStack(common!!.getResourceString("fr_upgrade_tag"))
                // The fragment enters and returns from the right edge and exits and re-enters
                // toward the left.
                val slide = Slide()
                slide.slideEdge = Gravity.LEFT
                val slide2 = Slide()
                slide2.slideEdge = Gravity.RIGHT
                upgradeFragment.setEnterTransition(slide2)
                upgradeFragment.setExitTransition(slide)
                upgradeFragment.setReturnTransition(slide2)
                upgradeFragment.setReenterTransition(slide)
                transaction.replace(R.id.content_main, upgradeFragment, common!!.getResourceString("fr_upgrade_tag"))
                Log.d("MainActivity", "openUpgradeFragment create frUpgrade")
            }
            // The transaction is committed even when the upgrade fragment already exists. In that
            // case it is empty and changes nothing.
            transaction.commit()
            return
        } catch (exception: Exception) {
            Log.d("MainActivity", "openUpgradeFragment cannot access fragments")
        }
    }

    fun getStationHandleFragment(): StationHandleFragment? {
        val stationHandleFragment = supportFragmentManager.findFragmentByTag(
                resources.getString(R.string.fr_station_handle_tag)
        ) as StationHandleFragment?
        Log.d(
                "MainActivity",
                String.format(
                        "getStationHandleFragment StationHandleFragment is %s",
                        if (stationHandleFragment != null) "existing" else "not existing"
                )
        )
        return stationHandleFragment
    }

    fun openWebFragment(str: String) {
        Log.d("MainActivity", String.format("openWebFragment code=%s", str))
        // Both strings are looked up by name: str itself and "url_" plus str. A missing name gives
        // id 0, and getString then throws Resources.NotFoundException. This lookup sits outside
        // the try, so the exception reaches the caller.
        val string = resources.getString(
                resources.getIdentifier(
                        str,
                        "string",
                        packageName
                )
        )
        val string2 = resources.getString(
                resources.getIdentifier(
                        "url_" + str,
                        "string",
                        packageName
                )
        )
        val bundle = com.applovin.impl.sdk.c.f_2.e(
                "tag",
                str,
                "title",
                string
        )
        bundle.putString("url", string2)
        val supportFragmentManager = supportFragmentManager
        try {
            val beginTransaction = supportFragmentManager.beginTransaction()
            val string3 = resources.getString(R.string.fr_web_tag)
            val findFragmentByTag = supportFragmentManager.findFragmentByTag(string3)
            // An existing web fragment is removed, and a new instance with the new arguments
            // always replaces the content.
            if (findFragmentByTag != null) {
                Log.d("MainActivity", "openWebFragment frWeb is already exists")
                beginTransaction.remove(findFragmentByTag)
            }
            val webFragment: Fragment = WebFragment()
            webFragment.setArguments(bundle)
            beginTransaction.addToBackStack(string3)
            beginTransaction.replace(R.id.content_main, webFragment, string3)
            beginTransaction.commit()
        } catch (exception: Exception) {
            Log.d("MainActivity", "openWebFragment cannot access fragments")
        }
    }

    fun getStationMapFragment(): StationMapFragment? {
        Log.d("MainActivity", "getStationMapFragment")
        val findFragmentByTag = supportFragmentManager.findFragmentByTag(
                resources.getString(
                        R.string.fr_station_content_tag
                )
        ) as StationContentFragment?
        if (findFragmentByTag != null) {
            Log.d("MainActivity", "getStationMapFragment StationMapFragment is existing")
            // The map fragment is reached through the station content fragment. The result is null
            // whenever the station content is absent.
            return findFragmentByTag.stationMapFragment
        }
        Log.d("MainActivity", "getStationMapFragment StationMapFragment is not existing")
        return null
    }

    fun pauseDownloadOfflineTiles() {
        Log.d("MainActivity", "pauseDownloadOfflineTiles")
        // The download state is set to paused with progress 0 before either fragment's UI is
        // rewritten.
        appSettings!!.setPaused(true)
        appSettings!!.setProgress(0)
        Log.d("MainActivity", "rewriteDownloadOfflineTilesPauseUI")
        val offlineTilesFragment = getOfflineTilesFragment()
        val tileFragment = getTileFragment()
        // Only one screen is updated: the offline tiles list takes priority over the tile
        // fragment.
        if (offlineTilesFragment != null) {
            Log.d(offlineTilesFragment.logTag, "rewriteDownloadOfflineTilesPauseUI")
            offlineTilesFragment.refreshDownloadButtons()
            offlineTilesFragment.refreshProgress()
            offlineTilesFragment.refreshStatus()
        } else if (tileFragment != null) {
            val logTag = tileFragment.logTag
            Log.d(logTag, "rewriteDownloadOfflineTilesPauseUI")
            Log.d(logTag, "openConfirmTileDownloadPause")
            tileFragment.closeDialogs()
            tileFragment.resetDialog()
            tileFragment.btnNeutral!!.visibility = View.GONE
            tileFragment.btnPositive!!.setText(2131886242)
            tileFragment.btnPositive!!.setCompoundDrawablesWithIntrinsicBounds(2131231159, 0, 0, 0)
            tileFragment.btnNegative!!.setText(2131886236)
            tileFragment.btnPositive!!.setOnClickListener(A7.m_2(tileFragment, 0))
            tileFragment.btnNegative!!.setOnClickListener(A7.m_2(tileFragment, 1))
            val manager = tileFragment.connectivityManager!!
            // The dialog text depends on whether the active network has capabilities. Null means
            // no usable connection, which gives a different message from a normal pause.
            val message = if (manager.getNetworkCapabilities(tileFragment.connectivityManager!!.activeNetwork) == null) {
                tileFragment.aParent!!.getString(2131886709)
            } else {
                tileFragment.aParent!!.getString(R.string.dlg_offline_pause)
            }
            tileFragment.txtMessage!!.text = message
            tileFragment.txtTitle!!.setText(2131886354)
            tileFragment.openDialog(tileFragment.confirmLayout)
        }
    }

    @Override
    override fun k(): Boolean {
        supportFragmentManager.popBackStack()
        return true
    }

    fun getStationTrafficFragment(): StationTrafficFragment? {
        Log.d("MainActivity", "getStationTrafficFragment")
        val findFragmentByTag = supportFragmentManager.findFragmentByTag(
                resources.getString(
                        R.string.fr_station_content_tag
                )
        ) as StationContentFragment?
        if (findFragmentByTag != null) {
            Log.d("MainActivity", "getStationTrafficFragment StationTrafficFragment is existing")
            return findFragmentByTag.stationTrafficFragment
        }
        Log.d("MainActivity", "getStationTrafficFragment StationTrafficFragment is not existing")
        return null
    }

    fun refreshRouteSearchFragment(bWait: Boolean, bResume: Boolean) {
        Log.d("MainActivity", String.format(
                "refreshRouteSearchFragment bWait=%s bResume=%s",
                if (bWait) "Y" else "N",
                if (bResume) "Y" else "N"
        ))
        val frRouteSearch = getRouteSearchFragment()
        if (frRouteSearch == null) {
            Log.d("MainActivity", "refreshRouteSearchFragment frRouteSearch is null")
            return
        }
        var route = frRouteSearch.routeList
        val size = route.size
        Log.d("MainActivity", String.format("refreshRouteSearchFragment iRouteCount=%d", size))
        // Each point is written as "code|name#". For points (A, Alpha) and (B, Beta) this saves
        // "A|Alpha#B|Beta#", and an empty route saves an empty string.
        val sb = StringBuilder()
        for (i in 0 until size) {
            sb.append((route[i] as RoutePoint).code)
            sb.append("|")
            sb.append((route[i] as RoutePoint).name)
            sb.append("#")
        }
        val edit = AppPreferences.getPreferences(this).edit()
        edit.putString("ROUTE", sb.toString())
        edit.apply()
        Log.d("MainActivity", String.format(
                "refreshRouteSearchFragment save preferences ROUTE=%s",
                sb.toString()
        ))
        val size2 = route.size
        Log.d(
                "RouteSearchFragment",
                String.format("toggleDisplayRouteResultButton iRouteCount=%d", size2)
        )
        var z2 = true
        // The result button is shown only when the route has at least two points, as a start and
        // an end.
        val isVisble = if (size2 >= 2) 1 else 0
        Log.d(
                "RouteSearchFragment",
                "toggleDisplayRouteResultButton bVisible=" + if (isVisble == 1)"Y" else "N"
        )
        val fabRouteResult = frRouteSearch.fabRouteResult
        if (fabRouteResult != null) {
            // Animations run only on a change of visibility, so repeated calls in the same state
            // do nothing. The button is marked active only when it is being shown.
            if (fabRouteResult.visibility == View.VISIBLE) {
                if (isVisble != 1) {
                    frRouteSearch.fabRouteResult.startAnimation(frRouteSearch.animHide)
                    frRouteSearch.fabRouteResult.visibility = View.INVISIBLE
                }
            } else if (isVisble == 1) {
                frRouteSearch.fabRouteResult.startAnimation(frRouteSearch.animShow)
                frRouteSearch.fabRouteResult.visibility = View.VISIBLE
                frRouteSearch.setResultButtonActive(true)
            }
        } else {
            Log.d(
                    "RouteSearchFragment",
                    "toggleDisplayRouteResultButton fabRouteResult has gone"
            )
        }
        val size3 = route.size
        Log.d(
                "RouteSearchFragment",
                String.format("toggleDisplayRouteCurrentButton iRouteCount=%d", size3)
        )
        val compile = Pattern.compile("^[.0-9]+,[.0-9]+$")
        var iRouteCount = 0
        while (true) {
            if (iRouteCount >= size3) {
                break
            }
            // A point counts as a location when its code is "current" or a bare "lat,lng" pair
            // such as "35.68,139.76". The pattern accepts only digits and dots on each side of a
            // single comma.
            if ((route[iRouteCount] as RoutePoint).code == "current" || compile.matcher((route[iRouteCount] as RoutePoint).code).find()) {
                z2 = false
                break
            }
            iRouteCount++
        }
        Log.d(
                "RouteSearchFragment",
                "toggleDisplayRouteCurrentButton bRouteCurrent=" + if (z2) "Y" else "N")
        val btnRouteCurrent = frRouteSearch.btnRouteCurrent
        btnRouteCurrent?.let {
            // The current-location button is dimmed to 0.3 when the route already holds such a
            // point, and stays fully opaque otherwise.
            if (z2) {
                it.alpha = 1.0F
            } else {
                it.alpha = 0.3F
            }
        }
        // On resume the station content is not popped and the layout is not refreshed. Only the
        // saved route and the two buttons are updated.
        if (!bResume) {
            if (getStationContentFragment() != null) {
                // Flag 1 pops the station content entry itself together with everything above it.
                supportFragmentManager.popBackStack(
                        resources.getString(R.string.fr_station_content_tag),
                        1
                )
            }
            if (bWait) {
                // The timer is a daemon timer, and the follow-up work runs 500 ms later. This
                // timer is kept in the field timer, separate from locationTimer.
                timer = Timer(true)
                timer!!.schedule(n7.y_2(this, 1), 500L)
            } else {
                postLayoutUpdate()
                updateDrawerState()
                displayTutorial(0, "route")
                postLayoutRefresh()
            }
            getStationHandleFragment()?.loadContents()
        }
    }

    fun getStopFragment(): StopFragment? {
        val supportFragmentManager = supportFragmentManager
        // The tag is the stop tag plus the newest index. When no stop fragment exists the index is
        // -1, so the lookup uses suffix "-1" and returns null.
        val string = resources.getString(R.string.fr_stop_tag) + getStopFragmentIndex()
        Log.d("MainActivity", String.format("getStopFragment tag_new=%s", string))
        val findFragmentByTag =
                supportFragmentManager.findFragmentByTag(string) as StopFragment?
        Log.d(
                "MainActivity",
                String.format(
                        "getStopFragment StopFragment is %s",
                        if (findFragmentByTag != null) "existing" else "not existing"
                )
        )
        return findFragmentByTag
    }

    fun postLayoutRefresh() {
        // The post is made only while a TileFragment is present.
        if (getTileFragment() != null) {
            containerLayout!!.post(com.applovin.impl.sdk.A_2(14))
        }
    }

    // Returns the index of the last stop fragment in the consecutive run of tags ending in 0, 1, 2
    // and so on. It finds the first free suffix and steps back one, so with "0" and "1" present it
    // returns 1, and with none present it returns -1. When all of 0..99 are taken it returns 99.
    fun getStopFragmentIndex(): Int {
        val supportFragmentManager = supportFragmentManager
        val string = resources.getString(R.string.fr_stop_tag)
        for (i in 0..99) {
            if (supportFragmentManager.findFragmentByTag(string + i) == null) {
                val i2 = i - 1
                Log.d("MainActivity", String.format("getStopFragmentIndex index=%d", i2))
                return i2
            }
        }
        Log.d("MainActivity", String.format("getStopFragmentIndex index=%d", 99))
        return 99
    }

    fun removeBackStackFragments(resume: Boolean) {
        Log.d(
                "MainActivity",
                String.format(
                        "removeBackStackFragments bResume=%s bCanTreatFragments=%s",
                        if (resume) "Y" else "N",
                        if (adShown) "Y" else "N"
                )
        )
        // While adShown is false the fragment manager is left alone. Only a "fragments_remove_flg"
        // flag is stored, and the resume argument is not stored with it.
        if (!adShown) {
            // Remember the request so it can be carried out later
            common!!.putValue(true, "fragments_remove_flg", "boolean")
            return
        }
        // A null name with flag 1 (inclusive) clears the whole back stack.
        supportFragmentManager.popBackStack(
                null as String?,
                1
        )
        if (resume) {
            resumeFragments()
        }
    }

    fun cancelLocationTimer() {
        // Cancel and purge drop any queued task. Clearing the field makes later calls do nothing,
        // and the loading dialog is hidden only when a timer was actually running.
        if (locationTimer != null) {
            Log.d("MainActivity", "cancelLocationTimer location timer cancel")
            locationTimer!!.cancel()
            locationTimer!!.purge()
            locationTimer = null
            toggleLoadingDialog(false)
        }
    }

    fun getStopInnerFragment(): StopInnerFragment? {
        val stopFragment = getStopFragment()
        // The result is null when no stop fragment exists.
        val lVar = if (stopFragment != null) stopFragment.innerFragment else null
        Log.d(
                "MainActivity",
                String.format(
                        "getStopInnerFragment StopInnerFragment is %s",
                        if (lVar != null) "existing" else "not existing"
                )
        )
        return lVar
    }

    fun removeBackStackFragmentsExceptForTransit() {
        Log.d(
                "MainActivity",
                String.format(
                        "removeBackStackFragmentsExceptForTransit bCanTreatFragments=%s",
                        if (adShown) "Y" else "N"
                )
        )
        // Same deferral as removeBackStackFragments: a flag is stored in place of popping.
        if (!adShown) {
            // Remember the request so it can be carried out later
            common!!.putValue(true, "fragments_remove_flg", "boolean")
            return
        }
        val supportFragmentManager = supportFragmentManager
        val routeResultFragment = getRouteResultFragment()
        val transitResultFragment = getTransitResultFragment()
        val transitContentFragment = getTransitContentFragment()
        var str: String? = null
        // Priority is route result, then transit content, then transit result. Only one of them is
        // kept, even when several exist.
        if (routeResultFragment != null) {
            str = resources.getString(R.string.fr_route_result_tag)
        } else if (transitContentFragment != null) {
            str = resources.getString(R.string.fr_transit_content_tag)
        } else if (transitResultFragment != null) {
            str = resources.getString(R.string.fr_transit_result_tag)
        }
        // Flag 0 pops every entry above the named one and keeps that entry. When none of the three
        // fragments exists, str stays null and only the top entry is popped.
        supportFragmentManager.popBackStack(str, 0)
    }
}
