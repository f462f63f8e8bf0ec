package jp.jalvedor.android.common

import android.os.Bundle
import android.transition.Slide
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import anim.RouteAnimationListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import core.AppSettings
import core.BillingManager
import core.Controller
import debug.DebugLog
import dialog.MessageDialogFragment
import java.util.ArrayList
import java.util.Timer
import java.util.regex.Pattern
import offline.OfflineTileStore
import prefs.AppPreferences
import route.RouteItem
import screen.InstallFragment
import screen.MyLocationFragment

/**
 * Hosts the main screen's fragments and keeps the route list in step with the route search
 * fragment's adapter; it is itself the back stack listener.
 */
class MainActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener {
    @JvmField
    var refreshTimer: Timer? = null
    @JvmField
    var locationTimer: Timer? = null
    @JvmField
    var billingClient: BillingManager? = null

    @JvmField
    var contentView: View? = null
    @JvmField
    var locationSettingsRequest: LocationSettingsRequest? = null
    @JvmField
    var appSettings: AppSettings? = null
    @JvmField
    var offlineTileStore: OfflineTileStore? = null
    @JvmField
    var stateFlag = false
    @JvmField
    var itemList: ArrayList<Any>? = null
    @JvmField
    var rewardedAd: RewardedAd? = null
    @JvmField
    var settingsClient: SettingsClient? = null
    @JvmField
    var button: Button? = null
    @JvmField
    val controller: Controller

    /**
     * Returns bundle for route search
     */
    fun getRouteBundle(dataset: String?): Bundle {
        Log.d(TAG, String.format("getRouteBundle dataset=%s", dataset))
        val bundle = Bundle()
        val frRouteSearch = routeSearchFragment
        if (frRouteSearch != null) {
            val routes = frRouteSearch.routes
            val iRouteCount = routes.size
            if (iRouteCount >= 2) {
                val sRouteType: String
                val sRouteId: String
                // The flag picks both the service name sent as "exsv" and the upper-case suffix of
                // the sort and option preference keys, e.g. "ROUTE_SORT_EKISPERT".
                if (!AppSettings.isFlagSet("ex_service_ekispert")) {
                    sRouteType = "gplaces"
                    sRouteId = "GPLACES"
                } else {
                    sRouteType = "ekispert"
                    sRouteId = "EKISPERT"
                }
                var sStationCdFr = routes[0].code
                var sStationNameFr = routes[0].name
                var sStationCdTo: String = ""
                var sStationNameTo: String = ""
                var sStationCdVi: String = ""
                var sStationNameVi: String = ""
                // With exactly three routes the middle one is the via stop and the last one is the
                // destination. Any other count of two or more uses index 1 as the destination and
                // leaves the via code and name empty.
                if (iRouteCount == 3) {
                    sStationCdTo = routes[2].code
                    sStationNameTo = routes[2].name
                    sStationCdVi = routes[1].code
                    sStationNameVi = routes[1].name
                } else {
                    sStationCdTo = routes[1].code
                    sStationNameTo = routes[1].name
                }
                // A code of two comma-separated numbers is a position rather than a station
                val pLocationCd =
                    Pattern.compile("^[.0-9]+,[.0-9]+$")
                val mLocation = pLocationCd.matcher(sStationCdFr)
                if (mLocation.find()) {
                    sStationNameFr = this.resources.getString(R.string.current)
                }
                // An empty via code never matches, because the pattern needs at least one
                // character on each side of the comma.
                val mLocationVi = pLocationCd.matcher(sStationCdVi)
                if (mLocationVi.find()) {
                    sStationNameVi = this.resources.getString(R.string.current)
                }
                val mLocationTo = pLocationCd.matcher(sStationCdTo)
                if (mLocationTo.find()) {
                    sStationNameTo = this.resources.getString(R.string.current)
                }
                val map = AppSettings.getCountryInfo()
                    ?: return bundle
                val sCountryCd = map["country_cd"]
                val sp = AppPreferences.getPreferences(this)
                val sLanguageCd =
                    DebugLog.resolvePreference(this, R.string.default_language, sp, "lang")
                var sRouteType2 = sp.getString("ROUTE_TYPE", "departure")
                var sRouteDate = sp.getString("ROUTE_DATE", "")
                var sRouteTime = sp.getString("ROUTE_TIME", "")
                var tRouteSort = sp.getString("ROUTE_SORT_$sRouteId", "time")
                var sRouteOption = sp.getString("ROUTE_OPTION_$sRouteId", "")
                // The number after the array is the count of values in it (seven here, sixteen
                // below). Keep the two in step when a value is added.
                DebugLog.logFormatted(
                    arrayOf<Any?>(
                        sRouteType2,
                        sRouteDate,
                        sRouteTime,
                        sRouteId,
                        tRouteSort,
                        sRouteId,
                        sRouteOption
                    ),
                    7,
                    "getRouteBundle load preferences ROUTE_TYPE=%s ROUTE_DATE=%s ROUTE_TIME=%s ROUTE_SORT_%s=%s ROUTE_OPTION_%s=%s",
                    TAG
                )
                bundle.putString("dataset", dataset)
                // The fixed script name is sent with every route request.
                bundle.putString("script", DEF_EX_SCRIPT)
                bundle.putString("cc", sCountryCd)
                bundle.putString("lc", sLanguageCd)
                bundle.putString("exsv", sRouteType)
                bundle.putString("scf", sStationCdFr)
                bundle.putString("sct", sStationCdTo)
                bundle.putString("scv", sStationCdVi)
                bundle.putString("snf", sStationNameFr)
                bundle.putString("snt", sStationNameTo)
                bundle.putString("snv", sStationNameVi)
                bundle.putString("rtype", sRouteType2)
                bundle.putString("rdate", sRouteDate)
                bundle.putString("rtime", sRouteTime)
                bundle.putString("rsort", tRouteSort)
                bundle.putString("roption", sRouteOption)
                DebugLog.logFormatted(
                    arrayOf<Any?>(
                        dataset,
                        DEF_EX_SCRIPT,
                        sCountryCd,
                        sLanguageCd,
                        sRouteType,
                        sStationCdFr,
                        sStationCdTo,
                        sStationCdVi,
                        sStationNameFr,
                        sStationNameTo,
                        sStationNameVi,
                        sRouteType2,
                        sRouteDate,
                        sRouteTime,
                        tRouteSort,
                        sRouteOption
                    ),
                    16,
                    "getRouteBundle dataset=%s script=%s cc=%s lc=%s exsv=%s scf=%s sct=%s scv=%s snf=%s snt=%s snv=%s rtype=%s rdate=%s rtime=%s rsort=%s roption=%s",
                    TAG
                )
            }
        }
        return bundle
    }

    /**
     * Opens message dialog
     */
    fun openDialogFragment(bundle: Bundle?, tag: String) {
        Log.d(TAG, String.format("openDialogFragment tag=%s", tag))
        val frDialog = supportFragmentManager
            .findFragmentByTag(tag)
        if (frDialog == null) {
            val frMessage = MessageDialogFragment()
            frMessage.arguments = bundle
            frMessage.show(supportFragmentManager, tag)
        } else {
            DebugLog.logFormatted(
                arrayOfNulls(0),
                0,
                "openDialogFragment  dialog fragment is already existing",
                TAG
            )
        }
    }

    /**
     * Runs after every back stack change. The null checks below only log; layout, toolbar and
     * drawer are then refreshed whatever the stack depth.
     */
    override fun onBackStackChanged() {
        val iBackStack = supportFragmentManager.backStackEntryCount
        Log.d(TAG, String.format("onBackStackChanged iBackStack=%d", iBackStack))
        val frStationContent = stationContentFragment
        val frStop = stopFragment
        if (frStop == null) {
            DebugLog.logFormatted(
                arrayOfNulls(0),
                0,
                "onBackStackChanged timer for frStop is canceled",
                TAG
            )
        }
        if (frStationContent == null) {
            DebugLog.logFormatted(
                arrayOfNulls(0),
                0,
                "onBackStackChanged timer for frStationContent is canceled",
                TAG
            )
        }
        postLayoutUpdate()
        toggleToolbarItemsVisibility()
        updateDrawerState()
    }

    /**
     * Returns route count
     */
    val routeCount: Int
        get() {
            var iRouteCount = 0
            val frRouteSearch = routeSearchFragment
            if (frRouteSearch != null) {
                val routes = frRouteSearch.routes
                iRouteCount = routes.size
            }
            DebugLog.logFormatted(arrayOf<Any>(iRouteCount), 1, "getRouteCount iRouteCount=%d", TAG)
            return iRouteCount
        }

    /**
     * Clears the surface and tile screens and any earlier install screen, then shows a fresh
     * install fragment.
     */
    fun openInstallFragment() {
        Log.d(TAG, "openInstallFragment")
        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val frSurface = surfaceFragment
            if (frSurface != null) {
                Log.d(TAG, "openInstallFragment closing frSurface")
                val tagSurface = this.resources.getString(R.string.fr_surface_tag)
                // Flag 1 is the inclusive pop, so the entry named by the tag is removed as well as
                // everything above it.
                supportFragmentManager.popBackStack(tagSurface, 1)
            }
            val frTile = tileFragment
            if (frTile != null) {
                Log.d(TAG, "openInstallFragment closing frTile")
                val tagTile = this.resources.getString(R.string.fr_tile_tag)
                supportFragmentManager.popBackStack(tagTile, 1)
            }
            val tagInstall = this.resources.getString(R.string.fr_install_tag)
            var frInstall =
                supportFragmentManager.findFragmentByTag(tagInstall) as InstallFragment?
            if (frInstall != null) {
                Log.d(TAG, "openInstallFragment frInstall is already existing so removed")
                supportFragmentManager.popBackStack(tagInstall, 1)
            }
            Log.d(TAG, "openInstallFragment create frInstall")
            frInstall = InstallFragment()
            fragmentTransaction.addToBackStack(AppSettings.tagOf("fr_install_tag"))
            val slideIn = Slide()
            slideIn.slideEdge = Gravity.LEFT
            val slideOut = Slide()
            slideOut.slideEdge = Gravity.RIGHT
            // The Slide objects are named for the edge they leave by: the new screen enters and
            // returns from the right and exits toward the left.
            frInstall.enterTransition = slideOut
            frInstall.exitTransition = slideIn
            frInstall.returnTransition = slideOut
            frInstall.reenterTransition = slideIn
            fragmentTransaction.replace(
                R.id.detailsFragment,
                frInstall,
                AppSettings.tagOf("fr_install_tag")
            )
            fragmentTransaction.commit()
        } catch (e: Exception) {
            DebugLog.logFormatted(
                arrayOfNulls(0),
                0,
                "openInstallFragment cannot access fragments",
                TAG
            )
        }
    }

    /**
     * Adds a route.
     */
    fun addRoute(routeItem: RouteItem, bResume: Boolean) {
        Log.d(
            TAG,
            String.format(
                "addRoute sRouteCd=%s sRouteName=%s bResume=%s",
                routeItem.code,
                routeItem.name,
                if (bResume) "Y" else "N"
            )
        )
        var bAdd = true
        val frRouteSearch = routeSearchFragment
        if (frRouteSearch != null && frRouteSearch.routes != null) {
            val routes = frRouteSearch.routes
            DebugLog.logFormatted(
                arrayOfNulls<Array<RouteItem?>?>(0),
                0,
                "addRoute frRouteSearch is existing",
                TAG
            )
            Log.d(TAG, "clearRouteResultFragments")
            val manager = supportFragmentManager
            val tagRouteResult = this.resources.getString(R.string.fr_route_result_tag)
            if (manager.findFragmentByTag(tagRouteResult) != null) {
                Log.d(TAG, "clearRouteResultFragments frRouteResult is already existing")
                manager.popBackStack(tagRouteResult, 1)
            }
            val tagTransitResult = this.resources.getString(R.string.fr_transit_result_tag)
            if (manager.findFragmentByTag(tagTransitResult) != null) {
                Log.d(TAG, "clearRouteResultFragments frTransitResult is already existing")
                manager.popBackStack(tagTransitResult, 1)
            }
            val tagTransitContent = this.resources.getString(R.string.fr_transit_content_tag)
            if (manager.findFragmentByTag(tagTransitContent) != null) {
                Log.d(TAG, "clearRouteResultFragments frTransitContent is already existing")
                manager.popBackStack(tagTransitContent, 1)
            }
            val iRouteCount = routes.size
            DebugLog.logFormatted(
                arrayOf<Any>(iRouteCount),
                1,
                "addRoute iRouteCount=%d",
                TAG
            )
            for (index in 0 until iRouteCount) {
                // Duplicates are detected by code only, so the same name with a different code is
                // still added.
                if (routeItem.code == routes[index].code) {
                    bAdd = false
                    break
                }
            }
            DebugLog.logFormatted(
                arrayOf<Any?>(if (bAdd) "Y" else "N"),
                1,
                "addRoute bAdd=%s",
                TAG
            )
            var iToIndex: Int
            if (bAdd) {
                val routeRemoved: Int
                var iRemoved = 0
                val blFromTo = !AppSettings.isFlagSet("ex_service_ekispert")
                // The list is full at two routes without the ekispert flag and at three with it.
                // The oldest route at index 0 is dropped to make room.
                if (iRouteCount == if (blFromTo) 2 else 3) {
                    iRemoved = 1
                    routeRemoved = 0
                } else if (iRouteCount == 0 && !bResume) {
                    if (routeItem.code != "current") {
                        val sp = AppPreferences.getPreferences(this)
                        val sRouteStart = sp.getString("route_start", "")
                        DebugLog.logFormatted(
                            arrayOf<Any?>(sRouteStart),
                            1,
                            "addRoute load preferences route_start=%s",
                            TAG
                        )
                        if ("Y" == sRouteStart) {
                            val routeCurrent = RouteItem(
                                "current",
                                this.resources.getString(R.string.current)
                            )
                            routes.add(routeCurrent)
                            val currentIndex = routes.size - 1
                            frRouteSearch.adapter.notifyItemInserted(currentIndex)
                        }
                    }
                    setRouteTime("departure", "", "")
                    routeRemoved = 0
                    frRouteSearch.reload()
                } else {
                    routeRemoved = 0
                }
                if (iRemoved > 0) {
                    routes.removeAt(routeRemoved)
                    val adapter = frRouteSearch.adapter
                    adapter.notifyItemRemoved(routeRemoved)
                }
            }
            // The card animation still plays for a duplicate, but without the fade.
            if (!bResume && routeItem.code != "current") {
                Log.d(
                    TAG,
                    String.format(
                        "animateAddRoute bAdd=%s",
                        if (bAdd) "Y" else "N"
                    )
                )
                val frRoutes = routeSearchFragment
                val frStationHandle = stationHandleFragment
                if (frRoutes != null
                    && frRoutes.routesView != null
                    && frStationHandle != null
                    && frStationHandle.card != null
                ) {
                    // Read after any removal or insertion above and before the append below, so it
                    // is the slot the new route will take.
                    iToIndex = frRoutes.routes.size
                    DebugLog.logFormatted(
                        arrayOf<Any>(iToIndex),
                        1,
                        "animateAddRoute iRouteCount=%d",
                        TAG
                    )
                    val iCardHeight = frStationHandle.card.measuredHeight
                    DebugLog.logFormatted(
                        arrayOf<Any>(iCardHeight),
                        1,
                        "animateAddRoute iCardHeight=%d",
                        TAG
                    )
                    val iCardLocation = IntArray(2)
                    frStationHandle.card.getLocationOnScreen(iCardLocation)
                    DebugLog.logFormatted(
                        arrayOf<Any>(iCardLocation[0], iCardLocation[1]),
                        2,
                        "animateAddRoute iCardLocation=(%d,%d)",
                        TAG
                    )
                    val iRouteLocation = IntArray(2)
                    frRoutes.routesView
                        .getLocationOnScreen(iRouteLocation)
                    DebugLog.logFormatted(
                        arrayOf<Any>(iRouteLocation[0], iRouteLocation[1]),
                        2,
                        "animateAddRoute iRouteLocation=(%d,%d)",
                        TAG
                    )
                    // Offset from the card to that slot, one card height per row. For example,
                    // routes at y=800, card at y=200, height 100 and slot 1 give 800 - 200 + 100 =
                    // 700.
                    val iDestinationLocation = intArrayOf(
                        iRouteLocation[0] - iCardLocation[0],
                        iRouteLocation[1] - iCardLocation[1] + iCardHeight * iToIndex
                    )
                    Log.d(
                        TAG, String.format(
                            "animateAddRoute iDestinationLocation=(%d,%d)",
                            iDestinationLocation[0],
                            iDestinationLocation[1]
                        )
                    )
                    val duration = 500
                    val translateAnimationGo = TranslateAnimation(
                        0F,
                        iDestinationLocation[0].toFloat(),
                        0F,
                        iDestinationLocation[1].toFloat()
                    )
                    translateAnimationGo.duration = duration.toLong()
                    val translateAnimationBack = TranslateAnimation(
                        iDestinationLocation[0].toFloat(),
                        0F,
                        iDestinationLocation[1].toFloat(),
                        0F
                    )
                    translateAnimationBack.duration = duration.toLong()
                    val alphaAnimationGo = AlphaAnimation(1F, 0F)
                    alphaAnimationGo.duration = duration.toLong()
                    val animationSetGo = AnimationSet(false)
                    animationSetGo.addAnimation(translateAnimationGo)
                    // Only a real add fades out on the way to the list. The return set always
                    // fades.
                    if (bAdd) {
                        animationSetGo.addAnimation(alphaAnimationGo)
                    }
                    val animationSetBack = AnimationSet(false)
                    animationSetBack.addAnimation(translateAnimationBack)
                    animationSetBack.addAnimation(alphaAnimationGo)
                    // The listener gets the return set and bAdd, and handles the card once the
                    // first set ends.
                    animationSetGo.setAnimationListener(
                        RouteAnimationListener(
                            bAdd,
                            frStationHandle,
                            animationSetBack
                        )
                    )
                    frStationHandle.card.visibility = View.VISIBLE
                    frStationHandle.card.startAnimation(animationSetGo)
                    frStationHandle.card.visibility = View.INVISIBLE
                }
            }
            // The adapter is told about the insertion at the last index, so the list and adapter
            // stay consistent.
            if (bAdd) {
                routes.add(routeItem)
                val itemCount = routes.size
                val adapter = frRouteSearch.adapter
                adapter.notifyItemInserted(itemCount - 1)
            }
            refreshRouteSearchFragment(false, bResume)
        }
    }

    /**
     * Check location for current route
     */
    fun getRouteLocation(dataset: String?): Boolean {
        Log.d(TAG, String.format("getRouteLocation dataset=%s", dataset))
        var bLocation = false
        val frRouteSearch = routeSearchFragment
        if (frRouteSearch != null) {
            val routes = frRouteSearch.routes
            val iRouteCount = routes.size
            DebugLog.logFormatted(
                arrayOf<Any>(iRouteCount),
                1,
                "getRouteLocation iRouteCount=%d",
                TAG
            )
            for (index in 0 until iRouteCount) {
                val routeCd = routes[index].code
                // This is a substring match, so a route already marked "current_loading" is
                // matched and replaced again.
                if (routeCd.indexOf("current") >= 0) {
                    routes[index] =
                        RouteItem("current_loading", this.resources.getString(R.string.loading))

                    val adapter = frRouteSearch.adapter
                    adapter.notifyItemChanged(index)
                    frRouteSearch.setLoading(false)
                    bLocation = true
                }
            }
        }
        DebugLog.logFormatted(
            arrayOf<Any?>(if (bLocation) "Y" else "N"),
            1,
            "getRouteLocation bLocation=%s",
            TAG
        )
        var sDataset = ""
        if (bLocation) {
            // A running location timer means a request is already pending. Nothing new is
            // requested, but the routes above have still been switched to loading.
            if (locationTimer != null) {
                Log.d(TAG, "getRouteLocation loc timer is already exists")
                return bLocation
            }
            // The earth flag wins over tile, and info is used when neither is set. A
            // transitByStation dataset overrides all three.
            if (AppSettings.isFlagSet("earth")) {
                sDataset = "stationEarthByRouteLocation"
            } else if (AppSettings.isFlagSet("tile")) {
                sDataset = "stationTileByRouteLocation"
            } else {
                sDataset = "stationInfoByRouteLocation"
            }
            requestCurrentLocation(if (dataset == "transitByStation") "transitCurrentLocation" else sDataset)
        }
        return bLocation
    }

    /**
     * Opens my location fragment
     */
    fun openMyLocationFragment() {
        Log.d(TAG, "openMyLocationFragment")
        closeConfirm()
        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val frMyLocation = myLocationFragment
            if (frMyLocation != null) {
                Log.d(TAG, "openMyLocationFragment frMyLocation is already exists")
            } else {
                val bundle = Bundle()
                bundle.putString("dataset", "openMyLocationList")
                val fragment = MyLocationFragment()
                fragment.arguments = bundle
                fragmentTransaction.addToBackStack(AppSettings.tagOf("fr_my_location_tag"))
                val slideIn = Slide()
                slideIn.slideEdge = Gravity.LEFT
                val slideOut = Slide()
                slideOut.slideEdge = Gravity.RIGHT
                fragment.enterTransition = slideOut
                fragment.exitTransition = slideIn
                fragment.returnTransition = slideOut
                fragment.reenterTransition = slideIn
                fragmentTransaction.replace(
                    R.id.detailsFragment,
                    fragment,
                    AppSettings.tagOf("fr_my_location_tag")
                )
                Log.d(TAG, "openMyLocationFragment create frMyLocation")
            }
            // When the fragment already exists, this commits an empty transaction.
            fragmentTransaction.commit()
        } catch (e: Exception) {
            DebugLog.logFormatted(
                arrayOfNulls(0),
                0,
                "openMyLocationFragment cannot access fragments",
                TAG
            )
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val DEF_EX_SCRIPT = "ex_route.php"
    }
}
