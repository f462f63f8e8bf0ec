package jp.jalvedor.android.common

import A7.TileFragment
import android.os.Bundle
import android.os.Handler
import android.transition.Slide
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.Button
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import n7.LocationTimerTask
import u7.RouteItem
import u7.RouteResultFragment
import u7.RouteSearchFragment
import v7.SearchFragment
import z7.SurfaceFragment

/**
 * This activity hosts the fragments in activity_common_container and
 * activity_common_route_container. It looks them up by the tags in string resources, and it
 * implements their listener interfaces so those fragments can call back into it.
 */
class MainActivity : g.n_2(), o7.ClickListener, o7.SelectListener, AdapterView.OnItemClickListener, m.J0_2,
    z7.SurfaceClickListener, z7.SurfaceSelectListener, z7.SurfaceLoadListener, z7.SurfaceSaveListener,
    z7.SurfaceDeleteListener, z7.SurfaceUpdateListener, z7.SurfaceOpenListener, z7.SurfaceCloseListener,
    z7.SurfaceShowListener, z7.SurfaceHideListener, z7.SurfaceChangeListener, z7.SurfaceResultListener,
    z7.SurfaceErrorListener, z7.SurfaceRefreshListener, z7.SurfaceScrollListener,
    x7.StationClickListener, x7.StationSelectListener, x7.StationLoadListener, x7.StationSaveListener,
    x7.StationDeleteListener, x7.StationUpdateListener,
    q7.ClickListener, q7.SelectListener, q7.LoadListener, q7.SaveListener, q7.DeleteListener, q7.UpdateListener,
    q7.OpenListener, q7.CloseListener,
    C7.ClickListener, C7.SelectListener, C7.LoadListener, C7.SaveListener, C7.DeleteListener, C7.UpdateListener,
    y7.StopClickListener, y7.StopSelectListener, y7.StopLoadListener, y7.StopSaveListener, y7.StopDeleteListener,
    y7.StopUpdateListener,
    v7.SearchClickListener, v7.SearchSelectListener, v7.SearchLoadListener,
    o7.LoadListener, androidx.fragment.app.X_2, Serializable, o7.SaveListener, p7.SwitchClickListener,
    s7.ClickListener, s7.SelectListener,
    B7.ClickListener, B7.SelectListener, B7.LoadListener,
    u7.RouteClickListener, u7.RouteSelectListener, u7.RouteLoadListener, u7.RouteSaveListener,
    u7.RouteDeleteListener, u7.RouteUpdateListener, u7.RouteOpenListener, u7.RouteCloseListener,
    u7.RouteShowListener, u7.RouteHideListener, u7.RouteChangeListener, u7.RouteResultListener,
    u7.RouteErrorListener, u7.RouteRefreshListener, u7.RouteScrollListener, u7.RouteMoveListener,
    u7.RouteTouchListener, u7.RouteFocusListener, u7.RouteInputListener, u7.RouteDialogListener,
    u7.RouteMenuListener, u7.RouteItemListener, u7.RouteListListener, u7.RouteDataListener,
    u7.RouteStatusListener, u7.RouteProgressListener,
    p7.SwitchSelectListener, p7.SwitchLoadListener, p7.SwitchSaveListener, p7.SwitchDeleteListener,
    p7.SwitchUpdateListener, p7.SwitchOpenListener, p7.SwitchCloseListener, p7.SwitchShowListener,
    p7.SwitchHideListener, p7.SwitchChangeListener, p7.SwitchResultListener,
    r7.ClickListener, r7.SelectListener, r7.LoadListener, r7.SaveListener, r7.DeleteListener, r7.UpdateListener,
    r7.OpenListener, r7.CloseListener, r7.ShowListener, r7.HideListener, r7.ChangeListener, r7.ResultListener,
    r7.ErrorListener, r7.RefreshListener, r7.ScrollListener, r7.MoveListener, r7.TouchListener,
    r7.FocusListener, r7.InputListener, r7.DialogListener, r7.MenuListener,
    t7.ClickListener, t7.SelectListener, t7.LoadListener, t7.SaveListener, t7.DeleteListener, t7.UpdateListener,
    t7.OpenListener, t7.CloseListener, t7.ShowListener, t7.HideListener, t7.ChangeListener,
    U0.ClickListener, U0.SelectListener, n7.ClickListener, u7.RouteCompleteListener, u7.RouteCancelListener,
    x7.StationOpenListener, x7.StationCloseListener, s7.LoadListener, p7.SwitchErrorListener,
    r7.ItemListener, r7.ListListener, r7.DataListener, r7.StatusListener, r7.ProgressListener,
    r7.CompleteListener, r7.CancelListener, r7.RetryListener, r7.SyncListener, r7.QueryListener,
    r7.DownloadListener,
    p7.SwitchRefreshListener, p7.SwitchScrollListener, p7.SwitchMoveListener, p7.SwitchTouchListener,
    p7.SwitchFocusListener,
    A7.TileClickListener, A7.TileSelectListener, A7.TileLoadListener, A7.TileSaveListener,
    A7.TileDeleteListener, A7.TileUpdateListener, A7.TileOpenListener, A7.TileCloseListener,
    A7.TileShowListener, A7.TileHideListener, A7.TileChangeListener, A7.TileResultListener,
    A7.TileErrorListener, A7.TileRefreshListener, A7.TileScrollListener, A7.TileMoveListener,
    A7.TileTouchListener, A7.TileFocusListener, A7.TileInputListener, A7.TileDialogListener,
    A7.TileMenuListener, A7.TileItemListener, A7.TileListListener, A7.TileDataListener,
    p7.SwitchInputListener, p7.SwitchDialogListener, p7.SwitchMenuListener, p7.SwitchItemListener,
    x7.StationShowListener, x7.StationHideListener,
    A7.TileStatusListener, A7.TileProgressListener, A7.TileCompleteListener, A7.TileCancelListener,
    A7.TileRetryListener, A7.TileSyncListener {
    var timer: Timer? = null
    var common: U0.AppSettings? = null
    var appSettings: a7.OfflineTileStore? = null
    var optionsMenu: Menu? = null
    var searchMenuItem: MenuItem? = null
    var menuItem: MenuItem? = null
    var agreed = false
    var first_product_paid = false
    private var billingClient: U0.BillingManager? = null
    var adShown = false
    var settingsClient: SettingsClient? = null
    var locationRequest: LocationRequest? = null
    var locationSettingsRequest: LocationSettingsRequest? = null
    private var actionButton2: Button? = null
    var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    lateinit var handler: Handler
    lateinit var apiClient: U0.ApiClient
    override fun onRouteLocationSuccess(dataset: String, content: ArrayList<*>) {
        Log.d(
            "MainActivity",
            String.format("getRouteLocationSuccess dataset=%s content.size=%d", dataset, content.size)
        )
        val frRouteSearch = routeSearchFragment
        // This throws if content is empty or its first element is not a HashMap. Only the first
        // element is used.
        val content_hash = common!!.contentToBundle(content[0] as HashMap<*, *>, dataset)
        // Without "data_type", the method returns before any list update, refresh, timer or
        // transit load happens.
        if (!content_hash.containsKey("data_type")) {
            return
        }
        if (frRouteSearch != null) {
            val sRouteCd = common!!.getRouteCd(this, content_hash)
            val sRouteName = common!!.getRouteName(this, content_hash)
            Log.d(
                "MainActivity",
                String.format("getRouteLocationSuccess sRouteCd=%s sRouteName=%s", sRouteCd, sRouteName)
            )
            val routeItem = RouteItem(sRouteCd, sRouteName)
            val list = frRouteSearch.routes
            val iRouteCount = list.size
            run {
                var i = 0
                while (i < iRouteCount) {
                    val routeCd = list[i].sRouteCd
                    // This matches any code containing "current", so both "current" and
                    // "current_loading" rows are replaced with the resolved route. The failure
                    // path below only rewrites the exact "current_loading" code.
                    if (routeCd.indexOf("current") >= 0) {
                        list[i] = routeItem
                        frRouteSearch.adapter.notifyItemChanged(i)
                    }
                    i++
                }
            }
            frRouteSearch.refresh(false)
        }
        refreshRouteSearchFragment(false, false)
        // Only these datasets trigger follow-up work. Any other dataset stops after the refresh
        // above.
        when (dataset) {
            "stationEarthByRouteLocation", "stationInfoByRouteLocation", "stationTileByRouteLocation" ->{
                // This is a one-shot daemon timer firing once after 1000 ms. It does not keep the
                // process alive.
                timer = Timer(true)
                timer!!.schedule(LocationTimerTask(this, 0), 1000)
            }
            "transitCurrentLocation" -> loadTransit()
        }
    }

    override fun onRouteLocationFailure(dataset: String) {
        Log.d("MainActivity", String.format("getRouteLocationFailure dataset=%s", dataset))
        val fragRouteSearch = routeSearchFragment
        if (fragRouteSearch != null) {
            val list = fragRouteSearch.routes
            val iRouteCount = list.size
            e1.DebugLog.logFormatted(arrayOf<Any?>(iRouteCount), 1, "getRouteLocationFailure iRouteCount=%d", "MainActivity")
            for (i in 0 until iRouteCount) {
                // Only rows still waiting for a location are marked as failed. They keep the
                // "current" code so a later success can replace them.
                if (list[i].sRouteCd == "current_loading") {
                    list[i] = RouteItem("current", resources.getString(R.string.str_msg_get_location_failure))
                    fragRouteSearch.adapter.notifyItemChanged(i)
                }
            }
            // This refreshes with true, while the success path refreshes with false.
            fragRouteSearch.refresh(true)
        }
        refreshRouteSearchFragment(false, false)
    }

    fun openOfflineFragment() {
        Log.d("MainActivity", "openOfflineFragment")
        val manager = supportFragmentManager
        try {
            val transaction = manager.beginTransaction()
            // When the fragment already exists, an empty transaction is still committed. Nothing
            // is added or replaced.
            if (offlineFragment != null) {
                Log.d("MainActivity", "openOfflineFragment frOffline is already exists")
            } else {
                val bundle = Bundle()
                bundle.putString("dataset", "openOfflineList")
                val tmp = A7.OfflineTilesFragment()
                tmp.arguments = bundle
                // The back stack name equals the fragment tag, so popBackStack with that tag can
                // remove this entry.
                transaction.addToBackStack(common!!.getStringByName("fr_offline_tag"))
                transaction.replace(R.id.activity_common_container, tmp, common!!.getStringByName("fr_offline_tag"))
                Log.d("MainActivity", "openOfflineFragment create frOffline")
            }
            transaction.commit()
        } catch (e: Exception) {
            e1.DebugLog.logFormatted(arrayOf<Any?>(), 0, "openOfflineFragment cannot access fragments", "MainActivity")
        }
    }

    fun openRouteResultFragment() {
        e1.DebugLog.logFormatted(arrayOf<Any?>(), 0, "openRouteResultFragment", "MainActivity")
        // When this returns true, nothing is opened and the route search fragment is not
        // refreshed.
        if (getRouteLocation("routeUrlByStation")) return
        val bundle = getRouteBundle("routeUrlByStation")
        // An empty bundle means no route arguments, so no result fragment is opened.
        if (bundle.size() == 0) {
            return
        }
        val frRouteSearch = routeSearchFragment
        // The route search fragment is refreshed with false before the swap and with true after
        // the commit, so both calls bracket the fragment change.
        frRouteSearch?.refresh(false)
        clearStationContentFragment()
        clearStationHandleFragment()
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        val stationTag = resources.getString(R.string.fr_route_result_tag)
        val frRouteResult = RouteResultFragment()
        frRouteResult.arguments = bundle
        transaction.addToBackStack(stationTag)
        // The same Slide is used for enter and return, so the result slides in from and back out
        // to the bottom edge.
        val slide = Slide()
        slide.slideEdge = Gravity.BOTTOM
        frRouteResult.setEnterTransition(slide)
        frRouteResult.setReturnTransition(slide)
        transaction.replace(R.id.activity_common_route_container, frRouteResult, stationTag)
        transaction.commit()
        frRouteSearch?.refresh(true)
    }

    val routeResultFragment: RouteResultFragment?
        get() {
            // The cast throws if the tag is bound to a fragment of another type. It returns null
            // only when no fragment has the tag.
            val fragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_route_result_tag)) as RouteResultFragment?
            e1.DebugLog.logFormatted(
                arrayOf<Any?>(if (fragment != null) "existing" else "not existing"),
                1,
                "getRouteResultFragment RouteResultFragment is %s",
                "MainActivity"
            )
            return fragment
        }

    fun openStopFragment(line_cd: String, line_name: String, station_cd: String) {
        Log.d(
            "MainActivity", String.format(
                "openStopFragment  line_cd=%s station_cd=%s", line_cd, station_cd
            )
        )
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        // The tag is suffixed with stopFragmentIndex + 1 so that each stacked stop fragment gets
        // its own tag and back stack name. For example, index 2 gives the base tag followed by
        // "3".
        val stationTag = resources.getString(R.string.fr_stop_tag) + (stopFragmentIndex + 1)
        Log.d("MainActivity", String.format("openStopFragment tag_new=%s", stationTag))
        val bundle = Bundle()
        bundle.putString("dataset", "lineInfoByLine")
        bundle.putString("line_cd", line_cd)
        bundle.putString("line_name", line_name)
        bundle.putString("station_cd", station_cd)
        // Direction is always "0" when a stop fragment is opened from here.
        bundle.putString("line_dir", "0")
        val frStop = y7.StopFragment()
        frStop.arguments = bundle
        transaction.addToBackStack(stationTag)
        // The variable named exit (RIGHT) is the enter and return transition. The one named enter
        // (LEFT) is the exit and reenter transition. So a new stop slides in from the right, moves
        // left when covered, and leaves to the right on back.
        val enter = Slide()
        enter.slideEdge = Gravity.LEFT
        val exit = Slide()
        exit.slideEdge = Gravity.RIGHT
        frStop.setEnterTransition(exit)
        frStop.setExitTransition(enter)
        frStop.setReturnTransition(exit)
        frStop.setReenterTransition(enter)
        transaction.replace(R.id.activity_common_container, frStop, stationTag)
        transaction.commit()
    }

    val routeSearchFragment: RouteSearchFragment?
        get() {
            Log.d("MainActivity", "getRouteSearchFragment")
            val manager = supportFragmentManager
            val toDoFragmentTag = resources.getString(R.string.fr_route_search_tag)
            val frRouteSearch = manager.findFragmentByTag(toDoFragmentTag) as RouteSearchFragment?
            Log.d(
                "MainActivity",
                String.format(
                    "getRouteSearchFragment RouteSearchFragment is %s",
                    if (frRouteSearch != null) "existing" else "not existing"
                )
            )
            return frRouteSearch
        }

    fun openSurfaceOrTileFragment() {
        e1.DebugLog.logFormatted(arrayOf<Any?>(), 0, "openSurfaceOrTileFragment", "MainActivity")
        Log.d("CommonSurface", "isDisplayingDifferentCountry")
        val preferences = I5.AppPreferences.preferences(common!!.context)
        val FC = preferences.getInt("FC", 0)
        val TMP_FC = preferences.getInt("TMP_FC", 0)
        // Group 1 is every digit before the last three. For example, FC=81001 gives "81" and
        // TMP_FC=82005 gives "82". The prefixes differ, so the country branch runs. Any value
        // under 1000, including the default 0, never matches, so a missing preference always falls
        // through to the tile or surface path.
        val pField = java.util.regex.Pattern.compile("^([0-9]+)[0-9]{3}$")
        val mf_prefer = pField.matcher(FC.toString())
        if (mf_prefer.find()) {
            val mf_new = pField.matcher(TMP_FC.toString())
            if (mf_new.find()) {
                Log.d("CommonSurface", "isDisplayingDifferentCountry new country number(" + mf_new.group(1) + ") current country number(" + mf_prefer.group(1) + ")")
                if (mf_prefer.group(1) != mf_new.group(1)) {
                    Log.d("MainActivity", "openNextCountryFragment")
                    val country_info = common!!.getCountryInfo()
                    if (country_info == null) {
                        Log.d("MainActivity", String.format("openNextCountryFragment country info is null"))
                        openInstallFragment()
                        return
                    }
                    // These values are read again here and shadow the outer FC and TMP_FC. The
                    // TMP_* values must be read before the editor below overwrites them, because
                    // the bundle carries the old TMP position while the current FC/X/Y/Z is saved
                    // as the new TMP position.
                    val preferences = I5.AppPreferences.preferences(this)
                    val FC = preferences.getInt("FC", 0)
                    val X =  preferences.getFloat("X", 0.0f)
                    val Y = preferences.getFloat("Y", 0.0f)
                    val Z = preferences.getFloat("Z", 0.0f)
                    val TMP_FC = preferences.getInt("TMP_FC", 0)
                    val TMP_X = preferences.getFloat("TMP_X", 0.0f)
                    val TMP_Y = preferences.getFloat("TMP_Y", 0.0f)
                    val TMP_Z = preferences.getFloat("TMP_Z", 0.0f)
                    Log.d("MainActivity", String.format("openNextCountryFragment load preference FC=%d X=%.3f Y=%.3f Z=%.2f TMP_FC=%d TMP_X=%.3f TMP_Y=%.3f TMP_Z=%.2f",
                        FC, X, Y, Z, TMP_FC, TMP_X, TMP_Y, TMP_Z))
                    val bundle = HashMap<String, Any?>()
                    // This throws if the country info has no "country_cd" entry. A null map is
                    // handled above by opening the install fragment instead.
                    bundle["country_cd"] = country_info["country_cd"]!!
                    bundle["surface_cd"] = TMP_FC.toString()
                    bundle["posx"] = TMP_X.toString()
                    bundle["posy"] = TMP_Y.toString()
                    bundle["zm"] = TMP_Z.toString()
                    // This swaps the two positions: the current position goes into the TMP_* keys
                    // and PLOT is cleared. Calling openSurfaceOrTileFragment again after the
                    // country switch compares against this saved value.
                    val editor = preferences.edit()
                    editor.putInt("TMP_FC", FC)
                    editor.putFloat("TMP_X", X)
                    editor.putFloat("TMP_Y", Y)
                    editor.putFloat("TMP_Z", Z)
                    editor.putBoolean("PLOT", false)
                    editor.apply()
                    // The count 4 matches the four values in the argument array. The same rule
                    // holds for the other logFormatted calls, which pass 0 or 1.
                    e1.DebugLog.logFormatted(arrayOf<Any?>(FC, X, Y, Z), 4, "openNextCountryFragment save preferences TMP_FC=%d TMP_X=%.3f TMP_Y=%.3f TMP_Z=%.2f PLOT=false", "MainActivity")
                    openCountryFragment(bundle, "openCountryList")
                    return
                }
            }
        }
        if (common!!.isSurfaceType("tile") || common!!.isSurfaceType("earth")) {
            Log.d("MainActivity", String.format("openTileFragment"))
            val manager = supportFragmentManager
            var transaction: FragmentTransaction? = null
            try {
                transaction = manager.beginTransaction()
                val frSurface = surfaceFragment
                val frTile = tileFragment
                if (frSurface != null) {
                    Log.d("MainActivity", "openTileFragment closing frSurface")
                    val stationTag = resources.getString(R.string.fr_surface_tag)
                    // POP_BACK_STACK_INCLUSIVE also removes the entry named by the tag, not just
                    // the entries above it.
                    manager.popBackStack(stationTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
                if (frTile != null) {
                    Log.d("MainActivity", "openTileFragment frTile is existing")
                    // An existing tile fragment is reused. Only its paused or resumed state
                    // changes, and the transaction is left uncommitted.
                    if (appSettings!!.shouldResumeTiles()) {
                        frTile.resumeTiles()
                    } else {
                        frTile.pauseTiles()
                    }
                } else {
                    Log.d("MainActivity", "openTileFragment create frTile")
                    val fragTile = TileFragment()
                    val bundle = Bundle()
                    bundle.putString("dataset", "resumeSurface")
                    fragTile.arguments = bundle
                    // This is added without a back stack entry, so back does not remove the base
                    // map fragment.
                    transaction.replace(R.id.activity_common_container, fragTile, resources.getString(R.string.fr_tile_tag))
                    transaction.commit()
                }
            } catch (e: Exception) {
                e1.DebugLog.logFormatted(arrayOf<Any?>(), 0, "openTileFragment cannot access fragments", "MainActivity")
            }
            return
        }
        Log.d("MainActivity", String.format("openSurfaceFragment"))
        val manager = supportFragmentManager
        var transaction: FragmentTransaction? = null
        try {
            transaction = manager.beginTransaction()
            val frSurface = surfaceFragment
            val frTile = tileFragment
            if (frTile != null) {
                Log.d("MainActivity", "openSurfaceFragment closing frTile")
                val stationTag = resources.getString(R.string.fr_tile_tag)
                manager.popBackStack(stationTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            if (frSurface != null) {
                Log.d("MainActivity", "openSurfaceFragment frSurface already exists")
            } else {
                Log.d("MainActivity", "openSurfaceFragment create frSurface")
                val fragSurface = SurfaceFragment()
                val bundle = Bundle()
                bundle.putString("dataset", "resumeSurface")
                fragSurface.arguments = bundle
                transaction.replace(R.id.activity_common_container, fragSurface, resources.getString(R.string.fr_surface_tag))
                transaction.commit()
            }
        } catch (e: Exception) {
            e1.DebugLog.logFormatted(arrayOf<Any?>(), 0, "openSurfaceFragment cannot access fragments", "MainActivity")
        }
    }

    val searchFragment: SearchFragment?
        get() {
            val fragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_search_tag)) as SearchFragment?
            e1.DebugLog.logFormatted(arrayOf<Any?>(if (fragment != null) "existing" else "not existing"), 1, "getSearchFragment SearchFragment is %s", "MainActivity")
            return fragment
        }

    fun openSwitchFragment(in_dataset_bundle: Bundle) {
        Log.d("MainActivity", "openSwitchFragment")
        val manager = supportFragmentManager
        try {
            val transaction = manager.beginTransaction()
            if (switchFragment != null) {
                Log.d("MainActivity", "openSwitchFragment frSwitch is already exists")
            } else {
                // This writes into the caller's bundle and overwrites any "dataset" value it
                // already held.
                in_dataset_bundle.putString("dataset", "openSwitch")
                val switch_frag = p7.SwitchFragment()
                switch_frag.arguments = in_dataset_bundle
                transaction.addToBackStack(common!!.getStringByName("fr_switch_tag"))
                transaction.replace(R.id.activity_common_container, switch_frag, common!!.getStringByName("fr_switch_tag"))
                Log.d("MainActivity", "openSwitchFragment create frSwitch")
            }
            transaction.commit()
        } catch (e: Exception) {
            e1.DebugLog.logFormatted(arrayOf<Any?>(), 0, "openSwitchFragment cannot access fragments", "MainActivity")
        }
    }

    val stationContentFragment: x7.StationContentFragment?
        get() {
            val fragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_station_content_tag)) as x7.StationContentFragment?
            e1.DebugLog.logFormatted(arrayOf<Any?>(if (fragment != null) "existing" else "not existing"), 1, "getStationContentFragment StationContentFragment is %s", "MainActivity")
            return fragment
        }

}
