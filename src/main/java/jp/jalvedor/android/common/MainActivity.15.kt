package jp.jalvedor.android.common

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.android.billingclient.api.Purchase
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.io.Serializable

import billing.PurchaseQuery
import core.AppSettings
import core.BillingManager
import home.MainController
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.jalvedor.android.application.App
import prefs.AppPreferences
import switcher.SwitchFragment
import tile.TileFragment
import transit.TransitContentFragment

class MainActivity : AppCompatActivity(), menu.MenuSelectListener, menu.MenuCloseListener,
    AdapterView.OnItemClickListener, m.J0_2,
    surface.SurfaceSelectListener, surface.SurfaceCloseListener, surface.SurfaceOpenListener,
    surface.SurfaceChangeListener, surface.SurfaceRefreshListener, surface.SurfaceLoadListener,
    surface.SurfaceScrollListener, surface.SurfaceTapListener, surface.SurfaceUpdateListener,
    surface.SurfaceResultListener, surface.SurfaceErrorListener, surface.SurfaceFinishListener,
    surface.SurfaceShowListener, surface.SurfaceHideListener, surface.SurfaceSearchListener,
    search.SearchSelectListener, search.SearchCloseListener, search.SearchOpenListener,
    search.SearchChangeListener, search.SearchRefreshListener, search.SearchLoadListener,
    station.StationSelectListener, station.StationCloseListener, station.StationOpenListener,
    station.StationChangeListener, station.StationRefreshListener, station.StationLoadListener,
    station.StationScrollListener, station.StationTapListener,
    info.InfoSelectListener, info.InfoCloseListener, info.InfoOpenListener,
    info.InfoChangeListener, info.InfoRefreshListener, info.InfoLoadListener,
    history.HistorySelectListener, history.HistoryCloseListener, history.HistoryOpenListener,
    history.HistoryChangeListener, history.HistoryRefreshListener, history.HistoryLoadListener,
    support.SupportSelectListener, support.SupportCloseListener, support.SupportOpenListener,
    menu.MenuOpenListener, androidx.fragment.app.X_2, Serializable, menu.MenuChangeListener,
    switcher.SwitchSelectListener,
    setting.SettingSelectListener, setting.SettingCloseListener,
    notice.NoticeSelectListener, notice.NoticeCloseListener, notice.NoticeOpenListener,
    transit.TransitSelectListener, transit.TransitCloseListener, transit.TransitOpenListener,
    transit.TransitChangeListener, transit.TransitRefreshListener, transit.TransitLoadListener,
    transit.TransitScrollListener, transit.TransitTapListener, transit.TransitUpdateListener,
    transit.TransitResultListener, transit.TransitErrorListener, transit.TransitFinishListener,
    transit.TransitShowListener, transit.TransitHideListener, transit.TransitSearchListener,
    transit.TransitSaveListener, transit.TransitDeleteListener, transit.TransitMoveListener,
    transit.TransitResizeListener, transit.TransitRetryListener, transit.TransitCancelListener,
    transit.TransitConfirmListener, transit.TransitBackListener, transit.TransitStartListener,
    transit.TransitStopListener, transit.TransitExpandListener,
    switcher.SwitchCloseListener, switcher.SwitchOpenListener, switcher.SwitchChangeListener,
    switcher.SwitchRefreshListener, switcher.SwitchLoadListener, switcher.SwitchScrollListener,
    switcher.SwitchTapListener, switcher.SwitchUpdateListener, switcher.SwitchResultListener,
    switcher.SwitchErrorListener, switcher.SwitchFinishListener,
    route.RouteSelectListener, route.RouteCloseListener, route.RouteOpenListener,
    route.RouteChangeListener, route.RouteRefreshListener, route.RouteLoadListener,
    route.RouteScrollListener, route.RouteTapListener, route.RouteUpdateListener,
    route.RouteResultListener, route.RouteErrorListener, route.RouteFinishListener,
    route.RouteShowListener, route.RouteHideListener, route.RouteSearchListener,
    route.RouteSaveListener, route.RouteDeleteListener, route.RouteMoveListener,
    route.RouteResizeListener, route.RouteRetryListener, route.RouteCancelListener,
    timetable.TimetableSelectListener, timetable.TimetableCloseListener, timetable.TimetableOpenListener,
    timetable.TimetableChangeListener, timetable.TimetableRefreshListener, timetable.TimetableLoadListener,
    timetable.TimetableScrollListener, timetable.TimetableTapListener, timetable.TimetableUpdateListener,
    timetable.TimetableResultListener, timetable.TimetableErrorListener,
    core.CoreSelectListener, core.CoreCloseListener, home.HomeSelectListener,
    transit.TransitCollapseListener, transit.TransitFilterListener,
    search.SearchScrollListener, search.SearchTapListener,
    setting.SettingOpenListener, switcher.SwitchShowListener,
    route.RouteConfirmListener, route.RouteBackListener, route.RouteStartListener,
    route.RouteStopListener, route.RouteExpandListener, route.RouteCollapseListener,
    route.RouteFilterListener, route.RouteSortListener, route.RouteShareListener,
    route.RouteLinkListener, route.RouteClearListener,
    switcher.SwitchHideListener, switcher.SwitchSearchListener, switcher.SwitchSaveListener,
    switcher.SwitchDeleteListener, switcher.SwitchMoveListener,
    tile.TileSelectListener, tile.TileCloseListener, tile.TileOpenListener,
    tile.TileChangeListener, tile.TileRefreshListener, tile.TileLoadListener,
    tile.TileScrollListener, tile.TileTapListener, tile.TileUpdateListener,
    tile.TileResultListener, tile.TileErrorListener, tile.TileFinishListener,
    tile.TileShowListener, tile.TileHideListener, tile.TileSearchListener,
    tile.TileSaveListener, tile.TileDeleteListener, tile.TileMoveListener,
    tile.TileResizeListener, tile.TileRetryListener, tile.TileCancelListener,
    tile.TileConfirmListener, tile.TileBackListener, tile.TileStartListener,
    switcher.SwitchResizeListener, switcher.SwitchRetryListener, switcher.SwitchCancelListener,
    switcher.SwitchConfirmListener,
    search.SearchUpdateListener, search.SearchResultListener,
    tile.TileStopListener, tile.TileExpandListener, tile.TileCollapseListener,
    tile.TileFilterListener, tile.TileSortListener, tile.TileShareListener {

    // Reading any lateinit field before it is assigned throws
    // UninitializedPropertyAccessException.
    lateinit var contentView: View

    lateinit var toast: Toast

    // UserDefaults
    var common: AppSettings? = null
    var agreed: Boolean = false

    // Billing Manager
    var billingClient: BillingManager? = null
    var adShown: Boolean = false

    lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    lateinit var headerText : TextView
    lateinit var addressView: TextView
    lateinit var actionButton : Button

    var locationRequest: LocationRequest? = null
    var locationSettingsRequest: LocationSettingsRequest? = null
    var controller: MainController? = null
    var currentDataset: String? = null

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

        // Codes 1001 and 1003 choose by isSelected, but 1004 chooses by isEnabled. Earth is
        // checked before tile, and info is the fallback. Any other code maps to an empty name.
        val dataset = when (requestCode) {
            1001 -> {
                if (common!!.isSelected("earth")) {
                    "stationEarthByCurrentLocation"
                } else if (common!!.isSelected("tile")) {
                    "stationTileByCurrentLocation"
                } else {
                    "stationInfoByCurrentLocation"
                }
            }
            1002 -> {
                "mapByCurrentLocation"
            }
            1003 -> {
                if (common!!.isSelected("earth")) {
                    "stationEarthByInstallCurrentLocation"
                } else if (common!!.isSelected("tile")) {
                    "stationTileByInstallCurrentLocation"
                } else {
                    "stationInfoByInstallCurrentLocation"
                }
            }
            1004 -> {
                if (common!!.isEnabled("earth")) {
                    "stationEarthByRouteLocation"
                } else if (common!!.isEnabled("tile")) {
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

        // This block runs for every request code, not only the SDK's own. It never returns, so the
        // location handling below still runs after it.
        if (common!!.isEnabled("ppsdk")) {
            val sdkManager = PPSDKManager.sharedManager(applicationContext)
            // 許可リクエスト結果処理
            val permitHandler = sdkManager.d
            permitHandler.a.o.m("\u6a29\u9650\u7d50\u679c\u51e6\u7406 \u958b\u59cb")
            val permitList = ArrayList<String>()
            for (permit in permissions) {
                permitList.add(permit)
            }
            val grantList = ArrayList<Int>()
            for (grant in grantResults) {
                grantList.add(grant)
            }
            val sdkState = permitHandler.a
            sdkState.o.m("\u6a29\u9650\u30c0\u30a4\u30a2\u30ed\u30b0\u7d50\u679c(requestCode:" + requestCode + ", permissions:" + permitList +
                    ", grantResult:" + grantList + "})")
            // The option defaults to true when it has not been set.
            val isBGLocationOption = sdkState.d.c("isRequestBackgroundLocationPermit", true)
            // 位置情報(BG)が未許可かつ位置情報(精度)が許可済みの場合のみ、位置情報(BG)を追加で求める
            val needBackgroundLocation = isBGLocationOption &&
                    ContextCompat.checkSelfPermission(sdkManager.c, "android.permission.ACCESS_BACKGROUND_LOCATION") == -1 &&
                    ContextCompat.checkSelfPermission(sdkManager.c, "android.permission.ACCESS_FINE_LOCATION") == 0
            val sdkLogger = sdkState.o
            // The SDK asks for background location only as a second step, after fine location is
            // granted. It needs Android 10 (API 29) or later, where ACCESS_BACKGROUND_LOCATION
            // exists. The follow-up uses request code 62303, so its result comes back through this
            // method with a code other than 62301 and ends in the else branch instead of asking
            // again.
            if (62301 == requestCode && needBackgroundLocation && Build.VERSION.SDK_INT >= 29) {
                val requestList = ArrayList<String>()
                requestList.add("android.permission.ACCESS_BACKGROUND_LOCATION")
                sdkLogger.m("\u4f4d\u7f6e\u60c5\u5831\u6a29\u9650\u30c0\u30a4\u30a2\u30ed\u30b0\u8868\u793a(\u30ea\u30af\u30a8\u30b9\u30c8\u6a29\u9650:" +
                        requestList + ")")
                ActivityCompat.requestPermissions(this, requestList.toTypedArray(), 62303)
            } else {
                permitHandler.d(false)
                sdkLogger.m("\u6a29\u9650\u7d50\u679c\u51e6\u7406 \u7d42\u4e86")
            }
        }

        // On denial the dataset is kept in currentDataset before handleLocationFailure runs, so
        // the field is already set during that call.
        if (bResult) {
            requestCurrentLocation(dataset)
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
            val tracker = application.getTracker(resources.getString(R.string.ga_trackingId))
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
            common!!.getValue(false, "fragments_remove_flg", "boolean") as Boolean
        if (bElement) {
            removeBackStackFragments(true)
            // Resetting the flag after popping means one setting clears the back stack once, not
            // on every resume.
            common!!.setValue(false, "fragments_remove_flg", "boolean")
        }

        // プロフィールパスポートSDK 利用開始
        Log.d("MainActivity", "initPPSDK")
        if (common!!.isEnabled("ppsdk")) {
            // 強制的に位置情報(BG)/Bluetooth/プッシュ通知の許可を求める場合
            val permitOptions = hashMapOf(
                "isRequestLocationPermit" to "true",
                "isRequestBackgroundLocationPermit" to "true"
            )
            permitOptions["isRequestBluetoothPermit"] = "true"
            permitOptions["isRequestPushPermit"] = "true"
        }

        if (Build.VERSION.SDK_INT >= 26) {
            m.O_2.m(this, intent)
        }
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
    fun checkLocationPermission(): Boolean {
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
    fun checkProductPaid() {
        Log.d("MainActivity", "checkProductPaid")

        // With debug_product on, only the local premium state is checked and the method returns
        // without querying billing.
        if (resources.getBoolean(R.bool.debug_product)) {
            // 有料ＩＡＰチェック
            Log.d("MainActivity", "checkDebugProduct")

            if (common!!.isPremiumMode()) {
                // 未購入の場合 （解約時など）
                if (!common!!.hasValidPurchase()) {

                    common!!.resetPremium()

                    val title = common!!.getMessage("mes_downgrade")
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
        val pref = AppPreferences.getPreferences(this)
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
        val purchaseQuery = PurchaseQuery(0)
        purchaseQuery.productType = "subs"
        // billingClient must be assigned before this point, or the !! throws.
        billingClient!!.queryPurchases(
            purchaseQuery
        ) { billingResult, _ ->

            // アプリ起動時は復元ダイアログを表示しない
            billingListener(billingResult, false)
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
        val pref = AppPreferences.getPreferences(this)
        val editor = pref.edit()
        editor.putString("receipt_product_id", purchase.a()[0])
        editor.putLong("receipt_purchase_date_ms", purchase.c.optLong("purchaseTime"))
        // The expiry is always stored as 0 and the trial flag as false, whatever the purchase
        // holds.
        editor.putLong("receipt_expires_date_ms", 0)
        editor.putBoolean("receipt_is_trial_period", false)
        editor.putBoolean("receipt_is_purchased", purchase.b() == 1)
        editor.putString("receipt_contents", purchase.toString())
        Log.d(
            "MainActivity",
            String.format(
                "saveProductPaid save preferences receipt_product_id=%s receipt_purchase_date_ms=%d receipt_expires_date_ms=%d receipt_is_trial_period=%s receipt_is_purchased=%s receipt_contents=%s",
                purchase.a()[0],
                purchase.c.optLong("purchaseTime"),
                0,
                "N",
                if (purchase.b() == 1) "Y" else "N",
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
    fun clearRoutes() {
        Log.d("MainActivity", String.format("clearRoutes"))

        // Nothing happens when the fragment is absent or its list is already empty.
        val surfaceFragment = getRouteSearchFragment()
        surfaceFragment?.apply {
            val stations = this.routeList
            // The count is read before clear(), so the adapter is told the old size. For example,
            // 3 routes give notifyItemRangeRemoved(0, 3), which drops positions 0 to 2.
            val iRouteCount = stations.size

            Log.d("MainActivity", String.format("clearRoutes iRouteCount=%d", iRouteCount))

            if (iRouteCount > 0) {
                Log.d("MainActivity", String.format("clearRoutes routes are cleared"))

                stations.clear()
                this.routeAdapter.notifyItemRangeRemoved(0, iRouteCount)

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

        val pref = AppPreferences.getPreferences(this)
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

}
