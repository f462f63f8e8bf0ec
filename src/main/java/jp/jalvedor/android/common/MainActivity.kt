package jp.jalvedor.android.common

import dialogs.DialogRetryListener

import panels.PanelResultListener
import core.AppSettings
import core.BillingManager
import storage.OfflineTileStore
import android.app.AlertDialog
import android.location.Location
import android.net.ConnectivityManager
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.X_2
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics

import base.BaseActivity
import java.io.Serializable
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.regex.Pattern

import widget.ToolbarMenuListener

import download.AsyncFileDownload
import download.DownloadProgressListener
import download.DownloadCompleteListener

import sheets.SheetCollapseCallback

import fragments.FragmentScrollListener
import fragments.FragmentStopListener
import fragments.FragmentDestroyListener
import fragments.FragmentLoadListener
import fragments.FragmentCloseListener
import fragments.FragmentErrorListener
import fragments.FragmentDetachListener
import fragments.FragmentCreateListener
import fragments.FragmentAttachListener

import pages.PageFilterCallback
import pages.PageEditCallback
import pages.PageAddCallback
import pages.PageSortCallback
import pages.PageCollapseCallback
import pages.PageExpandCallback
import pages.PageSaveCallback
import pages.PageDeleteCallback
import pages.PageCopyCallback
import pages.PagePasteCallback
import pages.PageShareCallback
import pages.PageJumpCallback
import pages.PageLastCallback
import pages.PageOpenCallback
import pages.PageCloseCallback
import pages.PageRefreshCallback

import menus.MenuEditListener

import events.EventUpdateListener

import listeners.AreaSelectListener
import listeners.CategorySelectListener
import listeners.CompanySelectListener
import listeners.StationSelectListener
import listeners.BusStopSelectListener
import listeners.CarSelectListener
import listeners.DestinationSelectListener
import listeners.DateSelectListener
import listeners.RouteSelectListener
import listeners.PlatformSelectListener
import listeners.ExitSelectListener
import listeners.LineSelectListener
import listeners.TrainSelectListener
import listeners.TimeSelectListener

import util.LogHelper

class MainActivity : BaseActivity(), DownloadCompleteListener, DownloadProgressListener, AdapterView.OnItemClickListener, ToolbarMenuListener, StationSelectListener,
    LineSelectListener, RouteSelectListener, ExitSelectListener, BusStopSelectListener, AreaSelectListener, CompanySelectListener, listeners.DirectionSelectListener, DestinationSelectListener, TrainSelectListener,
    CarSelectListener, PlatformSelectListener, TimeSelectListener, DateSelectListener, CategorySelectListener, menus.MenuOpenListener, menus.MenuCloseListener, menus.MenuItemListener, menus.MenuSortListener, menus.MenuFilterListener,
    MenuEditListener, sheets.SheetOpenCallback, sheets.SheetCloseCallback, sheets.SheetExpandCallback, SheetCollapseCallback, sheets.SheetSlideCallback, sheets.SheetStateCallback, sheets.SheetContentCallback, sheets.SheetHeaderCallback,
    panels.PanelShowListener, panels.PanelHideListener, panels.PanelTapListener, panels.PanelScrollListener, panels.PanelResizeListener, PanelResultListener,
    events.EventCreateListener, EventUpdateListener, events.EventRemoveListener, events.EventNotifyListener, events.EventReminderListener, events.EventListLoadListener,
    services.ServiceStartCallback, services.ServiceStopCallback, services.ServiceResultCallback,
    download.DownloadErrorListener,
    X_2, Serializable, download.DownloadCancelListener,
    screens.ScreenOpenListener,
    tasks.TaskStartListener, tasks.TaskFinishListener,
    handlers.AgreementHandler,
    handlers.PermissionHandler,
    handlers.ConsentHandler,
    PageOpenCallback,
    PageCloseCallback,
    pages.PageNextCallback, pages.PagePreviousCallback, pages.PageFirstCallback,
    PageLastCallback, PageJumpCallback,
    pages.PageLoadCallback,
    PageRefreshCallback,
    pages.PageSelectCallback, pages.PageSwipeCallback, pages.PageScrollCallback, pages.PageResizeCallback, pages.PageErrorCallback, pages.PageEmptyCallback,
    PageCopyCallback, PagePasteCallback, PageSaveCallback, PageShareCallback,
    PageDeleteCallback,
    PageEditCallback,
    PageAddCallback, PageSortCallback,
    PageFilterCallback, PageExpandCallback, PageCollapseCallback,
    screens.ScreenCloseListener,
    screens.ScreenBackListener, screens.ScreenForwardListener, screens.ScreenReloadListener, screens.ScreenResumeListener, screens.ScreenPauseListener, screens.ScreenResultListener, screens.ScreenErrorListener,
    screens.ScreenLoadListener, screens.ScreenReadyListener, screens.ScreenTitleListener,
    FragmentAttachListener, FragmentDetachListener, FragmentCreateListener,
    FragmentDestroyListener,
    fragments.FragmentStartListener,
    FragmentStopListener,
    fragments.FragmentResumeListener, fragments.FragmentPauseListener, fragments.FragmentShowListener,
    fragments.FragmentHideListener,
    fragments.FragmentReplaceListener,
    fragments.FragmentAddListener, fragments.FragmentRemoveListener, fragments.FragmentBackListener,
    fragments.FragmentOutcomeListener,
    FragmentCloseListener,
    fragments.FragmentOpenListener, fragments.FragmentReloadListener,
    FragmentErrorListener,
    FragmentLoadListener,
    fragments.FragmentReadyListener,
    views.ViewClickListener, views.ViewLongClickListener, views.ViewTouchListener, views.ViewFocusListener, views.ViewLayoutListener, views.ViewDrawListener, views.ViewScrollListener, views.ViewSizeListener, views.ViewVisibilityListener, views.ViewAnimationListener, views.ViewTextListener,
    core.BillingStateListener,
    core.PurchaseListener,
    drawer.DrawerItemListener,
    pages.PageMoveCallback,
    pages.PageResultCallback,
    menus.MenuDeleteListener,
    menus.MenuAddListener,
    tasks.TaskFailListener,
    screens.ScreenToolbarListener,
    fragments.FragmentTitleListener, fragments.FragmentMenuListener, FragmentScrollListener, fragments.FragmentSelectListener, fragments.FragmentConfirmListener, fragments.FragmentCancelListener, fragments.FragmentUpdateListener, fragments.FragmentClearListener, fragments.FragmentSaveListener, fragments.FragmentDeleteListener, fragments.FragmentShareListener,
    screens.ScreenScrollListener, screens.ScreenTabListener, screens.ScreenPageListener, screens.ScreenZoomListener, screens.ScreenRotateListener,
    dialogs.DialogPositiveListener, dialogs.DialogNegativeListener, dialogs.DialogNeutralListener, dialogs.DialogShowListener, dialogs.DialogDismissListener, dialogs.DialogCancelListener, dialogs.DialogKeyListener, dialogs.DialogItemListener, dialogs.DialogChoiceListener, dialogs.DialogMultiChoiceListener, dialogs.DialogInputListener, dialogs.DialogDateListener, dialogs.DialogTimeListener, dialogs.DialogColorListener, dialogs.DialogRatingListener,
    dialogs.DialogAgreeListener, dialogs.DialogDeclineListener, DialogRetryListener, dialogs.DialogLaterListener, dialogs.DialogNeverListener, dialogs.DialogOpenListener, dialogs.DialogCloseListener, dialogs.DialogSelectListener, dialogs.DialogConfirmListener,
    screens.ScreenLinkListener, screens.ScreenSearchListener, screens.ScreenShareListener, screens.ScreenPrintListener, menus.MenuShareListener, menus.MenuRefreshListener, dialogs.DialogCheckListener, dialogs.DialogUncheckListener, dialogs.DialogLinkListener, dialogs.DialogHelpListener, dialogs.DialogInfoListener, dialogs.DialogWarningListener {

    // Reading any lateinit field before assignment throws UninitializedPropertyAccessException, so
    // each must be set during setup before use.
    lateinit var contentLayout: LinearLayout
    lateinit var footerLayout: LinearLayout
    lateinit var contentLayout2: LinearLayout
    lateinit var buttonLayout: LinearLayout
    lateinit var confirmLayout: LinearLayout
    lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    lateinit var bottomSheetBehavior2: BottomSheetBehavior<View>
    lateinit var bottomSheetBehavior3: BottomSheetBehavior<View>
    lateinit var headerText: TextView
    lateinit var addressView: TextView
    lateinit var statusText: TextView
    lateinit var confirmTitleView: TextView
    lateinit var confirmMessageView: TextView
    lateinit var confirmButton: Button
    lateinit var cancelButton: Button
    lateinit var headerText2: TextView
    lateinit var bottomBarLayout: LinearLayout
    lateinit var menuButton: ImageButton
    lateinit var button: Button
    lateinit var actionButton: Button
    lateinit var progressBar: ProgressBar
    lateinit var firewallDescription: TextView
    lateinit var actionButton2: Button
    lateinit var confirmLayout2: LinearLayout
    lateinit var containerLayout: LinearLayout
    lateinit var iconView: ImageView
    lateinit var logoView: ImageView
    lateinit var contentView: View
    lateinit var contentFrame: FrameLayout
    lateinit var locationRequest: LocationRequest
    lateinit var locationSettingsRequest: LocationSettingsRequest
    lateinit var settingsClient: SettingsClient
    lateinit var actionBar: support.ActionBarController
    lateinit var toast: Toast
    lateinit var fileDownloadTask: AsyncFileDownload
    lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var timer: Timer
    lateinit var refreshTimer: Timer
    lateinit var locationTimer: Timer
    lateinit var common: AppSettings
    lateinit var appSettings: OfflineTileStore
    lateinit var optionsMenu: Menu
    lateinit var searchView: SearchView
    lateinit var searchMenuItem: MenuItem
    lateinit var menuItem: MenuItem
    lateinit var fusedLocationClient: FusedLocationProviderClient
    lateinit var leftButton: Button
    lateinit var rightButton: Button
    // Unlike the lists below it, items starts as an empty list, so it can be read and appended to
    // before any setup runs.
    var items: ArrayList<Any?> = ArrayList()
    lateinit var resultList: ArrayList<Any?>
    lateinit var lineList: ArrayList<Any?>
    lateinit var historyList: ArrayList<Any?>
    lateinit var drawerToggle: drawer.DrawerToggle
    lateinit var drawerList: ListView
    lateinit var drawerAdapter: drawer.DrawerAdapter
    lateinit var drawerState: drawer.DrawerState
    lateinit var drawerLayout: DrawerLayout
    lateinit var drawerHeaderTitle: TextView
    lateinit var firstButton: Button
    lateinit var connectivityManager: ConnectivityManager
    lateinit var billingClient: BillingManager
    lateinit var rewardedAd: RewardedAd
    lateinit var adContainer: FrameLayout
    // The no-argument Handler binds to the looper of the constructing thread, which for an
    // activity is the main thread. The same holds for uiHandler and backgroundHandler.
    val handler: Handler = Handler()
    var currentDataset: String? = null
    var lastUpdateDate: Date? = null
    var lastLocation: Location? = null
    // Three states: null means not yet decided, separate from an explicit false.
    var boolFlag: Boolean? = null
    var agreed: Boolean = false
    var adShown: Boolean = false
    var firstProductPaid: Boolean = false
    val uiHandler: Handler = Handler()
    val backgroundHandler: Handler = Handler()

    init {
        // Two further handlers are created without being kept
        Handler()
        Handler()
    }

    // One client is created per activity instance. Property initializers and init blocks run in
    // declaration order, so this comes after the init block's handlers.
    val apiClient = core.ApiClient()

    // The dialog is not cancelable, so it closes only through its positive or negative button. All
    // three texts are logged first, even when null.
    fun sendFeedbackInfo(title: String?, msg: String?, bt: String?) {
        Log.d("MainActivity", String.format("sendFeedbackInfo title=%s msg=%s bt=%s", title, msg, bt))
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(bt, com.vungle.ads.internal.presenter.o_2(this, 2))
            .setNegativeButton(resources.getString(2131886229), drawer.DialogButtonListener(1))
            .show()
    }

    companion object {
        /**
         * Three groups: leading digits, then letters or hyphens, an underscore, then digits.
         * "12ab-c_345" gives "12", "ab-c" and "345". Only the start is anchored, so find() accepts
         * trailing text while matches() does not.
         */
        val pattern: Pattern = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)")

        /**
         * Takes the activity explicitly and reads its currentDataset and lastLocation fields, so
         * those must be set before this runs.
         */
        fun handleCurrentLocation(activity: MainActivity) {
            // The loading dialog is hidden before any check, so every exit path, including the
            // early return, leaves it dismissed.
            activity.toggleLoadingDialog(false)
            val dataset = activity.currentDataset
            // Null and empty dataset both return here without calling handleLocationFailure, so no
            // failure handling runs for them.
            if (dataset == null || dataset.length == 0) {
                Log.d("MainActivity", "getCurrentLocationSuccess dataset is null")
                return
            }
            // The count of 1 matches the single %s and the one-element argument array.
            LogHelper.debugFormat(arrayOf<Any?>(dataset), 1, "getCurrentLocationSuccess dataset=%s", "MainActivity")
            val location = activity.lastLocation
            if (location != null) {
                val lat = location.latitude
                val lon = activity.lastLocation!!.longitude
                var actualLat = lat
                var actualLon = lon
                // Fixed test position from resources replaces the real one when enabled
                if (AppSettings.isFlagSet("test_my_location")) {
                    // Both coordinates are read as floats and widened to Double, so the test
                    // position keeps only about seven significant digits. A value such as
                    // 139.767125 may come back slightly off in its last decimal.
                    actualLat = TypedValue().also { activity.resources.getValue(2131165954, it, true) }.float.toDouble()
                    actualLon = TypedValue().also { activity.resources.getValue(2131165955, it, true) }.float.toDouble()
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
                // The count of 3 matches the three format specifiers. %.6f prints six decimals of
                // a degree, about 0.11 m of latitude.
                LogHelper.debugFormat(
                    arrayOf<Any?>(actualLat, actualLon, clockTimeString),
                    3,
                    "getCurrentLocationSuccess lat=%.6f lon=%.6f sLocationLastUpdateTime=%s",
                    "MainActivity"
                )
                // This dataset skips the station lookup. The route handler gets a one-entry list
                // holding raw coordinates, with every station key present but blank.
                if (dataset == "transitCurrentLocation") {
                    val params = androidx.recyclerview.widget.u_2.j("data_type", "current")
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
                // Every dataset other than the transit one reaches the station lookup, with the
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

}
