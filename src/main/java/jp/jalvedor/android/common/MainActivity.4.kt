package jp.jalvedor.android.common

import android.animation.ObjectAnimator;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.X_2;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;

import G1.e_2;

import H1.a_2;
import H1.b_2;

import app.ApiClient;
import app.AppSettings;
import app.BillingManager;

import g.n_2;
import g.u_2;
import java.io.Serializable;

import m.J0_2;

import main.MainLocationCallback;
import main.ResponseCallback;
import main.TutorialEventListener;

import prefs.AppPreferences;

import task.WorkerThread;

/**
 * Host activity: the tutorial overlay and the toolbar items below depend on which of its fragments
 * are currently present.
 */
class MainActivity : n_2(),
    core.CoreCallbacks,
    core.CoreEvents,
    AdapterView.OnItemClickListener,
    J0_2, surface.SurfaceCallbacks, surface.SurfaceEvents, surface.SurfaceActions, surface.SurfaceHandler,
    surface.SurfaceObserver, surface.SurfaceDelegate, surface.SurfaceHost, surface.SurfaceController,
    surface.SurfaceNavigator, surface.SurfaceCoordinator, surface.SurfaceReceiver, surface.SurfaceNotifier,
    surface.SurfaceResponder, surface.SurfaceSubscriber, surface.SurfaceWatcher,
    station.StationCallbacks, station.StationEvents, station.StationActions, station.StationHandler,
    station.StationObserver, station.StationDelegate,
    feature.FeatureCallbacks, feature.FeatureEvents, feature.FeatureActions, feature.FeatureHandler,
    feature.FeatureObserver, feature.FeatureDelegate, feature.FeatureHost, feature.FeatureController,
    module.ModuleCallbacks, module.ModuleEvents, module.ModuleActions, module.ModuleHandler,
    module.ModuleObserver, module.ModuleDelegate,
    component.ComponentCallbacks, component.ComponentEvents, component.ComponentActions,
    component.ComponentHandler, component.ComponentObserver, component.ComponentDelegate,
    service.ServiceCallbacks, service.ServiceEvents, service.ServiceActions,
    core.CoreActions, X_2, Serializable,
    core.CoreHandler, home.HomeCallbacks, support.SupportCallbacks, support.SupportEvents,
    extra.ExtraCallbacks, extra.ExtraEvents, extra.ExtraActions,
    route.RouteCallbacks, route.RouteEvents, route.RouteActions, route.RouteHandler, route.RouteObserver,
    route.RouteDelegate, route.RouteHost, route.RouteController, route.RouteNavigator, route.RouteCoordinator,
    route.RouteReceiver, route.RouteNotifier, route.RouteResponder, route.RouteSubscriber, route.RouteWatcher,
    route.RouteListener, route.RoutePresenter, route.RouteProvider, route.RouteConsumer, route.RouteTracker,
    route.RouteMonitor, route.RouteDispatcher, route.RouteMediator, route.RouteBinder, route.RouteConnector,
    route.RouteGateway,
    home.HomeEvents, home.HomeActions, home.HomeHandler, home.HomeObserver, home.HomeDelegate, home.HomeHost,
    home.HomeController, home.HomeNavigator, home.HomeCoordinator, home.HomeReceiver, home.HomeNotifier,
    settings.SettingsCallbacks, settings.SettingsEvents, settings.SettingsActions, settings.SettingsHandler,
    settings.SettingsObserver, settings.SettingsDelegate, settings.SettingsHost, settings.SettingsController,
    settings.SettingsNavigator, settings.SettingsCoordinator, settings.SettingsReceiver,
    settings.SettingsNotifier, settings.SettingsResponder, settings.SettingsSubscriber,
    settings.SettingsWatcher, settings.SettingsListener, settings.SettingsPresenter, settings.SettingsProvider,
    settings.SettingsConsumer, settings.SettingsTracker, settings.SettingsMonitor,
    upgrade.UpgradeCallbacks, upgrade.UpgradeEvents, upgrade.UpgradeActions, upgrade.UpgradeHandler,
    upgrade.UpgradeObserver, upgrade.UpgradeDelegate, upgrade.UpgradeHost, upgrade.UpgradeController,
    upgrade.UpgradeNavigator, upgrade.UpgradeCoordinator, upgrade.UpgradeReceiver,
    app.AppCallbacks, app.AppEvents, main.MainCallbacks, route.RouteBridge,
    route.RouteRelay, station.StationHost,
    station.StationController, support.SupportActions,
    home.HomeResponder,
    settings.SettingsDispatcher, settings.SettingsMediator, settings.SettingsBinder, settings.SettingsConnector,
    settings.SettingsGateway, settings.SettingsBridge, settings.SettingsRelay, settings.SettingsAgent,
    settings.SettingsSupervisor, settings.SettingsKeeper, settings.SettingsOwner,
    home.HomeSubscriber, home.HomeWatcher, home.HomeListener, home.HomePresenter, home.HomeProvider,
    tile.TileCallbacks,
    tile.TileEvents,
    tile.TileActions, tile.TileHandler,
    tile.TileObserver, tile.TileDelegate, tile.TileHost, tile.TileController,
    tile.TileNavigator, tile.TileCoordinator, tile.TileReceiver, tile.TileNotifier, tile.TileResponder,
    tile.TileSubscriber, tile.TileWatcher, tile.TileListener, tile.TilePresenter, tile.TileProvider,
    tile.TileConsumer, tile.TileTracker, tile.TileMonitor, tile.TileDispatcher, tile.TileMediator, tile.TileBinder,
    home.HomeConsumer, home.HomeTracker, home.HomeMonitor, home.HomeDispatcher,
    station.StationNavigator, station.StationCoordinator, tile.TileConnector, tile.TileGateway, tile.TileBridge,
    tile.TileRelay, tile.TileAgent, tile.TileSupervisor
{
    var agreed = false

    var boolFlag: Boolean? = null
    var confirmMessageView: TextView? = null
    var containerLayout: LinearLayout? = null
    var contentLayout: LinearLayout? = null
    var contentView: View? = null
    var menuItem: MenuItem? = null
    var logoView: ImageView? = null
    var progressBar: ProgressBar? = null
    var searchMenuItem: MenuItem? = null

    // values of Setting & Application
    var common: AppSettings? = null

    // Firebase Analytics
    var firebaseAnalytics: FirebaseAnalytics? = null

    var billingClient: BillingManager? = null
    var pendingItems: ArrayList<*>? = null
    var settingsClient: SettingsClient? = null
    var locationRequest: LocationRequest? = null
    var locationSettingsRequest: LocationSettingsRequest? = null
    var locationCallback: MainLocationCallback? = null
    var pendingValue: String? = null
    var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    var lastLocation: Location? = null
    var itemList: ArrayList<*>? = null
    val handler: Handler
    val apiClient: ApiClient

    // Shows one tutorial step for the screen named by sTutorialTypeBase, with iTutorialCount as
    // the step index within that screen. A step is shown only if its own type is still pending.
    fun displayTutorial(iTutorialCount: Int, sTutorialTypeBase: String) {
        Log.d("MainActivity", String.format("displayTutorial sTutorialTypeBase=%s iTutorialCount=%d", *arrayOf<Any>(sTutorialTypeBase, iTutorialCount)))
        // The whole tutorial is skipped while the "tutorial" setting is off.
        if (!common!!.isSettingOn("tutorial")) {
            return
        }
        var search = ""
        var rs = ""
        var sTutorialType = ""
        val surface = surfaceFragment
        val tile = tileFragment
        val stationHandle = stationHandleFragment
        val routeSearch = routeSearchFragment
        val area = areaFragment
        var title: b_2? = null

        when (sTutorialTypeBase) {
            "surface" -> {
                when (iTutorialCount) {
                    0 -> {
                        // Prefers the surface image view and falls back to the tile view. With
                        // neither, the method returns without showing anything.
                        title = surface?.surfaceImageView?.let { b_2(it) }
                            ?: (tile?.tileView?.let { b_2(it) } ?: return)
                        search = getResources().getString(R.string.tutorial_title_surface)
                        rs = getResources().getString(R.string.tutorial_body_surface)
                        sTutorialType = "surface"
                    }

                    1 -> {
                        // Same fallback order for the current location button.
                        title = surface?.currentLocationButton?.let { b_2(it) }
                            ?: (tile?.currentLocationButton?.let { b_2(it) } ?: return)
                        search = getResources().getString(R.string.tutorial_title_current_location)
                        rs = getResources().getString(R.string.tutorial_body_current_location)
                        sTutorialType = "surface"
                    }

                    // Reaching count 2 marks "surface" shown before the menu step is checked. The
                    // surface steps are therefore not offered again, even when the menu steps were
                    // already seen and are skipped in turn.
                    2 -> {
                        common!!.setTutorialShown("surface")
                        title = b_2(contentView)
                        search = getResources().getString(R.string.tutorial_title_menu)
                        rs = getResources().getString(R.string.tutorial_body_menu_country)
                        sTutorialType = "menu"
                    }

                    3 -> {
                        title = b_2(contentLayout)
                        search = getResources().getString(R.string.tutorial_title_area)
                        rs = getResources().getString(R.string.tutorial_body_area)
                        sTutorialType = "menu"
                    }

                    4 -> {
                        common!!.setTutorialShown("menu")
                        tile?.tileView?.let {
                            title = b_2(it)

                            search = getResources().getString(R.string.tutorial_title_tile)
                            rs = getResources().getString(R.string.tutorial_body_tile)
                            sTutorialType = "tile"
                        } ?: run {
                            // Opening the location fragment ends the tutorial here. The confirm
                            // dialogs, the WorkerThread and the intent station load run only when
                            // it is not opened.
                            if (shouldOpenMyLocationFragment()) {
                                openMyLocationFragment()
                                return
                            } else {
                                openConfirmCountry()
                                openConfirmAd()
                                openConfirmBackgroundLocation()
                                Log.d("MainActivity", "loadTopicsUpdateNum")
                                WorkerThread(this, 3).start()
                                loadStationInfoByIntentStation()
                            }

                            return
                        }
                    }

                    5 -> {
                        common!!.setTutorialShown("tile")
                        if (shouldOpenMyLocationFragment()) {
                            openMyLocationFragment()
                            return
                        } else {
                            openConfirmCountry()
                            openConfirmAd()
                            openConfirmBackgroundLocation()
                            Log.d("MainActivity", "loadTopicsUpdateNum")
                            WorkerThread(this, 3).start()
                            loadStationInfoByIntentStation()
                        }

                        return
                    }
                }
            }

            "route" -> {
                if (routeSearch == null) {
                    return
                }
                val resultButton = routeSearch.resultButton ?: return
                val routePlanCard = routeSearch.routeCardList ?: return
                when (iTutorialCount) {
                    0 -> {
                        title = b_2(resultButton)
                        search = getResources().getString(R.string.tutorial_title_route_result)
                        rs = getResources().getString(R.string.tutorial_body_route_result)
                        sTutorialType = "route"
                    }

                    1 -> {
                        title = b_2(routePlanCard)
                        search = getResources().getString(R.string.tutorial_title_route_card)
                        rs = getResources().getString(R.string.tutorial_body_route_card)
                        sTutorialType = "route"
                    }

                    2 -> {
                        common!!.setTutorialShown("route")

                        Log.d("MainActivity", String.format("openBottomSheetRouteStart", *arrayOf<Any>()))
                        // "route_start" is marked shown right after the sheet call, so that call
                        // happens at most once.
                        if (common!!.isTutorialPending("route_start")) {
                            bottomSheetBehavior!!.C(3)
                            common!!.setTutorialShown("route_start")
                        }

                        return
                    }
                }
            }

            "area" -> {
                if (area == null) {
                    return
                }
                // Nothing is shown once both a country and an area are selected.
                if (common!!.isCountrySelected() && common!!.isAreaSelected()) {
                    return
                }
                when (iTutorialCount) {
                    0 -> {
                        sTutorialType = "area"
                        title = b_2(area.countryView)
                        search = getResources().getString(R.string.tutorial_title_country)
                        rs = getResources().getString(R.string.tutorial_body_country)
                    }

                    1 -> {
                        common!!.setTutorialShown("area")
                        return
                    }
                }
            }

            "st_handle" -> {
                if (stationHandle != null && stationHandle.stationView != null && stationHandle.routeAddButton != null) {
                    // The fragment must carry arguments. A missing "data_type" turns into the
                    // string "null" and so returns below.
                    val sDataType = stationHandle.arguments!!.get("data_type").toString()

                    // Only a data_type of "st" gets this tutorial.
                    if (sDataType != "st") {
                        return
                    }

                    when (iTutorialCount) {
                        0 -> {
                            sTutorialType = "st_handle"
                            title = b_2(stationHandle.handleView)
                            search = getResources().getString(R.string.tutorial_title_st_handle)
                            rs = getResources().getString(R.string.tutorial_body_st_handle)
                        }

                        1 -> {
                            common!!.setTutorialShown("st_handle")

                            // The route_add step is shown only when "transit" is enabled.
                            // "st_handle" is already marked shown either way.
                            if (common!!.isFeatureEnabled("transit")) {
                                title = b_2(stationHandle.routeAddButton)
                                search = getResources().getString(R.string.tutorial_title_st_handle_route)
                                sTutorialType = "route_add"
                                rs = getResources().getString(R.string.tutorial_body_st_handle_route)
                            } else {
                                return
                            }
                        }

                        2 -> {
                            common!!.setTutorialShown("route_add")
                            return
                        }
                    }
                } else {
                    return
                }
            }
        }

        Log.d("MainActivity", String.format("displayTutorial iTutorialCount=%d sTitle=%s sBody=%s sTutorialType=%s", *arrayOf<Any>(iTutorialCount, search, rs, sTutorialType)))
        // A step whose type is no longer pending is skipped by calling again with the next count.
        // Every branch ends at a count that returns, so the recursion stops. For example, "route"
        // with both steps already shown goes 0, 1, 2 and returns at 2.
        val bool9 = common!!.isTutorialPending(sTutorialType)
        if (bool9) {
            var showcaseView = e_2(this)
            showcaseView.setTarget(a_2.K0)
            val findViewById = findViewById<ViewGroup>(android.R.id.content)
            val childCount = findViewById.childCount
            showcaseView.setTarget(title)
            showcaseView.setContentTitle(search)
            showcaseView.setContentText(rs)
            showcaseView.setStyle(2131951932)
            e_2.a(showcaseView)
            // Touches are blocked while the overlay is up, and a touch outside it hides it.
            showcaseView.setBlocksTouches(true)
            showcaseView.setHideOnTouchOutside(true)
            // The listener receives the base type and the current count.
            showcaseView.setOnShowcaseEventListener(TutorialEventListener(this, sTutorialTypeBase, iTutorialCount))
            // Inserting at index childCount makes the overlay the last child, so it draws above
            // the existing content.
            findViewById.addView(showcaseView, childCount)
            // When h.j() is false the overlay fades in from alpha 0 to 1 over r milliseconds. d()
            // runs only once the view has a positive measured height and width.
            val flag = showcaseView.h.j()
            if (!flag) {
                val i = showcaseView.measuredHeight
                val j = showcaseView.measuredWidth
                val b2 = i > 0 && j > 0
                if (b2) {
                    showcaseView.d()
                }
                showcaseView.m.r(showcaseView)
                val startListener = u_2(showcaseView, 13)
                val animation = ObjectAnimator.ofFloat(showcaseView, "alpha", 0.0f, 1.0f)
                // setDuration returns the same animator, so the listener is attached to the
                // animation started below.
                val duration = animation.setDuration(showcaseView.r.toLong())
                val animatorListener = G1.a_2(startListener, 0)
                duration.addListener(animatorListener)
                animation.start()
                return
            }
            // 8 is View.GONE, so the overlay stays attached to the content view but is neither
            // drawn nor given space.
            showcaseView.setVisibility(8)
            return
        } else {
            val i = iTutorialCount + 1
            displayTutorial(i, sTutorialTypeBase)
            return
        }
    }

    // Requests line_info.php for line_cd with the stored language values and AppSettings.getLd().
    // The dataset may be null and is passed on as is.
    fun loadLineInfoByLine(dataset: String?, line_cd: String) {
        Log.d("MainActivity", String.format("loadLineInfoByLine  dataset=%s line_cd=%s", *arrayOf<Any?>(dataset, line_cd)))
        val preferences = AppPreferences.getDefaultPreferences(this)
        // Both language values fall back to the same string resource when unset.
        val lc = preferences.getString("lang", getString(2131886330))
        val la = preferences.getString("lang_a", getString(2131886330))
        var bundle = Bundle()
        bundle.run {
            putString("dataset", dataset)
            putString("script", "line_info.php")
            putString("line", line_cd)
            putString("lc", lc)
            putString("la", la)
            putString("ld", AppSettings.getLd())
        }

        // The loading dialog is shown before the request is sent. The response goes to
        // ResponseCallback together with the dataset.
        toggleLoadingDialog(true)
        val client = apiClient.getHttpClient()
        val request = apiClient.buildRequest(this, bundle)!!
        client.b(request).d(ResponseCallback(this, dataset, 1))
    }

    // Sets toolbar item visibility from which fragments are currently present. Each item is set in
    // its own try block, so an exception on one still lets the other update.
    fun toggleToolbarItemsVisibility() {
        val str = "N"
        Log.d("MainActivity", "toggleToolbarItemsVisibility")
        val surface = surfaceFragment
        val tile = tileFragment
        // looked up without using the result
        stationContentFragment
        routeResultFragment
        transitResultFragment
        transitContentFragment
        val home = homeFragment
        val country = countryFragment
        val area = areaFragment
        val language = languageFragment
        val upgrade = upgradeFragment
        val web = webFragment
        val agreement = agreementFragment
        val switch = switchFragment
        val offline = offlineFragment

        try {
            val menuItem = searchMenuItem
            if (menuItem != null) {
                // Search is shown only when a surface or tile fragment exists and none of home,
                // country, area, language, upgrade, web, agreement, switch or offline does. For
                // example, surface plus web gives "N".
                val b9 = !((surface == null && tile == null) || home != null || country != null || area != null
                        || language != null || upgrade != null || web != null || agreement != null
                        || switch != null || offline != null)
                menuItem.setVisible(b9)
                Log.d("MainActivity", String.format("toggleToolbarItemsVisibility search view visibility=%s", *arrayOf<Any>(if (b9) "Y" else "N")))
            }
        } catch (e: Exception) {
            Log.d("MainActivity", "toggleToolbarItemsVisibility cannot set visibility of search view")
        }

        try {
            val menuItem2 = menuItem
            if (menuItem2 != null) {
                val b: Boolean
                // The done item appears only on the language screen and only while no upgrade
                // fragment is present. Its title and onDoneMenuShown are applied only in that
                // case.
                if (upgrade != null || language == null) {
                    b = false
                } else {
                    menuItem2.setTitle(common!!.getLabel("bt_done"))
                    language.onDoneMenuShown()
                    b = true
                }
                menuItem!!.setVisible(b)
                Log.d("MainActivity", String.format("toggleToolbarItemsVisibility menu item done visibility=%s", *arrayOf<Any>(if (b) "Y" else str)))
            }
        } catch (e: Exception) {
            Log.d("MainActivity", "toggleToolbarItemsVisibility cannot set visibility of menu item done")
        }
    }

}
