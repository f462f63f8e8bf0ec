package jp.jalvedor.android.surface

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.transition.Slide
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.github.amlcurran.showcaseview.OnShowcaseEventListener
import com.github.amlcurran.showcaseview.ShowcaseView
import com.github.amlcurran.showcaseview.targets.ViewTarget
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.squareup.picasso.Picasso
import hotchemi.android.rate.AppRate
import hotchemi.android.rate.OnClickButtonListener
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.text.DateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Matcher
import java.util.regex.Pattern
import jp.evvetro.android.PPSDKManager
import jp.jalvedor.android.ad.CommonAd
import jp.jalvedor.android.application.App
import jp.jalvedor.android.common.CommonListAdapter
import jp.jalvedor.android.common.CommonSurface
import jp.jalvedor.android.http.AsyncFileDownload
import jp.jalvedor.android.http.AsyncFileDownloadCallbacks
import jp.jalvedor.android.http.LoadingDialogFragment
import jp.jalvedor.android.http.MessageDialogFragment
import jp.jalvedor.android.http.CommonDialogFragment
import jp.jalvedor.android.http.HttpAsyncLoader
import jp.jalvedor.android.http.LoadJson
import jp.jalvedor.android.http.RssParse
import jp.jalvedor.android.http.ProgressDialogFragment
import jp.jalvedor.android.install.AgreementFragment
import jp.jalvedor.android.install.InstallFragment
import jp.jalvedor.android.install.MyLocationFragment
import jp.jalvedor.android.install.SwitchFragment
import jp.jalvedor.android.listener.PPSDKListener
import jp.jalvedor.android.listener.onPPSDKRequestPermissionsResult
import jp.jalvedor.android.listener.onPPSDKResume
import jp.jalvedor.android.map.MapFragment
import jp.jalvedor.android.map.StationMapFragment
import jp.jalvedor.android.menu.AreaFragment
import jp.jalvedor.android.menu.ArticleFragment
import jp.jalvedor.android.menu.ArticleListFragment
import jp.jalvedor.android.menu.CountryFragment
import jp.jalvedor.android.menu.LanguageFragment
import jp.jalvedor.android.menu.WebFragment
import jp.jalvedor.android.photo.PhotoGridFragment
import jp.jalvedor.android.photo.PhotoPagerFragment
import jp.jalvedor.android.product.UpgradeFragment
import jp.jalvedor.android.railwaymap.R
import jp.jalvedor.android.route.Route
import jp.jalvedor.android.route.RouteOptionFragment
import jp.jalvedor.android.route.RouteResultFragment
import jp.jalvedor.android.route.RouteSearchFragment
import jp.jalvedor.android.route.RouteTimeFragment
import jp.jalvedor.android.route.TransitContentFragment
import jp.jalvedor.android.route.TransitDetailFragment
import jp.jalvedor.android.route.TransitResultFragment
import jp.jalvedor.android.search.SearchFragment
import jp.jalvedor.android.setting.SettingPrefActivity
import jp.jalvedor.android.station.StationContentFragment
import jp.jalvedor.android.station.StationHandleFragment
import jp.jalvedor.android.station.StationInfoFragment
import jp.jalvedor.android.stop.StopFragment
import jp.jalvedor.android.stop.StopInnerFragment
import jp.jalvedor.android.tile.DeleteTilesTask
import jp.jalvedor.android.tile.OfflineTileDownloadTask
import jp.jalvedor.android.tile.OfflineTileStore
import jp.jalvedor.android.tile.OfflineTilesFragment
import jp.jalvedor.android.tile.TileBounds
import jp.jalvedor.android.tile.TileFragment
import jp.jalvedor.android.timetable.TimetableFragment
import jp.jalvedor.android.traffic.LineTrafficFragment
import jp.jalvedor.android.traffic.StationTrafficFragment
import jp.jalvedor.android.twitter.TwitterFragment
import jp.jalvedor.android.weather.WeatherFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements a long list of callback interfaces so that fragments and helpers can call back into
 * this single activity. It hosts the main screen's fragments, looks them up by the tags in string
 * resources, and is itself the back stack listener.
 *
 * Activity that builds the navigation drawer rows, runs the rewarded-ad flow and controls the
 * bottom sheets. Views and settings are nullable fields and are dereferenced with !!, so each must
 * be set before the method that uses it runs.
 */
class MainActivity : AppCompatActivity(),
    AdapterView.OnItemClickListener,
    SearchView.OnQueryTextListener,
    FragmentManager.OnBackStackChangedListener,
    Serializable,
    PurchasesUpdatedListener,
    AcknowledgePurchaseResponseListener,
    AsyncFileDownloadCallbacks,
    ProgressDialogFragment.CancelListener,
    LoadingDialogFragment.CancelListener,
    CommonListAdapter.SetSelectedIndexLister,
    CommonDialogFragment.OnDialogItemClickListener,
    MessageDialogFragment.OnDialogButtonClickListener,
    ArticleListFragment.SetToolBarTitleListener,
    ArticleListFragment.ToastListener,
    ArticleListFragment.ToggleDisplayLoadingDialogLister,
    AgreementFragment.OpenAgreementFragmentListener,
    AgreementFragment.SetToolBarTitleListener,
    AgreementFragment.ToastListener,
    AgreementFragment.ToggleDisplayLoadingDialogLister,
    AreaFragment.DisplayTutorialListener,
    AreaFragment.LoadSurfaceListListener,
    AreaFragment.OnSelectSurfaceListListener,
    AreaFragment.OpenCountryFragmentListener,
    AreaFragment.SetToolBarTitleListener,
    ArticleFragment.LoadStationInfoListener,
    ArticleFragment.OpenBottomSheetFirewallListener,
    ArticleFragment.SetToolBarTitleListener,
    ArticleFragment.ToggleDisplayLoadingDialogLister,
    CountryFragment.ClearRoutesListener,
    CountryFragment.InitRewardAdListener,
    CountryFragment.JudgeSurfaceDrawableListener,
    CountryFragment.LoadHttpJsonListener,
    CountryFragment.OpenConfirmBorderEndListener,
    CountryFragment.OpenInstallFragmentListener,
    CountryFragment.OpenUpgradeFragmentListener,
    CountryFragment.RemoveBackStackFragmentsListener,
    CountryFragment.SetToolBarTitleListener,
    CountryFragment.ShowRewardAdListener,
    CountryFragment.ToastListener,
    CountryFragment.ToggleDisplayLoadingDialogLister,
    InstallFragment.ClearRoutesListener,
    InstallFragment.CurrentLocationListener,
    InstallFragment.LoadHttpJsonListener,
    InstallFragment.OpenAgreementFragmentListener,
    InstallFragment.OpenCountryFragmentListener,
    InstallFragment.OpenMyLocationFragmentListener,
    InstallFragment.RemoveBackStackFragmentsListener,
    InstallFragment.SetToolBarTitleListener,
    InstallFragment.ShouldOpenMyLocationFragmentListener,
    InstallFragment.ToggleDisplayLoadingDialogLister,
    LanguageFragment.ClearRoutesListener,
    LanguageFragment.JudgeSurfaceDrawableListener,
    LanguageFragment.LoadHttpJsonListener,
    LanguageFragment.RemoveBackStackFragmentsListener,
    LanguageFragment.SetToolBarTitleListener,
    LanguageFragment.ToastListener,
    LanguageFragment.ToggleDisplayLoadingDialogLister,
    LanguageFragment.ToggleToolbarItemDoneEnabledListerer,
    LineTrafficFragment.LoadLineInfoListener,
    LineTrafficFragment.OpenBottomSheetFirewallListener,
    LineTrafficFragment.ToggleDisplayLoadingDialogLister,
    MapFragment.JudgeSurfaceDrawableListener,
    MapFragment.LoadSpotListListener,
    MapFragment.LoadStationListListener,
    MapFragment.SetToolBarTitleListener,
    MapFragment.ToastListener,
    MapFragment.ToggleLayoutFloatListener,
    MapFragment.ToggleToolbarItemsVisibilityListener,
    MyLocationFragment.CheckLocationPermissionListener,
    MyLocationFragment.CloseMyLocationFragmentListener,
    MyLocationFragment.OpenWebFragmentListener,
    MyLocationFragment.RequestLocationPermissionListener,
    MyLocationFragment.SetToolBarTitleListener,
    PhotoGridFragment.LoadExPhotoInfoByStationListener,
    PhotoGridFragment.OpenPhotoPagerFragmentListener,
    PhotoPagerFragment.LoadExPhotoInfoByStationListener,
    PhotoPagerFragment.OpenBottomSheetFirewallListener,
    PhotoPagerFragment.SetToolBarTitleListener,
    RouteOptionFragment.SetRouteOptionListener,
    RouteResultFragment.LoadHttpJsonListener,
    RouteResultFragment.SetRouteResizerIconListener,
    RouteResultFragment.SetToolBarTitleListener,
    RouteResultFragment.ToastListener,
    RouteResultFragment.ToggleDisplayLoadingDialogLister,
    RouteResultFragment.ToggleRouteLayoutSizeListener,
    RouteSearchFragment.AddRouteListener,
    RouteSearchFragment.ClearRoutesListener,
    RouteSearchFragment.DisplayTutorialListener,
    RouteSearchFragment.LoadStationInfoListener,
    RouteSearchFragment.LoadTransitListener,
    RouteSearchFragment.OpenRouteResultFragmentListener,
    RouteSearchFragment.RefreshRouteSearchFragmentListener,
    RouteSearchFragment.ResumeRouteSearchFragmentListener,
    RouteSearchFragment.SetToolBarTitleListener,
    RouteTimeFragment.SetRouteTimeListener,
    SearchFragment.LoadHttpJsonListener,
    SearchFragment.LoadStationInfoListener,
    SearchFragment.LoadStationListListener,
    SearchFragment.ToastListener,
    StationContentFragment.CloseBottomSheetFirewallListener,
    StationContentFragment.OpenBottomSheetFirewallListener,
    StationContentFragment.SetToolBarTitleListener,
    StationHandleFragment.AddRouteListener,
    StationHandleFragment.DisplayTutorialListener,
    StationHandleFragment.GetLayoutFloatStatusListener,
    StationHandleFragment.OpenStationContentFragmentListener,
    StationHandleFragment.RemoveBackStackFragmentsListener,
    StationInfoFragment.AddRouteListener,
    StationInfoFragment.DispStopFragmentListener,
    StationInfoFragment.LoadHttpJsonListener,
    StationInfoFragment.LoadLineInfoListener,
    StationInfoFragment.LoadSpotInfoListener,
    StationInfoFragment.LoadSpotListListener,
    StationInfoFragment.LoadStationInfoListener,
    StationInfoFragment.LoadStationListListener,
    StationInfoFragment.LoadWeatherInfoListener,
    StationInfoFragment.OpenMapFragmentListener,
    StationInfoFragment.SetStationContentViewPagerPositionListener,
    StationInfoFragment.ToastListener,
    StationMapFragment.AddRouteListener,
    StationMapFragment.LoadExSpotHotelInfoListener,
    StationMapFragment.LoadHttpJsonListener,
    StationMapFragment.LoadSpotListListener,
    StationMapFragment.LoadStationInfoListener,
    StationMapFragment.LoadStationListListener,
    StationMapFragment.OpenBottomSheetFirewallListener,
    StationMapFragment.SetStationContentViewPagerPositionListener,
    StationMapFragment.ToastListener,
    StationTrafficFragment.LoadStationTrafficListListener,
    StationTrafficFragment.OpenStopFragmentListener,
    StationTrafficFragment.SetToolBarTitleListener,
    StopFragment.LoadLineInfoListener,
    StopFragment.OpenBottomSheetFirewallListener,
    StopFragment.SetToolBarTitleListener,
    StopInnerFragment.LoadStationInfoListener,
    StopInnerFragment.LoadStopInfoListener,
    StopInnerFragment.OpenStopFragmentListener,
    SurfaceFragment.CheckDownloadStatusListener,
    SurfaceFragment.CheckProductPaidListener,
    SurfaceFragment.CopyFileUsingBufferedInputStreamByBufferListener,
    SurfaceFragment.CurrentLocationListener,
    SurfaceFragment.DisplayTutorialListener,
    SurfaceFragment.InitDrawerListListener,
    SurfaceFragment.LoadCountryListListener,
    SurfaceFragment.LoadMapInfoListener,
    SurfaceFragment.LoadNextSurfaceInfoListener,
    SurfaceFragment.LoadStationInfoListener,
    SurfaceFragment.OpenCountryFragmentListener,
    SurfaceFragment.OpenInstallFragmentListener,
    SurfaceFragment.SetToolBarTitleListener,
    SurfaceFragment.ToastListener,
    SurfaceFragment.ToggleLayoutFloatListener,
    SurfaceFragment.ToggleToolbarItemsVisibilityListener,
    TimetableFragment.LoadHttpJsonListener,
    TimetableFragment.ToastListener,
    TimetableFragment.ToggleDisplayLoadingDialogLister,
    TransitContentFragment.SetRouteResizerIconListener,
    TransitContentFragment.SetToolBarTitleListener,
    TransitContentFragment.ToastListener,
    TransitContentFragment.ToggleRouteLayoutSizeListener,
    TransitDetailFragment.LoadStationInfoByCurrentLocationListener,
    TransitDetailFragment.ToastListener,
    TransitResultFragment.OpenTransitContentFragmentListener,
    TransitResultFragment.SetRouteResizerIconListener,
    TransitResultFragment.SetToolBarTitleListener,
    TransitResultFragment.ToastListener,
    TransitResultFragment.ToggleRouteLayoutSizeListener,
    TwitterFragment.GetTwitterLoginListener,
    TwitterFragment.LoadStaionNameByStationLister,
    TwitterFragment.ToggleDisplayLoadingDialogLister,
    UpgradeFragment.CheckConsumableProductListener,
    UpgradeFragment.IsPurchaseEnabledListener,
    UpgradeFragment.JudgeSurfaceDrawableListener,
    UpgradeFragment.LoadProductsInfoListener,
    UpgradeFragment.OpenCountryFragmentListener,
    UpgradeFragment.OpenWebFragmentListener,
    UpgradeFragment.PurchaseProductListener,
    UpgradeFragment.RestoreProductListener,
    UpgradeFragment.SetToolBarTitleListener,
    UpgradeFragment.ToastListener,
    UpgradeFragment.ToggleDisplayLoadingDialogLister,
    WeatherFragment.LoadWeatherInfoByLocationListener,
    WeatherFragment.OpenBottomSheetFirewallListener,
    WebFragment.SetToolBarTitleListener,
    WebFragment.ToastListener,
    WebFragment.ToggleDisplayLoadingDialogLister {

    // View and service references are nullable and are filled in after construction, so each use
    // must handle null or assert it.
    var containerLayout: LinearLayout? = null
    var adContainer: FrameLayout? = null
    var contentFrame: FrameLayout? = null
    var footerLayout: LinearLayout? = null
    var bottomBarLayout: LinearLayout? = null
    /**
     * コンファームレイアウト。
     */
    var confirmLayout: LinearLayout? = null
    var confirmTitleView: TextView? = null
    var confirmMessageView: TextView? = null
    var nextSheetClose: Button? = null
    var leftButton: Button? = null
    var rightButton: Button? = null
    var menuButton: ImageButton? = null
    /**
     * プログレスバー。
     */
    var progressBar: ProgressBar? = null
    private var toolBarContent: View? = null
    var drawerLayout: DrawerLayout? = null
    var drawerList: ListView? = null
    var drawerToggle: ActionBarDrawerToggle? = null
    var drawerAdapter: CommonListAdapter? = null
    var toolBarLayout: LinearLayout? = null
    var toolBarFlag: ImageView? = null
    var toolBarTitle: TextView? = null
    var logoView: ImageView? = null
    private var actionBar: ActionBar? = null

    var routeSheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    /**パネルサイズ変更の制御。*/
    var firewallSheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    var nextSheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    var routeSheetLayout: LinearLayout? = null
    var routeSheetTitle: TextView? = null
    var routeSheetNote: TextView? = null
    var routeSheetYes: Button? = null
    var routeSheetNo: Button? = null
    var routeSheetClose: Button? = null

    var firewallSheetLayout: LinearLayout? = null
    var firewallDescription: TextView? = null

    var nextSheetLayout: LinearLayout? = null
    var nextSheetTitle: TextView? = null
    var nextSheetNote: TextView? = null
    /**
     * コンファームボタン。
     */
    var nextSheetYes: Button? = null
    var nextSheetNo: Button? = null

    /**
     * トースト。
     */
    var toast: Toast? = null
    // At most one surface file download is tracked. downloadSurfaceFile replaces it, and
    // downloadSurfaceFileCanceled sets it to null.
    var fileDownloadTask: AsyncFileDownload? = null
    // Firebase Analytics
    var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * タイマー1。
     */
    var timer: Timer? = null
    /**
     * タイマー2。
     */
    // Holds the pending search timer. It is cleared to null whenever a newer query cancels it.
    var refreshTimer: Timer? = null
    var locationTimer: Timer? = null
    /**
     * アプリ共通。
     */
    // Read with !! in every method here, so it must be set before any of them runs.
    var common: CommonSurface? = null
    /**
     * アプリ設定。
     */
    var appSettings: OfflineTileStore? = null
    var optionsMenu: Menu? = null
    var searchView: SearchView? = null
    var searchMenuItem: MenuItem? = null
    var doneMenuItem: MenuItem? = null
    /**
     * ConnectivityManager。
     */
    var connectivityManager: ConnectivityManager? = null
    // Billing Manager
    var billingClient: BillingClient? = null
    var rewardedAd: RewardedAd? = null
    // Product IDs of the subscriptions (lineList) and of the in-app products (historyList).
    var lineList: ArrayList<String>? = null
    var historyList: ArrayList<String>? = null
    // Must be assigned before the station list dialog can be clicked. Reading it earlier throws
    // NullPointerException.
    var exStationList: ArrayList<*>? = null

    /**
     * 位置情報クライアント。
     */
    // Fused location provider client
    var fusedLocationClient: FusedLocationProviderClient? = null

    // Location settings client
    var settingsClient: SettingsClient? = null

    // Location request object
    var locationRequest: LocationRequest? = null
    // Location settings request object
    var locationSettingsRequest: LocationSettingsRequest? = null

    /**
     * 現在地取得コールバック。
     */
    // Location callback object
    var locationCallback: LocationCallback? = null

    // Read by handleLocationFailure to pick the message and follow-up for the request that failed.
    var currentDataset: String? = null
    var lastUpdateDate: Date? = null
    var lastLocation: Location? = null
    /**
     * 現在地更新を要求済みか判定するフラグ。
     */
    // Three states: null means not yet decided, separate from an explicit false.
    // True while a location request is in flight. It must be non-null before
    // getCurrentLocation reaches its normal path.
    var boolFlag: Boolean? = null
    // True while the store's billing is connected (onBillingSetupFinished).
    var agreed: Boolean = false
    var adShown: Boolean = false
    var firstProductPaid: Boolean = false
    // Details of the products on sale, read by the upgrade screen.
    @JvmField
    var listSkuDetails: ArrayList<SkuDetails>? = null
    // Web API requests still loading, by loader id.
    var loaderIds: ArrayList<Int> = ArrayList()
    var nextLoaderId: Int = 0

    // The dialog is not cancelable, so it closes only through its positive or negative button. All
    // three texts are logged first, even when null.
    fun sendFeedbackInfo(title: String?, msg: String?, bt: String?) {
        Log.d("MainActivity", String.format("sendFeedbackInfo title=%s msg=%s bt=%s", title, msg, bt))
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(bt) { _, _ -> loadFeedbackInfo() }
            .setNegativeButton(resources.getString(R.string.bt_cancel)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    companion object {
        /**
         * Three groups: leading digits, then letters or hyphens, an underscore, then digits.
         * "12ab-c_345" gives "12", "ab-c" and "345". Only the start is anchored, so find() accepts
         * trailing text while matches() does not.
         */
        @JvmField
        val SURFACE_FILE_PATTERN: Pattern = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)")

        private const val TAG = "MainActivity"
        private const val DEF_EX_SCRIPT = "ex_route.php"

        /**
         * Takes the activity explicitly and reads its currentDataset and lastLocation fields, so
         * those must be set before this runs.
         */
        fun handleCurrentLocation(activity: MainActivity) {
            // The loading dialog is hidden before any check, so every exit path, including the
            // early return, leaves it dismissed.
            activity.toggleDisplayLoadingDialog(false)
            val dataset = activity.currentDataset
            // Null and empty dataset both return here without calling handleLocationFailure, so no
            // failure handling runs for them.
            if (dataset == null || dataset.length == 0) {
                Log.d("MainActivity", "getCurrentLocationSuccess dataset is null")
                return
            }
            Log.d("MainActivity", String.format("getCurrentLocationSuccess dataset=%s", dataset))
            val location = activity.lastLocation
            if (location != null) {
                val lat = location.latitude
                val lon = activity.lastLocation!!.longitude
                var actualLat = lat
                var actualLon = lon
                // Fixed test position from resources replaces the real one when enabled
                if (activity.common!!.getFunction("test_my_location")) {
                    // Both coordinates are read as floats and widened to Double, so the test
                    // position keeps only about seven significant digits. A value such as
                    // 139.767125 may come back slightly off in its last decimal.
                    actualLat = TypedValue().also { activity.resources.getValue(R.dimen.test_my_location_latitude, it, true) }.float.toDouble()
                    actualLon = TypedValue().also { activity.resources.getValue(R.dimen.test_my_location_longitude, it, true) }.float.toDouble()
                }
                // Only latitude and longitude are set on this object. Every other Location field
                // keeps its default.
                val newLocation = Location("")
                newLocation.latitude = actualLat
                newLocation.longitude = actualLon
                // This stamps the time the result was handled, not the time of the fix, and it
                // overwrites any earlier value.
                activity.lastUpdateDate = Date()
                // getTimeInstance formats the time of day only, in the default locale, so the log
                // line carries no date.
                val clockTimeString = DateFormat.getTimeInstance().format(activity.lastUpdateDate)
                // %.6f prints six decimals of a degree, about 0.11 m of latitude.
                Log.d(
                    "MainActivity",
                    String.format(
                    "getCurrentLocationSuccess lat=%.6f lon=%.6f sLocationLastUpdateTime=%s",
                    actualLat, actualLon, clockTimeString)
                )
                // This dataset skips the station lookup. The route handler gets a one-entry list
                // holding raw coordinates, with every station key present but blank.
                if (dataset == "transitCurrentLocation") {
                    val params = hashMapOf("data_type" to "current")
                    // Coordinates go out via Double.toString, not the log's %.6f form. For
                    // example, 139.7 is sent as "139.7" and 35.0 as "35.0".
                    params.put("lat", actualLat.toString())
                    params.put("lon", actualLon.toString())
                    params.put("zm", "")
                    params.put("station_cd", "")
                    params.put("station_g_cd", "")
                    params.put("station_name", "")
                    params.put("station_unique", "")
                    params.put("station_name_u", "")
                    params.put("station_name_a1", "")
                    params.put("station_kind", "")
                    params.put("station_number_str", "")
                    params.put("pref_name", "")
                    val arrayList = ArrayList<Any?>()
                    arrayList.add(params)
                    // The route handler always receives exactly one map from this path.
                    activity.onRouteLocationSuccess(dataset, arrayList)
                    return
                }
                // The location notice's permission step ends here, as its other exits do.
                if (dataset == "requestPermissionMyLocation") {
                    activity.closeMyLocationFragment()
                    return
                }
                // Every dataset other than these two reaches the station lookup, with the
                // test position if the flag is on.
                activity.loadStationInfoByCurrentLocation(newLocation, dataset)
                return
            }
            Log.d("MainActivity", "getCurrentLocationSuccess location==null")
            // Only a null lastLocation reaches the failure handler. A non-empty dataset is already
            // guaranteed here.
            activity.handleLocationFailure()
        }

        /**
         * Only codes -2 through 8 have names. Any other value returns an empty string, so log text
         * built from it shows nothing for that code.
         */
        fun responseCodeName(code: Int): String {
            return when (code) {
                -2 -> "FEATURE_NOT_SUPPORTED"
                -1 -> "SERVICE_DISCONNECTED"
                0 -> "OK"
                1 -> "USER_CANCELED"
                2 -> "SERVICE_UNAVAILABLE"
                3 -> "BILLING_UNAVAILABLE"
                4 -> "ITEM_UNAVAILABLE"
                5 -> "DEVELOPER_ERROR"
                6 -> "ERROR"
                7 -> "ITEM_ALREADY_OWNED"
                8 -> "ITEM_NOT_OWNED"
                else -> ""
            }
        }
    }

    private fun initViews(savedInstanceState: Bundle?) {
        // Logs "Y" for a fresh start and "N" for a start restored from saved state.
        Log.d("MainActivity", String.format("initViews savedInstanceState=%s", if (savedInstanceState == null) "Y" else "N"))

      // Each cast assumes the layout holds a view of that type under the id; a missing view makes
      // the cast throw, because a null cannot be cast to a non-null type.
      adContainer = findViewById<View>(R.id.layout_ad_container) as FrameLayout
      containerLayout = findViewById<View>(R.id.layout_route_search) as LinearLayout
      contentFrame = findViewById<View>(R.id.layout_content_frame) as FrameLayout
      footerLayout = findViewById<View>(R.id.layout_footer) as LinearLayout
      (findViewById<View>(R.id.layout_float_outer) as LinearLayout).setOnTouchListener(View.OnTouchListener { _, _ -> true })
      bottomBarLayout = findViewById<View>(R.id.layout_bottom_bar) as LinearLayout
      confirmLayout = findViewById<View>(R.id.main_confirm) as LinearLayout
      confirmTitleView = findViewById<View>(R.id.main_confirm_title) as TextView
      confirmMessageView = findViewById<View>(R.id.main_confirm_body) as TextView
      menuButton = findViewById<View>(R.id.main_confirm_menu) as ImageButton
      leftButton = findViewById<View>(R.id.main_confirm_left) as Button
      rightButton = findViewById<View>(R.id.main_confirm_right) as Button
      progressBar = findViewById<View>(R.id.main_progress) as ProgressBar
      Log.d("MainActivity", "initToolBar")
      setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
      actionBar = getSupportActionBar()
      // The toolbar was set as the support action bar on the line above, so the bar is expected to
      // be non-null here.
      actionBar!!.setDisplayHomeAsUpEnabled(true)
      toolBarContent = findViewById(R.id.tool_bar_content)
      val layout = findViewById<View>(R.id.drawer_layout) as DrawerLayout
      drawerLayout = layout
      val drawerShadow = ContextCompat.getDrawable(layout.getContext(), R.drawable.drawer_shadow)
      // The drawer shadow is only set where it is not drawn from elevation. The shadow drawables
      // are resolved again and the drawer is redrawn, so the new drawable shows without waiting
      // for another layout pass.
      layout.setDrawerShadow(drawerShadow!!, GravityCompat.START)

      drawerToggle = ActionBarDrawerToggle(this, drawerLayout, 0, 0)
      val drawer = drawerLayout!!
      val toggle = drawerToggle as ActionBarDrawerToggle

      drawer.addDrawerListener(toggle)
      getSupportFragmentManager().addOnBackStackChangedListener(this)
      val list = findViewById<View>(R.id.drawer_list) as ListView
      drawerList = list
      list.onItemClickListener = this

      initDrawerList()
      toolBarLayout = findViewById<View>(R.id.tool_bar_layout) as LinearLayout
      toolBarFlag = findViewById<View>(R.id.tool_bar_flag) as ImageView
      toolBarTitle = findViewById<View>(R.id.tool_bar_title) as TextView
      logoView = findViewById<View>(R.id.tool_bar_logo) as ImageView
      toolBarLayout!!.setOnClickListener { openAreaFragment() }

      setTitle(null)
      CommonAd(this, findViewById(R.id.layout_ad_root))

      if (!getResources().getBoolean(R.bool.func_rate_this_app)) {
        Log.d("MainActivity", "initAppRate rate_this_app function is out of service")
      } else {
        Log.d("MainActivity", String.format("initAppRate debug=%s", "N"))
        // One shared instance; only the first caller's context is used to build it.
        val rate = AppRate.with(this)
        // These values are set again each time views are initialised, so the shared instance
        // always holds these values after this block.
        rate.setInstallDays(5)
        rate.setLaunchTimes(5)
        rate.setRemindInterval(5)
        rate.setShowLaterButton(true)
        rate.setDebug(false)
        val listener = OnClickButtonListener { which -> Log.d("MainActivity", String.format("initAppRate onClickButton which=%d", which)) }
        rate.setOnClickButtonListener(listener)
        // Record the install date on first launch and count the launches. A stored 0 means no
        // date was saved yet. Later launches keep the first date. A missing key counts as 0, so
        // the first launch stores 1, and a stored 3 becomes 4. The count also rises when the
        // activity is recreated from saved state.
        rate.monitor()
      }

      CommonSurface(getApplicationContext())
      Log.d("MainActivity", String.format("openRouteSearchFragment"))
      // The fragment is added only when none exists yet. This keeps a second copy from being
      // stacked after a restore.
      if (getRouteSearchFragment() != null) {
        Log.d("MainActivity", "openRouteSearchFragment frRouteSearch is already existing")
      } else {
        val manager: FragmentManager = getSupportFragmentManager()
        val transaction: FragmentTransaction = manager.beginTransaction()
        val routeSearchTag: String = getResources().getString(R.string.fr_route_search_tag)
        // The fragment replaces whatever is in the container held by containerLayout, and it is
        // tagged with the resource string.
        transaction.replace(R.id.layout_route_search, RouteSearchFragment(), routeSearchTag)
        transaction.commit()
      }

      Log.d("MainActivity", "initBottomSheetRouteStart")

      routeSheetLayout = findViewById<View>(R.id.bottom_sheet_route) as LinearLayout
      routeSheetTitle = findViewById<View>(R.id.bottom_sheet_title_route) as TextView
      routeSheetNote = findViewById<View>(R.id.bottom_sheet_note_route) as TextView
      routeSheetYes = findViewById<View>(R.id.bottom_sheet_yes_route) as Button
      routeSheetNo = findViewById<View>(R.id.bottom_sheet_no_route) as Button
      routeSheetClose = findViewById<View>(R.id.bottom_sheet_close_route) as Button

      // The three sheets below are set up in the same order: build the behaviour, set the touch
      // listener that swallows touches, make it hideable, close the sheet, then attach the
      // callback. The callback integers are 2, 0 and 1.
      routeSheetBehavior = BottomSheetBehavior.from(routeSheetLayout!!)
      routeSheetLayout!!.setOnTouchListener(View.OnTouchListener { _, _ -> true })
      routeSheetBehavior!!.isHideable = true
      closeBottomSheetRoute()
      routeSheetBehavior!!.addBottomSheetCallback(bottomSheetCallback("route_start"));

      routeSheetTitle!!.setText(getResources().getString(R.string.route_start_sheet));
      // Both the route sheet and the next sheet append R.string.setting_change_note on a second line.
      routeSheetNote!!.setText(getResources().getString(R.string.route_start_sheet_body) + "\n" + getResources().getString(R.string.setting_change_note))
      // Each sheet has a yes and a no button that save its setting, and a third button that only
      // closes it.
      routeSheetYes!!.setOnClickListener { saveRouteStartSetting(true) }
      routeSheetNo!!.setOnClickListener { saveRouteStartSetting(false) }
      routeSheetClose!!.setOnClickListener { closeBottomSheetRoute() }

      Log.d("MainActivity", "initBottomSheetFirewall");

      firewallSheetLayout = findViewById<View>(R.id.bottom_sheet_firewall) as LinearLayout
      firewallDescription = findViewById<View>(R.id.bottom_sheet_text_firewall) as TextView

      val goToremoveButton = findViewById<View>(R.id.bottom_sheet_remove_firewall) as Button;
      val firewallCancelButton = findViewById<View>(R.id.bottom_sheet_cancel_firewall) as Button;

      firewallSheetBehavior = BottomSheetBehavior.from(firewallSheetLayout!!)
      firewallSheetLayout!!.setOnTouchListener(View.OnTouchListener { _, _ -> true })
      firewallSheetBehavior!!.isHideable = true
      closeBottomSheetFirewall();
      firewallSheetBehavior!!.addBottomSheetCallback(bottomSheetCallback("firewall"));

      // The firewall text starts empty and is not filled in anywhere in this method.
      firewallDescription!!.setText("");

      Log.d("MainActivity", "initBottomSheetNext");

      nextSheetLayout = findViewById<View>(R.id.bottom_sheet_next) as LinearLayout
      nextSheetTitle = findViewById<View>(R.id.bottom_sheet_title_next) as TextView
      nextSheetNote = findViewById<View>(R.id.bottom_sheet_note_next) as TextView
      nextSheetYes = findViewById<View>(R.id.bottom_sheet_yes_next) as Button
      nextSheetNo = findViewById<View>(R.id.bottom_sheet_no_next) as Button
      nextSheetClose = findViewById<View>(R.id.bottom_sheet_close_next) as Button

      nextSheetBehavior = BottomSheetBehavior.from(nextSheetLayout!!)
      nextSheetLayout!!.setOnTouchListener(View.OnTouchListener { _, _ -> true })
      nextSheetBehavior!!.isHideable = true
      closeNextBottomSheet();
      nextSheetBehavior!!.addBottomSheetCallback(bottomSheetCallback("next"));

      nextSheetTitle!!.setText(getResources().getString(R.string.next_sheet));
      nextSheetNote!!.setText(getResources().getString(R.string.next_sheet_body) + "\n" + getResources().getString(R.string.setting_change_note))
      nextSheetYes!!.setOnClickListener { saveNextSetting(true) }
      nextSheetNo!!.setOnClickListener { saveNextSetting(false) }
      nextSheetClose!!.setOnClickListener { closeNextBottomSheet() }

      // This runs last, after every view above has been found.
      initConfirmView()

    }

    fun updateDrawerState() {
        Log.d("MainActivity", String.format("toggleDrawerIndicator"))

        val stationContentFragment: StationContentFragment? = getStationContentFragment()
        val agreementFragment: AgreementFragment? = getAgreementFragment()
        val mapFragment: MapFragment? = getMapFragment()
        val countryFragment: CountryFragment? = getCountryFragment()
        val areaFragment: AreaFragment? = getAreaFragment()
        val languageFragment: LanguageFragment? = getLanguageFragment()
        val upgradeFragment: UpgradeFragment? = getUpgradeFragment()
        val webFragment: WebFragment? = getWebFragment()
        val routeResultFragment: RouteResultFragment? = getRouteResultFragment()
        val transitResultFragment: TransitResultFragment? = getTransitResultFragment()
        val transitContentFragment: TransitContentFragment? = getTransitContentFragment()
        val articleListFragment: ArticleListFragment? = getArticleListFragment()
        val articleFragment: ArticleFragment? = getArticleFragment()
        val myLocationFragment: MyLocationFragment? = getMyLocationFragment()
        val offlineFragment: OfflineTilesFragment? = getOfflineFragment()

        // The drawer can be swiped open only when none of these fifteen fragments is showing; any
        // one of them locks it closed.
        val bDrawer: Boolean = ( stationContentFragment == null && agreementFragment == null && mapFragment == null && countryFragment == null && areaFragment == null && languageFragment == null && upgradeFragment == null && webFragment == null && routeResultFragment == null && transitResultFragment == null && transitContentFragment == null && articleListFragment == null && articleFragment == null && myLocationFragment == null && offlineFragment == null )
        Log.d("MainActivity", String.format("isDrawerEnabled bDrawer=%s", if(bDrawer) "Y" else "N"))

        if(bDrawer) {
            drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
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
            this.actionBar!!.setDisplayHomeAsUpEnabled(true)

            val toggle: ActionBarDrawerToggle = this.drawerToggle!!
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

            // The toggle keeps the indicator state currently shown, so the drawable is swapped only
            // when that state changes. Any fragment that allows going back replaces the drawer icon
            // with the home-as-up indicator.
            toggle.isDrawerIndicatorEnabled = bDrawerIndicator
        } else {
            this.actionBar!!.setDisplayHomeAsUpEnabled(false)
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
            // The fragment puts its rows back to the purchased state and shows a dialog that
            // cannot be cancelled, so it closes only through its button.
            fragment.consumeProductFailure()
        }
    }

    /**
     * アプリ内購入(課金)が利用可能か確認する
     * @return 利用可能ならtrue
     */
    override fun isPurchaseEnabled(): Boolean {
        // Purchasing is allowed only while billing is connected; the flag starts false.
        val bPurchase = this.agreed

        Log.d("MainActivity", String.format("isPurchaseEnabled bPurchase=%s", if (bPurchase) "Y" else "N"))

        return bPurchase
    }

    fun postLayoutUpdate() {
        // Posting to the content frame runs the update later on that view's queue instead of
        // inside the current call.
        contentFrame!!.post { toggleLayoutFloat() }
    }

    /**
     * 購入の消費を行う
     * @param purchase 購入情報
     */
    fun consumePurchase(purchase: Purchase) {
        Log.d("MainActivity", "consumePurchase")

        val json = JSONObject(purchase.originalJson)
        // A purchase without an "acknowledged" field is treated as acknowledged; only an explicit
        // false goes to the failure dialog.
        if(json.optBoolean("acknowledged", true)) {
            // Uses "token" when present and falls back to "purchaseToken".
            val purchaseToken = json.optString("token", json.optString("purchaseToken"))
            if (purchaseToken == null) {
                throw IllegalArgumentException("Purchase token must be set")
            }
            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

            val client = this.billingClient!!
            val listener = ConsumeResponseListener { billingResult, _ ->
                Log.d("MainActivity", String.format("onConsumeResponse message=%s", responseCodeName(billingResult.responseCode)))
                if (billingResult.responseCode == 0) {
                    getUpgradeFragment()?.consumeProductSuccess()
                    checkProductPaid()
                } else {
                    consumeProductFailure()
                }
            }
            // When the billing client is not connected, or the call cannot run, the listener is
            // told straight away with the error result instead of waiting for a call.
            client.consumeAsync(consumeParams, listener)
        } else {
            consumeProductFailure()
        }
    }

    fun onExPhotoInfoLoadFailed(dataset: String) {
        Log.d("MainActivity", String.format("loadExPhotoInfoByStationFailure dataset=%s", dataset))

        if(dataset == "exPhotoPagerByStation") {
            val fragment = getPhotoPagerFragment()
            if (fragment != null) {
                // The fragment shows its retry view; a failure to show it is only logged there.
                fragment.loadPhotoInfoFailure(dataset)
            }
        }
    }

    // The setting is stored as the string "Y" or "N", not as a boolean, so readers must compare
    // strings.
    fun saveNextSetting(bAnchor: Boolean) {
        val route_next = if(bAnchor) "Y" else "N"

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = pref.edit()
        editor.putString("next", route_next) // next
        // apply() writes in the background, so the bottom sheet closes without waiting for the
        // save.
        editor.apply()

        Log.d("MainActivity", String.format("toggleNextSetting save preferences route_start=%s", route_next))

        closeNextBottomSheet()
    }

    @Throws(IOException::class)
    override fun copyFileUsingBufferedInputStreamByBuffer(input: InputStream, dst: String) {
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

    fun loadExStationByStation(station_cd: String?, ex_service: String?, ex_station_cd: String?, ex_station_name: String?, dataset: String) {
        Log.d("MainActivity", String.format(
            "loadExStationByStation station_cd=%s ex_service=%s ex_station_cd=%s ex_station_name=%s dataset=%s",
            station_cd, ex_service, ex_station_cd, ex_station_name, dataset))

        val appCountry = common!!.getCurrentCountryInfo()
        // Without an installed country the request is not sent and the install screen is opened
        // instead.
        if(appCountry == null) {
            openInstallFragment()
        } else {
            val country = appCountry["country_cd"] as String?
            val font = common!!.getCountryMotherLanguage()

            val language = PreferenceManager.getDefaultSharedPreferences(this).getString("lang", getString(R.string.settings_language_default))

            val params = Bundle()
            params.putString("dataset", dataset)
            params.putString("script", "ex_station.php")

            // The server expects these short parameter keys together with "dataset" and "script".
            params.putString("sc", station_cd)
            params.putString("cc", country)
            params.putString("lc", language)
            params.putString("lm", font)

            // ex_service
            params.putString("exsv", ex_service)
            params.putString("exsc", ex_station_cd)
            params.putString("exsn", ex_station_name)

            loadHttpJson(params)
        }
    }

    override fun toggleRouteLayoutSize() {
        Log.d("MainActivity", String.format("toggleRouteLayoutSize"))

        // The stored value defaults to false, so the first toggle switches the layout size to
        // true.
        val route_layout_size = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ROUTE_RESIZE", false)
        Log.d("MainActivity", String.format("toggleRouteLayoutSize load preference route_resize=%s", if(route_layout_size) "Y" else "N"))

        setRouteLayoutSize(!route_layout_size)
    }

    override fun displaySurfaceView(dataset: String) {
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
            else -> removeBackStackFragments()
        }

        // The install check comes after the back stack is cleared, so the install screen opens on
        // a cleared stack.
        if(common!!.getCurrentCountryInfo() == null) {
            openInstallFragment()
            return
        }

        // The "tile" and "earth" flags both open the tile fragment, even when a surface fragment
        // already exists.
        if (common!!.getFunction("tile")) {
            openTileFragment()
        } else if(common!!.getFunction("earth")) {
            openTileFragment()
        } else if (frSurface != null) {
            frSurface.displaySurfaceView(dataset)
        } else {
            openTileFragment()
        }

        if(dataset == "nextSurfaceInfoByPosition") {
            Log.d("MainActivity", String.format("openBottomSheetNext"))

            // The bottom sheet is expanded only while the "next" tutorial should be displayed, and
            // its version is then saved with the same key.
            if(common!!.isTutorialShouldBeDisplayed("next")) {
                this.nextSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                common!!.saveTutorialVersion("next")
            }
        }
    }

    fun loadExStationInfo(station_cd: String) {
        Log.d("MainActivity", String.format("loadExStationInfo station_cd=%s", station_cd))

        // ekispert takes priority over gplaces; when neither flag is set nothing is loaded. The
        // station code and name are passed empty.
        if (common!!.getFunction("ex_service_ekispert")) {
            this.loadExStationByStation(station_cd, "ekispert", "", "", "exStationByStation")
        } else if (common!!.getFunction("ex_service_gplaces")) {
            this.loadExStationByStation(station_cd, "gplaces", "", "", "exStationByStation")
        }
    }

    fun saveRouteStartSetting(bChecked: Boolean) {
        val route_start = if(bChecked) "Y" else "N"

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = pref.edit()
        editor.putString("route_start", route_start) // route_start
        editor.apply()

        Log.d("MainActivity", String.format("toggleRouteStartSetting save preferences route_start=%s", route_start))

        val frRouteSearch = getRouteSearchFragment()
        if (frRouteSearch != null) {
            // Nothing in the route list changes while the fragment has no route list.
            val routes = frRouteSearch.routes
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
                            Log.d("MainActivity", String.format("toggleRouteStartSetting route(%d)=%s", i, routes[i].sRouteCd))

                            if (routes[i].sRouteCd == "current") {
                                bAdd = false
                                break
                            }
                        }
                        Log.d("MainActivity", String.format("toggleRouteStartSetting bAdd=%s", if (bAdd) "Y" else "N"))

                        if (bAdd) {
                            val route = Route(
                                "current",
                                this.getResources().getString(R.string.route_current_point) // 現在地
                            )
                            // The entry always goes first, and only position 0 is reported to the
                            // adapter, so the rest of the list is not redrawn.
                            routes.add(0, route)
                            frRouteSearch.adpRoute.notifyItemInserted(0)
                        }
                    }
                } else {
                    // Only the first entry is checked when unchecking; a "current" entry at any
                    // other position is left in place. An empty list is skipped.
                    if (iRouteCount >= 1) {
                        Log.d("MainActivity", String.format("toggleRouteStartSetting route(%d)=%s", 0, routes[0].sRouteCd))

                        if(routes[0].sRouteCd == "current") {
                            routes.removeAt(0)
                            frRouteSearch.adpRoute.notifyItemRemoved(0)
                        }
                    }
                }
            }
        }

        // The bottom sheet closes whether or not the route list changed.
        closeBottomSheetRoute()
    }

    // Shows one tutorial step for the screen named by sTutorialTypeBase, with iTutorialCount as
    // the step index within that screen. A step is shown only if its own type is still pending.
    override fun displayTutorial(sTutorialTypeBase: String, iTutorialCount: Int) {
        Log.d("MainActivity", String.format("displayTutorial sTutorialTypeBase=%s iTutorialCount=%d", sTutorialTypeBase, iTutorialCount))
        // The whole tutorial is skipped while the "tutorial" setting is off.
        if (!common!!.getFunction("tutorial")) {
            return
        }
        var sTitle = ""
        var sBody = ""
        var sTutorialType = ""
        val surface = getSurfaceFragment()
        val tile = getTileFragment()
        val stationHandle = getStationHandleFragment()
        val routeSearch = getRouteSearchFragment()
        val area = getAreaFragment()
        var target: ViewTarget? = null

        when (sTutorialTypeBase) {
            "surface" -> {
                when (iTutorialCount) {
                    0 -> {
                        // Prefers the surface image view and falls back to the tile view. With
                        // neither, the method returns without showing anything.
                        target = surface?.ssivSurface?.let { ViewTarget(it) }
                            ?: (tile?.tileView?.let { ViewTarget(it) } ?: return)
                        sTitle = getResources().getString(R.string.tutorial_title_surface)
                        sBody = getResources().getString(R.string.tutorial_body_surface)
                        sTutorialType = "surface"
                    }

                    1 -> {
                        // Same fallback order for the current location button.
                        target = surface?.fabLocation?.let { ViewTarget(it) }
                            ?: (tile?.currentLocationButton?.let { ViewTarget(it) } ?: return)
                        sTitle = getResources().getString(R.string.tutorial_title_current_location)
                        sBody = getResources().getString(R.string.tutorial_body_current_location)
                        sTutorialType = "surface"
                    }

                    // Reaching count 2 marks "surface" shown before the menu step is checked. The
                    // surface steps are therefore not offered again, even when the menu steps were
                    // already seen and are skipped in turn.
                    2 -> {
                        common!!.saveTutorialVersion("surface")
                        target = ViewTarget(toolBarContent)
                        sTitle = getResources().getString(R.string.tutorial_title_menu)
                        sBody = getResources().getString(R.string.tutorial_body_menu_country)
                        sTutorialType = "menu"
                    }

                    3 -> {
                        target = ViewTarget(toolBarLayout)
                        sTitle = getResources().getString(R.string.tutorial_title_area)
                        sBody = getResources().getString(R.string.tutorial_body_area)
                        sTutorialType = "menu"
                    }

                    4 -> {
                        common!!.saveTutorialVersion("menu")
                        tile?.tileView?.let {
                            target = ViewTarget(it)

                            sTitle = getResources().getString(R.string.tutorial_title_tile)
                            sBody = getResources().getString(R.string.tutorial_body_tile)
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
                                Thread { loadTopicsUpdateNum() }.start()
                                loadStationInfoByIntentStation()
                            }

                            return
                        }
                    }

                    5 -> {
                        common!!.saveTutorialVersion("tile")
                        if (shouldOpenMyLocationFragment()) {
                            openMyLocationFragment()
                            return
                        } else {
                            openConfirmCountry()
                            openConfirmAd()
                            openConfirmBackgroundLocation()
                            Log.d("MainActivity", "loadTopicsUpdateNum")
                            Thread { loadTopicsUpdateNum() }.start()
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
                val resultButton = routeSearch.fabRouteResult ?: return
                val routePlanCard = routeSearch.rvRoute ?: return
                when (iTutorialCount) {
                    0 -> {
                        target = ViewTarget(resultButton)
                        sTitle = getResources().getString(R.string.tutorial_title_route_result)
                        sBody = getResources().getString(R.string.tutorial_body_route_result)
                        sTutorialType = "route"
                    }

                    1 -> {
                        target = ViewTarget(routePlanCard)
                        sTitle = getResources().getString(R.string.tutorial_title_route_card)
                        sBody = getResources().getString(R.string.tutorial_body_route_card)
                        sTutorialType = "route"
                    }

                    2 -> {
                        common!!.saveTutorialVersion("route")

                        Log.d("MainActivity", String.format("openBottomSheetRouteStart"))
                        // "route_start" is marked shown right after the sheet call, so that call
                        // happens at most once.
                        if (common!!.isTutorialShouldBeDisplayed("route_start")) {
                            routeSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                            common!!.saveTutorialVersion("route_start")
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
                if (common!!.getCurrentCountryInfo() != null && common!!.getSurfaceName(PreferenceManager.getDefaultSharedPreferences(this).getInt("FC", 0)).length > 0) {
                    return
                }
                when (iTutorialCount) {
                    0 -> {
                        sTutorialType = "area"
                        target = ViewTarget(area.btCountryChange)
                        sTitle = getResources().getString(R.string.tutorial_title_country)
                        sBody = getResources().getString(R.string.tutorial_body_country)
                    }

                    1 -> {
                        common!!.saveTutorialVersion("area")
                        return
                    }
                }
            }

            "st_handle" -> {
                if (stationHandle != null && stationHandle.vStHandle != null && stationHandle.fabStHandleRoute != null) {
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
                            target = ViewTarget(stationHandle.vStHandle)
                            sTitle = getResources().getString(R.string.tutorial_title_st_handle)
                            sBody = getResources().getString(R.string.tutorial_body_st_handle)
                        }

                        1 -> {
                            common!!.saveTutorialVersion("st_handle")

                            // The route_add step is shown only when "transit" is enabled.
                            // "st_handle" is already marked shown either way.
                            if (common!!.getFunction("transit")) {
                                target = ViewTarget(stationHandle.fabStHandleRoute)
                                sTitle = getResources().getString(R.string.tutorial_title_st_handle_route)
                                sTutorialType = "route_add"
                                sBody = getResources().getString(R.string.tutorial_body_st_handle_route)
                            } else {
                                return
                            }
                        }

                        2 -> {
                            common!!.saveTutorialVersion("route_add")
                            return
                        }
                    }
                } else {
                    return
                }
            }
        }

        Log.d("MainActivity", String.format("displayTutorial iTutorialCount=%d sTitle=%s sBody=%s sTutorialType=%s", iTutorialCount, sTitle, sBody, sTutorialType))
        // A step whose type is no longer pending is skipped by calling again with the next count.
        // Every branch ends at a count that returns, so the recursion stops. For example, "route"
        // with both steps already shown goes 0, 1, 2 and returns at 2.
        val bShow = common!!.isTutorialShouldBeDisplayed(sTutorialType)
        if (bShow) {
            var builder = ShowcaseView.Builder(this)
            builder.setTarget(target)
            builder.setContentTitle(sTitle)
            builder.setContentText(sBody)
            builder.setStyle(R.style.TutorialShowcase)
            // Touches are blocked while the overlay is up, and a touch outside it hides it.
            builder.blockAllTouches()
            builder.hideOnTouchOutside()
            // The listener receives the base type and the current count.
            builder.setShowcaseEventListener(object : OnShowcaseEventListener {
                override fun onShowcaseViewHide(showcaseView: ShowcaseView) {}
                // The next step of the same screen is offered once this one is gone.
                override fun onShowcaseViewDidHide(showcaseView: ShowcaseView) {
                    displayTutorial(sTutorialTypeBase, iTutorialCount + 1)
                }
                override fun onShowcaseViewShow(showcaseView: ShowcaseView) {}
                override fun onShowcaseViewTouchBlocked(motionEvent: android.view.MotionEvent) {}
            })
            // The overlay is inserted into android.R.id.content at index childCount, which makes it
            // the last child, so it draws above the existing content. An overlay not shown before
            // fades in from alpha 0 to 1. One already shown is set to View.GONE, so it stays
            // attached to the content view but is neither drawn nor given space.
            builder.build()
            return
        } else {
            displayTutorial(sTutorialTypeBase, iTutorialCount + 1)
            return
        }
    }

    // Requests line_info.php for line_cd with the stored language values and the locale's
    // language code. The dataset may be null and is passed on as is.
    override fun loadLineInfoByLine(dataset: String?, line_cd: String) {
        Log.d("MainActivity", String.format("loadLineInfoByLine  dataset=%s line_cd=%s", dataset, line_cd))
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Both language values fall back to the same string resource when unset.
        val lc = preferences.getString("lang", getString(R.string.default_language))
        val la = preferences.getString("lang_a", getString(R.string.default_language))
        var bundle = Bundle()
        bundle.run {
            putString("dataset", dataset)
            putString("script", "line_info.php")
            putString("line", line_cd)
            putString("lc", lc)
            putString("la", la)
            putString("ld", CommonSurface.getLanguageCodeFromLocale())
        }

        // The loading dialog is shown before the request is sent. The response goes to the
        // handler of its dataset.
        toggleDisplayLoadingDialog(true)
        loadHttpJson(bundle)
    }

    // Sets toolbar item visibility from which fragments are currently present. Each item is set in
    // its own try block, so an exception on one still lets the other update.
    override fun toggleToolbarItemsVisibility() {
        Log.d("MainActivity", "toggleToolbarItemsVisibility")
        val surface = getSurfaceFragment()
        val tile = getTileFragment()
        // looked up without using the result
        getStationContentFragment()
        getRouteResultFragment()
        getTransitResultFragment()
        getTransitContentFragment()
        val home = getInstallFragment()
        val country = getCountryFragment()
        val area = getAreaFragment()
        val language = getLanguageFragment()
        val upgrade = getUpgradeFragment()
        val web = getWebFragment()
        val agreement = getAgreementFragment()
        val switch = getSwitchFragment()
        val offline = getOfflineFragment()

        try {
            val menuItem = searchMenuItem
            if (menuItem != null) {
                // Search is shown only when a surface or tile fragment exists and none of home,
                // country, area, language, upgrade, web, agreement, switch or offline does. For
                // example, surface plus web gives "N".
                val bSearchVisible = !((surface == null && tile == null) || home != null || country != null || area != null
                        || language != null || upgrade != null || web != null || agreement != null
                        || switch != null || offline != null)
                menuItem.setVisible(bSearchVisible)
                Log.d("MainActivity", String.format("toggleToolbarItemsVisibility search view visibility=%s", if (bSearchVisible) "Y" else "N"))
            }
        } catch (e: Exception) {
            Log.d("MainActivity", "toggleToolbarItemsVisibility cannot set visibility of search view")
        }

        try {
            val doneItem = doneMenuItem
            if (doneItem != null) {
                val bDoneVisible: Boolean
                // The done item appears only on the language screen and only while no upgrade
                // fragment is present. Its title and onDoneMenuShown are applied only in that
                // case.
                if (upgrade != null || language == null) {
                    bDoneVisible = false
                } else {
                    doneItem.setTitle(common!!.getStringByKey("bt_done"))
                    language.toggleDoneButtonEnabled()
                    bDoneVisible = true
                }
                doneMenuItem!!.setVisible(bDoneVisible)
                Log.d("MainActivity", String.format("toggleToolbarItemsVisibility menu item done visibility=%s", if (bDoneVisible) "Y" else "N"))
            }
        } catch (e: Exception) {
            Log.d("MainActivity", "toggleToolbarItemsVisibility cannot set visibility of menu item done")
        }
    }

    fun downloadOfflineTiles(dataset: String?, region: String?) {

        Log.d("MainActivity", "downloadOfflineTilesExecute")

        // When either argument is null, nothing is read or written and only a log line is
        // produced.
        if(dataset != null && region != null) {

            // The paused check comes first, so a paused store is reported as paused even while a
            // download is in state 21.
            if (appSettings!!.isPaused()) {

                Log.d("MainActivity", "downloadOfflineTilesExecute offline is paused so done nothing")

            } else if (appSettings!!.getDownloadState() == 21) {

                Log.d("MainActivity", "downloadOfflineTilesExecute download is already ongoing so done nothing")

            } else {

                var engine = appSettings!!.hasOfflineEngine("earth")
                var adm_cd = appSettings!!.getAdmCd(dataset, region)
                var kind_cd = appSettings!!.getKindCd(dataset, region)

                var preference = PreferenceManager.getDefaultSharedPreferences(this)
                var offline_new = preference.getInt("OFFLINE_NEW", 0)
                var offline_update = preference.getInt("OFFLINE_UPDATE", 0)
                // Counters shared with the download task
                val offline_done = Ref.IntRef()
                // The counter starts from the persisted value rather than zero, so counts saved
                // earlier carry into this run.
                offline_done.element = preference.getInt("OFFLINE_DONE", 0)
                val offline_byte = Ref.IntRef()
                offline_byte.element = preference.getInt("OFFLINE_BYTE", 0)
                var offline_names = preference.getString("OFFLINE_NAMES", null)
                var offline_files = preference.getString("OFFLINE_FILES", null)
                Log.d("MainActivity", String.format("downloadOfflineTilesExecute load preferences OFFLINE_NEW=%d OFFLINE_UPDATE=%d OFFLINE_DONE=%d OFFLINE_BYTE=%d OFFLINE_NAMES=%s OFFLINE_FILES=%s", offline_new, offline_update, offline_done.element, offline_byte.element, offline_names, offline_files))

                // A run starts only when OFFLINE_FILES is non-empty and at least one of
                // OFFLINE_NEW or OFFLINE_UPDATE is nonzero. OFFLINE_DONE, OFFLINE_BYTE and
                // OFFLINE_NAMES are not checked.
                if (offline_files != null && offline_files.isNotEmpty() && (offline_new != 0 || offline_update != 0)) {

                    // Kotlin's split(String) is literal, not a regex. "a|b|c" gives 3 elements,
                    // and a trailing "|" adds an empty last element that the task also receives.
                    var files_info = offline_files.split("|")
                    var files_info_list = ArrayList(files_info)
                    Log.d("MainActivity", String.format("downloadOfflineTilesExecute downloadTiles has %d elements", files_info_list.size))
                    // getDir() creates the directory when absent. It is chosen by kind_cd, so
                    // datasets or regions with different kind codes write to separate directories.
                    var dir = ContextWrapper(this).getDir(kind_cd, Context.MODE_PRIVATE)
                    var picasso = Picasso.with(this)
                    picasso.isLoggingEnabled
                    // The element stays null until the task writes a name into it.
                    var name = Ref.ObjectRef<String>()
                    // The state is set to 21 before the launch, so a second call made while the
                    // task runs stops at the 21 check above. Nothing in this method sets it back.
                    appSettings!!.setDownloadState(21)
                    // GlobalScope is not tied to the activity, so the task keeps running after the
                    // activity finishes. It also holds this activity, the IntRef counters and the
                    // preferences object, and updates them in place.
                    GlobalScope.launch(Dispatchers.IO) { OfflineTileDownloadTask(files_info_list, this@MainActivity, name, adm_cd, engine, dir, picasso, offline_done, offline_new, offline_byte, preference, dataset, region, offline_update).run() }

                } else {

                    Log.d("MainActivity", "downloadOfflineTilesExecute download information is not prepared so done nothing")
                    // When the download info is incomplete, all six OFFLINE_* keys are reset to
                    // zero or empty. Every later call then ends in this branch until new download
                    // info is written. The locals below shadow the ones read above.
                    preference = PreferenceManager.getDefaultSharedPreferences(this)
                    val editor = preference.edit()
                    var offline_new = 0
                    var offline_update = 0
                    var offline_done = 0
                    var offline_byte = 0
                    var offline_names = ""
                    var offline_files = ""
                    editor.putInt("OFFLINE_NEW", offline_new)
                    editor.putInt("OFFLINE_UPDATE", offline_update)
                    editor.putInt("OFFLINE_DONE", offline_done)
                    editor.putInt("OFFLINE_BYTE", offline_byte)
                    editor.putString("OFFLINE_NAMES", offline_names)
                    editor.putString("OFFLINE_FILES", offline_files)
                    editor.apply()
                    Log.d("MainActivity", String.format("revokeOfflineTiles save preferences OFFLINE_NEW=%d OFFLINE_UPDATE=%d OFFLINE_DONE=%d OFFLINE_BYTE=%d OFFLINE_NAMES=%s OFFLINE_FILES=%s", offline_new, offline_update, offline_done, offline_byte, offline_names, offline_files))
                }
            }

        } else {

            Log.d("MainActivity", "downloadOfflineTilesExecute tile info is enpty so done nothing")
        }
    }

    override fun loadStationInfoByCurrentLocation(location: Location, dataset: String){

        val lon = location.longitude
        val lat = location.latitude
        Log.d("MainActivity", String.format("loadStationInfoByCurrentLocation location=(%.6f,%.6f) dataset=%s", lat, lon, dataset))

        // Only the three transit-location datasets shrink the route layout; other datasets leave
        // it unchanged.
        when (dataset) {

            "stationEarthByTransitLocation", "stationInfoByTransitLocation", "stationTileByTransitLocation" -> {

                setRouteLayoutSize(false)
            }
        }

        var jp = ""

        // The check is case-sensitive. Datasets containing "Install" skip the country lookup and
        // send an empty cc. A missing country also leaves cc empty. country_cd must be a non-null
        // String, or the !! or the cast throws.
        if(!dataset.contains("Install", false)) {

            val countries = common!!.getCurrentCountryInfo()

            if(null != countries){

                jp = countries.get("country_cd")!! as String
            }
        }

        val script = "station_info.php"

        Log.d("MainActivity", String.format("loadStationInfoByCurrentLocation dataset=%s lat=%.7f lon=%.7f", dataset, lat, lon))

        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        var preference_lang = pref.getString("lang", resources.getString(R.string.lang_auto))
        var preference_lang_a = pref.getString("lang_a", resources.getString(R.string.lang_auto))
        val pref_fc = pref.getInt("FC", 0)
        Log.d("MainActivity", String.format("loadStationInfoByCurrentLocation load preferences FC=%d", pref_fc))

        val parameter = Bundle()
        parameter.putString("dataset", dataset)
        parameter.putString("script", script)
        parameter.putDouble("lon", lon)
        parameter.putDouble("lat", lat)
        parameter.putString("cc", jp)
        parameter.putString("lc", preference_lang)
        parameter.putString("la", preference_lang_a)

        // The dialog is shown before the request is sent. Nothing in this method hides it.
        toggleDisplayLoadingDialog(true)

        // The request is asynchronous. The result reaches the handler of the dataset name.
        loadHttpJson(parameter)
    }

    @Suppress("NAME_SHADOWING")
    fun downloadSurfaceFile(dataset: String) {

        Log.d("MainActivity", String.format("downloadSurfaceFile dataset=%s", dataset))

        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val pref_fc = pref.getInt("FC", 0)
        var pref_downloads = pref.getString("DOWNLOADS", "")
        Log.d("MainActivity", String.format("downloadSurfaceFile load preferences FC=%d DOWNLOADS=%s", pref_fc, pref_downloads))

        // The local copy lets the null check smart-cast. The property itself is cleared a few
        // lines below.
        var fileDownloadTask = fileDownloadTask

        if(null != fileDownloadTask) {

            Log.d("MainActivity","downloadSurfaceFile asyncfiledownload is already working")
            // Any running download is cancelled and dropped before DOWNLOADS is parsed. So even
            // when DOWNLOADS is empty or does not match, the old task is stopped and no new one
            // starts.
            fileDownloadTask.cancel(true)
            fileDownloadTask.finishProgress()
            this.fileDownloadTask = null
            Log.d("MainActivity", "downloadSurfaceFile remove asyncfiledownload")
        }

        val downloads_str = pref_downloads!!

        if(0 < downloads_str.length){

            // The first match wins, because find() is used rather than matches(): leading text is
            // skipped and any later entries in DOWNLOADS are ignored. The extension resource is
            // inserted without escaping, so any regex metacharacters in it take effect. For
            // "12ab_3.<ext>|Name|x|1.5|-2.0|7", groups 1–3 give "12", "ab" and "3", so file_name
            // is "12ab_3". Groups 6–9 must match but are not read here.
            val sPattern = "([0-9]+)([-A-Za-z]+)_([0-9]+)\\.(" + resources.getString(R.string.file_extension) + ")\\|([^\\|]+)\\|([^\\|]+)\\|([-.0-9]+)\\|([-.0-9]+)\\|([0-9]+)"
            val pattern = Pattern.compile(sPattern)
            Log.d("MainActivity", String.format("downloadSurfaceFile sPattern=%s", sPattern))

            val matcher = pattern.matcher(downloads_str)

            if(matcher.find()){

                val group1 = matcher.group(1)
                val group2 = matcher.group(2)
                val group3 = matcher.group(3)
                val file_name = group1 + group2 + "_" + group3
                val extension = matcher.group(4)
                val surface_name = matcher.group(5)
                val settings = common!!
                // group1 is only digits, but a value beyond Int range makes parseInt throw
                // NumberFormatException.
                val key = Integer.parseInt(group1)

                // Surface title: country name, plus the surface label when two or more files are registered
                val files = PreferenceManager.getDefaultSharedPreferences(this).getString("FILES", "")!!
                Log.d("CommonSurface", "getSurfaceTitle load preference FILES=" + files)
                val countries = settings.getCurrentCountryInfo()
                // "*" characters are removed from the country name. When there is no country, the
                // title starts empty and can still get a label.
                var title = if (countries != null) "" + (countries.get("country_name") as String).replace("*", "") else ""
                // This counts "#" characters in FILES. "a#b#" has 2, so the surface label is
                // appended. "a#b" has 1, so the title is the country name alone.
                if (files.length - files.replace("#", "").length >= 2) {
                    val label = settings.getSurfaceName(key)
                    if (label.length > 0) {
                        title = title + " [" + label + "]"
                    }
                }

                // fn and ex are appended without URL encoding. The regex limits file_name to
                // digits, letters, "-" and "_".
                val url = resources.getString(R.string.surface_api) + "load_surface_file.php?fn=" + file_name + "&ex=" + extension

                Log.d("MainActivity", String.format("downloadSurfaceFile surface_name=%s file_name=%s url=%s dataset=%s", surface_name, file_name, url, dataset))

                var disp_download_flag = true

                // These three datasets download without the progress display. "updateSurfaceAll"
                // shows a loading toast instead.
                when(dataset){

                    "updateSurfaceList" -> {

                        disp_download_flag = false
                    }

                    "updateSurfaceAll" -> {

                        val message = resources.getString(R.string.mes_loading)
                        toast(message)

                        disp_download_flag = false
                    }

                    "stationListByMapLocation" -> {

                        disp_download_flag = false
                    }
                }

                val parameter = Bundle()
                parameter.putString("dataset", dataset)
                parameter.putString("title", title)
                parameter.putBoolean("dispProgress", disp_download_flag)

                val directory: File = this.getFilesDir()
                // The temporary name adds "x" to the extension, so "12ab_3.<ext>" is written as
                // "12ab_3.<ext>x". downloadSurfaceFileCanceled deletes it through deleteFile(),
                // which only looks in getFilesDir(), so the file must stay in this directory.
                val filepath = File(directory, file_name + "." + extension + "x")
                val fileDownloadTask = AsyncFileDownload(this, url, filepath, parameter, this)
                // The task is stored before execute(), so a later downloadSurfaceFile or
                // downloadSurfaceFileCanceled call can find and cancel it.
                this.fileDownloadTask = fileDownloadTask

                Log.d("MainActivity", "downloadSurfaceFile create asyncfiledownload")
                fileDownloadTask.execute()

            } else {

                Log.d("MainActivity", "downloadSurfaceFile downloads_str == null")
            }

        } else {

            Log.d("MainActivity", "downloadSurfaceFile downloads_str == null")
        }
    }

    fun loadStationInfoByIntentStation(){

        var pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        var sIntentStationCd = pref.getString("INTENT_SC", "")
        Log.d("MainActivity", String.format("loadStationInfoByIntentStation sIntentStationCd=%s", sIntentStationCd))

        // An empty or absent INTENT_SC does nothing. The value is not cleared here, so each call
        // requests the same station again.
        if(0 < sIntentStationCd!!.length){

            var dataset = ""

            // Earth is checked before tile, so when both engines report true the earth dataset is
            // used.
            if(common!!.getFunction("earth")){

                dataset = "stationEarthByIntentStation"

            } else if(common!!.getFunction("tile")){

                dataset = "stationTileByIntentStation"

            } else {

                dataset = "stationInfoByIntentStation"
            }

            loadStationInfoByStation(sIntentStationCd, dataset)
        }
    }

    override fun downloadSurfaceFileCanceled(filepath: File?, dataset: String){

        var fileDownloadTask = fileDownloadTask

        if(null != fileDownloadTask){

            Log.d("MainActivity", "downloadSurfaceFileCanceled remove asyncfiledownload")

            // The progress dialog reference is dropped before cancel(true).
            fileDownloadTask.dismissProgress()
            fileDownloadTask.cancel(true)
            this.fileDownloadTask = null

        } else {

            Log.d("MainActivity", "downloadSurfaceFileCanceled asyncfiledownload is not existing")
        }

        Log.d("MainActivity", String.format("downloadSurfaceFileCanceled dataset=%s", dataset))

        if(null != filepath){

            val file_name = filepath.getName()
            Log.d("MainActivity", String.format("downloadSurfaceFileCanceled file_name=%s", file_name))

            // deleteFile() resolves the bare name inside getFilesDir(); the directory part of
            // filepath is ignored.
            if(deleteFile(file_name)){

                Log.d("MainActivity", String.format("downloadSurfaceFileCanceled delete tmp file(%s) from data area", file_name))

            } else {

                Log.d("MainActivity", String.format("downloadSurfaceFileCanceled failed delete tmp file(%s) from data area", file_name))
            }
        }

        // For these two datasets there is no retry and no toast. The method goes straight to
        // clearing DOWNLOADS.
        if(dataset != "stationListByMapLocation" && dataset != "updateSurfaceList"){

            var fragment = getSurfaceFragment()

            // When there is no surface fragment or its viewer is not ready, the method retries and
            // returns before DOWNLOADS is cleared, so the pending entry stays stored.
            if(fragment == null || !fragment.ssivSurface.isReady){

                retryDisplaySurface(dataset)
                return

            } else {

                val message = resources.getString(R.string.mes_surface_download_failure)
                toast(message)
            }
        }

        // Clearing DOWNLOADS means a later downloadSurfaceFile call finds nothing and starts no
        // task.
        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor: SharedPreferences.Editor = pref.edit()
        var download_str = ""
        editor.putString("DOWNLOADS", download_str)
        editor.apply()
        Log.d("MainActivity", String.format("downloadSurfaceFileCanceled save preferences DOWNLOADS=%s", download_str))

        var pref_fc = pref.getInt("FC", 0)
        Log.d("MainActivity", String.format("downloadSurfaceFileCanceled load preferences FC=%d", pref_fc))

        // With FC at 0 a retry follows even on the path that already showed the failure toast.
        if(pref_fc == 0){

            retryDisplaySurface(dataset)
        }
    }

    override fun loadStationInfoByStation(station_cd: String, dataset: String?){

        Log.d("MainActivity", String.format("loadStationInfoByStation station_cd=%s dataset=%s", station_cd, dataset))

        val countries = common!!.getCurrentCountryInfo()

        // Without country data the install fragment opens and no request is sent.
        if(countries == null){

            openInstallFragment()

        } else {

            // The cast to String? lets a missing country_cd go out as a null cc instead of
            // throwing.
            val jp = countries.get("country_cd") as String?

            val script = "station_info.php"

            val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            val preference_lang = pref.getString("lang", resources.getString(R.string.lang_auto))
            val preference_lang_a = pref.getString("lang_a", resources.getString(R.string.lang_auto))
            Log.d("MainActivity", String.format("loadStationInfoByStation load preferences TMP_SC=%s", station_cd))

            // An empty station code only logs. No loading dialog is shown and no request is made.
            if(0 < station_cd.length) {

                Log.d("MainActivity", String.format("loadStationInfoByStation dataset=%s script=%s", dataset, script))

                val parameter = Bundle()
                parameter.putString("dataset", dataset)
                parameter.putString("script", script)
                parameter.putString("sc", station_cd)
                parameter.putString("cc", jp)
                parameter.putString("lc", preference_lang)
                parameter.putString("la", preference_lang_a)
                parameter.putString("rs", "0")
                parameter.putString("rn", "1")

                var nowstation = CommonSurface.getSurfaceFileListStr()

                parameter.putString("fs", nowstation)

                toggleDisplayLoadingDialog(true)

                // The response goes to the handler of its dataset.
                loadHttpJson(parameter)

            } else {

                Log.d("MainActivity", "loadStationInfoByStation station_cd == null")
            }
        }
    }

    fun getAgreementFragment(): AgreementFragment? {

        val tag = resources.getString(R.string.fr_agreement_tag)
        // The result is null when no fragment has this tag. A fragment of another type under the
        // same tag makes the cast throw ClassCastException.
        var fr = supportFragmentManager.findFragmentByTag(tag) as AgreementFragment?
        Log.d("MainActivity", String.format("getAgreementFragment AgreementFragment is %s", if (fr != null) "existing" else "not existing"))
        return fr
    }

    override fun loadTransit(){

        Log.d("MainActivity", "loadTransit")

        // When getRouteLocation returns true, the method returns before any request, and route
        // search stays as it was.
        if (getRouteLocation("transitByStation")) {
            return
        }

        val route_parameter = getRouteBundle("transitByStation")
        // An empty route bundle also ends the call before the loading dialog and before search is
        // disabled.
        if (route_parameter.size() == 0) {
            return
        }

        val routeFragment = getRouteSearchFragment()

        if (routeFragment != null) {

            // Search is disabled before the request; nothing in this method enables it again.
            routeFragment.toggleEnabledRouteResultButton(false)
        }

        toggleDisplayLoadingDialog(true)

        // The transit result reaches the handler of "transitByStation".
        loadHttpJson(route_parameter)
    }

    fun getAreaFragment(): AreaFragment? {

        val tag = resources.getString(R.string.fr_area_tag)
        // The result is null when no fragment has this tag. A fragment of another type under the
        // same tag makes the cast throw ClassCastException.
        var fr = supportFragmentManager.findFragmentByTag(tag) as AreaFragment?
        Log.d("MainActivity", String.format("getAreaFragment AreaFragment is %s", if (fr != null) "existing" else "not existing"))
        return fr
    }

    // Passes the measurement to the rewarded-ad fragment, then stores the current ad height on the
    // ad-view fragment. Either fragment may be absent.
    fun measureAdHeight() {
        val sFailName = "MainActivity"
        Log.d(sFailName, "measureAdHeight")
        val rewardedAd = getSurfaceFragment()
        rewardedAd?.measureAdHeight()

        val articleFragment = getTileFragment()
        if (articleFragment != null) {
            articleFragment.adHeight = CommonAd.getDisplayedAdHeight("main")
            val sFormat = "measureAdHeight adHeight=%d"
            Log.d(articleFragment.logTag, String.format(sFormat, articleFragment.adHeight))
            // A layout update is posted only on the first measurement. Later calls just refresh
            // adHeight.
            if (!articleFragment.isAdMeasured) {
                articleFragment.adViewListener?.postLayoutUpdate()
                articleFragment.isAdMeasured = true
            }
        }
    }

    // Looks up the fragment by its string-resource tag. Returns null when it is not attached.
    fun getArticleFragment(): ArticleFragment? {
        val fragment = supportFragmentManager.findFragmentByTag(
                    getResources().getString(R.string.fr_article_tag)) as ArticleFragment?

        Log.d("MainActivity", String.format("getArticleFragment ArticleFragment is %s",
                if (fragment != null) "existing" else "not existing"))
        return fragment
    }

    // A response code of 0 is treated as success, and the paid state is checked again. Any other
    // code is logged with its name, and an error dialog is shown if the upgrade fragment is
    // present.
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        val sFailName = "MainActivity"
        val upgradeFragment = getUpgradeFragment()
        val code = billingResult.responseCode
        val message = responseCodeName(code)
        if (code == 0) {
            Log.d(sFailName, "onAcknowledgePurchaseResponse acknowledge succeed message=%s".format(
                        message))
            this.checkProductPaid()
        } else {
            val sFormat = "onAcknowledgePurchaseResponse acknowledge failure message=%s"
            Log.d(sFailName, sFormat.format(message))
            // common must already be set, or this throws.
            val title = common!!.getStringByKey("error")
            val failureMessage = common!!.getStringByKey("mes_upgrade_purchase_failure")
            upgradeFragment?.purchaseProductFailure(title, failureMessage)
        }
    }

    // Looks up the fragment by its string-resource tag. Returns null when it is not attached.
    fun getArticleListFragment(): ArticleListFragment? {
        val fragment = supportFragmentManager.findFragmentByTag(
                    getResources().getString(R.string.fr_article_list_tag)) as ArticleListFragment?

        Log.d("MainActivity", String.format("getArticleListFragment ArticleListFragment is %s",
                    if (fragment != null) "existing" else "not existing"))
        return fragment
    }

    // Routes dialog clicks by tag. On the offline list dialog, the positive button updates the
    // selected area and its overlaps, and the negative button deletes it. Other buttons and
    // unknown tags do nothing.
    override fun onDialogButtonClick(tag: String, dialog: AlertDialog, which: Int) {
        val sFailName = "MainActivity"
        Log.d(sFailName, "onDialogButtonClick  tag=%s which=%d".format(tag, which))

        when {
            getResources().getString(R.string.offline_list_dialog) == tag -> {
                Log.d(sFailName, "onDialogButtonClick  fragment is offline_list_dialog")
                val offlineFragment = this@MainActivity.getOfflineFragment()
                if (offlineFragment != null) {
                    val iSelected = offlineFragment.selectedIndex
                    val sTag = offlineFragment.logTag
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        // All three of offlineInfos, lang and country must be set. Otherwise the
                        // click is only logged.
                        if (offlineFragment.offlineInfos != null && offlineFragment.lang != null && offlineFragment.country != null) {
                            if (offlineFragment.nameSelected == null) {
                                Log.d(sTag, "updateOfflineTiles name is null so done nothing")
                                return
                            }
                            // While the store is busy, nothing is changed and the user is told
                            // instead.
                            if (offlineFragment.offlineStore!!.isBusy()) {
                                offlineFragment.showStoreBusy()
                                return
                            }
                            // If the store's selected id already equals the dialog's selection,
                            // there is nothing to update.
                            if (offlineFragment.offlineStore!!.getSelectedId() == iSelected) {
                                offlineFragment.showNoChange()
                                return
                            }
                            Log.d(sTag, String.format("updateOfflineTiles sNameSelected=%s", offlineFragment.nameSelected.toString()))
                            for (map in offlineFragment.offlineInfos!!) {
                                // Names are compared case-sensitively. The first matching entry is
                                // handled and the method returns.
                                if (offlineFragment.nameSelected.equals(map["name"], false)) {
                                    // Each entry needs numeric start/end lat/lon values. A missing
                                    // key throws at "!!", and a non-numeric value throws from
                                    // toFloat.
                                    val start = TileBounds(map["start_lat"]!!.toFloat(), map["start_lon"]!!.toFloat())
                                    val end = TileBounds(map["end_lat"]!!.toFloat(), map["end_lon"]!!.toFloat())
                                    val sp = ArrayList<Any>()
                                    val lItems = offlineFragment.offlineStore!!.addTileFiles(sp, offlineFragment.lang!!, offlineFragment.country!!, start, end)
                                    // Other saved areas whose bounds overlap the selected one are
                                    // refreshed together with it.
                                    val sDeletes = offlineFragment.offlineStore!!.getOverlappingNames(offlineFragment.lang!!, offlineFragment.country!!, start, end, offlineFragment.nameSelected!!)
                                    // The file list is built from the selected area's tiles
                                    // (lItems) plus the tiles of the overlapping areas.
                                    val sUpdateFiles = offlineFragment.offlineStore!!.addAreaTileFiles(lItems, offlineFragment.lang!!, sDeletes, offlineFragment.country!!)
                                    // Names go out pipe-joined with the selected area first, then
                                    // every overlapping area. For example "A" with overlaps
                                    // ["B","C"] gives "A|B|C", and "A" with no overlaps gives "A|"
                                    // because joining an empty list yields "".
                                    val sNames = offlineFragment.nameSelected!! + "|" + sDeletes.joinToString("|")
                                    val sFiles = sUpdateFiles.joinToString("|")
                                    val lNow = System.currentTimeMillis()
                                    Log.d(sTag, "updateOfflineTiles sNameSelected=%s sUpdateNames=%s sUpdateFiles.size=%d sNames=%s lNow=%s".format(offlineFragment.nameSelected, sDeletes, sUpdateFiles.size, sNames, offlineFragment.offlineStore!!.formatTime(lNow, true)))
                                    // Rebuilds the list in two passes. The selected and
                                    // overlapping entries get the same "modified" time and move to
                                    // the front, and all other entries follow in their original
                                    // order. The entries are mutated in place, so the fragment's
                                    // own list also carries the new times.
                                    val jsonOfflineInfos = ArrayList<Any?>()
                                    for (offlineInfo in offlineFragment.offlineInfos!!) {
                                        if (offlineInfo["name"].equals(offlineFragment.nameSelected, false) || sDeletes.contains(offlineInfo["name"])) {
                                            offlineInfo["modified"] = lNow.toString()
                                            jsonOfflineInfos.add(offlineInfo)
                                        }
                                    }
                                    for (offlineInfo in offlineFragment.offlineInfos!!) {
                                        if (!offlineInfo["name"].equals(offlineFragment.nameSelected, false) && !sDeletes.contains(offlineInfo["name"])) {
                                            jsonOfflineInfos.add(offlineInfo)
                                        }
                                    }
                                    offlineFragment.offlineStore!!.saveOfflineInfos(offlineFragment.lang!!, offlineFragment.country!!, jsonOfflineInfos)
                                    // Progress counters are reset and the pending names and files
                                    // are stored before downloadOfflineTiles is called.
                                    // OFFLINE_UPDATE holds the number of files queued, and the
                                    // others restart at 0.
                                    val pref = PreferenceManager.getDefaultSharedPreferences(offlineFragment.mainActivity!!)
                                    val editor = pref.edit()
                                    editor.putInt("OFFLINE_NEW", 0)
                                    editor.putInt("OFFLINE_UPDATE", sUpdateFiles.size)
                                    editor.putInt("OFFLINE_DONE", 0)
                                    editor.putInt("OFFLINE_BYTE", 0)
                                    editor.putString("OFFLINE_NAMES", sNames)
                                    editor.putString("OFFLINE_FILES", sFiles)
                                    editor.apply()

                                    Log.d(sTag, "updateOfflineTiles save preferences OFFLINE_NEW=%d OFFLINE_UPDATE=%d OFFLINE_DONE=%d OFFLINE_BYTE=%d OFFLINE_NAMES=%s OFFLINE_FILES=%s".format(0, sUpdateFiles.size, 0, 0, sNames, sFiles))
                                    offlineFragment.host!!.downloadOfflineTiles(offlineFragment.lang, offlineFragment.country)
                                    return
                                }
                            }
                            // Reached only when no saved entry matches the selected name.
                            offlineFragment.finishUpdate()
                        } else {
                            Log.d(sTag, "updateOfflineTiles offline infos are null so done nothing")
                        }
                    } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                        // All three of offlineInfos, lang and country must be set. Otherwise the
                        // click is only logged.
                        if (offlineFragment.offlineInfos != null && offlineFragment.lang != null && offlineFragment.country != null) {
                            // 削除
                            if (offlineFragment.nameSelected == null) {
                                Log.d(sTag, "deleteOfflineTiles name is null so done nothing")
                                return
                            }
                            if (offlineFragment.offlineStore!!.isBusy()) {
                                offlineFragment.showStoreBusy()
                                return
                            }
                            if (offlineFragment.offlineStore!!.getSelectedId() == iSelected) {
                                offlineFragment.showNoChange()
                                return
                            }
                            Log.d(sTag, String.format("deleteOfflineTiles sNameSelected=%s", offlineFragment.nameSelected.toString()))
                            for (map in offlineFragment.offlineInfos!!) {
                                if (offlineFragment.nameSelected.equals(map["name"], false)) {
                                    val start = TileBounds(map["start_lat"]!!.toFloat(), map["start_lon"]!!.toFloat())
                                    val end = TileBounds(map["end_lat"]!!.toFloat(), map["end_lon"]!!.toFloat())
                                    // 削除リストを作る
                                    val sp = ArrayList<Any>()
                                    val lDeleteFiles = offlineFragment.offlineStore!!.addTileFiles(sp, offlineFragment.lang!!, offlineFragment.country!!, start, end)
                                    val sDeletes = offlineFragment.offlineStore!!.getOverlappingNames(offlineFragment.lang!!, offlineFragment.country!!, start, end, offlineFragment.nameSelected!!)
                                    val sp1 = ArrayList<Any>()
                                    // Files belonging to overlapping areas are collected so that
                                    // DeleteTilesTask can leave tiles they share with the deleted
                                    // area.
                                    val lExcludedFiles = offlineFragment.offlineStore!!.addAreaTileFiles(sp1, offlineFragment.lang!!, sDeletes, offlineFragment.country!!)
                                    val jsonOfflineInfos = ArrayList<Any?>()
                                    // Only the selected entry is dropped from the saved list.
                                    // Overlapping areas keep their entries.
                                    for (offlineInfo in offlineFragment.offlineInfos!!) {
                                        if (offlineInfo["name"].equals(offlineFragment.nameSelected, false) == false) {
                                            jsonOfflineInfos.add(offlineInfo)
                                        }
                                    }
                                    // The info list is saved before any file is removed, and the
                                    // files are removed later by DeleteTilesTask.
                                    offlineFragment.offlineStore!!.saveOfflineInfos(offlineFragment.lang!!, offlineFragment.country!!, jsonOfflineInfos)
                                    offlineFragment.clearSelection()
                                    Log.d(sTag, "deleteOfflineTilesExecute sDeleteName=%s sDeleteFiles=%d sExcludedFiles=%d".format(offlineFragment.nameSelected!!, lDeleteFiles.size, lExcludedFiles.size))
                                    // 削除処理を実施する
                                    val sSystem = offlineFragment.offlineStore!!.getOfflineDirName(offlineFragment.lang!!, offlineFragment.country!!)
                                    // The tile directory is resolved in app-private storage.
                                    // Context.getDir creates it if it does not exist.
                                    val dir = ContextWrapper(offlineFragment.context).getDir(sSystem, Context.MODE_PRIVATE)
                                    // Deletion is handed to DeleteTilesTask with the files to
                                    // delete, the files to keep, the fragment and the directory,
                                    // instead of running inline here.
                                    GlobalScope.launch(Dispatchers.IO) { DeleteTilesTask(lDeleteFiles, lExcludedFiles, offlineFragment, dir).run() }
                                    return
                                }
                            }

                            // Reached only when no saved entry matches the selected name.
                            offlineFragment.finishUpdate()
                        } else {
                            Log.d(sTag, "deleteOfflineTiles offline infos are null so done nothing")
                        }
                    }
                }
            }
            // The pause dialog acts only on the positive button.
            getResources().getString(R.string.offline_pause_dialog_tag) == tag -> {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    Log.d(sFailName, "onDialogButtonClick  fragment is offline_pause_dialog_tag and button is positive")
                    this@MainActivity.getOfflineFragment()?.onPauseConfirmed()
                }
            }
        }
    }

    // The country screen can be attached under either of two tags. The country tag is checked
    // first, then the install tag, and the method returns null if neither is found.
    fun getCountryFragment(): CountryFragment? {
        val sm = supportFragmentManager
        var fragment: CountryFragment?
        fragment = sm.findFragmentByTag(
            getResources().getString(R.string.fr_country_tag)) as CountryFragment?

        if (fragment == null) {
            val s = getResources().getString(R.string.fr_install_country_tag)
            fragment = sm.findFragmentByTag(s) as CountryFragment?
        }
        Log.d("MainActivity", String.format("getCountryFragment CountryFragment is %s",
                if (fragment != null) "existing" else "not existing"))

        return fragment
    }

    override fun onDialogItemClick(tag: String, dialog: AlertDialog, title: String, which: Int) {
        Log.d("MainActivity", String.format("onDialogItemClick  tag=%s title=%s which=%d", tag, title, which))

        if (resources.getString(R.string.overlay_marker_dialog) == tag) {
            // 重なったマーカーの一覧から選ばれたマーカーをStationMapFragmentで選択する
            Log.d("MainActivity", String.format("onDialogItemClick  fragment is overlay_marker_dialog"))
            val fragment = getStationMapFragment()
            if (fragment != null) {
                // The dialog position indexes the fragment's overlap marker list, so that list must
                // keep the same order as the dialog items. An empty id leaves the current selection
                // unchanged, and the first marker with a matching id is selected.
                fragment.selectOverlapMarker(which)
            } else {
                // The map screen shows the same list for its own markers.
                getMapFragment()?.selectOverlapMarker(which)
            }
        }

        if (resources.getString(R.string.ex_station_list_dialog) == tag) {
            Log.d("MainActivity", String.format("onDialogItemClick  fragment is ex_station_list_dialog"))
            if (exStationList!!.size > 0) {
                // The dialog position also indexes exStationList, so its order must match the
                // dialog items. Any of the four fields may be null.
                loadExStationByStation(
                    (exStationList!![which] as HashMap<*, *>)["station_cd"] as String?,
                    (exStationList!![which] as HashMap<*, *>)["ex_service"] as String?,
                    (exStationList!![which] as HashMap<*, *>)["ex_station_cd"] as String?,
                    (exStationList!![which] as HashMap<*, *>)["ex_station_name"] as String?,
                    "regExStationByStation"
                )
            }
        }
    }

    /**
     * 指定されたdatasetに応じて現在地を取得し、駅情報をロードします。
     * GooglePlayServicesの利用可否を確認し、位置情報権限の有無を判定後に
     * 位置情報更新を開始します。
     */
    override fun getCurrentLocation(dataset: String) {
        Log.d("MainActivity", String.format("getCurrentLocation dataset=%s", dataset))

        // ------------------------------------------------------------
        // ▼ facilityの場合はIntentで保存された位置情報を使用する
        // ------------------------------------------------------------
        val intentLongitude: String?
        val intentLatitude: String?
        val spData: SharedPreferences
        val location: Location
        if (common!!.getFunction("facility")) {
            spData = PreferenceManager.getDefaultSharedPreferences(this)
            intentLongitude = spData.getString("INTENT_LONGITUDE", "")
            intentLatitude = spData.getString("INTENT_LATITUDE", "")
            Log.d(
                "MainActivity",
                String.format(
                    "getIntentLocation load preferences INTENT_LONGITUDE=%s INTENT_LATITUDE=%s",
                    intentLongitude,
                    intentLatitude
                )
            )
            // Both stored coordinates must be non-empty, otherwise this counts as a location
            // failure. A non-numeric value makes parseDouble throw NumberFormatException.
            if (intentLongitude != null && intentLongitude!!.length > 0 &&
                intentLatitude != null && intentLatitude!!.length > 0
            ) {
                location = Location("")
                location!!.setLongitude(java.lang.Double.parseDouble(intentLongitude))
                location!!.setLatitude(java.lang.Double.parseDouble(intentLatitude))
                loadStationInfoByCurrentLocation(location, dataset)
                return
            }
            // The dataset is stored before the failure handler runs, because the handler reads it
            // to choose the message.
            currentDataset = dataset
            handleLocationFailure()
        } else {    // 通常の動作
            // The dataset is stored before any early return, so the failure handler and later
            // location callbacks see this request.
            currentDataset = dataset

            // GooglePlayServicesの利用可否をチェック
            val bShowDialog = true
            var resultCode = 0
            resultCode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
            Log.d(
                "MainActivity",
                String.format(
                    "isPlayServicesEnabled resultCode=%d bShowDialog=%s",
                    resultCode,
                    if (bShowDialog) "Y" else "N"
                )
            )
            if (resultCode != ConnectionResult.SUCCESS) {
                if (bShowDialog) {
                    GoogleApiAvailability.getInstance()
                        .getErrorDialog(
                            this,
                            resultCode,
                            2
                        )!!.show()
                }
                Log.d("MainActivity", "getCurrentLocation Google Play Services is disabled")
                handleLocationFailure()
                return
            }

            // 位置情報取得の権限をチェック
            if (!checkLocationPermission()) {
                Log.d("MainActivity", "getCurrentLocation permissions required")
                // Install datasets never prompt for permission. A missing permission goes straight
                // to the failure handling, which reports through InstallFragment.
                if ("stationInfoByInstallCurrentLocation" == dataset ||
                    "stationTileByInstallCurrentLocation" == dataset ||
                    "stationEarthByInstallCurrentLocation" == dataset
                ) {
                    // インストール動作では権限を要求せずに取得失敗として扱う
                    handleLocationFailure()
                } else {
                    requestLocationPermission(dataset)
                }
                return
            }
            // 位置情報を取得中の場合はすぐに返す(重複防止)
            if (boolFlag!!) {
                Log.d("MainActivity", "getCurrentLocation location request is already starting")
                return
            }

            // ローディング表示を開始
            if ("stationInfoByCurrentLocation" == dataset ||
                "stationTileByCurrentLocation" == dataset ||
                "stationEarthByCurrentLocation" == dataset
            ) {
                toggleDisplayLoadingDialog(true)
            }

            // 位置情報更新のリクエスト
            Log.d("MainActivity", "startLocationUpdates")

            // ロケーション許可されていることを再チェックして更新リクエスト
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {

                // ロケーション検索開始フラグを立てる
                boolFlag = true
                val task = settingsClient!!.checkLocationSettings(locationSettingsRequest!!)
                task.addOnSuccessListener(this) { _ ->
                    fusedLocationClient!!.requestLocationUpdates(locationRequest!!, locationCallback!!, Looper.getMainLooper())
                }
                    .addOnFailureListener(this) { e ->
                        Log.d("MainActivity", "startLocationUpdates location settings failure " + e.message)
                        handleLocationFailure()
                    }
                // 位置情報取得のタイマーを開始
                locationTimer = Timer(true)
                locationTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        runOnUiThread { handleLocationFailure() }
                    }
                }, 10000L)
                Log.d("MainActivity", "startLocationUpdates loc timer start")
            }
        }
    }

    /**
     * 購入結果に応じて購入処理を行うか、UpgradeFragmentにメッセージを表示する
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {

        val fragment: UpgradeFragment? = getUpgradeFragment()
        val message = responseCodeName(billingResult.responseCode)

        // CASE OK
        if (billingResult.responseCode == 0 && purchases != null) {
            Log.d(
                "MainActivity",
                String.format(
                    "onPurchasesUpdated purchase succeed message=%s purchases=%s",
                    message,
                    purchases.toString()
                )
            )

            // Each purchase is handled on its own. For every purchase that is not completed, the
            // pending message and checkProductPaid run again.
            for (p in purchases as List<Purchase>) {
                // 支払い済みなら購入処理、それ以外は保留中のメッセージを表示
                if (p!!.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    handlePurchase(p)
                } else {
                    val title = common!!.getStringByKey("information")
                    val text = common!!.getStringByKey("mes_upgrade_purchase_pending")
                    // With no UpgradeFragment open, the message is dropped.
                    fragment?.purchaseProductFailure(title, text)
                    checkProductPaid()
                }
            }

            // CASE CANCELED
        } else if (billingResult.responseCode == 1) {
            Log.d(
                "MainActivity",
                String.format("onPurchasesUpdated purchase canceled message=%s", message)
            )
            val title = common!!.getStringByKey("error")
            val text = common!!.getStringByKey("mes_upgrade_purchase_failure")
            fragment?.purchaseProductFailure(title, text)
            // CASE FAILURE
        } else {
            Log.d(
                "MainActivity",
                String.format("onPurchasesUpdated purchase failure message=%s", message)
            )
            val title = common!!.getStringByKey("error")
            val text = common!!.getStringByKey("mes_upgrade_purchase_failure")
            fragment?.purchaseProductFailure(title, text)
        }
    }

    /**
     * 位置情報の取得失敗時のエラー処理を行います。
     * タイマーのキャンセルと位置情報更新の停止を行った後、
     * datasetごとにメッセージ表示と後処理を実施します。
     */
    fun handleLocationFailure() {
        // ローディング表示を終了
        toggleDisplayLoadingDialog(false)
        // loc_timer.cancel
        if (locationTimer != null) {
            cancelLocationTimer()
        }

        // stopLocationUpdates
        stopLocationUpdates()
        // Cleanup above always runs, even with no dataset. Only the message step needs a dataset.
        if (currentDataset == null || currentDataset!!.length == 0) {
            Log.d("MainActivity", "getCurrentLocationFailure dataset is null")
            return
        }
        Log.d(
            "MainActivity",
            String.format("getCurrentLocationFailure dataset=%s", currentDataset)
        )

        // 位置情報取得失敗のメッセージ表示/フラグメントを閉じるなどの処理
        when (currentDataset!!) {
            "stationInfoByInstallCurrentLocation", "stationTileByInstallCurrentLocation", "stationEarthByInstallCurrentLocation" -> {
                // Install datasets report through InstallFragment instead of a toast. If that
                // fragment is absent, nothing is shown.
                val fragment = getInstallFragment()
                if (fragment != null) {
                    fragment!!.loadStationInfoByInstallCurrentLocationFailure(common!!.getStringByKey("mes_no_location"))
                }
            }

            "requestPermissionMyLocation" -> {
                // For the permission flow the my-location screen is closed after the toast.
                toast(resources.getString(R.string.mes_no_location))
                closeMyLocationFragment()
            }

            "stationInfoByRouteLocation", "stationEarthByRouteLocation", "stationTileByRouteLocation" -> {
                toast(resources.getString(R.string.mes_no_location))
                // Route datasets get the toast plus route handling. The dataset is passed on so
                // the handler knows which of the three applies.
                onRouteLocationFailure(currentDataset!!)
            }

            else -> toast(resources.getString(R.string.mes_no_location))
        }
    }

    override fun onQueryTextChange(query: String): Boolean {
        Log.d("MainActivity", String.format("onQueryTextChange query=%s", query))

        // クエリパラメタの変更が発生したら既にタイマー稼働中であればキャンセル
        if (refreshTimer != null) {
            Log.d(
                "MainActivity",
                "onQueryTextChange query changed timer is already running so cancel it"
            )
            // Cancel stops the pending task, and purge drops it from the queue. Setting the field
            // to null means the next change starts a fresh timer.
            refreshTimer!!.cancel()
            refreshTimer!!.purge()
            refreshTimer = null
        }
        // 文字列を全て消した場合は検索フラグメントをバックスタックから戻す
        if (query.length == 0) {
            val fm = supportFragmentManager
            try {
                val trSearch = resources
                    .getString(R.string.fr_search_tag)
                // The flag value 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the search
                // entry and every entry added above it are popped together, returning to the
                // screen shown before searching.
                fm.popBackStack(trSearch, 1)
                Log.d("MainActivity", String.format("onQueryTextChange remove frSrarch"))
            } catch (e: Exception) {

                Log.d("MainActivity", String.format("onQueryTextChange cannot access fragments"))
            }

        } else {
            // クエリパラメタの変更が発生した場合
            drawerLayout!!.closeDrawer(drawerList!!)
            // An open search screen gets the new query after the delay. A missing one is created
            // at once with the query as argument "q", with no delay.
            if (getSearchFragment() != null) {
                // FragmentManagerで検索Fragmentが存在する場合
                refreshTimer = Timer(true)
                // The search runs after 250 ms. Each change cancels the previous timer, so during
                // fast typing only the last query is run.
                refreshTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        runOnUiThread { getSearchFragment()?.loadStationList(query) }
                    }
                }, 250L)
            } else {
                // FragmentManagerで検索Fragmentが存在しない場合
                Log.d(
                    "MainActivity",
                    String.format(
                        "openSearchFragment query=%s",
                        query
                    )
                )

                val fm = supportFragmentManager
                if (getSearchFragment() != null) {
                    Log.d("MainActivity", String.format("openSearchFragment query=%s", query))
                }

                try {
                    val ft = fm.beginTransaction()
                    removeBackStackFragments()

                    val args = Bundle()
                    args.putString("q", query)

                    val trSearch = resources
                        .getString(R.string.fr_search_tag)
                    val fr = SearchFragment()

                    fr.setArguments(args)

                    // The back stack name matches the tag popped when the query becomes empty, so
                    // clearing the text removes exactly this entry and anything pushed after it.
                    ft.addToBackStack(trSearch)
                    // 画面遷移効果をアニメーションに設定
                    val slideTransition = Slide()
                    slideTransition.setSlideEdge(Gravity.TOP)
                    fr.setEnterTransition(slideTransition) // 画面生成時のアニメーション
                    fr.setReturnTransition(slideTransition) // 検索Fragment終了時のアニメーション
                    ft.replace(R.id.activity_main, fr, trSearch)
                    ft.commit()
                } catch (e: Exception) {
                    Log.d("MainActivity", String.format("openSearchFragment cannot access fragments"))
                }

            }
        }
        // The change is handled here, so the search view shows no suggestions of its own.
        return true
    }

    fun getInstallCountryFragment(): CountryFragment? {
        val tagStr = resources
            .getString(R.string.fr_install_country_tag)
        // Returns null when no fragment carries the tag. The cast throws ClassCastException if a
        // fragment of another class uses this tag.
        val fragment = supportFragmentManager.findFragmentByTag(tagStr) as CountryFragment?
        Log.d(
            "MainActivity",
            String.format(
                "getInstallCountryFragment InstallCountryFragment is %s",
                if (fragment != null) "existing" else "not existing"
            )
        )
        return fragment
    }

    override fun openAgreementFragment(dataset: String?) {
        Log.d(
            "MainActivity",
            String.format("openAgreementFragment dataset=%s", dataset)
        )

        val fm = supportFragmentManager
        try {
            val ft = fm.beginTransaction()

            // When the fragment already exists, the transaction stays empty, and the commit below
            // changes nothing.
            if (getAgreementFragment() != null) {
                Log.d("MainActivity", "openAgreementFragment frAgreement is already exists")

                // 既に使用規約フラグメントが存在する場合
            } else {
                // 使用規約フラグメントが存在しない場合
                val fr = AgreementFragment()

                val args = Bundle()
                args.putString("dataset", dataset)
                fr.setArguments(args)

                // 使用規約フラグメントをBackStackに追加
                ft.addToBackStack(
                    common!!.getStringByKey("fr_agreement_tag")
                )

                // 画面遷移効果をアニメーションに設定
                val addTransition = Slide()
                // Two slides are shared. The right edge is used for entering and returning, the
                // left edge for leaving and coming back.
                addTransition.setSlideEdge(Gravity.LEFT)
                val removeTransition = Slide()
                removeTransition.setSlideEdge(Gravity.RIGHT)
                fr.setEnterTransition(removeTransition) // 画面生成時のアニメーション
                fr.setExitTransition(addTransition) // 表示中のレイヤー削除アニメーション
                fr.setReturnTransition(removeTransition) // 使用規約フラグメント終了時のアニメーション
                fr.setReenterTransition(addTransition) // 使用規約フラグメント再表示時のアニメーション(別のフラグメントを開いた後に再表示した場合のアニメーション)

                ft.replace(
                    R.id.detailsFragment,
                    fr,
                    common!!.getStringByKey("fr_agreement_tag")
                )
                Log.d("MainActivity", "openAgreementFragment create frAgreement")
            }
            ft.commit()
        } catch (e: Exception) {
            Log.d("MainActivity", String.format("openAgreementFragment cannot access fragments"))
        }

    }

    fun getInstallFragment(): InstallFragment? {
        val tagStr = resources
            .getString(R.string.fr_install_tag)
        // Returns null when no fragment carries the tag. The cast throws ClassCastException if a
        // fragment of another class uses this tag.
        val fragment = supportFragmentManager.findFragmentByTag(tagStr) as InstallFragment?
        Log.d(
            "MainActivity",
            String.format(
                "getInstallFragment InstallFragment is %s",
                if (fragment != null) "existing" else "not existing"
            )
        )
        return fragment
    }

    fun openAreaFragment() {
        Log.d("MainActivity", "openAreaFragment")

        // 対象エリアが1件のみの場合はCountryFragmentを表示する
        when (true) {
            common!!.getFunction("tile"),
            common!!.getFunction("earth") -> {
                val areaCount = appSettings!!.getAreaList().size
                // Exactly one area skips the area list and goes straight to the country list. Zero
                // or several areas fall through to the normal area list.
                if (areaCount == 1) {
                    Log.d(
                        "MainActivity",
                        "openAreaFragment tile area count=1 so open CountryFragment"
                    )
                    openCountryFragment("", HashMap())
                    return
                }
            }

            else -> {
                val contentSurfaceAreaList = common!!.getSurfaceInfos("")
                if (contentSurfaceAreaList.size == 1) {
                    Log.d(
                        "MainActivity",
                        "openAreaFragment surface area count=1 so open CountryFragment"
                    )
                    openCountryFragment("", HashMap())
                    return
                }
            }
        }

        // タイルロード中は地域選択を開かずTileFragmentに通知する
        val tileFragment = getTileFragment()
        // This check comes after the single-area shortcut, so that shortcut opens the country list
        // even while tiles are loading.
        if (tileFragment != null && appSettings!!.isLoading()) {
            tileFragment!!.onAreaChangeWhileLoading()
            return
        }

        // The status is reset before the existence check, so it is also reset when the area screen
        // is already open.
        appSettings!!.setAreaStatus(0)

        val fm = supportFragmentManager
        try {
            val ft = fm.beginTransaction()
            if (getAreaFragment() != null) {
                Log.d("MainActivity", "openAreaFragment frArea is already exists")
            } else {
                val args = Bundle()
                args.putString("dataset", "openAreaList")

                val fr = AreaFragment()
                fr.setArguments(args)

                // 地域選択フラグメントをBackStackに追加
                ft.addToBackStack(common!!.getStringByKey("fr_area_tag"))

                ft.replace(
                    R.id.activity_main,
                    fr,
                    common!!.getStringByKey("fr_area_tag")
                )
                Log.d("MainActivity", "openAreaFragment create frArea")
            }
            ft.commit()
        } catch (e: Exception) {
            Log.d("MainActivity", String.format("openAreaFragment cannot access fragments"))
        }

    }

    fun getLanguageFragment(): LanguageFragment? {
        val tagStr = resources.getString(R.string.fr_language_tag)
        val fragment =
            supportFragmentManager.findFragmentByTag(tagStr) as LanguageFragment?
        Log.d(
            "MainActivity",
            String.format(
                "getLanguageFragment LanguageFragment is %s",
                if (fragment != null) "existing" else "not existing"
            )
        )
        return fragment
    }

    fun openArticleList(bundle: Bundle) {
        val TAG = "openArticleListFragment"
        var _f = ""
        try {
            Log.d("MainActivity", "$TAG")
            val fragmentManager = this.supportFragmentManager
            var _dataset = ""
            val fragmentTransaction = fragmentManager.beginTransaction()
            val frArticleList = getArticleListFragment()
            if (frArticleList != null) {
                _f = "$TAG frArticleList is already exists"
                Log.d("MainActivity", _f)
            }
            else
            {
                _dataset = "openArticleList"
                // This writes "dataset" into the caller's bundle, replacing any value the caller
                // set under that key.
                bundle.putString("dataset", _dataset)
                // フラグメントを生成
                var _frag = ArticleListFragment()
                // バンドルを設定
                _frag.arguments = bundle
                // バックキーを設定する
                fragmentTransaction.addToBackStack(common!!.getStringByKey("fr_article_list_tag"))
                // アニメーションを設定する
                val slideLeft = Slide()
                slideLeft.slideEdge = Gravity.LEFT
                val slideRight = Slide()
                slideRight.slideEdge = Gravity.RIGHT
                // The new fragment slides in from the right and the old one out to the left. Going
                // back reverses this.
                _frag.enterTransition = slideRight
                _frag.exitTransition = slideLeft
                _frag.returnTransition = slideRight
                _frag.reenterTransition = slideLeft

                // フラグメントを置き換える
                fragmentTransaction.replace(R.id.cl_main_layout, _frag, common!!.getStringByKey("fr_article_list_tag"))
                _f = "$TAG create frArticleList"
                Log.d("MainActivity", _f)
            }
            // If the fragment already exists, nothing was added and the commit is empty, so the
            // screen does not change.
            fragmentTransaction.commit()
        } catch (e: Exception) {
            _f = "$TAG cannot access fragments"
            Log.d("MainActivity", String.format(_f))
        }
    }

    /**
     * Returns 0, 1 or 2 from the fragments present and the back stack depth. The value 1 needs a
     * station handle and exactly one back stack entry.
     */
    override fun getLayoutFloatStatus(): Int {
        val TAG = "MainActivity"
        val fragmentManager = this.supportFragmentManager
        val iBackStackCount = fragmentManager.backStackEntryCount
        var iFloat = 0
        Log.d(TAG, String.format("getLayoutFloatStatus iBackStackCount=%d", iBackStackCount))
        // StationHandleのフラグメントを取得する
        val frStationHandle = fragmentManager.findFragmentByTag(resources.getString(R.string.fr_station_handle_tag))
        // StationContentのフラグメントを取得する
        val frStationContent = fragmentManager.findFragmentByTag(resources.getString(R.string.fr_station_content_tag))
        // Favoriteのフラグメントを取得する
        val frFavorite = fragmentManager.findFragmentByTag(resources.getString(R.string.fr_route_search_tag)) as RouteSearchFragment?
        fragmentManager.findFragmentByTag(resources.getString(R.string.fr_route_result_tag))
        fragmentManager.findFragmentByTag(resources.getString(R.string.fr_transit_result_tag))
        fragmentManager.findFragmentByTag(resources.getString(R.string.fr_transit_content_tag))
        // Queryのフラグメントを取得する
        val frQuery = fragmentManager.findFragmentByTag(resources.getString(R.string.fr_search_tag))
        // Mapのフラグメントを取得する
        val frMap = fragmentManager.findFragmentByTag(resources.getString(R.string.fr_map_tag))
        // Agreementのフラグメントを取得する
        val frAgreement = getAgreementFragment()
        // Webのフラグメントを取得する
        val frWeb = getWebFragment()
        // Countryのフラグメントを取得する
        val frCountry = getCountryFragment()
        // Areaのフラグメントを取得する
        val frArea = getAreaFragment()
        // Languageのフラグメントを取得する
        val frLanguage = getLanguageFragment()
        // Upgradeのフラグメントを取得する
        val frUpgrade = getUpgradeFragment()
        // Routeのフラグメントを取得する
        val frRoute = getRouteResultFragment()
        // ArticleListのフラグメントを取得する
        val frArticleList = getArticleListFragment()
        // Articleのフラグメントを取得する
        val frArticle = getArticleFragment()
        // Offlineのフラグメントを取得する
        val frOffline = getOfflineFragment()

        // Any of these overlay fragments marks the float state as 2. With none of them and no
        // station handle, the result stays 0.
        if (frStationContent != null ||
            frQuery != null ||
            frAgreement != null ||
            frRoute != null ||
            frCountry != null ||
            frArea != null ||
            frLanguage != null ||
            frUpgrade != null ||
            frWeb != null ||
            frArticleList != null ||
            frArticle != null ||
            frOffline != null
        ) {
            iFloat = 2
            Log.d(TAG, String.format("getLayoutFloatStatus frStationContent or frRouteResult is existing"))
        }
        if (frQuery != null) {
            iFloat = 2
            Log.d(TAG, String.format("getLayoutFloatStatus frQuery is already existing"))
        }
        // This check runs last, so a station handle with exactly one back stack entry yields 1
        // even if an overlay above set 2. With any other count, the earlier value (0 or 2) stays.
        if (frStationHandle != null) {
            Log.d(TAG, String.format("getLayoutFloatStatus frStationHandle is existing"))
            // Both branches set the same value, so frMap changes only the log output, not the
            // result.
            if (frMap != null) {
                Log.d(TAG, String.format("getLayoutFloatStatus frMap is existing"))
                if (iBackStackCount == 1) {
                    Log.d(TAG, String.format("getLayoutFloatStatus layout_float set visible"))
                    iFloat = 1
                } else {
                    Log.d(TAG, String.format("getLayoutFloatStatus but iBackStackCount=%d", iBackStackCount))
                }
            }
            else {
                if (iBackStackCount == 1) {
                    Log.d(TAG, String.format("getLayoutFloatStatus layout_float set visible"))
                    iFloat = 1
                } else {
                    Log.d(TAG, String.format("getLayoutFloatStatus but iBackStackCount=%d", iBackStackCount))
                }
            }
        }
        Log.d(TAG, String.format("getLayoutFloatStatus iFloat=%d", iFloat))
        return iFloat
    }

    // The firewall sheet is not opened here, so false is returned and the caller goes on with its
    // own display (its web view or the browser).
    override fun openBottomSheetFirewall(sType: String?, uri: Uri?): Boolean {
        Log.d("MainActivity", String.format("openBottomSheetFirewall sType=%s uri=%s", sType, uri?.toString() ?: ""))
        return false
    }

    fun getLineTrafficFragment(): LineTrafficFragment? {
        val tag = "getLineTrafficFragment"
        Log.d("MainActivity", "$tag")
        val frStop = getStopFragment()
        var frLineTraffic : LineTrafficFragment? = null
        // Returns null when there is no stop fragment, or when the stop fragment holds no line
        // traffic fragment.
        if (frStop != null) {
            frLineTraffic = frStop.frLineTraffic
            if (frLineTraffic != null) {
                Log.d("MainActivity", "$tag LineTrafficFragment is existing")
            } else {
                Log.d("MainActivity", "$tag LineTrafficFragment is not existing")
            }
        }
        return frLineTraffic
    }

    /** Confirmメッセージの表示 */
    fun openConfirm(confirmStatus: Int) {
        val _tag = "openConfirm"
        Log.d("MainActivity", String.format("$_tag iConfirmStatus=%d", confirmStatus))
        // The overlay fades to 0.95 alpha, not 1.0, over 500 ms, so the content behind stays
        // faintly visible.
        val animation = AlphaAnimation(0.0f, 0.95f) // アニメーションを生成
        animation.duration = 500 // フェードインを500ミリ秒で行う
        // confirmLayout and common must be set before this call; the !! operators throw if
        // either is null.
        confirmLayout!!.startAnimation(animation) // アニメーションを開始
        confirmLayout!!.visibility = View.VISIBLE // 確認メッセージのレイアウトを表示する
        // The status code is saved along with the view state, so this is the only place that
        // records which confirm is shown.
        common!!.setConfirmStatus(confirmStatus)
    }

    fun getMyLocationFragment() : MyLocationFragment?
    {
        val _tag = "getMyLocationFragment"
        val frMyLocation = this.supportFragmentManager.findFragmentByTag(
            this.resources.getString(R.string.fr_my_location_tag)
        ) as MyLocationFragment?

        Log.d("MainActivity", String.format("$_tag MyLocationFragment is %s",
            if (frMyLocation != null) "existing" else "not existing"))

        return frMyLocation
    }

    fun openConfirmAd()
    {
        val TAG = "openConfirmAd"
        Log.d("MainActivity", TAG)

        var _b : Boolean = true
        if (_b) {
            val _s = "ad"
            _b = common!!.getFunction(_s)
        }
        if (!_b) {
            return
        }

        // The ad dialog opens only when confirmStatus() returns 0. Any other value returns without
        // touching the confirm view.
        var _i = common!!.getConfirmStatus()
        if (_i != 0) {
            return
        }
        if (common!!.isProductPaid()) {
            // プレミアムを購入済みの場合は、表示しない
            val productId = common!!.getPaidProductID()
            if (productId.contains("premium")) {
                return
            }
        }

        // Both resource flags must be true. Turning off either one hides the dialog for every
        // user.
        if (!this.resources.getBoolean(R.bool.ad_use_mobile_ads)) {
            return
        }
        if (!this.resources.getBoolean(R.bool.ad_use_rewarded_video)){
            return
        }

        // closeConfirm runs before initConfirmView, so any earlier dialog is closed before the
        // shared buttons and texts are reset.
        this.closeConfirm()
        this.initConfirmView()
        // ボタンを設定する
        this.leftButton!!.setText(R.string.button_cancel)
        this.rightButton!!.setText(R.string.button_yes)
        val onClick_2 = confirmClickListener(0)
        this.leftButton!!.setOnClickListener(onClick_2)
        val onClick_3 = confirmClickListener(1)
        this.rightButton!!.setOnClickListener(onClick_3)
        // タイトルを設定する
        this.confirmTitleView!!.setText(R.string.title_message_is_ad)

        // メッセージを設定する
        this.confirmMessageView!!.setText(R.string.disp_message_is_ad)

        // 確認レイアウトに表示する
        this.openConfirm(21)

    }

    fun getOfflineFragment() : OfflineTilesFragment?
    {
        val _tag = "getOfflineFragment"
        val frOffline = this.supportFragmentManager.findFragmentByTag(
            this.resources.getString(R.string.fr_offline_tag)
        ) as OfflineTilesFragment?

        Log.d("MainActivity", String.format("$_tag OfflineFragment is %s",
            if (frOffline != null) "existing" else "not existing"))
        return frOffline
    }

    fun openConfirmBackgroundLocation()
    {
        val TAG = "openConfirmBackgroundLocation"
        Log.d("MainActivity", TAG)

        var _b : Boolean = true
        if (_b) {
            val _s = "background_location"
            _b = common!!.getFunction(_s)
        }
        if (!_b) {
            return
        }

        // 位置情報の許可がない場合は、処理しない
        if (_b) {
            _b = checkLocationPermission()
        }
        if (!_b) {
            return
        }

        val strFmt = "checkBackgroundLocationPermission"
        Log.d("MainActivity", String.format(strFmt))
        // Android 10 (SDK 29) 以降は、バックグラウンドの権限を確認する
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            // 権限が許可されたか確認する(background)
            val permissionState = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            _b = (permissionState == PackageManager.PERMISSION_GRANTED)
        } else {
            // 基本の位置情報の権限で判定する
            _b = checkLocationPermission()
        }
        Log.d("MainActivity", String.format("checkBackgroundLocationPermission bCheck=%s", if (_b) "Y" else "N"))
        // The dialog is shown only while background location is not granted. The basic location
        // permission must already be held (checked above).
        if (_b) {
            return
        }

        var _i = common!!.getConfirmStatus()
        if (_i != 0) {
            return
        }
        // The dialog also requires the "ppsdk" feature flag.
        if (!common!!.getFunction("ppsdk")) {
            return
        }

        this.closeConfirm()
        this.initConfirmView()
        // ボタンを設定する
        this.leftButton!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_setting, 0, 0, 0)
        this.leftButton!!.setText(R.string.button_setting)
        this.rightButton!!.setText(R.string.button_yes)
        // Codes 4 and 5 belong to this dialog, 0 and 1 to the ad dialog, and 2 and 3 to the
        // country dialog. Each button gets its own code, so the listener can tell dialogs and
        // buttons apart.
        val onClick_2 = confirmClickListener(4)
        this.leftButton!!.setOnClickListener(onClick_2)
        val onClick_3 = confirmClickListener(5)
        this.rightButton!!.setOnClickListener(onClick_3)

        // タイトルを設定する
        this.confirmTitleView!!.setText(R.string.title_message_background_location)

        // メッセージを設定する
        this.confirmMessageView!!.setText(R.string.format_message_background_location)

        // 確認レイアウトに表示する
        this.openConfirm(41)

    }

    fun getPhotoPagerFragment() : PhotoPagerFragment?
    {
        val TAG = "getPhotoPagerFragment"
        Log.d("MainActivity", TAG)
        var frPhotoPager : PhotoPagerFragment? = null
        var _f : String
        val frStationContent = this.supportFragmentManager.findFragmentByTag(
            this.resources.getString(R.string.fr_station_content_tag)
        ) as StationContentFragment?
        if (frStationContent != null) {
            frPhotoPager = frStationContent.frPhotoPager
            _f = "$TAG PhotoPagerFragment is existing"
            Log.d("MainActivity", _f)
        } else {
            _f = "$TAG PhotoPagerFragment is not existing"
            Log.d("MainActivity", _f)
        }
        // PhotoPagerFragmentを取得します。
        return frPhotoPager
    }

    fun openConfirmCountry()
    {
        val TAG = "openConfirmCountry"
        Log.d("MainActivity", TAG)

        var _b : Boolean = true
        if (_b) {
            val _s = "country"
            _b = common!!.getFunction(_s)
        }
        if (!_b) {
            return
        }

        var _i = common!!.getConfirmStatus()
        if (_i != 0) {
            return
        }
        // The dialog is skipped only for users who are both paid and premium. Paid users who are
        // not premium still see it.
        if (common!!.isProductPaid()) {
            if (common!!.getPaidProductID().contains("premium")) {
                // 課金済みの場合は、表示しない
                return
            }
        }

        this.closeConfirm()
        this.initConfirmView()
        // ボタンを設定する
        this.leftButton!!.setText(R.string.button_cancel)
        this.rightButton!!.setText(R.string.button_yes)
        // Cancel sends 2 and yes sends 3.
        val onClick_2 = confirmClickListener(2)
        this.leftButton!!.setOnClickListener(onClick_2)
        val onClick_3 = confirmClickListener(3)
        this.rightButton!!.setOnClickListener(onClick_3)

        // タイトルを設定する
        this.confirmTitleView!!.setText(R.string.title_message_is_tax_free)

        // メッセージを設定する
        this.confirmMessageView!!.setText(R.string.disp_message_is_tax_free)

        // 確認レイアウトに表示する
        this.openConfirm(22)

    }

    override fun openCountryFragment(dataset: String, dictPrev: HashMap<String, String>) {
        // 開いたことがあるか調べて、フラグメントを取得する。
        // スタックに登録しなおす。
        val TAG = "openCountryFragment"
        Log.d("MainActivity", TAG)
        this.getTileFragment()?.let {
            // While the tile store is busy, the tile fragment is dismissed and the country screen
            // is not opened at all. When the store is not busy, the tile fragment is left open.
            if (this.appSettings!!.isBusy()) {
                it.dismiss()
                return
            }
        }

        var _dataset = dataset
        var _f = ""
        // An empty dataset falls back to the default. Paid premium users get
        // "openCountryListPaid", everyone else gets "openCountryList".
        if ( _dataset == "") {
            // デフォルトの切り替え
            if (common!!.isProductPaid()) {
                if (common!!.getPaidProductID().contains("premium")) {
                    _dataset = "openCountryListPaid"
                } else {
                    _dataset = "openCountryList"
                }
            } else {
                _dataset = "openCountryList"
            }
        }
        _f = "$TAG dataset=%s"
        Log.d("MainActivity", String.format(_f, _dataset))
        val fragmentManager = this.supportFragmentManager
        try {
            val fragmentTransaction = fragmentManager.beginTransaction()

            // フラグメントの存在チェックをして、あればバックスタックから取り除く
            // 通常とインストール時の2種類のタグを確認する
            var id = this.resources.getString(R.string.fr_country_tag)
            if ((fragmentManager.findFragmentByTag(id) as CountryFragment?) != null) {
                Log.d("MainActivity", "$TAG frCountry is already exists")
                // Both the normal and install tags are popped inclusively, so at most one
                // CountryFragment stays on the back stack. The pops are queued before this
                // transaction's commit, so they run first.
                fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            id = this.resources.getString(R.string.fr_install_country_tag)
            if ((fragmentManager.findFragmentByTag(id) as CountryFragment?) != null) {
                Log.d("MainActivity", "$TAG frCountry is already exists")
                fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            // フラグメント名の引数判断
            var _fl = "install"
            var _tag : String
            // When _dataset contains "install", the install tag is used. The existence checks
            // above look for both tags, so either one is found next time.
            if (_dataset.contains(_fl)) {
                // インストール時の場合
                _tag = this.resources.getString(R.string.fr_install_country_tag)
            } else {
                // 通常の場合
                _tag = this.resources.getString(R.string.fr_country_tag)
            }

            // バンドルを作成し、キー「dataset」の値を設定する
            val bundle = Bundle()
            bundle.putString("dataset", _dataset)

            for (_str in dictPrev.keys) {
                // These keys go in after "dataset", so a "dataset" key in dictPrev overrides the
                // chosen dataset.
                bundle.putString(_str, dictPrev[_str])
            }

            // フラグメントを生成
            val fragment = CountryFragment()
            // 追加したバンドルを設定
            fragment.arguments = bundle

            // バックキーを設定する
            fragmentTransaction.addToBackStack(_tag);

            // アニメーションを設定する
            val slideLeft = Slide()
            slideLeft.slideEdge = Gravity.LEFT
            val slideRight = Slide()
            slideRight.slideEdge = Gravity.RIGHT
            fragment.let {
                it.enterTransition = slideRight
                it.exitTransition = slideLeft
                it.returnTransition = slideRight
                it.reenterTransition = slideLeft
            }

            // フラグメントを置き換える
            fragmentTransaction.replace(R.id.cl_main_layout, fragment, _tag)
            _f = "$TAG create frCountry"
            Log.d("MainActivity",_f)

            fragmentTransaction.commit()

        } catch (e: Exception) {
            Log.d("MainActivity", String.format("$TAG cannot access fragments"))
        }
    }

    /**
     * Returns bundle for route search
     */
    fun getRouteBundle(dataset: String?): Bundle {
        Log.d(TAG, String.format("getRouteBundle dataset=%s", dataset))
        val bundle = Bundle()
        val frRouteSearch = getRouteSearchFragment()
        if (frRouteSearch != null) {
            val routes = frRouteSearch.routes
            val iRouteCount = routes.size
            if (iRouteCount >= 2) {
                val sRouteService: String
                val sRouteId: String
                // The flag picks both the service name sent as "exsv" and the upper-case suffix of
                // the sort and option preference keys, e.g. "ROUTE_SORT_EKISPERT".
                if (!common!!.getFunction("ex_service_ekispert")) {
                    sRouteService = "gplaces"
                    sRouteId = "GPLACES"
                } else {
                    sRouteService = "ekispert"
                    sRouteId = "EKISPERT"
                }
                var sStationCdFr = routes[0].sRouteCd
                var sStationNameFr = routes[0].sRouteName
                var sStationCdTo: String = ""
                var sStationNameTo: String = ""
                var sStationCdVi: String = ""
                var sStationNameVi: String = ""
                // With exactly three routes the middle one is the via stop and the last one is the
                // destination. Any other count of two or more uses index 1 as the destination and
                // leaves the via code and name empty.
                if (iRouteCount == 3) {
                    sStationCdTo = routes[2].sRouteCd
                    sStationNameTo = routes[2].sRouteName
                    sStationCdVi = routes[1].sRouteCd
                    sStationNameVi = routes[1].sRouteName
                } else {
                    sStationCdTo = routes[1].sRouteCd
                    sStationNameTo = routes[1].sRouteName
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
                val map = common!!.getCurrentCountryInfo()
                    ?: return bundle
                val sCountryCd = map["country_cd"]
                val sp = PreferenceManager.getDefaultSharedPreferences(this)
                val sLanguageCd =
                    sp.getString("lang", getString(R.string.default_language))
                var sRouteType = sp.getString("ROUTE_TYPE", "departure")
                var sRouteDate = sp.getString("ROUTE_DATE", "")
                var sRouteTime = sp.getString("ROUTE_TIME", "")
                var tRouteSort = sp.getString("ROUTE_SORT_$sRouteId", "time")
                var sRouteOption = sp.getString("ROUTE_OPTION_$sRouteId", "")
                // The values follow the order of the format's placeholders (seven here, sixteen
                // below). Keep the two in step when a value is added.
                Log.d(
                    TAG,
                    String.format(
                    "getRouteBundle load preferences ROUTE_TYPE=%s ROUTE_DATE=%s ROUTE_TIME=%s ROUTE_SORT_%s=%s ROUTE_OPTION_%s=%s",
                        sRouteType,
                        sRouteDate,
                        sRouteTime,
                        sRouteId,
                        tRouteSort,
                        sRouteId,
                        sRouteOption
                    )
                )
                bundle.putString("dataset", dataset)
                // The fixed script name is sent with every route request.
                bundle.putString("script", DEF_EX_SCRIPT)
                bundle.putString("cc", sCountryCd)
                bundle.putString("lc", sLanguageCd)
                bundle.putString("exsv", sRouteService)
                bundle.putString("scf", sStationCdFr)
                bundle.putString("sct", sStationCdTo)
                bundle.putString("scv", sStationCdVi)
                bundle.putString("snf", sStationNameFr)
                bundle.putString("snt", sStationNameTo)
                bundle.putString("snv", sStationNameVi)
                bundle.putString("rtype", sRouteType)
                bundle.putString("rdate", sRouteDate)
                bundle.putString("rtime", sRouteTime)
                bundle.putString("rsort", tRouteSort)
                bundle.putString("roption", sRouteOption)
                Log.d(
                    TAG,
                    String.format(
                    "getRouteBundle dataset=%s script=%s cc=%s lc=%s exsv=%s scf=%s sct=%s scv=%s snf=%s snt=%s snv=%s rtype=%s rdate=%s rtime=%s rsort=%s roption=%s",
                        dataset,
                        DEF_EX_SCRIPT,
                        sCountryCd,
                        sLanguageCd,
                        sRouteService,
                        sStationCdFr,
                        sStationCdTo,
                        sStationCdVi,
                        sStationNameFr,
                        sStationNameTo,
                        sStationNameVi,
                        sRouteType,
                        sRouteDate,
                        sRouteTime,
                        tRouteSort,
                        sRouteOption
                    )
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
            Log.d(
                TAG,
                "openDialogFragment  dialog fragment is already existing"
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
        val frStationContent = getStationContentFragment()
        val frStop = getStopFragment()
        if (frStop == null) {
            Log.d(
                TAG,
                "onBackStackChanged timer for frStop is canceled"
            )
        }
        if (frStationContent == null) {
            Log.d(
                TAG,
                "onBackStackChanged timer for frStationContent is canceled"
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
            val frRouteSearch = getRouteSearchFragment()
            if (frRouteSearch != null) {
                val routes = frRouteSearch.routes
                iRouteCount = routes.size
            }
            Log.d(TAG, String.format("getRouteCount iRouteCount=%d", iRouteCount))
            return iRouteCount
        }

    /**
     * Clears the surface and tile screens and any earlier install screen, then shows a fresh
     * install fragment.
     */
    override fun openInstallFragment() {
        Log.d(TAG, "openInstallFragment")
        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val frSurface = getSurfaceFragment()
            if (frSurface != null) {
                Log.d(TAG, "openInstallFragment closing frSurface")
                val tagSurface = this.resources.getString(R.string.fr_surface_tag)
                // Flag 1 is the inclusive pop, so the entry named by the tag is removed as well as
                // everything above it.
                supportFragmentManager.popBackStack(tagSurface, 1)
            }
            val frTile = getTileFragment()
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
            fragmentTransaction.addToBackStack(common!!.getStringByKey("fr_install_tag"))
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
                common!!.getStringByKey("fr_install_tag")
            )
            fragmentTransaction.commit()
        } catch (e: Exception) {
            Log.d(
                TAG,
                "openInstallFragment cannot access fragments"
            )
        }
    }

    /**
     * Adds a route.
     */
    override fun addRoute(routeItem: Route, bResume: Boolean) {
        Log.d(
            TAG,
            String.format(
                "addRoute sRouteCd=%s sRouteName=%s bResume=%s",
                routeItem.sRouteCd,
                routeItem.sRouteName,
                if (bResume) "Y" else "N"
            )
        )
        var bAdd = true
        val frRouteSearch = getRouteSearchFragment()
        if (frRouteSearch != null && frRouteSearch.routes != null) {
            val routes = frRouteSearch.routes
            Log.d(
                TAG,
                "addRoute frRouteSearch is existing"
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
            Log.d(
                TAG,
                String.format(
                "addRoute iRouteCount=%d",
                iRouteCount)
            )
            for (index in 0 until iRouteCount) {
                // Duplicates are detected by code only, so the same name with a different code is
                // still added.
                if (routeItem.sRouteCd == routes[index].sRouteCd) {
                    bAdd = false
                    break
                }
            }
            Log.d(
                TAG,
                String.format(
                "addRoute bAdd=%s",
                if (bAdd) "Y" else "N")
            )
            var iToIndex: Int
            if (bAdd) {
                val routeRemoved: Int
                var iRemoved = 0
                val blFromTo = !common!!.getFunction("ex_service_ekispert")
                // The list is full at two routes without the ekispert flag and at three with it.
                // The oldest route at index 0 is dropped to make room.
                if (iRouteCount == if (blFromTo) 2 else 3) {
                    iRemoved = 1
                    routeRemoved = 0
                } else if (iRouteCount == 0 && !bResume) {
                    if (routeItem.sRouteCd != "current") {
                        val sp = PreferenceManager.getDefaultSharedPreferences(this)
                        val sRouteStart = sp.getString("route_start", "")
                        Log.d(
                            TAG,
                            String.format(
                            "addRoute load preferences route_start=%s",
                            sRouteStart)
                        )
                        if ("Y" == sRouteStart) {
                            val routeCurrent = Route(
                                "current",
                                this.resources.getString(R.string.current)
                            )
                            routes.add(routeCurrent)
                            val currentIndex = routes.size - 1
                            frRouteSearch.adpRoute.notifyItemInserted(currentIndex)
                        }
                    }
                    setRouteTime("departure", "", "")
                    routeRemoved = 0
                    frRouteSearch.displayRouteOption()
                } else {
                    routeRemoved = 0
                }
                if (iRemoved > 0) {
                    routes.removeAt(routeRemoved)
                    val adapter = frRouteSearch.adpRoute
                    adapter.notifyItemRemoved(routeRemoved)
                }
            }
            // The card animation still plays for a duplicate, but without the fade.
            if (!bResume && routeItem.sRouteCd != "current") {
                Log.d(
                    TAG,
                    String.format(
                        "animateAddRoute bAdd=%s",
                        if (bAdd) "Y" else "N"
                    )
                )
                val frRoutes = getRouteSearchFragment()
                val frStationHandle = getStationHandleFragment()
                if (frRoutes != null
                    && frRoutes.rvRoute != null
                    && frStationHandle != null
                    && frStationHandle.llRouteAnimOuter != null
                ) {
                    // Read after any removal or insertion above and before the append below, so it
                    // is the slot the new route will take.
                    iToIndex = frRoutes.routes.size
                    Log.d(
                        TAG,
                        String.format(
                        "animateAddRoute iRouteCount=%d",
                        iToIndex)
                    )
                    val iCardHeight = frStationHandle.llRouteAnimOuter.measuredHeight
                    Log.d(
                        TAG,
                        String.format(
                        "animateAddRoute iCardHeight=%d",
                        iCardHeight)
                    )
                    val iCardLocation = IntArray(2)
                    frStationHandle.llRouteAnimOuter.getLocationOnScreen(iCardLocation)
                    Log.d(
                        TAG,
                        String.format(
                        "animateAddRoute iCardLocation=(%d,%d)",
                        iCardLocation[0], iCardLocation[1])
                    )
                    val iRouteLocation = IntArray(2)
                    frRoutes.rvRoute
                        .getLocationOnScreen(iRouteLocation)
                    Log.d(
                        TAG,
                        String.format(
                        "animateAddRoute iRouteLocation=(%d,%d)",
                        iRouteLocation[0], iRouteLocation[1])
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
                        object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation) {}
                            override fun onAnimationRepeat(animation: Animation) {}
                            // A route already in the list is not added: the card comes back.
                            override fun onAnimationEnd(animation: Animation) {
                                if (!bAdd) {
                                    frStationHandle.llRouteAnimOuter.startAnimation(animationSetBack)
                                }
                            }
                        }
                    )
                    frStationHandle.llRouteAnimOuter.visibility = View.VISIBLE
                    frStationHandle.llRouteAnimOuter.startAnimation(animationSetGo)
                    frStationHandle.llRouteAnimOuter.visibility = View.INVISIBLE
                }
            }
            // The adapter is told about the insertion at the last index, so the list and adapter
            // stay consistent.
            if (bAdd) {
                routes.add(routeItem)
                val itemCount = routes.size
                val adapter = frRouteSearch.adpRoute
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
        val frRouteSearch = getRouteSearchFragment()
        if (frRouteSearch != null) {
            val routes = frRouteSearch.routes
            val iRouteCount = routes.size
            Log.d(
                TAG,
                String.format(
                "getRouteLocation iRouteCount=%d",
                iRouteCount)
            )
            for (index in 0 until iRouteCount) {
                val routeCd = routes[index].sRouteCd
                // This is a substring match, so a route already marked "current_loading" is
                // matched and replaced again.
                if (routeCd.indexOf("current") >= 0) {
                    routes[index] =
                        Route("current_loading", this.resources.getString(R.string.loading))

                    val adapter = frRouteSearch.adpRoute
                    adapter.notifyItemChanged(index)
                    frRouteSearch.toggleEnabledRouteResultButton(false)
                    bLocation = true
                }
            }
        }
        Log.d(
            TAG,
            String.format(
            "getRouteLocation bLocation=%s",
            if (bLocation) "Y" else "N")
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
            if (common!!.getFunction("earth")) {
                sDataset = "stationEarthByRouteLocation"
            } else if (common!!.getFunction("tile")) {
                sDataset = "stationTileByRouteLocation"
            } else {
                sDataset = "stationInfoByRouteLocation"
            }
            getCurrentLocation(if (dataset == "transitByStation") "transitCurrentLocation" else sDataset)
        }
        return bLocation
    }

    /**
     * Opens my location fragment
     */
    override fun openMyLocationFragment() {
        Log.d(TAG, "openMyLocationFragment")
        closeConfirm()
        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val frMyLocation = getMyLocationFragment()
            if (frMyLocation != null) {
                Log.d(TAG, "openMyLocationFragment frMyLocation is already exists")
            } else {
                val bundle = Bundle()
                bundle.putString("dataset", "openMyLocationList")
                val fragment = MyLocationFragment()
                fragment.arguments = bundle
                fragmentTransaction.addToBackStack(common!!.getStringByKey("fr_my_location_tag"))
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
                    common!!.getStringByKey("fr_my_location_tag")
                )
                Log.d(TAG, "openMyLocationFragment create frMyLocation")
            }
            // When the fragment already exists, this commits an empty transaction.
            fragmentTransaction.commit()
        } catch (e: Exception) {
            Log.d(
                TAG,
                "openMyLocationFragment cannot access fragments"
            )
        }
    }

    fun onRouteLocationSuccess(dataset: String, content: ArrayList<*>) {
        Log.d(
            "MainActivity",
            String.format("getRouteLocationSuccess dataset=%s content.size=%d", dataset, content.size)
        )
        val frRouteSearch = getRouteSearchFragment()
        // This throws if content is empty or its first element is not a HashMap. Only the first
        // element is used.
        val content_hash = common!!.getStationInfoBundle(content[0] as HashMap<String, String>, dataset)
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
            val routeItem = Route(sRouteCd, sRouteName)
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
                        frRouteSearch.adpRoute.notifyItemChanged(i)
                    }
                    i++
                }
            }
            frRouteSearch.toggleEnabledRouteResultButton(false)
        }
        refreshRouteSearchFragment(false, false)
        // Only these datasets trigger follow-up work. Any other dataset stops after the refresh
        // above.
        when (dataset) {
            "stationEarthByRouteLocation", "stationInfoByRouteLocation", "stationTileByRouteLocation" ->{
                // This is a one-shot daemon timer firing once after 1000 ms. It does not keep the
                // process alive.
                timer = Timer(true)
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        runOnUiThread { openRouteResultFragment() }
                    }
                }, 1000)
            }
            "transitCurrentLocation" -> loadTransit()
        }
    }

    fun onRouteLocationFailure(dataset: String) {
        Log.d("MainActivity", String.format("getRouteLocationFailure dataset=%s", dataset))
        val fragRouteSearch = getRouteSearchFragment()
        if (fragRouteSearch != null) {
            val list = fragRouteSearch.routes
            val iRouteCount = list.size
            Log.d("MainActivity", String.format("getRouteLocationFailure iRouteCount=%d", iRouteCount))
            for (i in 0 until iRouteCount) {
                // Only rows still waiting for a location are marked as failed. They keep the
                // "current" code so a later success can replace them.
                if (list[i].sRouteCd == "current_loading") {
                    list[i] = Route("current", resources.getString(R.string.str_msg_get_location_failure))
                    fragRouteSearch.adpRoute.notifyItemChanged(i)
                }
            }
            // This refreshes with true, while the success path refreshes with false.
            fragRouteSearch.toggleEnabledRouteResultButton(true)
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
            if (getOfflineFragment() != null) {
                Log.d("MainActivity", "openOfflineFragment frOffline is already exists")
            } else {
                val bundle = Bundle()
                bundle.putString("dataset", "openOfflineList")
                val tmp = OfflineTilesFragment()
                tmp.arguments = bundle
                // The back stack name equals the fragment tag, so popBackStack with that tag can
                // remove this entry.
                transaction.addToBackStack(common!!.getStringByKey("fr_offline_tag"))
                transaction.replace(R.id.activity_common_container, tmp, common!!.getStringByKey("fr_offline_tag"))
                Log.d("MainActivity", "openOfflineFragment create frOffline")
            }
            transaction.commit()
        } catch (e: Exception) {
            Log.d("MainActivity", "openOfflineFragment cannot access fragments")
        }
    }

    override fun openRouteResultFragment() {
        Log.d("MainActivity", "openRouteResultFragment")
        // When this returns true, nothing is opened and the route search fragment is not
        // refreshed.
        if (getRouteLocation("routeUrlByStation")) return
        val bundle = getRouteBundle("routeUrlByStation")
        // An empty bundle means no route arguments, so no result fragment is opened.
        if (bundle.size() == 0) {
            return
        }
        val frRouteSearch = getRouteSearchFragment()
        // The route search fragment is refreshed with false before the swap and with true after
        // the commit, so both calls bracket the fragment change.
        frRouteSearch?.toggleEnabledRouteResultButton(false)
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
        frRouteSearch?.toggleEnabledRouteResultButton(true)
    }

    fun getRouteResultFragment(): RouteResultFragment? {
        // The cast throws if the tag is bound to a fragment of another type. It returns null
        // only when no fragment has the tag.
        val fragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_route_result_tag)) as RouteResultFragment?
        Log.d(
            "MainActivity",
            String.format(
            "getRouteResultFragment RouteResultFragment is %s",
            if (fragment != null) "existing" else "not existing")
        )
        return fragment
    }

    override fun openStopFragment(line_cd: String, line_name: String, station_cd: String) {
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
        val stationTag = resources.getString(R.string.fr_stop_tag) + (getStopFragmentIndex() + 1)
        Log.d("MainActivity", String.format("openStopFragment tag_new=%s", stationTag))
        val bundle = Bundle()
        bundle.putString("dataset", "lineInfoByLine")
        bundle.putString("line_cd", line_cd)
        bundle.putString("line_name", line_name)
        bundle.putString("station_cd", station_cd)
        // Direction is always "0" when a stop fragment is opened from here.
        bundle.putString("line_dir", "0")
        val frStop = StopFragment()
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

    fun getRouteSearchFragment(): RouteSearchFragment? {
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
        Log.d("MainActivity", "openSurfaceOrTileFragment")
        Log.d("CommonSurface", "isDisplayingDifferentCountry")
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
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
                    val country_info = common!!.getCurrentCountryInfo()
                    if (country_info == null) {
                        Log.d("MainActivity", String.format("openNextCountryFragment country info is null"))
                        openInstallFragment()
                        return
                    }
                    // These values are read again here and shadow the outer FC and TMP_FC. The
                    // TMP_* values must be read before the editor below overwrites them, because
                    // the bundle carries the old TMP position while the current FC/X/Y/Z is saved
                    // as the new TMP position.
                    val preferences = PreferenceManager.getDefaultSharedPreferences(this)
                    val FC = preferences.getInt("FC", 0)
                    val X =  preferences.getInt("X", 0).toFloat()
                    val Y = preferences.getInt("Y", 0).toFloat()
                    val Z = preferences.getFloat("Z", 0.0f)
                    val TMP_FC = preferences.getInt("TMP_FC", 0)
                    val TMP_X = preferences.getInt("TMP_X", 0).toFloat()
                    val TMP_Y = preferences.getInt("TMP_Y", 0).toFloat()
                    val TMP_Z = preferences.getFloat("TMP_Z", 0.0f)
                    Log.d("MainActivity", String.format("openNextCountryFragment load preference FC=%d X=%.3f Y=%.3f Z=%.2f TMP_FC=%d TMP_X=%.3f TMP_Y=%.3f TMP_Z=%.2f",
                        FC, X, Y, Z, TMP_FC, TMP_X, TMP_Y, TMP_Z))
                    val bundle = HashMap<String, String>()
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
                    editor.putInt("TMP_X", X.toInt())
                    editor.putInt("TMP_Y", Y.toInt())
                    editor.putFloat("TMP_Z", Z)
                    editor.putBoolean("PLOT", false)
                    editor.apply()
                    Log.d("MainActivity", String.format("openNextCountryFragment save preferences TMP_FC=%d TMP_X=%.3f TMP_Y=%.3f TMP_Z=%.2f PLOT=false", FC, X, Y, Z))
                    openCountryFragment("openCountryList", bundle)
                    return
                }
            }
        }
        if (common!!.getFunction("tile") || common!!.getFunction("earth")) {
            openTileFragment()
            return
        }
        Log.d("MainActivity", String.format("openSurfaceFragment"))
        val manager = supportFragmentManager
        var transaction: FragmentTransaction? = null
        try {
            transaction = manager.beginTransaction()
            val frSurface = getSurfaceFragment()
            val frTile = getTileFragment()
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
            Log.d("MainActivity", "openSurfaceFragment cannot access fragments")
        }
    }

    fun openTileFragment() {
        Log.d("MainActivity", String.format("openTileFragment"))
        val manager = supportFragmentManager
        var transaction: FragmentTransaction? = null
        try {
            transaction = manager.beginTransaction()
            val frSurface = getSurfaceFragment()
            val frTile = getTileFragment()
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
            Log.d("MainActivity", "openTileFragment cannot access fragments")
        }
    }

    fun getSearchFragment(): SearchFragment? {
        val fragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_search_tag)) as SearchFragment?
        Log.d("MainActivity", String.format("getSearchFragment SearchFragment is %s", if (fragment != null) "existing" else "not existing"))
        return fragment
    }

    fun openSwitchFragment(in_dataset_bundle: Bundle) {
        Log.d("MainActivity", "openSwitchFragment")
        val manager = supportFragmentManager
        try {
            val transaction = manager.beginTransaction()
            if (getSwitchFragment() != null) {
                Log.d("MainActivity", "openSwitchFragment frSwitch is already exists")
            } else {
                // This writes into the caller's bundle and overwrites any "dataset" value it
                // already held.
                in_dataset_bundle.putString("dataset", "openSwitch")
                val switch_frag = SwitchFragment()
                switch_frag.arguments = in_dataset_bundle
                transaction.addToBackStack(common!!.getStringByKey("fr_switch_tag"))
                transaction.replace(R.id.activity_common_container, switch_frag, common!!.getStringByKey("fr_switch_tag"))
                Log.d("MainActivity", "openSwitchFragment create frSwitch")
            }
            transaction.commit()
        } catch (e: Exception) {
            Log.d("MainActivity", "openSwitchFragment cannot access fragments")
        }
    }

    fun getStationContentFragment(): StationContentFragment? {
        val fragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_station_content_tag)) as StationContentFragment?
        Log.d("MainActivity", String.format("getStationContentFragment StationContentFragment is %s", if (fragment != null) "existing" else "not existing"))
        return fragment
    }

    override fun openUpgradeFragment(map: HashMap<String, String>?) {
        Log.d("MainActivity", "openUpgradeFragment")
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
                transaction.addToBackStack(common!!.getStringByKey("fr_upgrade_tag"))
                // The fragment enters and returns from the right edge and exits and re-enters
                // toward the left.
                val slideLeft = Slide()
                slideLeft.slideEdge = Gravity.LEFT
                val slideRight = Slide()
                slideRight.slideEdge = Gravity.RIGHT
                upgradeFragment.setEnterTransition(slideRight)
                upgradeFragment.setExitTransition(slideLeft)
                upgradeFragment.setReturnTransition(slideRight)
                upgradeFragment.setReenterTransition(slideLeft)
                transaction.replace(R.id.content_main, upgradeFragment, common!!.getStringByKey("fr_upgrade_tag"))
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

    override fun openWebFragment(str: String) {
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
        val sUrl = resources.getString(
                resources.getIdentifier(
                        "url_" + str,
                        "string",
                        packageName
                )
        )
        val bundle = Bundle()
        bundle.putString("tag", str)
        bundle.putString("title", string)
        bundle.putString("url", sUrl)
        try {
            val beginTransaction = supportFragmentManager.beginTransaction()
            val sWebTag = resources.getString(R.string.fr_web_tag)
            val findFragmentByTag = supportFragmentManager.findFragmentByTag(sWebTag)
            // An existing web fragment is removed, and a new instance with the new arguments
            // always replaces the content.
            if (findFragmentByTag != null) {
                Log.d("MainActivity", "openWebFragment frWeb is already exists")
                beginTransaction.remove(findFragmentByTag)
            }
            val webFragment: Fragment = WebFragment()
            webFragment.setArguments(bundle)
            beginTransaction.addToBackStack(sWebTag)
            beginTransaction.replace(R.id.content_main, webFragment, sWebTag)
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
            return findFragmentByTag.frStationMap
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
        val offlineTilesFragment = getOfflineFragment()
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
            tileFragment.btnPositive!!.setText(R.string.bt_resume)
            tileFragment.btnPositive!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_resume, 0, 0, 0)
            tileFragment.btnNegative!!.setText(R.string.bt_download_stop)
            tileFragment.btnPositive!!.setOnClickListener { tileFragment.resumeTiles() }
            tileFragment.btnNegative!!.setOnClickListener { tileFragment.closeDialogs() }
            val manager = tileFragment.connectivityManager!!
            // The dialog text depends on whether the active network has capabilities. Null means
            // no usable connection, which gives a different message from a normal pause.
            val message = if (manager.getNetworkCapabilities(tileFragment.connectivityManager!!.activeNetwork) == null) {
                tileFragment.aParent!!.getString(R.string.mes_not_connect_internet)
            } else {
                tileFragment.aParent!!.getString(R.string.dlg_offline_pause)
            }
            tileFragment.txtMessage!!.text = message
            tileFragment.txtTitle!!.setText(R.string.dlg_offline_pause_title)
            tileFragment.openDialog(tileFragment.confirmLayout)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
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
            return findFragmentByTag.frStationTraffic
        }
        Log.d("MainActivity", "getStationTrafficFragment StationTrafficFragment is not existing")
        return null
    }

    override fun refreshRouteSearchFragment(bWait: Boolean, bResume: Boolean) {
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
        var route = frRouteSearch.routes
        val size = route.size
        Log.d("MainActivity", String.format("refreshRouteSearchFragment iRouteCount=%d", size))
        // Each point is written as "code|name#". For points (A, Alpha) and (B, Beta) this saves
        // "A|Alpha#B|Beta#", and an empty route saves an empty string.
        val sb = StringBuilder()
        for (i in 0 until size) {
            sb.append(route[i].sRouteCd)
            sb.append("|")
            sb.append(route[i].sRouteName)
            sb.append("#")
        }
        val edit = PreferenceManager.getDefaultSharedPreferences(this).edit()
        edit.putString("ROUTE", sb.toString())
        edit.apply()
        Log.d("MainActivity", String.format(
                "refreshRouteSearchFragment save preferences ROUTE=%s",
                sb.toString()
        ))
        // The result button is shown only when the route has at least two points, as a start and
        // an end. Animations run only on a change of visibility, so repeated calls in the same
        // state do nothing. The button is marked active only when it is being shown.
        frRouteSearch.toggleDisplayRouteResultButton()
        var bRouteCurrent = true
        val iRouteSize = route.size
        Log.d(
                "RouteSearchFragment",
                String.format("toggleDisplayRouteCurrentButton iRouteCount=%d", iRouteSize)
        )
        val compile = Pattern.compile("^[.0-9]+,[.0-9]+$")
        var iRouteCount = 0
        while (true) {
            if (iRouteCount >= iRouteSize) {
                break
            }
            // A point counts as a location when its code is "current" or a bare "lat,lng" pair
            // such as "35.68,139.76". The pattern accepts only digits and dots on each side of a
            // single comma.
            if (route[iRouteCount].sRouteCd == "current" || compile.matcher(route[iRouteCount].sRouteCd).find()) {
                bRouteCurrent = false
                break
            }
            iRouteCount++
        }
        Log.d(
                "RouteSearchFragment",
                "toggleDisplayRouteCurrentButton bRouteCurrent=" + if (bRouteCurrent) "Y" else "N")
        val btnRouteCurrent = frRouteSearch.ibRouteCurrent
        btnRouteCurrent?.let {
            // The current-location button is dimmed to 0.3 when the route already holds such a
            // point, and stays fully opaque otherwise.
            if (bRouteCurrent) {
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
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        runOnUiThread {
                            postLayoutUpdate()
                            updateDrawerState()
                            displayTutorial("route", 0)
                            postLayoutRefresh()
                        }
                    }
                }, 500L)
            } else {
                postLayoutUpdate()
                updateDrawerState()
                displayTutorial("route", 0)
                postLayoutRefresh()
            }
            getStationHandleFragment()?.toggleDisplayStationHandleRoute()
        }
    }

    fun getStopFragment(): StopFragment? {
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
            containerLayout!!.post { containerLayout!!.requestLayout() }
        }
    }

    // Returns the index of the last stop fragment in the consecutive run of tags ending in 0, 1, 2
    // and so on. It finds the first free suffix and steps back one, so with "0" and "1" present it
    // returns 1, and with none present it returns -1. When all of 0..99 are taken it returns 99.
    fun getStopFragmentIndex(): Int {
        val string = resources.getString(R.string.fr_stop_tag)
        for (i in 0..99) {
            if (supportFragmentManager.findFragmentByTag(string + i) == null) {
                val index = i - 1
                Log.d("MainActivity", String.format("getStopFragmentIndex index=%d", index))
                return index
            }
        }
        Log.d("MainActivity", String.format("getStopFragmentIndex index=%d", 99))
        return 99
    }

    override fun removeBackStackFragments() {
        // Every caller resumes the fragments once the back stack is cleared.
        val resume = true
        Log.d(
                "MainActivity",
                String.format(
                        "removeBackStackFragments bResume=%s bCanTreatFragments=%s",
                        if (resume) "Y" else "N",
                        if (adShown) "Y" else "N"
                )
        )
        // While adShown is false the fragment manager is left alone. Only a "fragments_remove_flg"
        // flag is stored.
        if (!adShown) {
            // Remember the request so it can be carried out later
            common!!.savePf("fragments_remove_flg", true, "boolean")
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
            toggleDisplayLoadingDialog(false)
        }
    }

    fun getStopInnerFragment(): StopInnerFragment? {
        val stopFragment = getStopFragment()
        // The result is null when no stop fragment exists.
        val lVar = if (stopFragment != null) stopFragment.frStopInner else null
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
            common!!.savePf("fragments_remove_flg", true, "boolean")
            return
        }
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

    /**
     * 表面付加情報をダウンロード確認する
     * @param strDataset      表面付加情報DBの種別
     */
    override fun checkDownloadStatus(strDataset: String) {
        // Gates run in this order, and each one can end the call: a running download, the
        // all-countries check, connectivity, the auto-download setting, and the lottery for
        // updateSurfaceList. Only reaching the end, or pressing the dialog's OK button, starts
        // downloadSurfaceFile.
        Log.d("MainActivity", String.format("checkDownloadStatus dataset=%s", strDataset))

        //表面付加情報をダウンロード中ならば中止する
        if (fileDownloadTask != null) {
            // A non-null fileDownloadTask means a download is already running. A second request
            // therefore cancels through downloadSurfaceFileCanceled and returns instead of starting
            // a parallel download.
            Log.d("MainActivity", "checkDownloadStatus asyncfiledownload is already working")
            downloadSurfaceFileCanceled(null, strDataset)
            return
        }

        //ダウンロード設定を読み込む
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Both settings default to an empty string when unset. An empty download_auto matches
        // neither "N" nor "W", so it falls through to downloading without asking.
        val strAutoDownload = preferences.getString("download_auto", "")  //自動ダウンロード設定
        val strDownload = preferences.getString("DOWNLOADS", "")           //ダウンロード済み国

        Log.d(
            "MainActivity",
            String.format(
                "checkDownloadStatus load preferences download_auto=%s DOWNLOADS=%s",
                strAutoDownload,
                strDownload
            )
        )

        //ダウンロード済み国数を取得する
        var iCountryDownloaded = 0       //ダウンロード済み国数
        if (strDownload!!.isNotEmpty()) {
            val iCountry       = strDownload.length
            // Counts the '#' characters by comparing lengths before and after removing them. For
            // example, "ab#cd#" has length 6 and "abcd" has length 4, giving 2. An empty value
            // skips this and keeps 0.
            iCountryDownloaded = iCountry - Pattern.compile("#").matcher(strDownload).replaceAll("").length
        }
        //全国が未ダウンロードの場合中止する
        if ((strDataset == "updateSurfaceAll") && (iCountryDownloaded == 0)) {
            // With no downloaded country there is nothing to refresh, so this returns with a toast
            // before the network is checked.
            toast(resources.getString(R.string.mes_all_surface_latest))
            return
        }

        //通信できないときは中止する
        val networkInfo = connectivityManager!!.activeNetworkInfo
        val bConnecting = common!!.getConnectNetwork(networkInfo)
        // Without a connection the request goes through the same cancel path as the dialog's
        // Cancel button.
        if (!bConnecting) {
            downloadSurfaceFileCanceled(null, strDataset)
            return
        }

        //自動ダウンロード許可と通信手段の確認をする
        val strTypeName = networkInfo!!.typeName
        Log.d("MainActivity", String.format("checkDownloadStatus network connecting(%s)", strTypeName))
        // "N" always blocks a silent download. "W" blocks it on any network whose type name is not
        // exactly "WIFI".
        if ((strAutoDownload == "N") || ((strAutoDownload == "W") && (strTypeName != "WIFI"))) {
            // updateSurfaceList and stationListByMapLocation end here silently without a dialog.
            // Every other dataset asks the user first.
            if ((strDataset != "updateSurfaceList") && (strDataset != "stationListByMapLocation")) {
                // The dialog is not cancelable, so it closes only through OK, which downloads, or
                // Cancel, which cancels the request.
                val builder = AlertDialog.Builder(this)
                builder.setMessage(resources.getString(R.string.msgConfirmRefreshSurfaceList))
                    .setCancelable(false)
                    .setPositiveButton(
                        resources.getString(R.string.strOK)
                    ) { _, _ -> downloadSurfaceFile(strDataset) }
                    .setNegativeButton(
                        resources.getString(R.string.strCancel)
                    ) { _, _ -> downloadSurfaceFileCanceled(null, strDataset) }
                builder.show()
            }
            return
        }

        //表面付加リストのガチャ処理
        if (strDataset == "updateSurfaceList") {
            val iPerOdds = resources.getInteger(R.integer.iodds_surface_list)  //当選確率の分母
            Log.d("CommonSurface", String.format("getRoulette odds=%d", iPerOdds))

            var bResult = false
            // nextInt(n) returns 0 to n-1, so a win has a chance of 1/n; for example, 20 gives 5
            // percent. Values below 1 skip the draw because nextInt throws for them, and they
            // leave bResult false, so the list is never downloaded on this path.
            if (iPerOdds >= 1) {
                val random = Random()
                val iRand = random.nextInt(iPerOdds)
                Log.d("CommonSurface", String.format("getRoulette rand=%d", iRand))
                bResult = (iRand == 0)
            }
            Log.d("CommonSurface", "getRoulette result=" + if (bResult) "Y" else "N")
            if (!bResult) {
                return
            }
        }

        //ガチャ処理に合格したときは表面付加情報をダウンロードする
        downloadSurfaceFile(strDataset)
    }

    /**
     * 表面付加情報FragmentのManagerを取得する
     */
    fun getSurfaceFragment(): SurfaceFragment? {
        var surfaceFragment: SurfaceFragment? = null
        val fmgr = supportFragmentManager

        val strTag = resources.getString(R.string.fr_surface_tag)
        // Null when no fragment with this tag is attached, so callers must handle a missing
        // surface fragment.
        surfaceFragment = fmgr.findFragmentByTag(strTag) as SurfaceFragment?

        Log.d(
            "MainActivity",
            String.format(
                "getSurfaceFragment SurfaceFragment is %s",
                if (surfaceFragment != null)
                    "existing"
                else
                    "not existing"
            )
        )

        return surfaceFragment
    }

    /**
     * 位置情報のパーミッションをリクエストする
     * @param    strAction 関数
     */
    override fun requestLocationPermission(strAction: String) {
        Log.d("MainActivity", String.format("requestLocationPermission dataset=%s", strAction))

        //リクエストコードを決定する
        var iCode = 1001
        // Each group of actions gets its own request code to tell the groups apart. Any action not
        // listed keeps 1001, the same code as the current-location station actions.
        if ((strAction == "stationInfoByCurrentLocation") ||
            (strAction == "stationEarthByCurrentLocation") ||
            (strAction == "stationTileByCurrentLocation")
        ) {
            iCode = 1001
        } else if (strAction == "mapByCurrentLocation") {
            iCode = 1002
        } else if ((strAction == "stationInfoByInstallCurrentLocation") ||
            (strAction == "stationEarthByInstallCurrentLocation") ||
            (strAction == "stationTileByInstallCurrentLocation")
        ) {
            iCode = 1003
        } else if ((strAction == "stationInfoByRouteLocation") ||
            (strAction == "stationEarthByRouteLocation") ||
            (strAction == "stationTileByRouteLocation")
        ) {
            iCode = 1004
        } else if (strAction == "transitCurrentLocation") {
            iCode = 1005
        } else if (strAction == "requestPermissionMyLocation") {
            iCode = 1006
        }

        //パーミッションをリクエストする
        common!!.requestLocationPermission(this, iCode)
    }

    fun getTimetableFragment(): TimetableFragment? {
        var timetableFragment: TimetableFragment? = null
        Log.d("MainActivity", "getTimetableFragment")
        val strTag = resources.getString(R.string.fr_station_content_tag)
        val fr = supportFragmentManager.findFragmentByTag(strTag) as StationContentFragment?

        if (fr != null) {
            timetableFragment = fr.frTimetable
            Log.d("MainActivity", "getTimetableFragment TimetableFragment is existing")
        } else {
            Log.d("MainActivity", "getTimetableFragment TimetableFragment is not existing")
        }
        return timetableFragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        Log.d(
            "MainActivity",
            String.format("onActivityResult requestCode=%d resultCode=%d", requestCode, resultCode)
        )

        // Only request code 101 is handled. Other codes, and any result other than OK or CANCELED,
        // do nothing beyond the super call.
        if (requestCode == 101) {
            when (resultCode) {

                RESULT_OK -> {

                    Log.d("MainActivity", "onActivityResult RESULT_OK")

                    //保存したデータを消去する
                    val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
                    // On OK, the stored position, route and notification keys are removed before
                    // the restart so the new activity starts without them.
                    editor.remove("FC")
                    editor.remove("X")
                    editor.remove("Y")
                    editor.remove("Z")
                    editor.remove("TMP_FC")
                    editor.remove("TMP_X")
                    editor.remove("TMP_Y")
                    editor.remove("TMP_Z")
                    editor.remove("PLOT")
                    editor.remove("ROUTE")
                    editor.remove("ROUTE_START")
                    editor.remove("NEXT")
                    editor.remove("NOTIFICATION")
                    editor.apply()
                    Log.d(
                        "MainActivity",
                        "onActivityResult clear preferences FC, X, Y, Z, TMP_FC, TMP_X, TMP_Y, TMP_Z, PLOT, ROUTE, NEXT"
                    )

                    //再起動する
                    finish()
                    // finish() followed by starting a new MainActivity replaces this instance with
                    // a new one.
                    startActivity(Intent(this, MainActivity::class.java))
                }

                //キャンセル
                RESULT_CANCELED -> {
                    // Cancel keeps every saved preference.
                    Log.d("MainActivity", "onActivityResult RESULT_CANCELED")
                }
            }
        }
    }

    /**
     * 戻るボタン
     * ・ドロワーを閉じる
     * ・停車時刻表のwebviewがあれば戻る
     * ・経路結果のwebviewがあれば戻る
     * ・停車時刻表以外のwebviewがあれば戻る
     * ・経路を消去して路線・駅検索表示にもどる
     * ・backstackがあれば戻る
     * ・アクティビティを終了する
     */
    override fun onBackPressed() {

        Log.d("MainActivity", "onBackPressed")

        //メインドロワーを開いていたら閉じる
        if (drawerLayout!!.isDrawerOpen(drawerList!!)) {
            // Each step below consumes the press and returns, so the order sets the priority:
            // drawer, timetable web history, route result, web page, agreement, route clearing,
            // line traffic, then the back stack.
            Log.d("MainActivity", "onBackPressed close drawer")
            drawerLayout!!.closeDrawer(drawerList!!)
            return
        }

        //停車時刻表を表示中は、停車時刻表のwebviewを戻す
        val timetableFragment = getTimetableFragment()

        // Each webView is null-checked because the fragment may exist without its WebView.
        if ((timetableFragment != null) && (timetableFragment.wvTimetable != null) && timetableFragment.wvTimetable.canGoBack()) {
            timetableFragment.wvTimetable.goBack()   // Web History画面に戻る
            Log.d("MainActivity", "onBackPressed frTimetable web view go back")
            return
        }

        //経路結果表示中は、経路結果のwebviewを戻す
        var routeResultFragment: RouteResultFragment? = null
        routeResultFragment = this.getRouteResultFragment()
        if ((routeResultFragment != null) && (routeResultFragment.wvRouteResult != null) && routeResultFragment.wvRouteResult.canGoBack()) {
            routeResultFragment.wvRouteResult.goBack()   // Web History画面に戻る
            Log.d("MainActivity", "onBackPressed frRouteResult web view go back")
            return
        }

        //webviewを表示中は、webviewを戻す
        var webFragment: WebFragment? = null
        webFragment = this.getWebFragment()
        if ((webFragment != null) && (webFragment.wvWeb != null) && webFragment.wvWeb.canGoBack()) {
            webFragment.wvWeb.goBack()   // Web History画面に戻る
            Log.d("MainActivity", "onBackPressed frWeb web view go back")
            return
        }

        //約款webviewを表示中は、約款webviewを戻す
        var agreementFragment: AgreementFragment? = null
        agreementFragment = this.getAgreementFragment()
        if ((agreementFragment != null) && (agreementFragment.wvWeb != null) && agreementFragment.wvWeb.canGoBack()) {
            agreementFragment.wvWeb.goBack()   // Web History画面に戻る
            Log.d("MainActivity", "onBackPressed frAgreement web view go back")
            return
        }

        //経路追加フラグメントを消す
        Log.d("MainActivity", String.format("hideRouteSearchFragment"))
        val iBackStack = supportFragmentManager.backStackEntryCount
        Log.d("MainActivity", String.format("hideRouteSearchFragment iBackStack=%d", iBackStack))
        // With entries on the back stack this step is skipped and the route display stays, leaving
        // the press to the later steps.
        if (iBackStack == 0) {
            //経路を表示中は経路を消去する
            val llLayoutRoute = findViewById<View>(R.id.llLayoutRoute) as LinearLayout
            if (llLayoutRoute.visibility == LinearLayout.VISIBLE) {
                Log.d("MainActivity", String.format("hideRouteSearchFragment llLayoutRoute is visible"))
                clearRoutes()
                return
            }
        }

        //路線運行情報が表示中は、路線運行情報のwebviewを戻す
        var lineTrafficFragment: LineTrafficFragment? = null
        lineTrafficFragment = this.getLineTrafficFragment()
        if ((lineTrafficFragment != null) && (lineTrafficFragment.wvTraffic != null)) {
            // The history of a hidden traffic WebView is ignored, so back does not navigate a page
            // the user cannot see.
            if ((lineTrafficFragment.wvTraffic.visibility == WebView.VISIBLE) && lineTrafficFragment.wvTraffic.canGoBack()) {
                lineTrafficFragment.wvTraffic.goBack()   // Web History画面に戻る
                Log.d("MainActivity", "onBackPressed frAgreement web view go back")
                return
            }
        }

        //前画面にもどれるかを確認する
        var bBackable = false
        if (supportFragmentManager.backStackEntryCount >= 1) {
            //前画面があるときはもどる
            val agreementFragment = this.getAgreementFragment()
            val bottomSheetFragment = this.getInstallFragment()
            val countryFragment = this.getInstallCountryFragment()
            val webFragment = this.getWebFragment()
            // A back-stack pop is allowed when none of the agreement, bottom sheet or
            // install-country fragments is present, or whenever a web fragment is present.
            if (((agreementFragment == null) && (bottomSheetFragment == null) && (countryFragment == null)) || (webFragment != null)) {
                bBackable = true
            }
        } else if (routeCount != 0) {
            //経路があるときはもどる
            bBackable = true
        }
        Log.d("MainActivity", String.format("isBackable bBackable=%s", if (bBackable) "Y" else "N"))
        if (!bBackable) {
            var bFinishable = false
            if (supportFragmentManager.backStackEntryCount >= 1) {
                bFinishable = false
            } else if (routeCount >= 1) {
                bFinishable = false
            } else {
                bFinishable = true
            }

            Log.d("MainActivity", String.format("isFinishable bFinishable=%s", if (bFinishable) "Y" else "N"))
            if (!bFinishable) {
                finish()
                return
            }
        }

        // Reached when a pop is allowed, or when the back stack is empty and no route exists.
        super.onBackPressed()
    }

    //----------------------------------------------------------------------
    // Android lifecycle
    //----------------------------------------------------------------------

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // drawerToggle must already be assigned when the configuration changes; the !! throws
        // otherwise.
        val drawerToggle = this.drawerToggle!!
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        Log.d("MainActivity", "onCreate")

        super.onCreate(savedInstanceState)

        common = CommonSurface(applicationContext)
        appSettings = OfflineTileStore(applicationContext as Context)

        setContentView(R.layout.activity_main)

        // setIntentValue must run before initSetting, which reads the INTENT_LANG value saved here
        // to decide whether to clear settings and switch locale.
        setIntentValue()

        setIntentStation()

        // initialize default setting
        initSetting()

        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // initialize Firebase Analytics
        initFirebaseAnalytics()

        // initialize Location
        initLocation()

        // appSettings is created above before any use, and initAds below calls refresh on it, so
        // this initialize call comes first.
        appSettings!!.initialize(0)

        // initialize AdMob
        initAds()

        // initialize Product
        initProduct()

        // initViews runs after setContentView and after every settings, location and product step
        // above, so views see the defaults already saved.
        initViews(savedInstanceState)

        initSurface()

        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.d("MainActivity", String.format("getInstanceId token=%s", task.result!!.token))
            } else {
                Log.d("MainActivity", "getInstanceId failed " + task.exception?.message)
            }
        }

    }

    /*
    setIntentValue

     */

    private fun setIntentValue() {
        // Starts empty so the else branch below leaves the longitude unset and forces the default
        // location.
        var sLongitudeTmp: String? = ""

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = pref.edit()

        val sIntentLangOrg = pref.getString("INTENT_LANG", "")
        val sIntentLongitudeOrg = pref.getString("INTENT_LONGITUDE", "")
        val sIntentLatitudeOrg = pref.getString("INTENT_LATITUDE", "")
        val sIntentTimeStampOrg = pref.getString("INTENT_TM", "")
        Log.d("MainActivity", String.format("setIntentValue load preferences INTENT_LANG=%s INTENT_LONGITUDE=%s INTENT_LATITUDE=%s INTENT_TM=%s", sIntentLangOrg, sIntentLongitudeOrg, sIntentLatitudeOrg, sIntentTimeStampOrg))

        // get current Intent
        val i = intent

        var sIntentLang = i.getStringExtra("LANG")
        val sIntentLongitude = i.getStringExtra("LONGITUDE")
        var sIntentLatitude = i.getStringExtra("LATITUDE")
        val sIntentTimeStamp = i.getStringExtra("TM")

        Log.d("MainActivity", String.format("setIntentValue get intent LANG=%s LONGITUDE=%s LATITUDE=%s TM=%s", sIntentLang, sIntentLongitude, sIntentLatitude, sIntentTimeStamp))

        // The stored INTENT_TM is the timestamp of the last intent handled. The same intent
        // delivered again repeats it and counts as used. Example: first launch with TM "100" and
        // stored "" takes the intent values; a later start with the same intent finds "100" stored
        // and falls back to defaults.
        if (sIntentTimeStamp != null && sIntentTimeStampOrg != sIntentTimeStamp) {
            // if time stamp is different so intent values is NOT time up
            Log.d("MainActivity", String.format("setIntentValue time_stamps are different so intents are new values"))

            sLongitudeTmp = sIntentLongitude
        } else {
            // if time stamp is same so intent values must be time up
            Log.d("MainActivity", String.format("setIntentValue time_stamps are same so intent values was removed"))

            // set blank
            sIntentLatitude = ""
            // Only latitude and language are blanked; sIntentLongitude is ignored because
            // sLongitudeTmp is still empty.
            sIntentLang = ""
        }

        // if Intent is not updated then use default location
        if (sLongitudeTmp!!.length == 0 || sIntentLatitude!!.length == 0) {
            Log.d("MainActivity", String.format("setIntentValue intent value is null so applied default location", *arrayOfNulls<Any>(0)))

            // set default location value
            val value = TypedValue()
            // Both coordinates are replaced together when either is empty, so the saved pair never
            // mixes an intent value with a default.
            resources.getValue(R.dimen.DEFAULT_LONGITUDE, value, true)
            sLongitudeTmp = java.lang.Float.toString(value.float)

            resources.getValue(R.dimen.DEFAULT_LATITUDE, value, true)
            sIntentLatitude = java.lang.Float.toString(value.float)
        }

        // just set new value
        editor.putString("INTENT_LANG", sIntentLang)
        editor.putString("INTENT_LONGITUDE", sLongitudeTmp)
        editor.putString("INTENT_LATITUDE", sIntentLatitude)
        // A null TM is saved as null. For SharedPreferences that removes the key, so the next read
        // returns the default "".
        editor.putString("INTENT_TM", sIntentTimeStamp)
        editor.apply()
        Log.d("MainActivity", String.format("setIntentValue save preferences INTENT_LANG=%s INTENT_LONGITUDE=%s INTENT_LATITUDE=%s INTENT_TM=%s", sIntentLang, sLongitudeTmp, sIntentLatitude, sIntentTimeStamp))

    }

    /*
    setIntentStation

     */

    private fun setIntentStation() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = pref.edit()

        val sIntentStationCdOrg = pref.getString("INTENT_SC", "")
        Log.d("MainActivity", String.format("setIntentStation sIntentStationCdOrg=%s", sIntentStationCdOrg))

        val i = intent
        val action = i.action
        val appLinkData: Uri? = i.data

        // Only a VIEW intent whose data URI carries an "sc" query parameter can set a station
        // code. Any other start clears the stored code.
        if ("android.intent.action.VIEW" == action && appLinkData != null && appLinkData.getQueryParameter("sc") != null) {
            val sIntentStationCd = appLinkData.getQueryParameter("sc")
            Log.d("MainActivity", String.format("setIntentStation sIntentStationCd=%s appLinkData=%s", sIntentStationCd, appLinkData))

            // station code must be digits only
            if (Pattern.compile("^([0-9]+)$").matcher(sIntentStationCd).find()) {
                // A code equal to the stored one clears it instead of saving it again. Example:
                // stored "" and link sc=123 stores "123"; opening the same link again stores "".
                if (sIntentStationCd != sIntentStationCdOrg) {
                    editor.putString("INTENT_SC", sIntentStationCd)
                    editor.apply()
                    Log.d("MainActivity", String.format("setIntentStation save preferences INTENT_SC=%s", sIntentStationCd))
                } else {
                    Log.d("MainActivity", "setIntentStation intent station code is same as current value")
                    // A code that is not all digits is cleared the same way. The pattern needs at
                    // least one digit, so an empty "sc" is rejected too.
                    editor.putString("INTENT_SC", "")
                    editor.apply()
                    Log.d("MainActivity", String.format("setIntentStation save preferences INTENT_SC=%s", ""))
                }
            } else {
                Log.d("MainActivity", "setIntentStation intent station code is invalid")
                editor.putString("INTENT_SC", "")
                editor.apply()
                Log.d("MainActivity", String.format("setIntentStation save preferences INTENT_SC=%s", ""))
            }
        } else {
            editor.putString("INTENT_SC", "")
            editor.apply()
            Log.d("MainActivity", String.format("setIntentStation save preferences INTENT_SC=%s", ""))
        }
    }

    /*
    setProductIDs

    */

    private fun setProductIDs() {
        Log.d("MainActivity", "setProductIDs")

        // initialize sub-categories
        lineList = ArrayList<String>()
        historyList = ArrayList<String>()

        val prefix: String = resources.getString(R.string.product_id_prefix)

        // Both lists are rebuilt on every call. At most ten slots, 0 to 9, are read. The loop
        // stops at the first slot whose ls result equals its own key string, so a gap at slot 3
        // ignores slots 4 to 9.
        for (i in 0..9) {
            val keyType = "product_type_" + i
            val sType = common!!.ls(keyType)
            if (sType == keyType) {
                break
            }

            val keyId = "product_id_suffix_" + i
            val sSuffix = common!!.ls(keyId)
            // The product ID is the shared prefix resource followed by the slot's suffix; the type
            // value plays no part in the ID.
            val sProductId = prefix + sSuffix

            Log.d("MainActivity", String.format("setProductIDs productType=%s productID=%s", sType, sProductId))
            // Only the exact type "subs" goes to lineList. Every other type, including a
            // misspelled one, goes to historyList.
            if (sType == "subs") {
                lineList!!.add(sProductId)

                Log.d("MainActivity", String.format("setProductIDs sSubProductIDs.add=%s", sProductId))
            } else {
                historyList!!.add(sProductId)

                Log.d("MainActivity", String.format("setProductIDs sInAppProductIDs.add=%s", sProductId))
            }

        }

    }

    /*

            initSetting
         */

    private fun initSetting() {
        Log.d("MainActivity", "initSetting")

        // load preferences
        val pref = PreferenceManager.getDefaultSharedPreferences(this as Context)
        var lang = pref.getString("lang", "")
        val sLangAlias = pref.getString("lang_a", "")
        var unitTemp: String? = pref.getString("unit_temp", "")
        var download: String? = pref.getString("download_auto", "")
        var routeStart: String? = pref.getString("route_start", "")
        val sIntentLang = pref.getString("INTENT_LANG", "")
        var sounds: String? = pref.getString("data_saver", "")
        var next: String? = pref.getString("next", "")
        var notice: String? = pref.getString("notification", "")
        var offline: String? = pref.getString("tile_enabled", "")

        var editor = pref.edit()
        Log.d("MainActivity", String.format("initSetting load preferences lang=%s lang_alias=%s unit_temp=%s download_auto=%s route_start=%s INTENT_LANG=%s data_saver=%s next=%s notification=%s tile_enabled=%s",
                lang, sLangAlias, unitTemp, download, routeStart, sIntentLang, sounds, next, notice, offline))
        if (sIntentLang != null && sIntentLang.length > 0 && sIntentLang != lang) {
            // intent LANG will be given preference over current lang pref value so clear all preferences
            clearSettings()

            // clear lang so locale will be set in the next section
            lang = ""

            // After clearSettings only lang and unitTemp are reset. The other locals keep the
            // values read above, so their defaults are written below only if they were already
            // empty before clearing.
            unitTemp = ""
        }

        // set the lang to default if the pref value is not set
        if (lang!!.length == 0) {

            val loc = Locale.getDefault()

            var sLang = ""
            var sCountry = ""

            // give preference to LANG parameter passed in from an intent
            if (sIntentLang != null && sIntentLang.length > 0) {

                // convert sIntentLang using android codes
                if (sIntentLang.indexOf("zh-Hans", 0) == 0) {
                    // Changed lang from zh-Hans to zh-CN
                    sLang = "zh"
                    // indexOf(..., 0) == 0 is a prefix test, so "zh-Hans-SG" also maps to zh/CN
                    // and "zh-Hant-HK" to zh/TW.
                    sCountry = "CN"
                } else if (sIntentLang.indexOf("zh-Hant", 0) == 0) {
                    // Changed lang from zh-Hant to zh-TW
                    sLang = "zh"
                    sCountry = "TW"
                } else {
                    // use the current country code
                    sLang = sIntentLang
                    // Any other intent language keeps the country of the current configuration.
                    // Example: intent "fr" on a JP device gives fr/JP.
                    sCountry = resources.configuration.locale.country
                }

                // The following code applies the selected locale to the Application Context
                val dm = resources.displayMetrics
                val conf = resources.configuration
                conf.locale = Locale(sLang, sCountry)
                // The chosen locale is applied to this activity's resources here, before the
                // language list below is matched.
                resources.updateConfiguration(conf, dm)

                Log.d("MainActivity", String.format("initSetting locale has been changed to locale_lang=%s locale_country=%s", sLang, sCountry))
            } else {
                // get current locale
                sLang = resources.configuration.locale.language
                sCountry = resources.configuration.locale.country

                // convert from Indonesian code
                if (sLang == "in") {
                    // Java reports Indonesian with the legacy code "in". It is changed to "id" so
                    // it can match list codes starting with "id". The intent path skips this
                    // conversion.
                    sLang = "id"
                }
            }

            Log.d("MainActivity", String.format("initSetting locale_def=%s locale_lang=%s locale_country=%s", loc.toString(), sLang, sCountry))

            // set default language
            lang = resources.getString(R.string.LANG_INITIAL)

            // set current Language
            val lc = resources.getStringArray(R.array.list_lang_code)
            // If no list entry matches, lang keeps the LANG_INITIAL value. Entries are tried in
            // array order and the first match wins.
            for (i in lc.indices) {
                // get current value
                val lc_tmp = resources.getStringArray(R.array.list_lang_code)[i]
                Log.d("MainActivity", String.format("initSetting lc_tmp=%s", lc_tmp))

                // Prepare fixed locale value from android local code
                if (lc_tmp.indexOf(sLang, 0) == 0) {
                    // match so set lang

                    // handle chinese specially
                    if (sLang == "zh") {
                        // For Chinese the country picks the script. CN and SG accept any "zh"
                        // entry except "zh-Hant"; other countries accept any except "zh-Hans".
                        // Example: zh/HK skips "zh-Hans" and takes "zh-Hant".
                        var bMatch = false
                        if (sCountry == "CN" || sCountry == "SG") {
                            if (lc_tmp != "zh-Hant") {
                                // country code is one of Simplified so anything but Traditional matches
                                bMatch = true
                            }
                        } else {
                            if (lc_tmp != "zh-Hans") {
                                // country code is NOT one of Simplified so anything but Simplified matches
                                bMatch = true
                            }
                        }

                        if (!bMatch) {
                            // did not match so continue for next item
                            continue
                        }
                    }

                    // A match only needs the list code to start with sLang. Example: "pt" matches
                    // "pt-BR" if that entry comes first.
                    lang = lc_tmp
                    break
                }
            }

            // save default value if the value was changed
            editor.putString("lang", lang)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences lang=%s", lang))
        }

        // Set default temperature unit
        if (unitTemp!!.length == 0) {
            // Each default below is written only when the stored value is empty. A value already
            // stored is never overwritten here.
            unitTemp = resources.getString(R.string.DEFAULT_TEMP)

            // save default value
            editor = pref.edit()
            editor.putString("unit_temp", unitTemp)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences unit_temp=%s", unitTemp))
        }

        // Set default switch automatic download
        if (download!!.length == 0) {
            download = resources.getString(R.string.DEFAULT_DOWNLOAD)

            // save default value
            editor = pref.edit()
            editor.putString("download_auto", download)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences download_auto=%s", download))
        }

        // Set default switch tile enabled
        if (offline!!.length == 0) {
            offline = resources.getString(R.string.DEFAULT_DATA_SAVER_IOS)

            // save default value
            editor = pref.edit()
            editor.putString("tile_enabled", offline)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences tile_enabled=%s", offline))
        }

        // Set default route start
        if (routeStart!!.length == 0) {
            routeStart = resources.getString(R.string.DEFAULT_ROUTE_START)

            // save default value
            editor = pref.edit()
            editor.putString("route_start", routeStart)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences route_start=%s", routeStart))
        }

        // Set default switch data saver
        if (sounds!!.length == 0) {
            sounds = resources.getString(R.string.DEFAULT_DATA_SAVER)

            // save default value
            editor = pref.edit()
            editor.putString("data_saver", sounds)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences data_saver=%s", sounds))

        }

        // Set default next
        if (next!!.length == 0) {
            next = resources.getString(R.string.DEFAULT_NEXT)

            // save default value
            editor = pref.edit()
            editor.putString("next", next)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences next=%s", next))

        }

        // Set default switch notification update
        if (notice!!.length == 0) {
            notice = resources.getString(R.string.DEFAULT_NOTIFICATION)

            // save default value
            editor = pref.edit()
            editor.putString("notification", notice)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences notification=%s", notice))

        }

        // Set default switch tile enabled
        if (offline!!.length == 0) {
            offline = resources.getString(R.string.DEFAULT_DATA_SAVER_IOS)

            // save default value
            editor = pref.edit()
            editor.putString("tile_enabled", offline)
            editor.apply()
            Log.d("MainActivity", String.format("initSetting save preferences tile_enabled=%s", offline))
        }

        // Convert old (x,y) stored as Float to Integer, the type the map and install screens read
        var fTX = 0.0f
        var fTY = 0.0f
        var fX = 0.0f
        var fY = 0.0f
        try {
            // getInt throws ClassCastException when a key was stored as Float. A missing key just
            // returns 0 without throwing.
            fTX = pref.getInt("TMP_X", 0).toFloat()
            fTY = pref.getInt("TMP_Y", 0).toFloat()
            fX = pref.getInt("X", 0).toFloat()
            fY = pref.getInt("Y", 0).toFloat()

            Log.d("MainActivity", String.format("initSetting load preferences tmp_x=%.3f tmp_y=%.3f x=%.3f y=%.3f", fTX, fTY, fX, fY))
        } catch (ex: Exception) {
            // The fallback reads all four keys as Float and saves them back as Int, so later
            // starts take the try path. Example: X stored as Float 35.0f becomes 35.
            var pt_tmp = pref.getFloat("TMP_X", 0.0f).toInt()
            fTX = pt_tmp.toFloat()
            pt_tmp = pref.getFloat("TMP_Y", 0.0f).toInt()
            fTY = pt_tmp.toFloat()
            pt_tmp = pref.getFloat("X", 0.0f).toInt()
            fX = pt_tmp.toFloat()
            pt_tmp = pref.getFloat("Y", 0.0f).toInt()
            fY = pt_tmp.toFloat()

            editor.putInt("TMP_X", fTX.toInt())
            editor.putInt("TMP_Y", fTY.toInt())
            editor.putInt("X", fX.toInt())
            editor.putInt("Y", fY.toInt())
            editor.apply()
            Log.d("MainActivity", String.format("initSetting convert (x,y) from Float to Integer save preferences tmp_x=%.3f tmp_y=%.3f x=%.3f y=%.3f", fTX, fTY, fX, fY))
        }

    }

    /*
        initAds
         */

    private fun initAds() {
        Log.d("MainActivity", "initAds")

        val testDeviceIds = arrayListOf("YOUR_TEST_DEVICE_ID")
        var configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        // The request configuration applies to ad requests made after this call, so it is set
        // before refresh starts any loading.
        MobileAds.setRequestConfiguration(configuration)

        appSettings!!.refresh(0)

        // initialize RewardAds
        initRewardAds(true)

    }

    /*
    initFirebaseAnalytics
 */

    private fun initFirebaseAnalytics() {
        Log.d("MainActivity", String.format("initFirebaseAnalytics", *arrayOfNulls<Any>(0)))
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    /*
        initLocation
         */
    @Synchronized
    private fun initLocation() {
        Log.d("MainActivity", "initLocation")

        // Location state is reset on each call: the flag goes back to FALSE and no update time is
        // kept.
        boolFlag = java.lang.Boolean.FALSE
        lastUpdateDate = null

        // Initializing
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        settingsClient = LocationServices.getSettingsClient(this)

        // Location callback object
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                lastLocation = result.lastLocation
                stopLocationUpdates()
                handleCurrentLocation(this@MainActivity)
            }
        }

        // Location request object
        locationRequest = LocationRequest()
        // Updates are requested every 10 s (10000 ms), and accepted as often as every 5 s (5000
        // ms) when other sources deliver sooner.
        locationRequest!!.interval = 10000L
        locationRequest!!.fastestInterval = 5000L
        locationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Creating LocationSettingsRequest object from LocationRequest object
        val builder = LocationSettingsRequest.Builder()
        // The settings request is built from the same request object, so a settings check asks for
        // the same accuracy and interval.
        builder.addLocationRequest(locationRequest!!)
        locationSettingsRequest = builder.build()

    }

    /*
            initProduct
         */

    private fun initProduct() {
        // When "upgrade" is not set, billingClient, lineList and historyList are never assigned
        // and firstProductPaid stays false, so those fields stay null.
        if (!common!!.getFunction("upgrade")) {
            // upgrade method is NOT supported
            return
        }

        Log.d("MainActivity", "initProduct")

        val params = PendingPurchasesParams.newBuilder()
        params.enableOneTimeProducts()
        val client = BillingClient.newBuilder(this)
            .enablePendingPurchases(params.build())
            .setListener(this)
            .build()
        billingClient = client
        val listener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d("MainActivity", String.format("onBillingSetupFinished message=%s", responseCodeName(billingResult.responseCode)))
                // In-app purchase is usable only while the store's billing is connected.
                agreed = billingResult.responseCode == 0
                if (agreed) {
                    checkProductPaid()
                    loadProductsInfo()
                }
            }
            override fun onBillingServiceDisconnected() {
                Log.d("MainActivity", "onBillingServiceDisconnected")
                agreed = false
            }
        }

        // connect to the billing service. The listener is told the result once setup finishes;
        // when the service cannot be bound it is told straight away.
        client.startConnection(listener)

        // Reached right after the connection is started, before its result has arrived. This value
        // therefore does not depend on the billing connection.
        firstProductPaid = common!!.isProductPaid()
        Log.d("MainActivity", String.format("initProduct set bFirstProductPaid=%s", if (firstProductPaid) "Y" else "N"))

        // Product IDs are built only when "upgrade" is set.
        setProductIDs()
    }

    // Returning true shows the menu.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.d("MainActivity", "onCreateOptionsMenu")
        menuInflater.inflate(R.menu.menu_main, menu)
        optionsMenu = menu

        searchMenuItem = menu.findItem(R.id.action_search)
        searchView = menu.findItem(R.id.action_search).actionView as SearchView?
        searchView!!.setOnQueryTextListener(this)
        searchView!!.setOnSearchClickListener { drawerLayout!!.closeDrawer(drawerList!!) }
        searchView!!.queryHint = resources.getString(R.string.search_hint)

        // Both doneMenuItem and searchMenuItem are stored before toggleToolbarItemsVisibility runs.
        doneMenuItem = optionsMenu!!.findItem(R.id.action_done)
        toggleToolbarItemsVisibility()
        return true
    }
    override fun onDestroy() {
        Log.d("MainActivity", "onDestroy")
        // The superclass is destroyed before the billing teardown below runs.
        super.onDestroy()

        // The billing connection is ended only when "upgrade" is on. billingClient must then
        // be non-null, or the !! below throws.
        if (common!!.getFunction("upgrade")) {
            val client = billingClient!!
            // Ends the billing connection. A second call does nothing more.
            client.endConnection()
        }
    }
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        Log.d("MainActivity", String.format("AdapterView.OnItemClickListener onItemClick i=%d", position))
        drawerLayout!!.closeDrawer(drawerList!!)
        // Each drawer item is a map holding "code". The drawer closes first, so an item without a
        // code still closes it.
        val item = drawerAdapter!!.getItem(position) as HashMap<String?, String?>
        val code = item["code"]

        Log.d("MainActivity", String.format("onItemClick position=%d code=%s", position, code))
        if (code == null) {
            return
        }
        val fragmentManager = supportFragmentManager

        val tracker: Tracker = (application as App).getTracker(
                App.TrackerName.APP_TRACKER,
                resources.getString(
                        R.string.analytics_app_tracker
                )
        )
        when (code) {
            "country" -> openCountryFragment(
                    "",
                    HashMap<String, String>()
            )
            "offline" -> openOfflineFragment()
            "language" -> {
                Log.d("MainActivity", "openLanguageFragment")
                val fragment: TileFragment? = getTileFragment()
                if (fragment != null) {
                    // With an active tile fragment, the selector opens inside that fragment and no
                    // language fragment is added.
                    if (appSettings!!.isActive()) {
                        fragment.openLanguageSelector()
                        return
                    }
                }
                val manager: FragmentManager = supportFragmentManager
                try {
                    val ft: FragmentTransaction = manager.beginTransaction()
                    // If a language fragment already exists, the transaction commits with no
                    // operations and nothing is pushed onto the back stack.
                    var frLanguage = getLanguageFragment()
                    if (frLanguage != null) {
                        Log.d("MainActivity", "openLanguageFragment frLanguage is already exists")
                    } else {
                        val args = Bundle()
                        args.putString("dataset", "openLanguageList")
                        frLanguage = LanguageFragment()
                        frLanguage.arguments = args
                        // The back stack entry name and the fragment tag are both
                        // Z("fr_language_tag").
                        ft.addToBackStack(common!!.getStringByKey("fr_language_tag"))
                        // The fragment enters from the right and exits to the left. Popping it
                        // back reverses these, since return uses the enter slide and reenter uses
                        // the exit slide.
                        val exitSlide = Slide()
                        exitSlide.slideEdge = Gravity.LEFT
                        val enterSlide = Slide()
                        enterSlide.slideEdge = Gravity.RIGHT
                        frLanguage.enterTransition = enterSlide
                        frLanguage.exitTransition = exitSlide
                        frLanguage.returnTransition = enterSlide
                        frLanguage.reenterTransition = exitSlide
                        ft.replace(R.id.container, frLanguage, common!!.getStringByKey("fr_language_tag"))
                        Log.d("MainActivity", "openLanguageFragment create frLanguage")
                    }
                    ft.commit()
                } catch (e2: Exception) {
                    Log.d("MainActivity", String.format("openLanguageFragment cannot access fragments"))
                }
            }
            "area" -> openAreaFragment()
            "topics" -> {
                val args = Bundle()
                openArticleList(args)
            }
            "setting" -> startActivityForResult(Intent(this, SettingPrefActivity::class.java), 101)
            "upgrade" -> openUpgradeFragment(HashMap<String, String>())
            "about_my_location" -> openMyLocationFragment()
            "feedback" -> {
                val feedback = common!!.getStringByKey("feedback")
                val okFeedback = common!!.getStringByKey("feedback_confirm")
                val okMsgFeedback = common!!.getStringByKey("bt_ok")
                sendFeedbackInfo(feedback, okFeedback, okMsgFeedback)
            }
            "rate_this_app" -> {
                if (resources.getBoolean(R.bool.has_analytics)) {
                    tracker.send(
                            HitBuilders.EventBuilder()
                                    .setCategory(resources.getString(R.string.analytics_category_user))
                                    .setAction(resources.getString(R.string.analytics_action_rate_this_app))
                                    .setLabel("")
                                    .build()
                    )
                }
                // The market: URI needs a store app to handle it. Without one,
                // ActivityNotFoundException leads to the web page for the same package id.
                try {
                    startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName)
                            )
                    )
                } catch (e2: ActivityNotFoundException) {
                    // No se pudo abrir la Play Store
                    startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                            )
                    )
                }
            }
            "privacy_policy", "help", "terms_of_use" -> openWebFragment(code)
            "clear_setting" -> clearSettings()
            "clear_surface_files" -> {
                Log.d("MainActivity", "clearSurfaceFiles")
                val files = fileList()
                for (file in files) {
                    // Only names matching SURFACE_FILE_PATTERN are deleted. deleteFile returning false is
                    // logged and the loop goes on.
                    if (SURFACE_FILE_PATTERN.matcher(file).find()) {
                        if (deleteFile(file)) {
                            Log.d("MainActivity", String.format("clearSurfaceFiles delete file from data area(%s)", file))
                        } else {
                            Log.d("MainActivity", String.format("clearSurfaceFiles not exists file in data area(%s)", file))
                        }
                    }
                }
                // These keys are removed in one batch after the files. apply() writes
                // asynchronously, so the toast can show before the write finishes.
                val editor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
                editor.remove("FC")
                editor.remove("FILES")
                editor.remove("DOWNLOADS")
                editor.remove("X")
                editor.remove("Y")
                editor.remove("Z")
                editor.remove("TMP_FC")
                editor.remove("TMP_X")
                editor.remove("TMP_Y")
                editor.remove("TMP_Z")
                editor.remove("PLOT")
                editor.remove("ROUTE")
                editor.remove("NEXT")
                editor.remove("NOTIFICATION")
                editor.remove("FC_HISTORY")
                editor.apply()
                Log.d("MainActivity", "clearSurfaceFiles clear all preferences ")
                toast(resources.getString(R.string.clear_surface_files) + "!")
            }
        }
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.d("MainActivity", String.format("onKeyDown keyCode=%d", keyCode))
        // The hardware menu key toggles the drawer and is consumed. Every other key goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.d("MainActivity", String.format("onKeyDown keyCode == MENU isDrawerOpen=%s", if (drawerLayout!!.isDrawerOpen(drawerList!!)) "Y" else "N"))
            if (!drawerLayout!!.isDrawerOpen(drawerList!!)) {
                drawerLayout!!.openDrawer(drawerList!!)
            } else {
                drawerLayout!!.closeDrawer(drawerList!!)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
    override fun onLowMemory() {
        Log.d("MainActivity", "onLowMemory")
        super.onLowMemory()
    }
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        Log.d("MainActivity", String.format("onMultiWindowModeChanged isInMultiWindowMode=%s", if (isInMultiWindowMode) "Y" else "N"))
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        // Entering multi-window mode clears the back stack and shows a message. Leaving it does
        // nothing extra.
        if (isInMultiWindowMode) {
            removeBackStackFragments()
            val msg = getString(R.string.mes_in_multi_window)
            toast(msg)
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.d("MainActivity", "onOptionsItemSelected")
        if (item.itemId == R.id.action_done) {
            Log.d("MainActivity", "onClickMenuItemDone")
            val languageFragment = getLanguageFragment()
            if (languageFragment != null) {
                // Both lists need a selection, otherwise nothing is saved. A secondary language
                // equal to the primary one is stored as an empty string in "lang_a".
                languageFragment.onClickDone()
            }
            // Returns false even after handling done, so normal menu processing still continues.
            return false
        } else if (drawerToggle!!.isDrawerIndicatorEnabled && item.itemId == android.R.id.home) {
            // The action bar home/up action should open or close the drawer.
            //   mDrawerToggle will take care of this.
            if (drawerToggle!!.onOptionsItemSelected(item)) {
                return true
            }
        }
        // Handle your other action bar items...
        return super.onOptionsItemSelected(item)
    }
    override fun onPause() {
        Log.d("MainActivity", "onPause")
        if (fileDownloadTask != null) {
            Log.d("MainActivity", "onPause asyncfiledownload is existing")
            fileDownloadTask!!.cancel(true)
            fileDownloadTask!!.finishProgress()

            // The task's bundle must contain "dataset", or the !! throws here. The task reference
            // stays set after cancelling.
            downloadSurfaceFileCanceled(null, fileDownloadTask!!.bundle.getString("dataset")!!)
        }
        val fragmentManager = supportFragmentManager
        var tag = resources.getString(R.string.fr_search_tag)
        val frSearch = fragmentManager.findFragmentByTag(tag)
        if (frSearch != null) {
            Log.d("MainActivity", "onPause " + tag + " is existing")
            // An open search fragment causes the whole back stack to be removed before pausing.
            removeBackStackFragments()
        }
        tag = resources.getString(R.string.version_dialog_tag)
        val frDialog: Fragment? = fragmentManager.findFragmentByTag(tag)
        // The fragment under this tag is assumed to be a dialog fragment, since the cast throws
        // otherwise.
        if (frDialog != null) { // 現在表示されているDialogは落とす
            Log.d("MainActivity", "onPause dismiss $tag")
            (frDialog as DialogFragment).dismiss()
        }
        toggleDisplayLoadingDialog(false)
        adShown = false
        cancelLocationTimer()
        stopLocationUpdates()
        // A cancelled java.util.Timer cannot schedule again, so the field is cleared and a new
        // timer has to be created later.
        if (timer != null) {
            Log.d("MainActivity", "onPause http timer cancel")
            timer!!.cancel()
            timer!!.purge()
            timer = null
        }
        // super.onPause runs last, after downloads, dialogs, location updates and the timer are
        // stopped.
        super.onPause()
    }
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after super.onPostCreate, and the platform calls onRestoreInstanceState before
        // onPostCreate. drawerToggle must be set by then.
        drawerToggle!!.syncState()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("MainActivity", String.format("onRequestPermissionsResult requestCode=%d", requestCode))
        var bResult = false
        // Only a result with exactly one entry can count as granted. An empty array, which comes
        // from an interrupted request, leaves bResult false. So does a multi-permission result,
        // even when every entry was granted.
        if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            bResult = true
        }
        Log.d("MainActivity", String.format("onRequestPermissionsResult bResult=%s", if (bResult) "Y" else "N"))

        // Codes 1001, 1003 and 1004 check earth before tile, and info is the fallback. Any other
        // code maps to an empty name.
        val dataset = when (requestCode) {
            1001 -> {
                if (common!!.getFunction("earth")) {
                    "stationEarthByCurrentLocation"
                } else if (common!!.getFunction("tile")) {
                    "stationTileByCurrentLocation"
                } else {
                    "stationInfoByCurrentLocation"
                }
            }
            1002 -> {
                "mapByCurrentLocation"
            }
            1003 -> {
                if (common!!.getFunction("earth")) {
                    "stationEarthByInstallCurrentLocation"
                } else if (common!!.getFunction("tile")) {
                    "stationTileByInstallCurrentLocation"
                } else {
                    "stationInfoByInstallCurrentLocation"
                }
            }
            1004 -> {
                if (common!!.getFunction("earth")) {
                    "stationEarthByRouteLocation"
                } else if (common!!.getFunction("tile")) {
                    "stationTileByRouteLocation"
                } else {
                    "stationInfoByRouteLocation"
                }
            }
            1005 -> {
                "transitCurrentLocation"
            }
            1006 -> {
                "requestPermissionMyLocation"
            }
            else -> ""
        }
        Log.d("MainActivity", String.format("onRequestPermissionsResult dataset=%s", dataset))

        // The second SDK core's part of the result
        onPPSDKRequestPermissionsResult(this, common, requestCode, permissions, grantResults)

        // On denial the dataset is kept in currentDataset before handleLocationFailure runs, so
        // the field is already set during that call.
        if (bResult) {
            getCurrentLocation(dataset)
        } else {
            currentDataset = dataset
            handleLocationFailure()
        }
    }

    override fun onRestart() {
        Log.d("MainActivity", "onRestart")
        // onRestart runs only when the activity comes back from the stopped state, so the first
        // launch sends no app view from here.
        super.onRestart()

        // Google Analytics
        if (resources.getBoolean(R.bool.google_analytics)) {
            // Obtain the shared Tracker instance.
            val application = application as App
            val tracker = application.getTracker(App.TrackerName.APP_TRACKER, resources.getString(R.string.ga_trackingId))
            tracker.enableAdvertisingIdCollection(true)
            tracker.setScreenName("MainActivity")
            tracker.send(HitBuilders.AppViewBuilder().build())
        }
    }

    override fun onResume() {
        Log.d("MainActivity", "onResume")
        super.onResume()

        postLayoutRefresh()
        postLayoutUpdate()

        adShown = true

        // common is dereferenced with !! here and in the permission callback, so it must be set
        // before the first onResume. The stored value must be a Boolean, or the cast throws
        // ClassCastException.
        val bElement =
            common!!.loadPf("fragments_remove_flg", false, "boolean") as Boolean
        if (bElement) {
            removeBackStackFragments()
            // Resetting the flag after popping means one setting clears the back stack once, not
            // on every resume.
            common!!.savePf("fragments_remove_flg", false, "boolean")
        }

        // プロフィールパスポートSDK 利用開始
        Log.d("MainActivity", "initPPSDK")
        if (common!!.getFunction("ppsdk")) {
            // 強制的に位置情報(BG)/Bluetooth/プッシュ通知の許可を求める場合
            val permitOptions = hashMapOf(
                "isRequestLocationPermit" to "true",
                "isRequestBackgroundLocationPermit" to "true"
            )
            permitOptions["isRequestBluetoothPermit"] = "true"
            permitOptions["isRequestPushPermit"] = "true"
            jp.co.evvetro.ppsdk.core.PPSDKManager.sharedManager(this).permissionHandler.requestPermissions(this, permitOptions)
            PPSDKManager.serviceStartWithAppId(this, getString(R.string.ppsdk_app_key), PPSDKListener.getInstance(this))
        }

        onPPSDKResume(this)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.d("MainActivity", "onSaveInstanceState")
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        Log.d("MainActivity", "onStart")
        super.onStart()
    }

    override fun onStop() {
        Log.d("MainActivity", "onStop")
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Log.d("MainActivity", "onWindowFocusChanged")
        super.onWindowFocusChanged(hasFocus)
    }

    // --------------------------------------------------------------------------------
    override fun checkLocationPermission(): Boolean {
        Log.d("MainActivity", String.format("checkLocationPermission"))

        val bCheckFine = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        )
        val bCheckCoarse = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Either fine or coarse location is enough for this check to pass.
        val bCheck = if (bCheckFine == PackageManager.PERMISSION_GRANTED
            || bCheckCoarse == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            false
        }

        Log.d("MainActivity", String.format("checkLocationPermission bCheck=%s", if (bCheck) "Y" else "N"))
        return bCheck
    }

    fun getSwitchFragment(): SwitchFragment? {
        // The nullable cast gives null when no fragment has the tag. It throws if the tag belongs
        // to a fragment of another type.
        val switchFragment =
            supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_switch_tag)) as SwitchFragment?
        Log.d(
            "MainActivity",
            String.format(
                "getSwitchFragment SwitchFragment is %s",
                if (switchFragment != null) "existing" else "not existing"
            )
        )
        return switchFragment
    }
    // --------------------------------------------------------------------------------

    //
    // 提供先画面受信処理に関するもの
    // --------------------------------------------------------------------------------
    fun retryDisplaySurface(dataset: String) {
        Log.d("MainActivity", String.format("retryDisplaySurface dataset=%s", dataset))

        // 提供先画面を再生成
        AlertDialog.Builder(this).setTitle(resources.getString(R.string.error))
            .setMessage(resources.getString(R.string.error_get_surface_info)).setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ ->
                var ret = displaySurface(dataset)
                if (!ret) {
                    ret = displayLocationInformation()
                }
            }.show()
    }

    // --------------------------------------------------------------------------------
    override fun checkProductPaid() {
        Log.d("MainActivity", "checkProductPaid")

        // With debug_product on, only the local premium state is checked and the method returns
        // without querying billing.
        if (resources.getBoolean(R.bool.debug_product)) {
            // 有料ＩＡＰチェック
            Log.d("MainActivity", "checkDebugProduct")

            if (common!!.isProductPaid()) {
                // 未購入の場合 （解約時など）
                if (!common!!.checkValidateProductPeriod()) {

                    common!!.deleteProductPaid()

                    val title = common!!.getStringByKey("mes_downgrade")
                    val msg = ""

                    Log.d("MainActivity", String.format("reopenSurfaceFragment title=%s msg=%s", title, msg))

                    // Passing null with POP_BACK_STACK_INCLUSIVE empties the whole back stack, so
                    // the surface is reopened on an empty stack before the dialog shows.
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

                    // ダウングレード告知ダイアログを表示
                    reopenSurface()

                    AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false)
                        .setPositiveButton(resources.getString(R.string.ok)) { _, _ -> }.show()

                    return
                }
            }
            return
        }

        if (!isPurchaseEnabled())
        {
            // 有料IAPチェック(^_^;)
            Log.d("MainActivity", "checkProductPaid IAP is unavailable")
            return
        }

        // 購入状態クリア
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = pref.edit()
        editor.remove("receipt_product_id")
        editor.remove("receipt_purchase_date_ms")
        editor.remove("receipt_expires_date_ms")
        editor.remove("receipt_is_trial_period")
        editor.remove("receipt_is_purchased")
        editor.remove("receipt_contents")
        // apply() writes asynchronously, but later reads in this process see the removals straight
        // away.
        editor.apply()
        Log.d(
            "MainActivity",
            String.format("clearProductPaid remove preferences receipt_product_id receipt_purchase_date_ms receipt_expires_date_ms receipt_is_trial_period receipt_is_purchased receipt_contents")
        )

        // 定期購入の照会
        Log.d("MainActivity", "queryPurchaseSubs")
        val purchaseQuery = QueryPurchasesParams.newBuilder()
        purchaseQuery.setProductType("subs")
        // billingClient must be assigned before this point, or the !! throws.
        billingClient!!.queryPurchasesAsync(
            purchaseQuery.build()
        ) { billingResult, purchases ->

            // アプリ起動時は復元ダイアログを表示しない
            billingListener(billingResult, purchases, false)
        }

    }

    fun getTileFragment(): TileFragment? {
        val tileFragment =
            supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_tile_tag)) as TileFragment?
        Log.d(
            "MainActivity",
            String.format(
                "getTileFragment TileFragment is %s",
                if (tileFragment != null) "existing" else "not existing"
            )
        )
        return tileFragment
    }

    fun saveProductPaid(purchase : Purchase) {

        // 購入状態保存
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = pref.edit()
        editor.putString("receipt_product_id", purchase.products[0])
        editor.putLong("receipt_purchase_date_ms", purchase.purchaseTime)
        // The expiry is always stored as 0 and the trial flag as false, whatever the purchase
        // holds.
        editor.putLong("receipt_expires_date_ms", 0)
        editor.putBoolean("receipt_is_trial_period", false)
        editor.putBoolean("receipt_is_purchased", purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
        editor.putString("receipt_contents", purchase.toString())
        Log.d(
            "MainActivity",
            String.format(
                "saveProductPaid save preferences receipt_product_id=%s receipt_purchase_date_ms=%d receipt_expires_date_ms=%d receipt_is_trial_period=%s receipt_is_purchased=%s receipt_contents=%s",
                purchase.products[0],
                purchase.purchaseTime,
                0,
                "N",
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) "Y" else "N",
                purchase.toString()
            )
        )

        // install_datetime is removed in the same apply() as the receipt values, so all of these
        // changes are written together.
        editor.remove("install_datetime")
        editor.apply()
        Log.d("MainActivity", String.format("saveProductPaid remove preferences install_datetime"))
    }
    // --------------------------------------------------------------------------------

    // --------------------------------------------------------------------------------
    override fun clearRoutes() {
        Log.d("MainActivity", String.format("clearRoutes"))

        // Nothing happens when the fragment is absent or its list is already empty.
        val surfaceFragment = getRouteSearchFragment()
        surfaceFragment?.apply {
            val stations = this.routes
            // The count is read before clear(), so the adapter is told the old size. For example,
            // 3 routes give notifyItemRangeRemoved(0, 3), which drops positions 0 to 2.
            val iRouteCount = stations.size

            Log.d("MainActivity", String.format("clearRoutes iRouteCount=%d", iRouteCount))

            if (iRouteCount > 0) {
                Log.d("MainActivity", String.format("clearRoutes routes are cleared"))

                stations.clear()
                this.adpRoute.notifyItemRangeRemoved(0, iRouteCount)

                refreshRouteSearchFragment(true, false)
            }
        }
    }

    fun getTransitContentFragment(): TransitContentFragment? {
        val transitContentFragment =
            supportFragmentManager
                .findFragmentByTag(resources.getString(R.string.fr_transit_content_tag)) as TransitContentFragment?
        Log.d(
            "MainActivity",
            String.format(
                "getTransitContentFragment TransitContentFragment is %s",
                if (transitContentFragment != null) "existing" else "not existing"
            )
        )
        return transitContentFragment
    }
    // --------------------------------------------------------------------------------

    fun setRouteLayoutSize(bRouteResize: Boolean) {
        Log.d("MainActivity", String.format("setRouteLayoutSize bRouteResize=%s", if (bRouteResize) "Y" else "N"))

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = pref.edit()
        // apply() updates the in-memory preferences at once, so the calls below already read the
        // new value even though the disk write happens later.
        editor.putBoolean("ROUTE_RESIZE", bRouteResize)
        editor.apply()
        Log.d(
            "MainActivity",
            String.format(
                "setRouteLayoutSize save preferences route_resize=%s",
                if (bRouteResize) "Y" else "N"
            )
        )

        setRouteResizerIcon()

        clearStationHandleFragment()

        postLayoutUpdate()
    }

    /**
     * Normalizes the route time before saving it. Only "departure" and "arrival" keep a date and a
     * time. Any other type keeps its date but drops the time, and with no date it falls back to
     * "departure" with everything empty. For example, "arrival" with a date but an empty time is
     * saved as "departure", "", "".
     */
    override fun setRouteTime(sRouteType: String, sRouteDate: String, sRouteTime: String) {
        // Kotlin parameters are read-only, so they are copied into vars before being normalized.
        var sRouteType = sRouteType
        var sRouteDate = sRouteDate
        var sRouteTime = sRouteTime
        // 正しい時刻設定がない場合はデフォルトで出発時刻に設定する
        if (sRouteType != "departure" && sRouteType != "arrival") {
            // 出発・到着以外の指定では日付があれば時刻のみ消す
            if (sRouteDate.length != 0) {
                sRouteTime = ""
            } else {
                sRouteType = "departure"
                sRouteDate = ""
                sRouteTime = ""
            }
        } else {
            if (sRouteDate.length == 0 || sRouteTime.length == 0) {
                // 日付または時刻の設定がない場合はデフォルトの出発時刻に設定する
                sRouteType = "departure"
                sRouteDate = ""
                sRouteTime = ""
            }
        }

        val edit: SharedPreferences.Editor =
            PreferenceManager.getDefaultSharedPreferences(this).edit()
        edit.putString("ROUTE_TYPE", sRouteType)
        edit.putString("ROUTE_DATE", sRouteDate)
        edit.putString("ROUTE_TIME", sRouteTime)
        // apply() updates the in-memory preferences at once and writes to disk later. That is why
        // the search fragment below already reads the new values.
        edit.apply()
        Log.d(
            TAG,
            String.format(
                "setRouteTime save preferences ROUTE_TYPE=%s ROUTE_DATE=%s ROUTE_TIME=%s",
                sRouteType,
                sRouteDate,
                sRouteTime
            )
        )

        val frSearch =
            getRouteSearchFragment()
        // Runs only when the search fragment is currently attached. Otherwise the saved values are
        // picked up the next time they are read.
        frSearch?.displayRouteTime()
    }

    fun clearStationContentFragment() {
        Log.d(TAG, "clearStationContentFragment")

        val fm = supportFragmentManager
        val srFrStationContent =
            resources.getString(R.string.fr_station_content_tag)
        val frStationContent = fm.findFragmentByTag(srFrStationContent) as StationContentFragment?

        if (frStationContent != null) {
            Log.d(TAG, "clearStationContentFragment frStationContent is already existing")
            // The flag 1 is POP_BACK_STACK_INCLUSIVE, so the tagged entry itself is popped along
            // with everything above it. The pop is asynchronous and happens after this method
            // returns.
            fm.popBackStack(srFrStationContent, 1)
        }
    }

    fun clearStationHandleFragment() {
        Log.d(TAG, "clearStationHandleFragment")

        val fm = supportFragmentManager
        val srFrStationHandle =
            resources.getString(R.string.fr_station_handle_tag)
        val frStationHandle = fm.findFragmentByTag(srFrStationHandle) as StationHandleFragment?

        if (frStationHandle != null) {
            Log.d(TAG, "clearStationHandleFragment frStationContent is already existing")
            // Same as above, the tagged handle entry and everything above it are popped.
            fm.popBackStack(srFrStationHandle, 1)
        }
    }

    /**
     * Removes saved state such as location, route, tutorial progress, agreement, purchase, tile
     * and history keys in one batch. Removing a key that is not stored has no effect.
     */
    fun clearSettings() {
        Log.d(TAG, String.format("clearSetting"))
        val edit: SharedPreferences.Editor =
            PreferenceManager.getDefaultSharedPreferences(this).edit()
        edit.remove("FC")
        edit.remove("FV")
        edit.remove("FE")
        edit.remove("FX")
        edit.remove("FY")
        // ファイル一覧
        edit.remove("FILES")
        edit.remove("DOWNLOADS")

        edit.remove("X")
        edit.remove("Y")
        edit.remove("Z")
        edit.remove("TMP_FC")
        edit.remove("TMP_X")
        edit.remove("TMP_Y")
        edit.remove("TMP_Z")

        // 保存したルートをクリアする
        edit.remove("PLOT")
        edit.remove("ROUTE")
        edit.remove("ROUTE_RESIZE")

        edit.remove("TUTORIAL_SURFACE_VERSION")
        edit.remove("TUTORIAL_ST_HANDLE_VERSION")
        edit.remove("TUTORIAL_ROUTE_VERSION")
        edit.remove("TUTORIAL_ROUTE_ADD_VERSION")
        edit.remove("TUTORIAL_ROUTE_START_VERSION")
        edit.remove("TUTORIAL_FIREWALL_ROUTE_VERSION")
        edit.remove("TUTORIAL_FIREWALL_PHOTO_VERSION")
        edit.remove("TUTORIAL_FIREWALL_WEATHER_VERSION")
        edit.remove("TUTORIAL_FIREWALL_TRAFFIC_VERSION")
        edit.remove("TUTORIAL_FIREWALL_TIMETABLE_WWW_VERSION")
        edit.remove("TUTORIAL_FIREWALL_ROUTE_RESULT_WWW_VERSION")
        edit.remove("TUTORIAL_MENU_VERSION")
        edit.remove("TUTORIAL_AD_VERSION")
        edit.remove("TUTORIAL_COUNTRY_VERSION")
        edit.remove("TUTORIAL_BORDER_VERSION")
        edit.remove("TUTORIAL_AREA_VERSION")
        edit.remove("TOPICS_DATETIME")
        edit.remove("TUTORIAL_MY_LOCATION_VERSION")
        edit.remove("TUTORIAL_BACKGROUND_LOCATION_VERSION")
        // アプリ・トラッキング・トランスパレンシー許可
        edit.remove("TARGETING_ALLOWANCE")
        edit.remove("TUTORIAL_NEXT_VERSION")
        edit.remove("TUTORIAL_TILE_VERSION")

        // アプリ利用履歴
        edit.remove("FC_HISTORY")

        // アプリの通知機能
        edit.remove("NOTIFICATION")
        // タイル機能
        edit.remove("tile_enabled")

        // インストール日時
        edit.remove("install_datetime")

        // 購入状態
        edit.remove("receipt_product_id")
        edit.remove("receipt_purchase_date_ms")
        edit.remove("receipt_expires_date_ms")
        edit.remove("receipt_is_trial_period")
        // 合意した日時
        edit.remove("agreement_datetime")
        // 合意した日時
        edit.remove("agreement_privacy_policy_app_pass_datetime")
        // 国リスト
        edit.remove("countries_str")
        // トピックスを更新した日時
        edit.remove("TOPICS_DATETIME")
        // タイルをクリアする
        edit.remove("TILES")

        // All removals are committed together. Readers in this process see them immediately, while
        // the disk write happens later.
        edit.apply()

        Log.d(
            TAG,
            "clearSetting clear preferences FC, X, Y, Z, TMP_FC, TMP_X, TMP_Y, TMP_Z, PLOT, ROUTE, NEXT, TUTORIAL_VERSION and so on."
        )
    }

    /**
     * Picks the resizer icon from two inputs. The layout width picks the orientation: 0 gives the
     * vertical icons and anything else the horizontal ones. ROUTE_RESIZE picks close (currently
     * enlarged) or open.
     */
    override fun setRouteResizerIcon() {
        Log.d(TAG, String.format("setRouteResizerIcon"))

        val sp =
            PreferenceManager.getDefaultSharedPreferences(this)
        val bRouteResize = sp.getBoolean("ROUTE_RESIZE", false)
        Log.d(
            TAG,
            String.format(
                "toggleRouteLayoutSize load preference bRouteResize=%s", (if (bRouteResize) "Y" else "N")
            )
        )
        val iLayoutRouteWidth = resources.getDimensionPixelSize(R.dimen.layout_route_width)
        Log.d(TAG, String.format("toggleRouteLayoutSize iLayoutRouteWidth=%d", iLayoutRouteWidth))

        var sId: String
        if (iLayoutRouteWidth == 0) { // 最大化時
            if (bRouteResize) { // 今最大化されていて元へ戻すので縮小アイコン表示
                sId = "drawable/ic_route_close_vertical"
            } else {  // 今最小化されていて最大化するので拡大アイコン表示
                sId = "drawable/ic_route_open_vertical"
            }
        } else {
            if (bRouteResize) { // 今最大化されていて元へ戻すので縮小アイコン表示
                sId = "drawable/ic_route_close_horizontal"
            } else {  // 今最小化されていて最大化するので拡大アイコン表示
                sId = "drawable/ic_route_open_horizontal"
            }
        }
        Log.d(TAG, String.format("setRouteResizerIcon sId=%s", sId))
        // Looks the drawable up by name at runtime, so the icon file names must match these
        // strings. An unknown name yields 0.
        val iId = resources.getIdentifier(sId, "drawable", packageName)

        val frRouteResult = getRouteResultFragment()
        val frTransitResult = getTransitResultFragment()
        val frTransitContent = getTransitContentFragment()
        // The icon is set on every result view that currently exists. Views that are not attached
        // are skipped.
        frRouteResult?.ibRouteResizer?.setImageResource(iId)
        frTransitResult?.ibRouteResizer?.setImageResource(iId)
        frTransitContent?.ibRouteResizer?.setImageResource(iId)

        postLayoutRefresh()
    }

    /**
     * Looked up by tag on every access rather than cached, so it is null whenever the fragment is
     * not attached.
     */
    fun getTransitResultFragment(): TransitResultFragment? {
        val frTransitResult = supportFragmentManager.findFragmentByTag(
            resources.getString(R.string.fr_transit_result_tag)
        ) as TransitResultFragment?
        Log.d(
            TAG,
            String.format(
                "getTransitResultFragment TransitResultFragment is %s",
                (if (frTransitResult == null) "not existing" else "existing")
            )
        )
        if (frTransitResult != null) {
            return frTransitResult
        }
        return null
    }

    fun getUpgradeFragment(): UpgradeFragment? {
        val fr =
            supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_upgrade_tag)) as UpgradeFragment?
        Log.d(
            TAG,
            String.format(
                "getUpgradeFragment UpgradeFragment is %s",
                (if (fr == null) "not existing" else "existing")
            )
        )
        return fr
    }

    fun getWebFragment(): WebFragment? {
        val fr =
            supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_web_tag)) as WebFragment?
        Log.d(
            TAG,
            String.format(
                "getWebFragment WebFragment is %s",
                (if (fr == null) "not existing" else "existing")
            )
        )
        return fr
    }

    override fun setToolBarTitle(title: String, tag: String) {
        Log.d("MainActivity", String.format("setToolBarTitle title=%s tag=%s", title, tag))

        val stationContentFragment: StationContentFragment? = getStationContentFragment()
        val stopFragment: StopFragment? = getStopFragment()
        val webFragment: WebFragment? = getWebFragment()
        val countryFragment: CountryFragment? = getCountryFragment()
        val areaFragment: AreaFragment? = getAreaFragment()
        val languageFragment: LanguageFragment? = getLanguageFragment()
        val upgradeFragment: UpgradeFragment? = getUpgradeFragment()
        val routeFragment: RouteResultFragment? = getRouteResultFragment()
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
        toolBarTitle!!.setText(title)

        val isFlagVisible = isTag("fr_surface_tag") ||
            isTag("fr_tile_tag") ||
            isTag("fr_area_tag") ||
            isTag("fr_route_result_tag") ||
            isTag("fr_transit_result_tag") ||
            isTag("fr_transit_content_tag")

        if (isFlagVisible) {
            toolBarFlag!!.setVisibility(View.VISIBLE)
            // A null map leaves the icon visible but keeps whatever image it last showed.
            val mHashMap = common!!.getCurrentCountryInfo()
            if (mHashMap != null) {
                val sCountryCd = mHashMap["country_cd"]
                // country_name must be present whenever the map is returned, or this throws. Only
                // country_cd goes into the flag URL.
                val sCountryName: String = mHashMap["country_name"]!!
                val sCountryCode = sCountryName.replace("*", "")
                val sFlagUrl = getResources().getString(R.string.flag_url)
                val sUrl = java.lang.String.format(sFlagUrl, sCountryCd)
                Picasso.with(this).load(sUrl).into(toolBarFlag)
            }
        } else {
            toolBarFlag!!.setVisibility(View.GONE)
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
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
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
                firebaseAnalytics!!.setUserProperty("surface_cd", sSurfaceCd)
                firebaseAnalytics!!.setUserProperty("surface_cd_history", sSurfaceCdHistory)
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
            firebaseAnalytics!!.setUserProperty("notification", sNotification)
            Log.d("MainActivity", String.format("setFirebaseAnalyticsUserProperty setUserProperty notification=%s", sNotification))
        }
    }

    override fun closeBottomSheetFirewall() {
        Log.d("MainActivity", String.format("closeBottomSheetFirewall"))
        // This sheet is firewallSheetBehavior. closeNextBottomSheet hides the other one,
        // nextSheetBehavior.
        firewallSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun handlePurchase(purchase: Purchase) {
        Log.d("MainActivity", String.format("handlePurchase purchase=%s", purchase.toString()))

        val jsonObject: JSONObject = JSONObject(purchase.originalJson)
        // A purchase without an "acknowledged" field counts as acknowledged and goes straight to
        // checkProductPaid.
        if (jsonObject.optBoolean("acknowledged", true)) {
            checkProductPaid()
        } else {
            // optString returns its fallback instead of null, so a missing token arrives here as
            // an empty string, which the acknowledge call below reports as an error.
            val token: String? = jsonObject.optString("token", jsonObject.optString("purchaseToken"))
            if (token == null) {
                throw IllegalArgumentException("Purchase token must be set")
            }

            val purchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token)
                .build()

            val billingClient = this.billingClient!!
            // The result reaches onAcknowledgePurchaseResponse on every path, including a client
            // that is not connected and an empty token, which fail at once.
            billingClient.acknowledgePurchase(purchaseParams, this)
        }
    }

    override fun shouldOpenMyLocationFragment(): Boolean {
        val bShuoldOpen = common!!.isTutorialShouldBeDisplayed("my_location")
        Log.d("MainActivity", String.format("shouldOpenMyLocationFragment bShouldOpen=%s", if ((bShuoldOpen)) "Y" else "N"))
        return bShuoldOpen
    }

    internal fun closeNextBottomSheet() {
        Log.d("MainActivity", String.format("closeBottomSheetNext"))
        nextSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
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

        common!!.setConfirmStatus(0)
    }

    /**
     * Rebuilds the drawer from scratch. Row order is: country group, country, area, language,
     * offline maps, system group, drawer_cds entries, then debug rows. If there is no current
     * country, only the first group header is added and notifyDataSetChanged is skipped.
     */
    override fun initDrawerList() {
        val tag = "MainActivity"
        Log.d(tag, String.format("initDrawerList"))

        // A new adapter each call discards the old rows and selection; -1 means no row is
        // selected.
        val adapter = CommonListAdapter(this)
        drawerAdapter = adapter

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        drawerList!!.setAdapter(drawerAdapter)

        val strFiles: String? = pref!!.getString("FILES", "")
        val strDownloads: String? = pref!!.getString("DOWNLOADS", "")
        val strLC: String? = pref!!.getString("lang", "en")
        val strLA: String? = pref!!.getString("lang_a", getString(R.string.language_set_default))
        val fc: Int = pref!!.getInt("FC", 0)

        Log.d(
            tag,
            java.lang.String.format(
                "initDrawerList load preference FILES=%s DOWNLOADS=%s LC=%s LA=%s FC=%d",
                strFiles,
                strDownloads,
                strLC,
                strLA,
                fc
            )
        )

        // the result is not used; the file list keeps its '#' separators
        val hashPattern: Pattern = Pattern.compile("#")
        val hashMatcher: Matcher = hashPattern.matcher(strFiles!!)
        hashMatcher.replaceAll("")

        // Each FILES entry ends with '#'. With strLC "en", the entry
        // "3en_12|Kanto|kanto.map|35.6|139.7|2048#" gives group 1 = "3" (layer) and group 5 =
        // "Kanto" (name). Group 3 is the optional pre-release suffix.
        val str =
            "([0-9]+)" +
                strLC +
                "_([0-9]+)(\\.(" +
                getResources().getString(R.string.layer_pre_release_counter) +
                "))?\\|([^\\|]+)\\|([^\\|]+)\\|([-.0-9]+)\\|([-.0-9]+)\\|([0-9]+)#"
        val compStr: Pattern = Pattern.compile(str)
        Log.d(tag, java.lang.String.format("initDrawerList sPattern=%s", str))

        var map: HashMap<String, String?>
        map = HashMap()
        map.set("type", "group")
        map.set("label", getResources().getString(R.string.settings_group_country_label))
        map.set("class", "")
        drawerAdapter!!.addItem(map)

        // Countries whose name contains '*' are counted for the country row's update badge. The
        // '*' is stripped before the name is shown.
        var countList = common!!.getCountryList()

        var iNewUpdateCount = 0
        var iSize = countList.size

        var iC = 0
        while (iC < iSize) {
            val countryHash = countList.get(iC)
            if (countryHash.get("country_name")!!.contains("*")) {
                iNewUpdateCount++
            }
            iC++
        }

        val hash = common!!.getCurrentCountryInfo()
        if (hash == null) {
            return
        }
        val countryCode = hash.get("country_cd")
        val countryName = hash.get("country_name")!!.replace("*", "")

        // The country row is shown only while drawer_exclude_country is an empty string.
        if (getResources().getString(R.string.drawer_exclude_country).isEmpty()) {
            val s = resources.getString(R.string.country)
            map = HashMap()
            map.set("type", "disclosure")
            map.set("icon", "drawable/ic_drawer_country")
            map.set("code", "country")
            map.set("label", s)
            map.set("summary", countryName)
            map.set("update", iNewUpdateCount.toString())
            map.set("accessory", "")
            map.set("class", "")
            drawerAdapter!!.addItem(map)
        }

        run {
            map = HashMap()

            // The area row appears only when there are at least two choices. In tile or earth mode
            // it shows the area marked current == "Y"; otherwise it shows the FILES entry whose
            // layer equals FC. The map is built once and added at most once because of the breaks.
            if (common!!.getFunction("tile") || common!!.getFunction("earth")) {
                val al = appSettings!!.areaList

                if (al.size >= 2) {
                    val iS = al.size
                    var iA = 0
                    while (iA < iS) {
                        if (al.get(iA).get("current") == "Y") {
                            val mapArea = al.get(iA)
                            map.set("icon", "ic_drawer_surface")
                            map.set("code", "area")
                            map.set("label", common!!.getStringByKey("area"))
                            map.set("summary", mapArea.get("tile_name"))
                            map.set("update", "0")
                            map.set("class", "unselected")
                            map.set("type", "disclosure")
                            drawerAdapter!!.addItem(map)
                            break
                        }
                        iA++
                    }
                }
            } else {
                val settings = common!!
                val al = settings.getSurfaceInfos("")
                if (al.size >= 2) {
                    val m: Matcher = compStr.matcher(strFiles)
                    while (m.find()) {
                        val strLayer: String = m.group(1)!!
                        val strLayerName: String = m.group(5)!!
                        val pt2Str = strLayer + strLC + "_([0-9]+)"
                        val pt2 = Pattern.compile(pt2Str)
                        Log.d(tag, java.lang.String.format("initDrawerList pt2_str=%s", pt2Str))
                        // FC defaults to 0, so without a stored value only a layer "0" entry
                        // matches.
                        if (strLayer == fc.toString()) {
                            map.set("icon", "ic_drawer_surface")
                            map.set("code", "area")
                            map.set("label", common!!.getStringByKey("area"))
                            map.set("summary", strLayerName)
                            map.set("update", "0")
                            map.set("class", "unselected")
                            map.set("type", "disclosure")
                            drawerAdapter!!.addItem(map)
                            break
                        }
                    }
                }
            }
        }

        // Example: lang "zh-TW" and lang_a "en" look up "lang_zh_tw" and "lang_en" and join them
        // as "<first>/<second>". An empty lang leaves the summary empty even when lang_a is set.
        var strLanguage = ""
        if (!strLC!!.isEmpty()) {
            val lc = strLC.lowercase(Locale.getDefault())
            strLanguage += common!!.getStringByKey("lang_" + lc.replace("-", "_"))
            if (!strLA!!.isEmpty()) {
                val la = strLA.lowercase(Locale.getDefault())
                strLanguage += "/" + common!!.getStringByKey("lang_" + la.replace("-", "_"))
            }
        }

        val s = resources.getString(R.string.language)
        map = HashMap()
        map.set("type", "disclosure")
        map.set("icon", "drawable/ic_drawer_language")
        map.set("code", "language")
        map.set("label", s)
        map.set("summary", strLanguage)
        map.set("update", "0")
        map.set("accessory", "")
        map.set("class", "")
        drawerAdapter!!.addItem(map)

        if (common!!.getFunction("earth") && common!!.getFunction("tile_offline")) {
            val tf = getTileFragment()
            val s = resources.getString(R.string.offline_maps)
            map = HashMap()
            map.set("type", "disclosure")
            map.set("icon", "drawable/ic_drawer_offline")
            map.set("code", "offline")
            map.set("label", s)
            map.set("summary", "")
            map.set("update", "0")
            map.set("accessory", "")
            // The offline row stays in the list but is marked "invalid" when no tile fragment
            // exists.
            map.set("class", if (tf == null) "invalid" else "")
            drawerAdapter!!.addItem(map)
        }

        map = HashMap()
        map.set("type", "group")
        map.set("label", getResources().getString(R.string.settings_group_system_label))
        map.set("class", "")
        drawerAdapter!!.addItem(map)

        val mArrLabel = resources.getStringArray(R.array.drawer_cds)
        val drawerUpgradeSummary = common!!.getPaidProductName()
        var iUpdateNum = 0
        // Upgrade badge count. Paid users get 0. Otherwise it counts each product_new_N that is
        // true, plus one if paidProductId is non-empty. Example: suffixes 0–2 exist, only
        // product_new_1 is true, no paid id → 1.
        if (common!!.getFunction("upgrade")) {
            var i = 0
            if (!common!!.isProductPaid()) {
                // At most 10 products. Each product_id_suffix_N string needs a matching
                // product_new_N bool, because getBoolean on identifier 0 throws.
                for (iP in 0..9) {
                    val prefix = "product_id_suffix_"
                    val idset = "bool"
                    val idsave = "product_new_"
                    val product_id_suffix: String = prefix + iP
                    val id = resources.getIdentifier(product_id_suffix, "string", this.packageName)
                    // Stops at the first gap. If suffix 2 is missing, suffixes 3–9 are never
                    // checked.
                    if (id == 0) {
                        break
                    }

                    val productIDSuffix = common!!.getStringByKey(product_id_suffix)

                    val is_product_new =
                        resources.getBoolean(
                            resources.getIdentifier(
                                idsave + iP,
                                idset,
                                this.packageName
                            )
                        )

                    if (is_product_new) {
                        i++
                    }
                    Log.d(
                        tag,
                        java.lang.String.format(
                            "initDrawerList i=%d productIDSuffix=%s productNew=%s productUpdateNum=%d",
                            iP,
                            productIDSuffix,
                            if (is_product_new) "Y" else "N",
                            i
                        )
                    )
                }
                if (!common!!.getPaidProductID().isEmpty()) {
                    i++
                }
            }

            iUpdateNum = i
        }

        for (code in mArrLabel) {
            if (!common!!.getFunction(code)) {
                continue
            }

            // Each enabled drawer_cds code needs a string resource with the same name, since
            // getString(0) throws.
            val s = resources.getString(
                resources.getIdentifier(
                    code,
                    "string", packageName
                )
            )
            var drawableName = "drawable/ic_drawer_$code"
            if (resources.getIdentifier(
                    drawableName, "drawable",
                    packageName
                ) == 0
            ) {
                // Missing icons are allowed; the row just gets an empty icon name.
                drawableName = ""
            }

            map = HashMap()
            map.set("icon", drawableName)
            map.set("code", code)
            map.set("label", s)
            map.set("update", "0")
            map.set("class", "")

            // version_info is a non-navigating body row that shows accessory text instead of a
            // summary.
            if (code == "version_info") {
                map.set("type", "body")
                map.set("summary", "")
                map.set("accessory", CommonSurface.getVersionName(this))
            } else if (code == "upgrade") {
                map.set("type", "disclosure")
                map.set("summary", drawerUpgradeSummary)
                map.set("accessory", "")
                map.set("update", "" + iUpdateNum)
            } else {
                map.set("type", "disclosure")
                map.set("summary", "")
                map.set("accessory", "")
            }
            drawerAdapter!!.addItem(map)
        }

        // Developer rows with fixed English labels appear only when debug_mode is true.
        if (resources.getBoolean(R.bool.debug_mode)) {
            map = HashMap()
            map.set("type", "disclosure")
            map.set("icon", "ic_developer_mode")
            map.set("code", "clear_setting")
            map.set("label", "debug: clear all settings")
            map.set("update", "0")
            map.set("accessory", "")
            map.set("class", "")
            drawerAdapter!!.addItem(map)

            map = HashMap()
            map.set("type", "disclosure")
            map.set("icon", "ic_developer_mode")
            map.set("code", "clear_surface_files")
            map.set("label", "debug: remove all maps")
            map.set("update", "0")
            map.set("accessory", "")
            map.set("class", "")
            drawerAdapter!!.addItem(map)
        }

        Log.d(tag, "initDrawerList do notifyDataSetChanged 3")
        (drawerAdapter as BaseAdapter).notifyDataSetChanged()
    }

    /**
     * Shows a rewarded ad for the pending reward_action. If no vendor can show one, it rebuilds
     * the requesting fragment's confirm dialog as an error. A pending action is required: an empty
     * action returns without doing anything.
     */
    override fun showRewardAd() {
        val tag = "MainActivity"

        Log.d(tag, String.format("showRewardAd"))

        closeConfirm()

        val strAction = common!!.loadPf("reward_action", "", "string") as String

        if (strAction.isEmpty()) {
            Log.d(tag, String.format("showRewardAd action is null"))
            return
        }

        // Cleared before showing, so completion can only be set by the ad that is about to play.
        common!!.savePf("reward_play_complete", false, "boolean")

        val adRateRewards = common!!.loadRates("ad_rate_reward")
        val settings = common!!

        Log.d("CommonSurface", String.format("getKeysFromRates rates.size=%d", adRateRewards.size))

        val mKeysReward: MutableList<String?> = ArrayList<String?>()

        // Vendor order: the key from getTopRateKey first, then the remaining keys by rate, highest
        // first, with duplicates skipped. Example: top "b" with rates {a:1, b:5, c:3} gives b, c,
        // a. Every rate value must be non-null, or the comparator throws.
        if (adRateRewards.size > 0) {
            val top = settings.getKeyFromRates(adRateRewards)
            mKeysReward.add(top)
            Log.d("CommonSurface", "getKeysFromRates rates[]=" + top)

            val entries = ArrayList<MutableMap.MutableEntry<String, Int>>(adRateRewards.entries)
            Collections.sort(entries,
                Comparator { a: Map.Entry<String, Int?>, b: Map.Entry<String, Int?> ->
                    b.value!!.compareTo(
                        a.value!!
                    )
                })

            for (e in entries) {
                val key = e.key
                if (mKeysReward.indexOf(key) < 0) {
                    mKeysReward.add(key)
                    Log.d("CommonSurface", "getKeysFromRates rates[]=" + key)
                }
            }
        }

        Log.d(tag, String.format("showRewardAd adVendors.size=%d", mKeysReward.size))

        run {
            for (sVendor in mKeysReward) {
                Log.d(tag, String.format("showRewardAd adVendor=%s", sVendor))

                // Only "admob" is handled. The first admob entry shows the ad and returns, so the
                // error UI below runs only when no handled vendor is listed.
                when (sVendor) {
                    "admob" -> {
                        // rewardedAd must already be loaded here; a null value throws.
                        rewardedAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                Log.d(tag, "showRewardAd onAdDismissedFullScreenContent")
                                rewardedAd = null
                                doRewardAction(strAction)
                                initRewardAds(true)
                            }
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                Log.d(tag, "showRewardAd onAdFailedToShowFullScreenContent " + adError.message)
                                rewardedAd = null
                                getCountryFragment()?.openConfirmErrorPlayRewardAd()
                            }
                        }
                        rewardedAd!!.show(this) { rewardItem ->
                            Log.d(tag, String.format("showRewardAd onUserEarnedReward amount=%d", rewardItem.amount))
                            common!!.savePf("reward_play_complete", true, "boolean")
                        }
                        return
                    }
                }
            }
        }

        Log.d(tag, "rewriteRewardErrorUI")

        val iErrorCode = common!!.getRewardAdStatus()
        // 101: border download, 102: tile download
        when (iErrorCode) {
            // Both branches rebuild the confirm dialog the same way: a new ad is requested, the
            // secondary and extra views are hidden, the title, message and button texts are set,
            // then it is shown. The tile branch reuses the fragment's current confirmMode, while
            // the country fragment always uses its error-play mode.
            102 -> {
                val tileFragment = getTileFragment()
                if (tileFragment != null) {
                    val fragmentTag = tileFragment.logTag
                    Log.d(fragmentTag, "rewriteTileDownloadRewardErrorUI")
                    Log.d(fragmentTag, "openConfirmErrorPlayRewardAd")
                    initRewardAds(true)
                    tileFragment.clearConfirm()
                    tileFragment.initConfirm()
                    tileFragment.confirmSecondaryView!!.visibility = View.GONE
                    tileFragment.confirmPositiveButton!!.setText(R.string.bt_ok)
                    tileFragment.confirmExtraView!!.visibility = View.GONE
                    tileFragment.confirmPositiveButton!!.setOnClickListener { tileFragment.clearConfirm() }
                    tileFragment.confirmTitle!!.setText(R.string.rrw_error_play_ad_title)
                    tileFragment.confirmMessage!!.setText(R.string.rrw_error_play_ad_body)
                    tileFragment.showConfirm(tileFragment.confirmMode)
                }
            }
            101 -> {
                val countryFragment = getCountryFragment()
                if (countryFragment != null) {
                    Log.d("CountryFragment", "rewriteBorderRewardErrorUI")
                    countryFragment.openConfirmErrorPlayRewardAd()
                }
            }
            else -> Log.d(tag, "rewriteRewardErrorUI reward action is not set so done nothing")
        }
    }

    /**
     * Hides the route sheet outright rather than collapsing it. routeSheetBehavior must be set
     * before this is called.
     */
    fun closeBottomSheetRoute() {
        val tag = "MainActivity"

        Log.d(tag, String.format("closeBottomSheetRouteStart"))

        routeSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * 現在地更新終了。
     */
    fun stopLocationUpdates() {
        // State is reset before the flag check, so it is cleared even when no updates were
        // requested; boolFlag must already be non-null here.
        resetLocationState()
        if (!boolFlag!!) {
            Log.d("MainActivity", "stopLocationUpdates updates never requested, no-op.")
            return
        }
        Log.d("MainActivity", "stopLocationUpdates")
        // Removal finishes asynchronously, and because the listener is bound to this activity, it
        // is dropped automatically if the activity stops first.
        fusedLocationClient!!.removeLocationUpdates(locationCallback!!)
            .addOnCompleteListener(this) {
                // Updates are off: a new request may start.
                Log.d("MainActivity", "stopLocationUpdates removed")
                boolFlag = false
            }
    }

    /**
     * コンファームを閉じる。
     */
    fun closeConfirm() {
        Log.d("MainActivity", "closeConfirm")
        confirmLayout!!.visibility = View.INVISIBLE
        // The confirm state is set to 0 only after the layout is hidden.
        common!!.setConfirmStatus(0)
    }

    override fun initRewardAds(bLoad: Boolean) {
        Log.d("MainActivity", "initRewardAds")
        // The state is reset before the asynchronous load; RewardAdLoadCallback reports the
        // outcome later.
        common!!.savePf("reward_ad_status", 0, "int")

        val requestRewaidAdsBuilder: AdRequest.Builder = AdRequest.Builder()
        RewardedAd.load(this, resources.getString(R.string.admob_unit_id_reward),
            requestRewaidAdsBuilder.build(), object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d("MainActivity", "initRewardAds onAdLoaded")
                    rewardedAd = ad
                    common!!.savePf("reward_ad_status", 1, "int")
                }
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d("MainActivity", "initRewardAds onAdFailedToLoad " + loadAdError.message)
                    rewardedAd = null
                }
            })
    }

    /**
     * 画面へ文字列を表示する。
     *
     * @param msg 文字列
     */
    override fun toast(msg: String) {
        // One Toast is reused, so a new message replaces the current text instead of queuing
        // another toast.
        if (toast == null) {
            toast = Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT)
        } else {
            toast!!.setText(msg)
        }
        toast!!.show()
    }

    /**
     * 現在地フラグメントを閉じる。
     */
    override fun closeMyLocationFragment() {
        Log.d("MainActivity", "closeMyLocationFragment")
        // The tag is removed before the pop, so it is cleared even when the fragment is absent or
        // the pop fails.
        common!!.saveTutorialVersion("my_location")
        try {
            if (getMyLocationFragment() != null) {
                // INCLUSIVE pops the named entry as well as everything above it; popBackStack can
                // throw once state is saved, which the catch only logs.
                supportFragmentManager.popBackStack(resources.getString(R.string.fr_my_location_tag), FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        } catch (e: Exception) {
            Log.d("MainActivity", "closeMyLocationFragment cannot access fragments")
        }
    }

    fun initSurface() {
        Log.d("MainActivity", "initSurface")
        val sPreference: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val prefCountriesStr = sPreference.getString("countries_str", "")
        val prefFiles = sPreference.getString("FILES", "")
        val prefTiles = sPreference.getString("TILES", "")
        Log.d(
            "MainActivity",
            String.format(
            "initSurface load preferences countries_str=%s FILES=%s TILES=%s",
            prefCountriesStr, prefFiles, prefTiles)
        )

        // Each check sends the user to the install screen and returns, so the surface and the
        // rating dialog run only when installed, countries are set, FILES or TILES is non-empty,
        // and data is selected.
        if (!common!!.isAgreement()) {
            openInstallFragment()
            return
        }
        // Missing keys read as "" through the defaults above, so they count as not installed;
        // countries "a" with FILES "" and TILES "t" passes.
        if (prefCountriesStr!!.isEmpty() || (prefFiles!!.isEmpty() && prefTiles!!.isEmpty())) {
            openInstallFragment()
            return
        }
        if (common!!.getCurrentCountryInfo() == null) {
            openInstallFragment()
            return
        }
        openSurfaceOrTileFragment()
        //region 評価ダイアログ表示
        if (common!!.getFunction("rate_this_app")) {
            // 表示条件を無視する設定でなければ、各条件を確認する: the dialog must not have been
            // declined, the launch count must reach its threshold, and the days since install
            // and since the last reminder must have passed (a missing date of 0 always passes).
            // Back and outside taps cannot dismiss it, so the user must pick one of the buttons.
            // Nothing is shown while the activity is finishing.
            AppRate.showRateDialogIfMeetsConditions(this)
        }
        //endregion
    }

    /**
     * 読み込みインジケータ (くるくる) の表示切替
     *
     * @param bFlag true:表示 false:非表示
     */
    override fun toggleDisplayLoadingDialog(bFlag: Boolean) {
        Log.d(
            "MainActivity",
            String.format(
            "toggleDisplayLoadingDialog  bFlg=%s",
            if (bFlag) "Y" else "N")
        )
        // With no progress bar nothing changes; INVISIBLE keeps the bar's layout space, unlike
        // GONE.
        try {
            if (bFlag) {
                if (progressBar != null) {
                    progressBar!!.visibility = View.VISIBLE
                }
            } else {
                if (progressBar != null) {
                    progressBar!!.visibility = View.INVISIBLE
                }
            }
        } catch (e: Exception) {
            //do nothing
        }
    }


    //----------------------------------------------------------------------
    // Web API (LoadJson)
    //----------------------------------------------------------------------

    /**
     * Sends a web API request: LoadJson builds the URL from the bundle's script and dataset (and
     * the form values, which carry feedbackInfo's body), HttpAsyncLoader loads it off the main
     * thread, and the parsed reply goes through LoadJson.doAction to the callback of its dataset.
     * A request that gets no reply only hides the loading indicator; the screens waiting on it
     * time out on their own.
     */
    override fun loadHttpJson(bundle: Bundle) {
        val loadJson = LoadJson(this)
        loadJson.dataset = bundle.getString("dataset")
        val url = loadJson.getJsonUrl(bundle)
        val params = loadJson.getJsonParams(bundle)
        val id = nextLoaderId++
        loaderIds.add(id)
        Log.d("MainActivity", String.format("loadHttpJson id=%d dataset=%s", id, loadJson.dataset))

        val manager = LoaderManager.getInstance(this)
        val loader = manager.initLoader(id, bundle, object : LoaderManager.LoaderCallbacks<String> {
            override fun onCreateLoader(loaderId: Int, args: Bundle?): Loader<String> {
                return HttpAsyncLoader(this@MainActivity, url, params)
            }

            override fun onLoadFinished(loader: Loader<String>, body: String?) {
                manager.destroyLoader(id)
                loaderIds.remove(id)
                loadJson.parseJson(body)
                // No reply, or one that is no JSON: there is no dataset to hand it to.
                if (body == null || loadJson.dataset == null) {
                    Log.d("MainActivity", String.format("loadHttpJson id=%d no reply", id))
                    toggleDisplayLoadingDialog(false)
                    return
                }
                loadJson.doAction()
            }

            override fun onLoaderReset(loader: Loader<String>) {
            }
        })
        loader.forceLoad()
    }

    // The loading dialog was cancelled: the requests still loading are dropped.
    override fun onLoaderCanceled() {
        Log.d("MainActivity", "onLoaderCanceled")
        for (id in ArrayList(loaderIds)) {
            LoaderManager.getInstance(this).destroyLoader(id)
        }
        loaderIds.clear()
        toggleDisplayLoadingDialog(false)
    }

    override fun loadStationInfoByPosition(x: Int, y: Int, z: Float) {
        loadSurfacePosition("stationInfoByPosition", x, y, z)
    }

    override fun loadMapInfoByPosition(x: Int, y: Int, z: Float) {
        loadSurfacePosition("mapInfoByPosition", x, y, z)
    }

    override fun loadNextSurfaceInfoByPosition(pos_x: Int, pos_y: Int, z: Float) {
        loadSurfacePosition("nextSurfaceInfoByPosition", pos_x, pos_y, z)
    }

    // Asks what is at point (x, y) of the map shown (FC, version FV) at zoom z.
    fun loadSurfacePosition(dataset: String, x: Int, y: Int, z: Float) {
        Log.d("MainActivity", String.format("loadSurfacePosition dataset=%s x=%d y=%d z=%.2f", dataset, x, y, z))
        val countries = common!!.getCurrentCountryInfo()
        if (countries == null) {
            openInstallFragment()
            return
        }
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val parameter = Bundle()
        parameter.putString("dataset", dataset)
        parameter.putString("script", "station_info.php")
        parameter.putString("px", x.toString())
        parameter.putString("py", y.toString())
        parameter.putString("df", resources.getInteger(R.integer.surface_tap_distance).toString())
        parameter.putString("zm", z.toString())
        parameter.putString("fc", pref.getInt("FC", 0).toString())
        parameter.putString("fv", pref.getInt("FV", 0).toString())
        parameter.putString("cc", countries["country_cd"])
        parameter.putString("lc", pref.getString("lang", resources.getString(R.string.lang_auto)))
        parameter.putString("la", pref.getString("lang_a", resources.getString(R.string.lang_auto)))
        parameter.putString("fs", CommonSurface.getSurfaceFileListStr())
        toggleDisplayLoadingDialog(true)
        loadHttpJson(parameter)
    }

    override fun loadStationListByName(word: String) {
        Log.d("MainActivity", String.format("loadStationListByName word=%s", word))
        val countries = common!!.getCurrentCountryInfo()
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val parameter = Bundle()
        parameter.putString("dataset", if (common!!.getFunction("multi_countries")) "stationListMultiCountriesByName" else "stationListByName")
        parameter.putString("script", "station_info.php")
        parameter.putString("q", word)
        parameter.putString("cc", if (countries != null) countries["country_cd"] else "")
        parameter.putString("lc", pref.getString("lang", resources.getString(R.string.lang_auto)))
        parameter.putString("la", pref.getString("lang_a", resources.getString(R.string.lang_auto)))
        loadHttpJson(parameter)
    }

    override fun loadStationInfoByQueryStation(station_cd: String) {
        loadStationInfoByStation(station_cd, "stationInfoByQueryStation")
    }

    override fun loadStationListByMapLocation(dataset: String, location: Location, zoomLevel: Float) {
        loadMapLocation(dataset, "station_info.php", location, zoomLevel)
    }

    override fun loadSpotListByMapLocation(dataset: String, location: Location, zoomLevel: Float) {
        loadMapLocation(dataset, "spot_info.php", location, zoomLevel)
    }

    // Asks for the stations or spots around the map centre, within the width the zoom level shows
    // (one 256 px tile: 40,075 km at zoom 0, halved per level).
    fun loadMapLocation(dataset: String, script: String, location: Location, zoomLevel: Float) {
        Log.d("MainActivity", String.format("loadMapLocation dataset=%s location=(%.6f,%.6f) zoomLevel=%.2f", dataset, location.latitude, location.longitude, zoomLevel))
        val countries = common!!.getCurrentCountryInfo()
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val parameter = Bundle()
        parameter.putString("dataset", dataset)
        parameter.putString("script", script)
        parameter.putDouble("lon", location.longitude)
        parameter.putDouble("lat", location.latitude)
        parameter.putString("ds", (40075016.0 / Math.pow(2.0, zoomLevel.toDouble())).toInt().toString())
        parameter.putString("zm", zoomLevel.toString())
        parameter.putString("cc", if (countries != null) countries["country_cd"] else "")
        parameter.putString("lc", pref.getString("lang", resources.getString(R.string.lang_auto)))
        parameter.putString("la", pref.getString("lang_a", resources.getString(R.string.lang_auto)))
        parameter.putString("ld", CommonSurface.getLanguageCodeFromLocale())
        parameter.putString("l2", pref.getString("lang_a", ""))
        parameter.putString("rn", resources.getInteger(R.integer.map_marker_row_num).toString())
        loadHttpJson(parameter)
    }

    override fun loadLineInfoByStation(dataset: String, station_cd: String, line_kind: Int, row_start: Int, row_num: Int) {
        Log.d("MainActivity", String.format("loadLineInfoByStation dataset=%s station_cd=%s line_kind=%d row_start=%d row_num=%d", dataset, station_cd, line_kind, row_start, row_num))
        val countries = common!!.getCurrentCountryInfo()
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val parameter = Bundle()
        parameter.putString("dataset", dataset)
        parameter.putString("script", "line_info.php")
        parameter.putString("sc", station_cd)
        parameter.putString("lk", line_kind.toString())
        parameter.putString("zm", "")
        parameter.putString("cc", if (countries != null) countries["country_cd"] else "")
        parameter.putString("lc", pref.getString("lang", resources.getString(R.string.lang_auto)))
        parameter.putString("la", pref.getString("lang_a", resources.getString(R.string.lang_auto)))
        parameter.putString("rs", row_start.toString())
        parameter.putString("rn", row_num.toString())
        parameter.putString("exsv", if (common!!.getFunction("ex_service_ekispert")) "ekispert" else "gplaces")
        loadHttpJson(parameter)
    }

    override fun loadSpotInfoBySpot(dataset: String, photo_cd: String, photo_cd_origin: String, photo_cd_small: String) {
        Log.d("MainActivity", String.format("loadSpotInfoBySpot dataset=%s photo_cd=%s", dataset, photo_cd))
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val parameter = Bundle()
        parameter.putString("dataset", dataset)
        parameter.putString("script", "spot_info.php")
        parameter.putString("sc", photo_cd)
        parameter.putString("pco", photo_cd_origin)
        parameter.putString("pcs", photo_cd_small)
        parameter.putString("lc", pref.getString("lang", resources.getString(R.string.lang_auto)))
        loadHttpJson(parameter)
    }

    // WeatherFragment passes the longitude first.
    override fun loadWeatherInfoByLocation(lon: Double, lat: Double, dataset: String) {
        Log.d("MainActivity", String.format("loadWeatherInfoByLocation dataset=%s location=(%.6f,%.6f)", dataset, lat, lon))
        val countries = common!!.getCurrentCountryInfo()
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val parameter = Bundle()
        parameter.putString("dataset", dataset)
        parameter.putString("script", "weather_info.php")
        parameter.putDouble("lon", lon)
        parameter.putDouble("lat", lat)
        parameter.putString("cc", if (countries != null) countries["country_cd"] else "")
        parameter.putString("lc", pref.getString("lang", resources.getString(R.string.lang_auto)))
        parameter.putString("la", pref.getString("lang_a", resources.getString(R.string.lang_auto)))
        loadHttpJson(parameter)
    }

    override fun loadExPhotoInfoByStation(sStationCd: String, sDataset: String) {
        Log.d("MainActivity", String.format("loadExPhotoInfoByStation station_cd=%s dataset=%s", sStationCd, sDataset))
        val countries = common!!.getCurrentCountryInfo()
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val parameter = Bundle()
        parameter.putString("dataset", sDataset)
        parameter.putString("script", "ex_photo.php")
        parameter.putString("sc", sStationCd)
        parameter.putString("cc", if (countries != null) countries["country_cd"] else "")
        parameter.putString("lc", pref.getString("lang", resources.getString(R.string.lang_auto)))
        parameter.putString("lm", common!!.getCountryMotherLanguage())
        parameter.putString("exsv", "gplaces")
        parameter.putString("rs", "0")
        parameter.putString("rn", resources.getInteger(R.integer.photo_row_num).toString())
        loadHttpJson(parameter)
    }

    override fun loadExSpotHotelInfo(sDatasetname: String, sHotelSpotCd: String) {
        Log.d("MainActivity", String.format("loadExSpotHotelInfo dataset=%s spot_cd=%s", sDatasetname, sHotelSpotCd))
        val countries = common!!.getCurrentCountryInfo()
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val format = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        val parameter = Bundle()
        parameter.putString("dataset", sDatasetname)
        parameter.putString("script", "ex_spot.php")
        parameter.putString("sc", sHotelSpotCd)
        parameter.putString("exsv", "gplaces")
        parameter.putString("ckin", format.format(common!!.getHotelCheckIn()))
        parameter.putString("ckout", format.format(common!!.getHotelCheckOut()))
        parameter.putString("pna", common!!.getHotelAdultPersonNum().toString())
        parameter.putString("pnc", common!!.getHotelChildPersonNum().toString())
        parameter.putString("cc", if (countries != null) countries["country_cd"] else "")
        parameter.putString("lc", pref.getString("lang", resources.getString(R.string.lang_auto)))
        parameter.putString("ld", CommonSurface.getLanguageCodeFromLocale())
        parameter.putString("cur", "")
        toggleDisplayLoadingDialog(true)
        loadHttpJson(parameter)
    }

    override fun loadStopInfoByLine(tag_name: String, line_cd: String, station_cd: String, station_direction: String) {
        Log.d("MainActivity", String.format("loadStopInfoByLine dataset=%s line_cd=%s station_cd=%s dr=%s", tag_name, line_cd, station_cd, station_direction))
        val countries = common!!.getCurrentCountryInfo()
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val parameter = Bundle()
        parameter.putString("dataset", tag_name)
        parameter.putString("script", "line_info.php")
        parameter.putString("lg", line_cd)
        parameter.putString("sc", station_cd)
        parameter.putString("dr", station_direction)
        parameter.putString("cc", if (countries != null) countries["country_cd"] else "")
        parameter.putString("lc", pref.getString("lang", resources.getString(R.string.lang_auto)))
        parameter.putString("la", pref.getString("lang_a", resources.getString(R.string.lang_auto)))
        toggleDisplayLoadingDialog(true)
        loadHttpJson(parameter)
    }

    // StationTrafficFragment passes its dataset first.
    override fun loadStationTrafficList(url: String, station_cd: String) {
        Log.d("MainActivity", String.format("loadStationTrafficList dataset=%s station_cd=%s", url, station_cd))
        val countries = common!!.getCurrentCountryInfo()
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val parameter = Bundle()
        parameter.putString("dataset", url)
        parameter.putString("script", "line_info.php")
        parameter.putString("sc", station_cd)
        parameter.putString("cc", if (countries != null) countries["country_cd"] else "")
        parameter.putString("lc", pref.getString("lang", resources.getString(R.string.lang_auto)))
        parameter.putString("la", pref.getString("lang_a", resources.getString(R.string.lang_auto)))
        parameter.putString("ld", CommonSurface.getLanguageCodeFromLocale())
        toggleDisplayLoadingDialog(true)
        loadHttpJson(parameter)
    }

    override fun loadStationNameByStation(stationCd: String, dataset: String) {
        loadStationInfoByStation(stationCd, dataset)
    }

    override fun loadCountryList(dataset: String) {
        Log.d("MainActivity", String.format("loadCountryList dataset=%s", dataset))
        val parameter = Bundle()
        parameter.putString("dataset", dataset)
        parameter.putString("script", "country_list.php")
        parameter.putString("ld", CommonSurface.getLanguageCodeFromLocale())
        loadHttpJson(parameter)
    }

    // The area screen's surface list: the maps of the current country in the current language.
    override fun loadSurfaceList(photoCredit: String) {
        Log.d("MainActivity", String.format("loadSurfaceList dataset=%s", photoCredit))
        val countries = common!!.getCurrentCountryInfo()
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val parameter = Bundle()
        parameter.putString("dataset", photoCredit)
        parameter.putString("script", "surface_version.php")
        parameter.putString("fc", pref.getInt("FC", 0).toString())
        parameter.putString("cc", if (countries != null) countries["country_cd"] else "")
        parameter.putString("lc", pref.getString("lang", resources.getString(R.string.lang_auto)))
        parameter.putString("ld", CommonSurface.getLanguageCodeFromLocale())
        parameter.putString("ex", resources.getString(R.string.surface_ext))
        loadHttpJson(parameter)
    }

    fun loadFeedbackInfo() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // The feedback carries what the user runs: app version, system, device, languages and map.
        val body = String.format("version=%s os=%s model=%s lang=%s lang_a=%s fc=%d", CommonSurface.getVersionName(this),
            Build.VERSION.RELEASE, Build.MODEL, pref.getString("lang", ""), pref.getString("lang_a", ""), pref.getInt("FC", 0))
        Log.d("MainActivity", String.format("loadFeedbackInfo body=%s", body))
        val parameter = Bundle()
        parameter.putString("dataset", "feedbackInfo")
        parameter.putString("script", "feedback.php")
        parameter.putString("body", body)
        toggleDisplayLoadingDialog(true)
        loadHttpJson(parameter)
    }

    // Counts the topics newer than the last one read (TOPICS_DATETIME) for the drawer's badge. Runs
    // off the main thread.
    fun loadTopicsUpdateNum() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val countries = common!!.getCurrentCountryInfo()
        val url = resources.getString(R.string.web_api_url) + "topics.rss?cc=" + (if (countries != null) countries["country_cd"] else "") +
            "&lc=" + CommonSurface.urlEncode(pref.getString("lang", resources.getString(R.string.def_lang_cd)))
        val topicsDatetime = pref.getInt("TOPICS_DATETIME", 0)
        var iUpdateNum = 0
        try {
            val stream = RssParse.getRss(this, url)
            for (item in RssParse.parse(stream)) {
                val date = item.pubDate
                if (date != null && date.time / 1000 > topicsDatetime) {
                    iUpdateNum++
                }
            }
            stream.close()
        } catch (e: IOException) {
            Log.d("MainActivity", "loadTopicsUpdateNum failed " + e.message)
            return
        }
        Log.d("MainActivity", String.format("loadTopicsUpdateNum iUpdateNum=%d", iUpdateNum))
        runOnUiThread {
            val adapter = drawerAdapter
            if (adapter != null) {
                for (i in 0 until adapter.count) {
                    val item = adapter.getItem(i) as HashMap<String, String>
                    if (item["code"] == "topics") {
                        item["update"] = iUpdateNum.toString()
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------
    // Web API results (LoadJson.doAction)
    //----------------------------------------------------------------------

    // The station tapped on the map: its card opens at the pin; no station there takes the pin away.
    fun loadStationInfoByPositionOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadStationInfoByPositionOnLoad dataset=%s content.size=%d", dataset, content.size))
        toggleDisplayLoadingDialog(false)
        val frSurface = getSurfaceFragment() ?: return
        if (content.size == 0) {
            frSurface.removePlot()
            frSurface.closeStationHandle()
            return
        }
        frSurface.hmStationData = content[0]
        frSurface.openStationHandleFragment()
    }

    // The place at a point of the map, shown on the map screen.
    fun loadMapInfoByPositionOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadMapInfoByPositionOnLoad dataset=%s content.size=%d", dataset, content.size))
        toggleDisplayLoadingDialog(false)
        if (content.size == 0) {
            toast(resources.getString(R.string.mes_no_results))
            return
        }
        val args = Bundle()
        args.putString("dataset", dataset)
        args.putString("lat", content[0]["lat"])
        args.putString("lon", content[0]["lon"])
        args.putString("zm", content[0]["zm"])
        openMapFragment(args, dataset)
    }

    fun loadStationListByNameOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadStationListByNameOnLoad dataset=%s content.size=%d", dataset, content.size))
        val frSearch = getSearchFragment() ?: return
        if (content.size == 0) {
            frSearch.loadStationListFailure(null)
        } else {
            frSearch.dispStationList(content)
        }
    }

    fun loadStationInfoByStationOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadStationInfoByStationOnLoad dataset=%s content.size=%d", dataset, content.size))
        displayStationInfo(content, dataset)
    }

    fun loadStationInfoByCurrentLocationOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadStationInfoByCurrentLocationOnLoad dataset=%s content.size=%d", dataset, content.size))
        when (dataset) {
            "stationInfoByInstallCurrentLocation" -> {
                toggleDisplayLoadingDialog(false)
                // Without a station the install goes on to the country list.
                getInstallFragment()?.loadSurfaceList(content)
            }
            "stationInfoByRouteLocation" -> {
                toggleDisplayLoadingDialog(false)
                if (content.size > 0) {
                    onRouteLocationSuccess(dataset, content)
                } else {
                    toast(resources.getString(R.string.mes_no_location))
                    onRouteLocationFailure(dataset)
                }
            }
            else -> displayStationInfo(content, dataset)
        }
    }

    // Shows the station of content[0] on its map with the pin and the station card: its map and
    // position go to TMP_* (PLOT for the pin), and clearing the screens above the map shows it.
    fun displayStationInfo(content: ArrayList<HashMap<String, String>>, dataset: String) {
        toggleDisplayLoadingDialog(false)
        val station = if (content.size > 0) content[0] else null
        val surfaceCd = station?.get("surface_cd")?.toIntOrNull()
        if (station == null || surfaceCd == null) {
            Log.d("MainActivity", String.format("displayStationInfo dataset=%s no station on a map", dataset))
            toast(resources.getString(R.string.mes_no_results))
            return
        }
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putInt("TMP_FC", surfaceCd)
        editor.putInt("TMP_X", station["posx"]?.toFloatOrNull()?.toInt() ?: 0)
        editor.putInt("TMP_Y", station["posy"]?.toFloatOrNull()?.toInt() ?: 0)
        editor.putFloat("TMP_Z", station["zm"]?.toFloatOrNull() ?: common!!.getSurfaceZoomDefault(this))
        editor.putBoolean("PLOT", true)
        editor.apply()
        Log.d("MainActivity", String.format("displayStationInfo dataset=%s save preferences TMP_FC=%d PLOT=true", dataset, surfaceCd))
        getSurfaceFragment()?.hmStationData = station
        removeBackStackFragments()
    }

    // The station's code at an outside service. Several candidates are offered in a list; the one
    // picked is registered (regExStationByStation).
    fun loadExStationByStationOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadExStationByStationOnLoad dataset=%s content.size=%d", dataset, content.size))
        exStationList = content
        if (dataset == "regExStationByStation" || content.size < 2) {
            return
        }
        val items = ArrayList<String>()
        for (row in content) {
            items.add(row["ex_station_name"] ?: "")
        }
        val args = Bundle()
        args.putString("title", content[0]["station_name"])
        args.putStringArray("items", items.toTypedArray())
        args.putString("negative", resources.getString(R.string.bt_cancel))
        openDialogFragment(args, resources.getString(R.string.ex_station_list_dialog))
    }

    // The place on the next map, past the edge of this one.
    fun loadNextSurfaceInfoByPositionOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadNextSurfaceInfoByPositionOnLoad dataset=%s content.size=%d", dataset, content.size))
        toggleDisplayLoadingDialog(false)
        val next = if (content.size > 0) content[0] else null
        val surfaceCd = next?.get("surface_cd")?.toIntOrNull() ?: return
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putInt("TMP_FC", surfaceCd)
        editor.putInt("TMP_X", next["posx"]?.toFloatOrNull()?.toInt() ?: 0)
        editor.putInt("TMP_Y", next["posy"]?.toFloatOrNull()?.toInt() ?: 0)
        editor.putFloat("TMP_Z", next["zm"]?.toFloatOrNull() ?: common!!.getSurfaceZoomDefault(this))
        editor.putBoolean("PLOT", false)
        editor.apply()
        displaySurfaceView(dataset)
    }

    fun loadStationListByMapLocationOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadStationListByMapLocationOnLoad dataset=%s content.size=%d", dataset, content.size))
        if (dataset == "stationListByMapLocation") {
            getMapFragment()?.setMarker(content, dataset)
        } else {
            getStationMapFragment()?.setMarker(content, dataset)
        }
    }

    fun loadSpotListByMapLocationOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadSpotListByMapLocationOnLoad dataset=%s content.size=%d", dataset, content.size))
        if (dataset == "spotListByMapLocation") {
            getMapFragment()?.setMarker(content, dataset)
        } else {
            getStationMapFragment()?.setMarker(content, dataset)
        }
    }

    fun loadStopInfoByLineOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadStopInfoByLineOnLoad dataset=%s content.size=%d", dataset, content.size))
        toggleDisplayLoadingDialog(false)
        val frStopInner = getStopInnerFragment() ?: return
        if (content.size == 0) {
            frStopInner.loadStopContentFailure()
        } else {
            frStopInner.setStopContent(content)
        }
    }

    // lineInfoByLine is the stop screen's title, lineUrlByLine the line status page.
    fun loadLineInfoByLineOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadLineInfoByLineOnLoad dataset=%s content.size=%d", dataset, content.size))
        toggleDisplayLoadingDialog(false)
        if (dataset == "lineUrlByLine") {
            val frLineTraffic = getLineTrafficFragment() ?: return
            if (content.size == 0) frLineTraffic.loadLineInfoFailure(dataset) else frLineTraffic.loadLineInfoOnLoad(content, dataset)
        } else {
            val frStop = getStopFragment() ?: return
            if (content.size == 0) frStop.loadLineInfoFailure(dataset) else frStop.loadLineInfoOnLoad(content, dataset)
        }
    }

    // The newest map list is saved; the maps that changed are then downloaded.
    fun loadSurfaceListOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadSurfaceListOnLoad dataset=%s content.size=%d", dataset, content.size))
        if (content.size == 0) {
            if (dataset == "updateSurfaceAll") {
                toast(resources.getString(R.string.mes_surface_list_failure))
            }
            return
        }
        common!!.saveSurfaceList(content, false)
        checkDownloadStatus(dataset)
    }

    fun loadExPhotoInfoByStationOnLoaded(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadExPhotoInfoByStationOnLoaded dataset=%s content.size=%d", dataset, content.size))
        toggleDisplayLoadingDialog(false)
        if (content.size == 0) {
            onExPhotoInfoLoadFailed(dataset)
            return
        }
        if (dataset == "exPhotoPagerByStation") {
            getPhotoPagerFragment()?.setPhotoPagerInfo(content, dataset)
        }
    }

    fun loadWeatherInfoByLocationOnLoaded(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadWeatherInfoByLocationOnLoaded dataset=%s content.size=%d", dataset, content.size))
        val frWeather = getStationContentFragment()?.frWeather ?: return
        if (content.size == 0) {
            frWeather.loadWeatherInfoFailure(dataset)
        } else {
            frWeather.setWeatherInfo(content, dataset)
        }
    }

    fun loadExSpotHotelInfoOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadExSpotHotelInfoOnLoad dataset=%s content.size=%d", dataset, content.size))
        toggleDisplayLoadingDialog(false)
        getStationMapFragment()?.loadExSpotHotelInfoOnLoad(content, dataset)
    }

    // The transit routes between the route's stations, listed in the route area.
    fun loadTransitOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadTransitOnLoad dataset=%s content.size=%d", dataset, content.size))
        toggleDisplayLoadingDialog(false)
        getRouteSearchFragment()?.toggleEnabledRouteResultButton(true)
        clearStationContentFragment()
        clearStationHandleFragment()
        val tag = resources.getString(R.string.fr_transit_result_tag)
        val args = Bundle()
        args.putString("dataset", dataset)
        args.putSerializable("transit", content)
        val fragment = TransitResultFragment()
        fragment.arguments = args
        val transaction = supportFragmentManager.beginTransaction()
        transaction.addToBackStack(tag)
        val slide = Slide()
        slide.slideEdge = Gravity.BOTTOM
        fragment.enterTransition = slide
        fragment.returnTransition = slide
        transaction.replace(R.id.activity_common_route_container, fragment, tag)
        transaction.commit()
    }

    // The country list is kept; a map waiting in DOWNLOADS is then downloaded.
    fun loadCountryListOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadCountryListOnLoad dataset=%s content.size=%d", dataset, content.size))
        if (content.size > 0) {
            common!!.saveCountryList(dataset, content)
            initDrawerList()
        }
        if (dataset == "downloadCountryList") {
            checkDownloadStatus(dataset)
        }
    }

    fun loadStationTrafficListOnLoad(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("loadStationTrafficListOnLoad dataset=%s content.size=%d", dataset, content.size))
        toggleDisplayLoadingDialog(false)
        val frStationTraffic = getStationTrafficFragment() ?: return
        if (content.size == 0) {
            frStationTraffic.loadStationTrafficListFailure(dataset)
        } else {
            frStationTraffic.loadStationTrafficListOnLoad(dataset, content)
        }
    }

    fun sendFeedbackInfoOnLoaded(content: ArrayList<HashMap<String, String>>, dataset: String) {
        Log.d("MainActivity", String.format("sendFeedbackInfoOnLoaded dataset=%s content.size=%d", dataset, content.size))
        toggleDisplayLoadingDialog(false)
        toast(resources.getString(if (content.size > 0) R.string.mes_feedback_sent else R.string.mes_feedback_failure))
    }

    //----------------------------------------------------------------------
    // Screens
    //----------------------------------------------------------------------

    // The map shown again after the screens above it were cleared.
    fun resumeFragments() {
        Log.d("MainActivity", "resumeFragments")
        displaySurfaceView("resumeSurface")
    }

    // Shows the map again; false when there is no map screen to show it.
    fun displaySurface(dataset: String): Boolean {
        val frSurface = getSurfaceFragment()
        Log.d("MainActivity", String.format("displaySurface dataset=%s frSurface is %s", dataset, if (frSurface != null) "existing" else "not existing"))
        if (frSurface == null) {
            return false
        }
        frSurface.displaySurfaceView(dataset)
        return true
    }

    // Without a map screen the start is gone through again (install check, then the map).
    fun displayLocationInformation(): Boolean {
        Log.d("MainActivity", "displayLocationInformation")
        initSurface()
        return true
    }

    // A new map screen in place of the shown one.
    fun reopenSurface() {
        Log.d("MainActivity", "reopenSurface")
        val frSurface = getSurfaceFragment()
        if (frSurface != null) {
            supportFragmentManager.beginTransaction().remove(frSurface).commitNow()
        }
        openSurfaceOrTileFragment()
    }

    // A location request has ended: its timeout timer is not needed any more.
    fun resetLocationState() {
        if (locationTimer != null) {
            Log.d("MainActivity", "resetLocationState location timer cancel")
            locationTimer!!.cancel()
            locationTimer!!.purge()
            locationTimer = null
        }
    }

    // The station card floats over the map (status 1) just above the map's banner; over other
    // screens it is hidden. The route area shows while it holds a route, over the whole height
    // when ROUTE_RESIZE is on.
    override fun toggleLayoutFloat() {
        val iFloat = getLayoutFloatStatus()
        Log.d("MainActivity", String.format("toggleLayoutFloat iFloat=%d", iFloat))
        val layoutFloat = findViewById<LinearLayout>(R.id.layout_float) ?: return
        layoutFloat.visibility = if (iFloat == 1) View.VISIBLE else View.GONE
        val floatParams = layoutFloat.layoutParams as ViewGroup.MarginLayoutParams
        floatParams.bottomMargin = getSurfaceFragment()?.adHeight ?: (getMapFragment()?.adHeight ?: 0)
        layoutFloat.layoutParams = floatParams

        val llLayoutRoute = findViewById<LinearLayout>(R.id.llLayoutRoute)
        llLayoutRoute.visibility = if (routeCount > 0) View.VISIBLE else View.GONE
        val routeParams = llLayoutRoute.layoutParams
        routeParams.height = if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ROUTE_RESIZE", false)) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        llLayoutRoute.layoutParams = routeParams
    }

    fun getMapFragment(): MapFragment? {
        val fragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.fr_map_tag)) as MapFragment?
        Log.d("MainActivity", String.format("getMapFragment MapFragment is %s", if (fragment != null) "existing" else "not existing"))
        return fragment
    }

    override fun openMapFragment(args: Bundle, dataset: String) {
        Log.d("MainActivity", String.format("openMapFragment dataset=%s", dataset))
        val tag = resources.getString(R.string.fr_map_tag)
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = MapFragment()
        fragment.arguments = args
        transaction.addToBackStack(tag)
        transaction.replace(R.id.activity_common_container, fragment, tag)
        transaction.commit()
    }

    override fun openStationContentFragment(args: Bundle) {
        Log.d("MainActivity", "openStationContentFragment")
        val tag = resources.getString(R.string.fr_station_content_tag)
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = StationContentFragment()
        fragment.arguments = args
        transaction.addToBackStack(tag)
        val slideLeft = Slide()
        slideLeft.slideEdge = Gravity.LEFT
        val slideRight = Slide()
        slideRight.slideEdge = Gravity.RIGHT
        fragment.enterTransition = slideRight
        fragment.exitTransition = slideLeft
        fragment.returnTransition = slideRight
        fragment.reenterTransition = slideLeft
        transaction.replace(R.id.activity_common_container, fragment, tag)
        transaction.commit()
    }

    override fun setStationContentViewPagerPosition(data: String) {
        Log.d("MainActivity", String.format("setStationContentViewPagerPosition data=%s", data))
        getStationContentFragment()?.setViewPagerPosition(data)
    }

    // The photos of the station: the photo tab of its content screen.
    override fun openPhotoPagerFragment(bundle: Bundle) {
        val frStationContent = getStationContentFragment()
        if (frStationContent != null) {
            frStationContent.setViewPagerPosition("photo")
        } else {
            openStationContentFragment(bundle)
        }
    }

    override fun openStopFragment(args: Bundle) {
        openStopFragment(args.getString("line_cd")!!, args.getString("line_name") ?: "", args.getString("station_cd") ?: "")
    }

    override fun openTransitContentFragment(position: Int, alTransitResult: ArrayList<HashMap<String, String>>) {
        Log.d("MainActivity", String.format("openTransitContentFragment position=%d", position))
        val tag = resources.getString(R.string.fr_transit_content_tag)
        val args = Bundle()
        args.putSerializable("transit", alTransitResult)
        args.putInt("index", position)
        val fragment = TransitContentFragment()
        fragment.arguments = args
        val transaction = supportFragmentManager.beginTransaction()
        transaction.addToBackStack(tag)
        val slideLeft = Slide()
        slideLeft.slideEdge = Gravity.LEFT
        val slideRight = Slide()
        slideRight.slideEdge = Gravity.RIGHT
        fragment.enterTransition = slideRight
        fragment.exitTransition = slideLeft
        fragment.returnTransition = slideRight
        fragment.reenterTransition = slideLeft
        transaction.replace(R.id.activity_common_route_container, fragment, tag)
        transaction.commit()
    }

    override fun openWebFragment(url: String, title: String) {
        Log.d("MainActivity", String.format("openWebFragment url=%s title=%s", url, title))
        val bundle = Bundle()
        bundle.putString("tag", "")
        bundle.putString("title", title)
        bundle.putString("url", url)
        val tag = resources.getString(R.string.fr_web_tag)
        val transaction = supportFragmentManager.beginTransaction()
        val frWeb = supportFragmentManager.findFragmentByTag(tag)
        if (frWeb != null) {
            transaction.remove(frWeb)
        }
        val webFragment = WebFragment()
        webFragment.arguments = bundle
        transaction.addToBackStack(tag)
        transaction.replace(R.id.content_main, webFragment, tag)
        transaction.commit()
    }

    // The route search screen asks for the routes saved in ROUTE ("code|name#").
    override fun resumeRouteSearchFragment() {
        val sRoute = PreferenceManager.getDefaultSharedPreferences(this).getString("ROUTE", "")!!
        Log.d("MainActivity", String.format("resumeRouteSearchFragment load preferences ROUTE=%s", sRoute))
        for (entry in sRoute.split("#")) {
            val fields = entry.split("|")
            if (fields.size >= 2 && fields[0].isNotEmpty()) {
                addRoute(Route(fields[0], fields[1]), true)
            }
        }
        postLayoutUpdate()
    }

    override fun setRouteOption(sRouteSort: String, sRouteOption: String) {
        val sRouteId = if (common!!.getFunction("ex_service_ekispert")) "EKISPERT" else "GPLACES"
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putString("ROUTE_SORT_$sRouteId", sRouteSort)
        editor.putString("ROUTE_OPTION_$sRouteId", sRouteOption)
        editor.apply()
        Log.d("MainActivity", String.format("setRouteOption save preferences ROUTE_SORT_%s=%s ROUTE_OPTION_%s=%s", sRouteId, sRouteSort, sRouteId, sRouteOption))
        getRouteSearchFragment()?.displayRouteOption()
    }

    // The area list's choice: that map, at its centre.
    override fun onSelectSurfaceList(selectedIndex: Int) {
        val surfaceInfos = common!!.getSurfaceInfos("")
        Log.d("MainActivity", String.format("onSelectSurfaceList selectedIndex=%d surfaces=%d", selectedIndex, surfaceInfos.size))
        if (selectedIndex < 0 || selectedIndex >= surfaceInfos.size) {
            return
        }
        val surface = surfaceInfos[selectedIndex]
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putInt("TMP_FC", surface["surface_cd"]!!.toInt())
        editor.putInt("TMP_X", surface["pos_x"]!!.toInt())
        editor.putInt("TMP_Y", surface["pos_y"]!!.toInt())
        editor.putFloat("TMP_Z", common!!.getSurfaceZoomDefault(this))
        editor.putBoolean("PLOT", false)
        editor.apply()
        clearRoutes()
        removeBackStackFragments()
    }

    // A radio row of a list was chosen: the screen that owns the list (by its tag) takes it.
    override fun setSelectedIndex(position: Int, tag: String) {
        Log.d("MainActivity", String.format("setSelectedIndex position=%d tag=%s", position, tag))
        when (tag) {
            "language_lang", "language_lang_a" -> getLanguageFragment()?.onSelectList(position, tag)
            "area" -> getAreaFragment()?.onSelectList(position, tag)
            "country" -> getCountryFragment()?.onSelectList(position, tag)
        }
    }

    override fun toggleToolbarItemDoneEnabled(enabled: Boolean) {
        Log.d("MainActivity", String.format("toggleToolbarItemDoneEnabled enabled=%s", if (enabled) "Y" else "N"))
        doneMenuItem?.isEnabled = enabled
    }

    // The notice after a country changed through a reward.
    override fun openConfirmBorderEnd() {
        Log.d("MainActivity", "openConfirmBorderEnd")
        closeConfirm()
        initConfirmView()
        leftButton!!.visibility = View.GONE
        rightButton!!.setText(R.string.bt_ok)
        rightButton!!.setOnClickListener { closeConfirm() }
        confirmTitleView!!.setText(R.string.tutorial_title_border_end)
        confirmMessageView!!.setText(R.string.tutorial_body_border_end)
        openConfirm(12)
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        Log.d("MainActivity", String.format("onQueryTextSubmit query=%s", query))
        // The search already runs as the text changes; submitting only closes the keyboard.
        searchView?.clearFocus()
        return true
    }

    override fun getTwitterLogin(): Boolean {
        return common!!.getFunction("twitter")
    }

    //----------------------------------------------------------------------
    // Map files
    //----------------------------------------------------------------------

    /**
     * The downloaded map file is checked against the size in DOWNLOADS
     * ("file|name|attr|x|y|bytes|tmpX|tmpY|tmpZ#") and put in place of its temporary name; the older
     * versions of that map are deleted, DOWNLOADS is cleared and the map is shown.
     */
    override fun downloadSurfaceFileFinished(outputFile: File, dataset: String) {
        Log.d("MainActivity", String.format("downloadSurfaceFileFinished dataset=%s file=%s size=%d", dataset, outputFile.name, outputFile.length()))
        fileDownloadTask = null
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val fields = pref.getString("DOWNLOADS", "")!!.split("|")
        if (fields.size < 6 || outputFile.length() != fields[5].toLongOrNull() || !outputFile.renameTo(File(filesDir, fields[0]))) {
            Log.d("MainActivity", "downloadSurfaceFileFinished file is not complete")
            downloadSurfaceFileCanceled(outputFile, dataset)
            return
        }
        val matcher = SURFACE_FILE_PATTERN.matcher(fields[0])
        if (matcher.find()) {
            val prefix = matcher.group(1) + matcher.group(2) + "_"
            for (file in fileList()) {
                if (file.startsWith(prefix) && file != fields[0] && SURFACE_FILE_PATTERN.matcher(file).find()) {
                    deleteFile(file)
                    Log.d("MainActivity", String.format("downloadSurfaceFileFinished delete old file(%s)", file))
                }
            }
        }
        val editor = pref.edit()
        editor.putString("DOWNLOADS", "")
        // An entry from the map screen ends with the position it reserved for the map (the
        // current map stayed shown while it downloaded): that map is shown now.
        if (fields.size >= 9) {
            editor.putInt("TMP_FC", fields[0].takeWhile { it.isDigit() }.toInt())
            editor.putInt("TMP_X", fields[6].toInt())
            editor.putInt("TMP_Y", fields[7].toInt())
            editor.putFloat("TMP_Z", fields[8].substringBefore("#").toFloat())
        }
        editor.apply()
        Log.d("MainActivity", "downloadSurfaceFileFinished save preferences DOWNLOADS=")
        displaySurfaceView(dataset)
    }

    //----------------------------------------------------------------------
    // Billing
    //----------------------------------------------------------------------

    // The products' details (subscriptions and in-app products) for the upgrade screen.
    override fun loadProductsInfo() {
        Log.d("MainActivity", "loadProductsInfo")
        val client = billingClient ?: return
        val details = ArrayList<SkuDetails>()
        val types = ArrayList<Pair<String, ArrayList<String>?>>()
        types.add(Pair("subs", lineList))
        types.add(Pair("inapp", historyList))
        var iPending = types.size
        for (type in types) {
            val params = SkuDetailsParams.newBuilder().setSkusList(type.second ?: ArrayList()).setType(type.first).build()
            client.querySkuDetailsAsync(params) { billingResult, list ->
                Log.d("MainActivity", String.format("loadProductsInfo type=%s message=%s", type.first, responseCodeName(billingResult.responseCode)))
                if (billingResult.responseCode == 0 && list != null) {
                    details.addAll(list)
                }
                iPending--
                if (iPending == 0) {
                    listSkuDetails = details
                    getUpgradeFragment()?.loadProductsInfo()
                }
            }
        }
    }

    override fun purchaseProduct(productID: String) {
        Log.d("MainActivity", String.format("purchaseProduct productID=%s", productID))
        val skuDetails = listSkuDetails?.firstOrNull { it.sku == productID }
        if (billingClient == null || skuDetails == null) {
            getUpgradeFragment()?.purchaseProductFailure(common!!.getStringByKey("error"), common!!.getStringByKey("mes_upgrade_purchase_failure"))
            return
        }
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // The result comes to onPurchasesUpdated.
        billingClient!!.launchBillingFlow(this, params)
    }

    // The purchases the store holds for this account, subscriptions and in-app products.
    override fun restoreProduct() {
        Log.d("MainActivity", "restoreProduct")
        val client = billingClient ?: return
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build()) { subsResult, subs ->
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build()) { inappResult, inapps ->
                val purchases = ArrayList<Purchase>(subs)
                purchases.addAll(inapps)
                billingListener(if (subsResult.responseCode != 0) subsResult else inappResult, purchases, true)
            }
        }
    }

    // A paid passport (in-app product) is used up, which ends it.
    override fun checkConsumableProduct() {
        val paidProductID = common!!.getPaidProductID()
        Log.d("MainActivity", String.format("checkConsumableProduct paidProductID=%s", paidProductID))
        val client = billingClient
        if (client == null) {
            consumeProductFailure()
            return
        }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build()) { billingResult, purchases ->
            val purchase = purchases.firstOrNull { it.products.contains(paidProductID) }
            if (billingResult.responseCode == 0 && purchase != null) {
                consumePurchase(purchase)
            } else {
                consumeProductFailure()
            }
        }
    }

    /**
     * The purchases found: each one paid is saved (an unacknowledged one is acknowledged first). An
     * open upgrade screen is told of a paid one (a purchase or restore completed); on a restore it
     * is also told when none was found.
     */
    fun billingListener(billingResult: BillingResult, purchases: List<Purchase>, bRestore: Boolean) {
        Log.d("MainActivity", String.format("billingListener message=%s purchases=%d bRestore=%s", responseCodeName(billingResult.responseCode), purchases.size, if (bRestore) "Y" else "N"))
        var bPurchased = false
        if (billingResult.responseCode == 0) {
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    saveProductPaid(purchase)
                    if (!purchase.isAcknowledged) {
                        handlePurchase(purchase)
                    }
                    bPurchased = true
                }
            }
        }
        initDrawerList()
        val fragment = getUpgradeFragment()
        if (bPurchased) {
            fragment?.purchaseProductSuccess(common!!.getStringByKey("information"), common!!.getStringByKey("mes_upgrade_success"))
        } else if (bRestore) {
            fragment?.purchaseProductFailure(common!!.getStringByKey("error"), common!!.getStringByKey("mes_upgrade_restore_disabled"))
        }
    }

    //----------------------------------------------------------------------
    // Helpers shared by several places
    //----------------------------------------------------------------------

    private fun bottomSheetCallback(sheet: String): BottomSheetBehavior.BottomSheetCallback {
        return object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                Log.d("MainActivity", String.format("onStateChanged sheet=%s newState=%d", sheet, newState))
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        }
    }

    // Buttons of the confirm panel: 0/1 ad, 2/3 country, 4/5 background location (left/right).
    private fun confirmClickListener(code: Int): View.OnClickListener {
        return View.OnClickListener {
            Log.d("MainActivity", String.format("onClickConfirm code=%d", code))
            closeConfirm()
            when (code) {
                3 -> openCountryFragment("", HashMap())
                4 -> startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
        }
    }

    // After the rewarded ad: the action it was shown for ("border": the country change), only when
    // the reward was earned.
    fun doRewardAction(strAction: String) {
        val bComplete = common!!.loadPf("reward_play_complete", false, "boolean") as Boolean
        Log.d("MainActivity", String.format("doRewardAction action=%s complete=%s", strAction, if (bComplete) "Y" else "N"))
        if (!bComplete) {
            return
        }
        common!!.savePf("reward_action", "", "string")
        if (strAction == "border") {
            getCountryFragment()?.doBorderRewardAction(strAction)
        }
    }

}
