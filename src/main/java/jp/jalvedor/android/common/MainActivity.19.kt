package jp.jalvedor.android.common

import place.PlaceWatcher;

import marker.MarkerDelegate;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.X_2;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import base.BaseActivity;
import java.io.Serializable;
import java.util.Date;
import java.util.Timer;
import java.util.regex.Pattern;

import menu.MenuListener;

import dialog.DialogCallback;
import dialog.DialogListener;

import layer.LayerHandler;

import track.TrackResponder;
import track.TrackDelegate;
import track.TrackHandler;
import track.TrackPresenter;
import track.TrackProvider;
import track.TrackNotifier;
import track.TrackCallback;
import track.TrackHost;
import track.TrackListener;

import option.OptionResponder;
import option.OptionContainer;
import option.OptionCoordinator;
import option.OptionDispatcher;
import option.OptionTarget;
import option.OptionSubscriber;
import option.OptionWatcher;
import option.OptionPresenter;
import option.OptionProvider;
import option.OptionConsumer;
import option.OptionNotifier;
import option.OptionReceiver;
import option.OptionDelegate;
import option.OptionListener;
import option.OptionCallback;
import option.OptionOwner;

import search.SearchDelegate;

import route.RouteCallback;

import panel.PanelDelegate;
import panel.PanelSource;
import panel.PanelReceiver;
import panel.PanelListener;
import panel.PanelObserver;
import panel.PanelNavigator;
import panel.PanelOwner;
import panel.PanelContract;
import panel.PanelHost;
import panel.PanelActions;
import panel.PanelHandler;
import panel.PanelCallback;
import panel.PanelClient;
import panel.PanelEvents;
import common.AppSettings;
import common.CommonCallback;
import common.CommonListener;
import prefs.AppPreferences;
import tiles.OfflineTileStore;
import debug.DebugLog;
import rate.RateButtonListener;
import rate.RateManager;
import rate.RateOkListener;
import storage.PrefsUtil;
import location.LocationUpdateCallback;
import location.RateListener;
import ads.RewardAdLoadCallback;
import tasks.TaskCompleteListener;

class MainActivity : BaseActivity(), DialogListener, DialogCallback,
    AdapterView.OnItemClickListener,
    MenuListener,
    PanelListener,
    PanelCallback,
    PanelHost,
    PanelHandler,
    PanelObserver,
    PanelDelegate,
    PanelReceiver,
    panel.PanelController,
    PanelOwner,
    PanelClient,
    PanelNavigator,
    PanelActions,
    PanelEvents,
    PanelContract,
    PanelSource,
    search.SearchListener,
    search.SearchCallback,
    search.SearchHost,
    search.SearchHandler,
    search.SearchObserver,
    SearchDelegate,
    layer.LayerListener,
    layer.LayerCallback,
    layer.LayerHost,
    LayerHandler,
    layer.LayerObserver,
    layer.LayerDelegate,
    layer.LayerReceiver,
    layer.LayerController,
    marker.MarkerListener,
    marker.MarkerCallback,
    marker.MarkerHost,
    marker.MarkerHandler,
    marker.MarkerObserver,
    MarkerDelegate,
    route.RouteListener,
    RouteCallback,
    route.RouteHost,
    route.RouteHandler,
    route.RouteObserver,
    route.RouteDelegate,
    download.DownloadListener,
    download.DownloadCallback,
    download.DownloadHost,
    dialog.DialogHost,
    X_2,
    Serializable,
    dialog.DialogHandler,
    page.PageListener,
    share.ShareListener,
    share.ShareCallback,
    billing.BillingListener,
    billing.BillingCallback,
    billing.BillingHost,
    OptionListener,
    OptionCallback,
    option.OptionHost,
    option.OptionHandler,
    option.OptionObserver,
    OptionDelegate,
    OptionReceiver,
    option.OptionController,
    OptionOwner,
    option.OptionClient,
    option.OptionNavigator,
    option.OptionActions,
    option.OptionEvents,
    option.OptionContract,
    option.OptionSource,
    OptionProvider,
    OptionConsumer,
    OptionWatcher,
    OptionNotifier,
    OptionPresenter,
    OptionContainer,
    OptionCoordinator,
    OptionDispatcher,
    OptionResponder,
    OptionSubscriber,
    OptionTarget,
    page.PageCallback,
    page.PageHost,
    page.PageHandler,
    page.PageObserver,
    page.PageDelegate,
    page.PageReceiver,
    page.PageController,
    page.PageOwner,
    page.PageClient,
    page.PageNavigator,
    page.PageActions,
    TrackListener,
    TrackCallback,
    TrackHost,
    TrackHandler,
    track.TrackObserver,
    TrackDelegate,
    track.TrackReceiver,
    track.TrackController,
    track.TrackOwner,
    track.TrackClient,
    track.TrackNavigator,
    track.TrackActions,
    track.TrackEvents,
    track.TrackContract,
    track.TrackSource,
    TrackProvider,
    track.TrackConsumer,
    track.TrackWatcher,
    TrackNotifier,
    TrackPresenter,
    track.TrackContainer,
    point.PointListener,
    point.PointCallback,
    point.PointHost,
    point.PointHandler,
    point.PointObserver,
    point.PointDelegate,
    point.PointReceiver,
    point.PointController,
    point.PointOwner,
    point.PointClient,
    point.PointNavigator,
    CommonListener,
    CommonCallback,
    location.LocationHost,
    option.OptionHooks,
    option.OptionBridge,
    search.SearchReceiver,
    search.SearchController,
    share.ShareHost,
    page.PageEvents,
    track.TrackCoordinator,
    track.TrackDispatcher,
    TrackResponder,
    track.TrackSubscriber,
    track.TrackTarget,
    track.TrackHooks,
    track.TrackBridge,
    track.TrackGateway,
    track.TrackMediator,
    track.TrackMonitor,
    track.TrackSink,
    page.PageContract,
    page.PageSource,
    page.PageProvider,
    page.PageConsumer,
    page.PageWatcher,
    place.PlaceListener,
    place.PlaceCallback,
    place.PlaceHost,
    place.PlaceHandler,
    place.PlaceObserver,
    place.PlaceDelegate,
    place.PlaceReceiver,
    place.PlaceController,
    place.PlaceOwner,
    place.PlaceClient,
    place.PlaceNavigator,
    place.PlaceActions,
    place.PlaceEvents,
    place.PlaceContract,
    place.PlaceSource,
    place.PlaceProvider,
    place.PlaceConsumer,
    PlaceWatcher,
    place.PlaceNotifier,
    place.PlacePresenter,
    place.PlaceContainer,
    place.PlaceCoordinator,
    place.PlaceDispatcher,
    place.PlaceResponder,
    page.PageNotifier,
    page.PagePresenter,
    page.PageContainer,
    page.PageCoordinator,
    search.SearchOwner,
    search.SearchClient,
    place.PlaceSubscriber,
    place.PlaceTarget,
    place.PlaceHooks,
    place.PlaceBridge,
    place.PlaceGateway,
    place.PlaceMediator{

    companion object {
        /**
         * Anchored only at the start, so trailing text is allowed: "12ab-c_3x" matches with groups
         * "12", "ab-c" and "3".
         */
        val codePattern: Pattern = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)")

    }

    /**
     * コンファームレイアウト。
     */
    var confirmLayout: LinearLayout? = null

    /**
     * プログレスバー。
     */
    var progressBar: ProgressBar? = null

    /**
     * トースト。
     */
    var toast: Toast? = null

    /**
     * タイマー1。
     */
    var timer: Timer? = null

    /**
     * タイマー2。
     */
    var refreshTimer: Timer? = null

    /**
     * アプリ共通。
     */
    var common: AppSettings? = null

    /**
     * アプリ設定。
     */
    var appSettings: OfflineTileStore? = null

    /**
     * ConnectivityManager。
     */
    var connectivityManager: ConnectivityManager? = null

    /**
     * 位置情報クライアント。
     */
    var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * 現在地取得コールバック。
     */
    var locationCallback: LocationUpdateCallback? = null

    /**
     * 現在地更新を要求済みか判定するフラグ。
     */
    var boolFlag: Boolean? = null

    /**
     * コンファームボタン。
     */
    var confirmButton: Button? = null

    /**パネルサイズ変更の制御。*/
    var bottomSheetBehavior2: BottomSheetBehavior<*>? = null

    var cancelButton: Button? = null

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
            .addOnCompleteListener(this, TaskCompleteListener(this, 2))
    }

    /**
     * コンファームを閉じる。
     */
    fun closeConfirm() {
        Log.d("MainActivity", "closeConfirm")
        confirmLayout!!.visibility = View.INVISIBLE
        // The confirm state is set to 0 only after the layout is hidden.
        appSettings!!.setConfirmState(0)
    }

    fun initRewardAds() {
        Log.d("MainActivity", "initRewardAds")
        // The state is reset before the asynchronous load; RewardAdLoadCallback reports the
        // outcome later.
        appSettings!!.setRewardState(0)

        val requestRewaidAdsBuilder: AdRequest.Builder = AdRequest.Builder()
        RewardedAd.load(this, resources.getString(2131886122),
            requestRewaidAdsBuilder.build(), RewardAdLoadCallback(this, 4))
    }

    /**
     * 画面へ文字列を表示する。
     *
     * @param msg 文字列
     */
    fun showToast(msg: String) {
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
    fun closeMyLocationFragment() {
        Log.d("MainActivity", "closeMyLocationFragment")
        // The tag is removed before the pop, so it is cleared even when the fragment is absent or
        // the pop fails.
        common!!.removeTag("my_location")
        try {
            if (myLocationFragment != null) {
                // INCLUSIVE pops the named entry as well as everything above it; popBackStack can
                // throw once state is saved, which the catch only logs.
                supportFragmentManager.popBackStack(resources.getString(R.string.fr_my_location_tag), FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        } catch (e: Exception) {
            DebugLog.logFormat(arrayOfNulls<Any>(0), 0, "closeMyLocationFragment cannot access fragments", "MainActivity")
        }
    }

    fun initSurface() {
        Log.d("MainActivity", "initSurface")
        val sPreference: SharedPreferences = AppPreferences.getPreferences(this)
        val prefCountriesStr = sPreference.getString("countries_str", "")
        val prefFiles = sPreference.getString("FILES", "")
        val prefTiles = sPreference.getString("TILES", "")
        DebugLog.logFormat(arrayOf(prefCountriesStr, prefFiles, prefTiles), 3,
            "initSurface load preferences countries_str=%s FILES=%s TILES=%s", "MainActivity")

        // Each check sends the user to the install screen and returns, so startSurface and the
        // rating dialog run only when installed, countries are set, FILES or TILES is non-empty,
        // and data is selected.
        if (!common!!.isInstalled()) {
            openInstallFragment()
            return
        }
        // Missing keys read as "" through the defaults above, so they count as not installed;
        // countries "a" with FILES "" and TILES "t" passes.
        if (prefCountriesStr!!.isEmpty() || (prefFiles!!.isEmpty() && prefTiles!!.isEmpty())) {
            openInstallFragment()
            return
        }
        if (common!!.getSelectedData() == null) {
            openInstallFragment()
            return
        }
        startSurface()
        //region 評価ダイアログ表示
        if (common!!.isEnabled("rate_this_app")) {
            val RateOK = RateManager.instance
            // 表示条件を無視する設定でなければ、各条件を確認する
            if (!RateOK.ignoreConditions) {
                val context = RateOK.context
                // 評価するダイアログを表示するか否か、および起動回数が指定回数以上か
                if (!PrefsUtil.get(context).getBoolean("android_rate_is_agree_show_dialog", true)
                    || PrefsUtil.get(context).getInt("android_rate_launch_times", 0) < RateOK.launchTimesThreshold
                ) {
                    return
                }
                // アプリインストール日時(ミリ秒)から指定日数が経過しているか
                val installDate = context.getSharedPreferences("android_rate_pref_file", 0)
                    .getLong("android_rate_install_date", 0L)
                // 86400000 ms is one day, so a threshold of 3 needs 259200000 ms since install; a
                // missing install date of 0 always passes.
                if (Date().time - installDate < RateOK.installDaysThreshold * 86400000) {
                    return
                }
                // 前回のリマインドから指定日数が経過しているか
                val remindInterval = context.getSharedPreferences("android_rate_pref_file", 0)
                    .getLong("android_rate_remind_interval", 0L)
                // The stored value is compared as a timestamp, so a missing entry of 0 lets the
                // dialog show.
                if (Date().time - remindInterval < RateOK.remindDaysThreshold * 86400000) {
                    return
                }
            }
            if (!isFinishing) { // prevent crash if app is finishing
                val builder = AlertDialog.Builder(this, 0)
                val config = RateManager.instance.options
                builder.setMessage(getString(2131886858))
                builder.setTitle(getString(2131886861))
                // Back and outside taps cannot dismiss it, so the user must pick one of the
                // buttons.
                builder.setCancelable(false)
                val ref = config.listenerRef
                // The callback is null when no reference was set or it has been cleared, and the
                // button listeners then receive null.
                val callback = if ((ref != null)) ref.get() as RateListener? else null
                builder.setPositiveButton(
                    getString(2131886860),
                    RateOkListener(config, this, callback)
                )
                // The neutral button appears only when the options enable it; it and the negative
                // button share RateButtonListener, told apart by 0 and 1.
                if (config.showNeutralButton) {
                    val earlierTapListener =
                        RateButtonListener(this, callback, 0)
                    builder.setNeutralButton(
                        getString(2131886857),
                        earlierTapListener
                    )
                }
                val niceTapListener = RateButtonListener(
                    this,
                    callback,
                    1
                )
                builder.setNegativeButton(
                    getString(2131886859),
                    niceTapListener
                )
                builder.create().show()
            }
        }
        //endregion
    }

    /**
     * 読み込みインジケータ (くるくる) の表示切替
     *
     * @param bFlag true:表示 false:非表示
     */
    fun toggleLoadingDialog(bFlag: Boolean) {
        DebugLog.logFormat(
            arrayOf(if (bFlag) "Y" else "N"),
            1,
            "toggleDisplayLoadingDialog  bFlg=%s",
            "MainActivity"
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
}
