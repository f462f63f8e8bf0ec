package jp.jalvedor.android.common

import area.AreaFragment
import area.CountryFragment
import area.LanguageFragment
import download.AsyncFileDownload
import install.AgreementFragment
import install.InstallFragment
import offline.OfflineTileStore
import search.SearchFragment
import stationmap.StationMapFragment
import tile.TileFragment
import upgrade.UpgradeFragment

import a1.F2_2
import android.Manifest
import android.app.AlertDialog
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.transition.Slide
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.X_2

import com.android.billingclient.api.Purchase
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.model.Marker
import com.google.firebase.analytics.FirebaseAnalytics

import g.n_2
import java.io.Serializable
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Timer

import m.J0_2

/**
 * Hosts the search, area, country, agreement and install screens in R.id.activity_main. It routes
 * dialog clicks, billing results, query changes and location results to them.
 */
class MainActivity : n_2(),
    download.DownloadOpenListener,
    download.DownloadCloseListener,
    AdapterView.OnItemClickListener,
    J0_2,
    menu.MenuOpenListener,
    menu.MenuCloseListener,
    menu.MenuSelectListener,
    menu.MenuCancelListener,
    menu.MenuConfirmListener,
    menu.MenuUpdateListener,
    menu.MenuLoadListener,
    menu.MenuSaveListener,
    menu.MenuDeleteListener,
    menu.MenuRefreshListener,
    menu.MenuBackListener,
    menu.MenuResultListener,
    menu.MenuErrorListener,
    menu.MenuCompleteListener,
    menu.MenuStartListener,
    detail.DetailOpenListener,
    detail.DetailCloseListener,
    detail.DetailSelectListener,
    detail.DetailCancelListener,
    detail.DetailConfirmListener,
    detail.DetailUpdateListener,
    stationmap.StationMapOpenListener,
    stationmap.StationMapCloseListener,
    stationmap.StationMapSelectListener,
    stationmap.StationMapCancelListener,
    stationmap.StationMapConfirmListener,
    stationmap.StationMapUpdateListener,
    stationmap.StationMapLoadListener,
    stationmap.StationMapSaveListener,
    overview.OverviewOpenListener,
    overview.OverviewCloseListener,
    overview.OverviewSelectListener,
    overview.OverviewCancelListener,
    overview.OverviewConfirmListener,
    overview.OverviewUpdateListener,
    catalog.CatalogOpenListener,
    catalog.CatalogCloseListener,
    catalog.CatalogSelectListener,
    catalog.CatalogCancelListener,
    catalog.CatalogConfirmListener,
    catalog.CatalogUpdateListener,
    search.SearchOpenListener,
    search.SearchCloseListener,
    search.SearchSelectListener,
    download.DownloadSelectListener,
    X_2,
    Serializable,
    download.DownloadCancelListener,
    install.InstallOpenListener,
    history.HistoryOpenListener,
    history.HistoryCloseListener,
    bookmark.BookmarkOpenListener,
    bookmark.BookmarkCloseListener,
    bookmark.BookmarkSelectListener,
    station.StationOpenListener,
    station.StationCloseListener,
    station.StationSelectListener,
    station.StationCancelListener,
    station.StationConfirmListener,
    station.StationUpdateListener,
    station.StationLoadListener,
    station.StationSaveListener,
    station.StationDeleteListener,
    station.StationRefreshListener,
    station.StationBackListener,
    station.StationResultListener,
    station.StationErrorListener,
    station.StationCompleteListener,
    station.StationStartListener,
    station.StationFinishListener,
    station.StationChangeListener,
    station.StationShowListener,
    station.StationHideListener,
    station.StationEditListener,
    station.StationRetryListener,
    station.StationResetListener,
    station.StationSyncListener,
    station.StationShareListener,
    station.StationLinkListener,
    station.StationScrollListener,
    install.InstallCloseListener,
    install.InstallSelectListener,
    install.InstallCancelListener,
    install.InstallConfirmListener,
    install.InstallUpdateListener,
    install.InstallLoadListener,
    install.InstallSaveListener,
    install.InstallDeleteListener,
    install.InstallRefreshListener,
    install.InstallBackListener,
    install.InstallResultListener,
    area.AreaOpenListener,
    area.AreaCloseListener,
    area.AreaSelectListener,
    area.AreaCancelListener,
    area.AreaConfirmListener,
    area.AreaUpdateListener,
    area.AreaLoadListener,
    area.AreaSaveListener,
    area.AreaDeleteListener,
    area.AreaRefreshListener,
    area.AreaBackListener,
    area.AreaResultListener,
    area.AreaErrorListener,
    area.AreaCompleteListener,
    area.AreaStartListener,
    area.AreaFinishListener,
    area.AreaChangeListener,
    area.AreaShowListener,
    area.AreaHideListener,
    area.AreaEditListener,
    area.AreaRetryListener,
    upgrade.UpgradeOpenListener,
    upgrade.UpgradeCloseListener,
    upgrade.UpgradeSelectListener,
    upgrade.UpgradeCancelListener,
    upgrade.UpgradeConfirmListener,
    upgrade.UpgradeUpdateListener,
    upgrade.UpgradeLoadListener,
    upgrade.UpgradeSaveListener,
    upgrade.UpgradeDeleteListener,
    upgrade.UpgradeRefreshListener,
    upgrade.UpgradeBackListener,
    U0.o_2,
    U0.b_2,
    location.LocationUpdateListener,
    station.StationZoomListener,
    station.StationMoveListener,
    detail.DetailLoadListener,
    detail.DetailSaveListener,
    history.HistorySelectListener,
    install.InstallErrorListener,
    area.AreaResetListener,
    area.AreaSyncListener,
    area.AreaShareListener,
    area.AreaLinkListener,
    area.AreaScrollListener,
    area.AreaZoomListener,
    area.AreaMoveListener,
    area.AreaToggleListener,
    area.AreaPlayListener,
    area.AreaStopListener,
    area.AreaPauseListener,
    install.InstallCompleteListener,
    install.InstallStartListener,
    install.InstallFinishListener,
    install.InstallChangeListener,
    install.InstallShowListener,
    tile.TileOpenListener,
    tile.TileCloseListener,
    tile.TileSelectListener,
    tile.TileCancelListener,
    tile.TileConfirmListener,
    tile.TileUpdateListener,
    tile.TileLoadListener,
    tile.TileSaveListener,
    tile.TileDeleteListener,
    tile.TileRefreshListener,
    tile.TileBackListener,
    tile.TileResultListener,
    tile.TileErrorListener,
    tile.TileCompleteListener,
    tile.TileStartListener,
    tile.TileFinishListener,
    tile.TileChangeListener,
    tile.TileShowListener,
    tile.TileHideListener,
    tile.TileEditListener,
    tile.TileRetryListener,
    tile.TileResetListener,
    tile.TileSyncListener,
    tile.TileShareListener,
    install.InstallHideListener,
    install.InstallEditListener,
    install.InstallRetryListener,
    install.InstallResetListener,
    detail.DetailDeleteListener,
    detail.DetailRefreshListener,
    tile.TileLinkListener,
    tile.TileScrollListener,
    tile.TileZoomListener,
    tile.TileMoveListener,
    tile.TileToggleListener,
    tile.TilePlayListener {

    var progressBar: ProgressBar? = null
    var contentLayout: LinearLayout? = null
    var contentView: View? = null
    var toast: Toast? = null
    var fileDownloadTask: AsyncFileDownload? = null
    var firebaseAnalytics: FirebaseAnalytics? = null
    var locationTimer: Timer? = null
    // Holds the pending search timer. It is cleared to null whenever a newer query cancels it.
    var refreshTimer: Timer? = null
    // Read with !! in every method here, so it must be set before any of them runs.
    var common: U0.j_2? = null

    var appSettings: OfflineTileStore? = null
    var optionsMenu: Menu? = null

    var firstProductPaid = false

    // Must be assigned before the station list dialog can be clicked. Reading it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var exStationList: ArrayList<*>

    var drawerLayout: DrawerLayout? = null
    var lineList: ArrayList<*>? = null
    var drawerList: ListView? = null
    var connectivityManager: ConnectivityManager? = null
    var settingsClient: SettingsClient? = null
    var headerText: TextView? = null
    var addressView: TextView? = null
    // Handler() binds to the looper of the creating thread. For an activity that is the main
    // thread, so posted work runs on the UI thread.
    val handler = Handler()
    val backgroundHandler = Handler()
    var locationSettingsRequest: LocationSettingsRequest? = null
    // True while a location request is in flight. It must be non-null before
    // requestCurrentLocation reaches its normal path.
    var boolFlag: Boolean? = null
    // Read by handleLocationFailure to pick the message and follow-up for the request that failed.
    var currentDataset: String? = null

    var lastUpdateDate: Date? = null

    var cancelButton: Button? = null

    override fun onDialogItemClick(tag: String, dialog: AlertDialog, title: String, which: Int) {
        Log.d("MainActivity", String.format("onDialogItemClick  tag=%s title=%s which=%d", tag, title, which))

        if (resources.getString(R.string.overlay_marker_dialog) == tag) {
            // 重なったマーカーの一覧から選ばれたマーカーをStationMapFragmentで選択する
            Log.d("MainActivity", String.format("onDialogItemClick  fragment is overlay_marker_dialog"))
            val fragment = getStationMapFragment()
            if (fragment != null) {
                // The dialog position indexes overlapMarkerList, so that list must keep the same
                // order as the dialog items. Each entry must be a HashMap whose "marker_id" is a
                // String.
                val markerId = (fragment.overlapMarkerList[which] as HashMap<*, *>)["marker_id"] as String
                Log.d("StationMapFragment", "selectOverlapMarker marker_id=" + markerId)
                // An empty id skips the search and leaves the current selection unchanged.
                if (markerId.length > 0) {
                    var i = 0
                    // Linear search. The first marker with a matching id is selected and the loop
                    // stops, so a later duplicate id is never selected.
                    while (i < fragment.markerList.size) {
                        val marker = fragment.markerList[i] as Marker
                        if (marker.id == markerId) {
                            fragment.selectedMarker = marker
                            fragment.onMarkerSelected()
                            break
                        }
                        i++
                    }
                }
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
    fun requestCurrentLocation(dataset: String?) {
        Log.d("MainActivity", String.format("getCurrentLocation dataset=%s", dataset))

        // ------------------------------------------------------------
        // ▼ facilityの場合はIntentで保存された位置情報を使用する
        // ------------------------------------------------------------
        val intentLongitude: String?
        val intentLatitude: String?
        val spData: SharedPreferences
        val location: Location
        if (common!!.s("facility")) {
            spData = I5.a_2.C(this)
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
                toggleLoadingDialog(true)
            }

            // 位置情報更新のリクエスト
            Log.d("MainActivity", "startLocationUpdates")

            // ロケーション許可されていることを再チェックして更新リクエスト
            if (D.j_2.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                D.j_2.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {

                // ロケーション検索開始フラグを立てる
                boolFlag = true
                val task = settingsClient!!.checkLocationSettings(locationSettingsRequest!!)
                task.addOnSuccessListener(this, F2_2(1, W.s_2(this, 2)))
                    .addOnFailureListener(this, n7.B_2(this))
                // 位置情報取得のタイマーを開始
                locationTimer = Timer(true)
                locationTimer!!.schedule(n7.y_2(this, 2), 10000L)
                Log.d("MainActivity", "startLocationUpdates loc timer start")
            }
        }
    }

    /**
     * 購入結果に応じて購入処理を行うか、UpgradeFragmentにメッセージを表示する
     */
    fun onPurchasesUpdated(
        billingResult: U0.i_2,
        purchases: List<Purchase>?
    ) {

        val fragment: UpgradeFragment? = getUpgradeFragment()
        val message = responseCodeName(billingResult.a)

        // CASE OK
        if (billingResult.a == 0 && purchases != null) {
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
                if (p!!.b() == 1) {
                    handlePurchase(p)
                } else {
                    val title = common!!.Z("information")
                    val text = common!!.Z("mes_upgrade_purchase_pending")
                    // With no UpgradeFragment open, the message is dropped.
                    fragment?.showMessage(title, text)
                    checkProductPaid()
                }
            }

            // CASE CANCELED
        } else if (billingResult.a == 1) {
            Log.d(
                "MainActivity",
                String.format("onPurchasesUpdated purchase canceled message=%s", message)
            )
            val title = common!!.Z("error")
            val text = common!!.Z("mes_upgrade_purchase_failure")
            fragment?.showMessage(title, text)
            // CASE FAILURE
        } else {
            Log.d(
                "MainActivity",
                String.format("onPurchasesUpdated purchase failure message=%s", message)
            )
            val title = common!!.Z("error")
            val text = common!!.Z("mes_upgrade_purchase_failure")
            fragment?.showMessage(title, text)
        }
    }

    /**
     * 位置情報の取得失敗時のエラー処理を行います。
     * タイマーのキャンセルと位置情報更新の停止を行った後、
     * datasetごとにメッセージ表示と後処理を実施します。
     */
    fun handleLocationFailure() {
        // ローディング表示を終了
        toggleLoadingDialog(false)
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
                    fragment!!.onLocationError(common!!.Z("mes_no_location"))
                }
            }

            "requestPermissionMyLocation" -> {
                // For the permission flow the my-location screen is closed after the toast.
                showToast(resources.getString(R.string.mes_no_location))
                closeMyLocationFragment()
            }

            "stationInfoByRouteLocation", "stationEarthByRouteLocation", "stationTileByRouteLocation" -> {
                showToast(resources.getString(R.string.mes_no_location))
                // Route datasets get the toast plus route handling. The dataset is passed on so
                // the handler knows which of the three applies.
                onRouteLocationFailure(currentDataset!!)
            }

            else -> showToast(resources.getString(R.string.mes_no_location))
        }
    }

    fun onQueryTextChange(query: String) {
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
            drawerLayout!!.b(drawerList!!)
            // An open search screen gets the new query after the delay. A missing one is created
            // at once with the query as argument "q", with no delay.
            if (getSearchFragment() != null) {
                // FragmentManagerで検索Fragmentが存在する場合
                refreshTimer = Timer(true)
                // The search runs after 250 ms. Each change cancels the previous timer, so during
                // fast typing only the last query is run.
                refreshTimer!!.schedule(i5.d_2(2, query, this), 250L)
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
                    removeBackStackFragments(true)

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

    fun openAgreementFragment(dataset: String?) {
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
                    common!!.Z("fr_agreement_tag")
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
                    R.id.activity_main,
                    fr,
                    common!!.Z("fr_agreement_tag")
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
            common!!.f("tile"),
            common!!.f("earth") -> {
                val areaCount = appSettings!!.getAreaList().size
                // Exactly one area skips the area list and goes straight to the country list. Zero
                // or several areas fall through to the normal area list.
                if (areaCount == 1) {
                    Log.d(
                        "MainActivity",
                        "openAreaFragment tile area count=1 so open CountryFragment"
                    )
                    openCountryFragment(HashMap(), "")
                    return
                }
            }

            else -> {
                val contentSurfaceAreaList = common!!.N("")
                if (contentSurfaceAreaList.size == 1) {
                    Log.d(
                        "MainActivity",
                        "openAreaFragment surface area count=1 so open CountryFragment"
                    )
                    openCountryFragment(HashMap(), "")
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
                ft.addToBackStack(common!!.Z("fr_area_tag"))

                ft.replace(
                    R.id.activity_main,
                    fr,
                    common!!.Z("fr_area_tag")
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


}
