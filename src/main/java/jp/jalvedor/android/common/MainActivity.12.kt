package jp.jalvedor.android.common

import agreement.AgreementFragment
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.net.ConnectivityManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.location.SettingsClient
import download.AsyncFileDownload
import java.io.Serializable
import java.util.ArrayList
import java.util.Random
import java.util.Timer
import java.util.regex.Pattern
import route.RouteResultFragment
import settings.AppSettings
import station.StationContentFragment
import surface.SurfaceFragment
import tiles.OfflineTileStore
import timetable.TimetableFragment
import traffic.LineTrafficFragment
import web.WebFragment

class MainActivity : g.n_2(), download.DownloadListenerF, download.DownloadListenerE,
    AdapterView.OnItemClickListener, m.J0_2,
    surface.SurfaceListenerJ, surface.SurfaceListenerS, surface.SurfaceListenerP, surface.SurfaceListenerR,
    surface.SurfaceListenerK, surface.SurfaceListenerG, surface.SurfaceListenerI, surface.SurfaceListenerN,
    surface.SurfaceListenerM, surface.SurfaceListenerT, surface.SurfaceListenerL, surface.SurfaceListenerQ,
    surface.SurfaceListenerU, surface.SurfaceListenerO, surface.SurfaceListenerH,
    station.StationListenerJ, station.StationListenerK, station.StationListenerG, station.StationListenerI,
    station.StationListenerH, station.StationListenerD,
    actions.ActionListenerE, actions.ActionListenerF, actions.ActionListenerD, actions.ActionListenerC,
    actions.ActionListenerJ, actions.ActionListenerI, actions.ActionListenerG, actions.ActionListenerH,
    traffic.TrafficListenerF, traffic.TrafficListenerH, traffic.TrafficListenerG, traffic.TrafficListenerD,
    traffic.TrafficListenerC, traffic.TrafficListenerB,
    items.ItemListenerC, items.ItemListenerA, items.ItemListenerB, items.ItemListenerH, items.ItemListenerI,
    items.ItemListenerG,
    views.ViewListenerA, views.ViewListenerB, views.ViewListenerC,
    download.DownloadListenerB,
    androidx.fragment.app.X_2,
    Serializable,
    download.DownloadListenerK,
    agreement.AgreementListenerJ,
    signals.SignalListenerE, signals.SignalListenerG,
    timetable.TimetableListenerC, timetable.TimetableListenerB, timetable.TimetableListenerA,
    route.RouteListenerX, route.RouteListenerY, route.RouteListenerR, route.RouteListenerS, route.RouteListenerU,
    route.RouteListenerW, route.RouteListenerV, route.RouteListenerT, route.RouteListenerZ, route.RouteListenerK,
    route.RouteListenerM, route.RouteListenerL, route.RouteListenerN, route.RouteListenerJ, route.RouteListenerI,
    route.RouteCallbackU, route.RouteCallbackV, route.RouteCallbackS, route.RouteCallbackW, route.RouteCallbackT,
    route.RouteCallbackF, route.RouteCallbackG, route.RouteCallbackH, route.RouteCallbackE, route.RouteCallbackL,
    route.RouteCallbackK,
    agreement.AgreementListenerQ, agreement.AgreementListenerL, agreement.AgreementListenerK,
    agreement.AgreementListenerO, agreement.AgreementListenerI, agreement.AgreementListenerN,
    agreement.AgreementListenerP, agreement.AgreementListenerM, agreement.AgreementListenerE,
    agreement.AgreementListenerC, agreement.AgreementListenerD,
    web.WebCallbackQ, web.WebCallbackO, web.WebCallbackP, web.WebCallbackC, web.WebListenerZ, web.WebCallbackB,
    web.WebListenerU, web.WebListenerX, web.WebListenerY, web.WebListenerS, web.WebListenerW, web.WebListenerD,
    web.WebListenerC, web.WebListenerB, web.WebCallbackL, web.WebCallbackJ, web.WebCallbackK, web.WebCallbackH,
    web.WebCallbackM, web.WebCallbackI, web.WebCallbackG,
    tasks.TaskListenerM, tasks.TaskListenerK, tasks.TaskListenerL, tasks.TaskListenerH, tasks.TaskListenerG,
    tasks.TaskListenerE, tasks.TaskListenerF, tasks.TaskListenerI, tasks.TaskListenerJ, tasks.TaskListenerD,
    tasks.TaskListenerC,
    settings.SettingsListenerO, settings.SettingsListenerB,
    n7.b_2,
    route.RouteCallbackC, route.RouteListenerE,
    station.StationListenerC, station.StationListenerA,
    signals.SignalListenerF,
    agreement.AgreementListenerB,
    web.WebListenerA, web.WebListenerT, web.WebCallbackA, web.WebListenerV, web.WebListenerN, web.WebListenerL,
    web.WebListenerJ, web.WebListenerI, web.WebListenerG, web.WebListenerM, web.WebListenerH,
    agreement.AgreementListenerX, agreement.AgreementListenerT, agreement.AgreementListenerW,
    agreement.AgreementListenerV, agreement.AgreementListenerU,
    events.EventCallbackK, events.EventCallbackI, events.EventCallbackM, events.EventListenerR,
    events.EventListenerP, events.EventListenerX, events.EventListenerV, events.EventListenerT,
    events.EventCallbackE, events.EventCallbackL, events.EventListenerQ, events.EventCallbackA,
    events.EventCallbackC, events.EventListenerS, events.EventListenerZ, events.EventListenerY,
    events.EventListenerU, events.EventCallbackD, events.EventCallbackB, events.EventCallbackH,
    events.EventCallbackF, events.EventCallbackG, events.EventListenerW, events.EventCallbackJ,
    agreement.AgreementCallbackC, agreement.AgreementCallbackB, agreement.AgreementListenerZ,
    agreement.AgreementCallbackA,
    station.StationListenerN, station.StationListenerM,
    events.EventListenerJ, events.EventListenerI, events.EventListenerH, events.EventListenerF,
    events.EventListenerE, events.EventListenerG
{

    var drawerLayout: DrawerLayout? = null
    var routes: ArrayList<*>? = null
    var searchView: SearchView? = null
    var menuItem: MenuItem? = null

    /**
     * 表面付加情報をダウンロード確認する
     * @param strDataset      表面付加情報DBの種別
     */
    fun checkDownloadStatus(strDataset: String) {
        // Gates run in this order, and each one can end the call: a running download, the
        // all-countries check, connectivity, the auto-download setting, and the lottery for
        // updateSurfaceList. Only reaching the end, or pressing the dialog's OK button, starts
        // downloadSurfaceFile.
        Log.d("MainActivity", String.format("checkDownloadStatus dataset=%s", strDataset))

        //表面付加情報をダウンロード中ならば中止する
        if (fileDownloadTask != null) {
            // A non-null fileDownloadTask means a download is already running. A second request
            // therefore cancels through cancelSurfaceFileDownload and returns instead of starting
            // a parallel download.
            Log.d("MainActivity", "checkDownloadStatus asyncfiledownload is already working")
            cancelSurfaceFileDownload(null, strDataset)
            return
        }

        //ダウンロード設定を読み込む
        val preferences = I5.a_2.C(this)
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
            showToast(resources.getString(R.string.mes_all_surface_latest))
            return
        }

        //通信できないときは中止する
        val networkInfo = connectivityManager!!.activeNetworkInfo
        val bConnecting = common!!.isConnected(networkInfo)
        // Without a connection the request goes through the same cancel path as the dialog's
        // Cancel button.
        if (!bConnecting) {
            cancelSurfaceFileDownload(null, strDataset)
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
                    ) { _, _ -> cancelSurfaceFileDownload(null, strDataset) }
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


    var bottomBarLayout: LinearLayout? = null

    var leftButton: Button? = null
    var rightButton: Button? = null

    var progressBar: ProgressBar? = null
    var fileDownloadTask: AsyncFileDownload? = null                             //実行中のダウンロード

    var locationTimer: Timer? = null
    var common: AppSettings? = null
    var appSettings: OfflineTileStore? = null
    var drawerList: ListView? = null
    var drawerToggle: n7.C_2? = null               // Drawerをtoggleさせるボタン
    var connectivityManager: ConnectivityManager? = null
    var contentLayout2: LinearLayout? = null
    var settingsClient: SettingsClient? = null
    var actionButton: Button? = null
    var lastLocation: Location? = null
    var statusText: TextView? = null

    /**
     * 表面付加情報FragmentのManagerを取得する
     */
    val surfaceFragment: SurfaceFragment?
        get() {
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
    fun requestLocationPermission(strAction: String) {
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
        common!!.requestPermission(this, iCode)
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
                    val editor = I5.a_2.C(this).edit()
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
        if (DrawerLayout.m(drawerList!!)) {
            // Each step below consumes the press and returns, so the order sets the priority:
            // drawer, timetable web history, route result, web page, agreement, route clearing,
            // line traffic, then the back stack.
            Log.d("MainActivity", "onBackPressed close drawer")
            drawerLayout!!.b(drawerList!!)
            return
        }


        //停車時刻表を表示中は、停車時刻表のwebviewを戻す
        var timetableFragment: TimetableFragment? = null
        Log.d("MainActivity", "getTimetableFragment")
        val strTag = resources.getString(R.string.fr_station_content_tag)
        val fr = supportFragmentManager.findFragmentByTag(strTag) as StationContentFragment?

        if (fr != null) {
            timetableFragment = fr.timetableFragment
            Log.d("MainActivity", "getTimetableFragment TimetableFragment is existing")
        } else {
            Log.d("MainActivity", "getTimetableFragment TimetableFragment is not existing")
        }

        // Each webView is null-checked because the fragment may exist without its WebView.
        if ((timetableFragment != null) && (timetableFragment.webView != null) && timetableFragment.webView.canGoBack()) {
            timetableFragment.webView.goBack()   // Web History画面に戻る
            Log.d("MainActivity", "onBackPressed frTimetable web view go back")
            return
        }

        //経路結果表示中は、経路結果のwebviewを戻す
        var routeResultFragment: RouteResultFragment? = null
        routeResultFragment = this.routeResultFragment
        if ((routeResultFragment != null) && (routeResultFragment.webView != null) && routeResultFragment.webView.canGoBack()) {
            routeResultFragment.webView.goBack()   // Web History画面に戻る
            Log.d("MainActivity", "onBackPressed frRouteResult web view go back")
            return
        }

        //webviewを表示中は、webviewを戻す
        var webFragment: WebFragment? = null
        webFragment = this.webFragment
        if ((webFragment != null) && (webFragment.webView != null) && webFragment.webView.canGoBack()) {
            webFragment.webView.goBack()   // Web History画面に戻る
            Log.d("MainActivity", "onBackPressed frWeb web view go back")
            return
        }

        //約款webviewを表示中は、約款webviewを戻す
        var agreementFragment: AgreementFragment? = null
        agreementFragment = this.agreementFragment
        if ((agreementFragment != null) && (agreementFragment.webView != null) && agreementFragment.webView.canGoBack()) {
            agreementFragment.webView.goBack()   // Web History画面に戻る
            Log.d("MainActivity", "onBackPressed frAgreement web view go back")
            return
        }

        //経路追加フラグメントを消す
        Log.d("MainActivity", String.format("hideRouteSearchFragment", *arrayOf<Any>()))
        val iBackStack = supportFragmentManager.backStackEntryCount
        Log.d("MainActivity", String.format("hideRouteSearchFragment iBackStack=%d", iBackStack))
        // With entries on the back stack this step is skipped and the route display stays, leaving
        // the press to the later steps.
        if (iBackStack == 0) {
            //経路を表示中は経路を消去する
            val llLayoutRoute = findViewById<View>(R.id.llLayoutRoute) as LinearLayout
            if (llLayoutRoute.visibility == LinearLayout.VISIBLE) {
                Log.d("MainActivity", String.format("hideRouteSearchFragment llLayoutRoute is visible", *arrayOf<Any>()))
                clearRoutes()
                return
            }
        }

        //路線運行情報が表示中は、路線運行情報のwebviewを戻す
        var lineTrafficFragment: LineTrafficFragment? = null
        lineTrafficFragment = this.lineTrafficFragment
        if ((lineTrafficFragment != null) && (lineTrafficFragment.webView != null)) {
            // The history of a hidden traffic WebView is ignored, so back does not navigate a page
            // the user cannot see.
            if ((lineTrafficFragment.webView.visibility == WebView.VISIBLE) && lineTrafficFragment.webView.canGoBack()) {
                lineTrafficFragment.webView.goBack()   // Web History画面に戻る
                Log.d("MainActivity", "onBackPressed frAgreement web view go back")
                return
            }
        }

        //前画面にもどれるかを確認する
        var bBackable = false
        if (supportFragmentManager.backStackEntryCount >= 1) {
            //前画面があるときはもどる
            val agreementFragment = this.agreementFragment
            val bottomSheetFragment = this.bottomSheetFragment
            val countryFragment = this.installCountryFragment
            val webFragment = this.webFragment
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
        drawerToggle.e = drawerToggle.a.m()
        drawerToggle.c()
    }

}
