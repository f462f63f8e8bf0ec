/*
 * Chooses, builds and places a banner advertisement inside a layout slot of the main screen, then
 * reports its load, tap and failure events to an analytics tracker. The constructor must run
 * first, because it fills the static context, resources, tracker, activity and root view that
 * every static method reads. initAd picks among hiding the slot, a vendor banner (AdMob,
 * DoubleClick or a WebView "original" ad, chosen by rate), and a house ad. The house ad reloads
 * itself through a Timer that posts back to a Handler. The ad views are kept in static fields that
 * initAdHidden, getDisplayedAdHeight and resumeAd later read.
 */
package jp.jalvedor.android.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * Holds all state in static fields, so one constructed instance serves every later static call,
 * and a second construction replaces the shared context, root view and tracker.
 */
public class CommonAd {
    static final String TAG = "CommonAd";

    private static Context context;
    private static Resources resources;
    private static Tracker tracker;
    /**
     * Must be a MainActivity, because the ad listeners call its measureAdHeight after a banner
     * loads.
     */
    private static MainActivity activity;
    /**
     * View tree searched for the ad slots, which are looked up by ids named
     * "layout_ad_<type>_<position>".
     */
    private static View root;
    private static CommonSurface common;

    /**
     * Last slot found by an init method; initAdHouse uses a local variable and leaves this field
     * as it was.
     */
    public static LinearLayout llAdBanner;
    public static AdView vAdBanner;
    public static PublisherAdView vPublisherAdBanner;
    static WebView wvAdBanner;

    /**
     * Created when the class initializes, so its posts run on the thread whose Looper was current
     * then; initAdHidden clears its pending messages to stop the house-ad refresh loop.
     */
    static Handler hdAd = new Handler();
    /**
     * At most one refresh timer is kept: refreshAdHouse cancels the old one before scheduling a
     * new one.
     */
    static Timer tmAd;

    /**
     * Casts the activity to MainActivity, so any other Activity subclass throws ClassCastException
     * here.
     */
    public CommonAd(Activity a, View v) {
        activity = (MainActivity)a;
        context = activity.getBaseContext();
        root = v;
        common = new CommonSurface(context);

        // リソース取得
        resources = context.getResources();

        // アナリティクストラッカー取得
        App application = (App)activity.getApplication();
        // Fetches the app-wide tracker for the property id resource; every later analytics event
        // goes through this one tracker.
        tracker = application.getTracker(App.TrackerName.APP_TRACKER,
                activity.getResources().getString(R.string.ga_property_id));

    }

    // 広告を読み込み登録
    static public void initAd(String adPosition) {
        // Checks run in a fixed order: a valid paid product whose id contains "premium" hides ads
        // even when ad display is switched on; then the func_ad flag; then func_ad_display takes
        // priority over func_ad_house. If none of them matches, nothing is set up and the slot
        // keeps its layout height.
        Log.d(TAG, String.format("initAd adPosition=%s", adPosition));

        // Only logs; an existing banner does not stop a new one from being built and stored over
        // it.
        if( vAdBanner != null) {
            Log.d(TAG, "initAd vAdBanner is existing");
        }

        if( common.isProductPaid() && common.checkValidateProductPeriod() && common.getPaidProductID().contains("premium") ) {
            // 広告を非表示にする
            initAdHidden(adPosition);

        } else if( resources.getBoolean(R.bool.func_ad) == false ) {
            // 広告を非表示にする
            initAdHidden(adPosition);

        } else if( resources.getBoolean(R.bool.func_ad_display) ) {
            // 広告取得表示
            initAdDisplay(adPosition);

        } else if( resources.getBoolean(R.bool.func_ad_house) ) {
            // 自社広告登録

            // Web Viewで最新の広告を表示
            initAdHouse(adPosition);
        }

    }

    // 広告取得表示
    static public void initAdDisplay(String adPosition) {
        // Only a "banner" slot is handled; a "native" slot or no slot at all (null, mapped to ""
        // so the switch does not throw) does nothing.
        Log.d(TAG, String.format("initAdDisplay adPosition=%s", adPosition));

        // 広告種別
        String adType = getAdType(adPosition);
        switch(adType != null ? adType : ""){
            case "banner":

                // マルチウィンドウモード以外はレートで広告ベンダーを選択
                if (Build.VERSION.SDK_INT < 24 || !activity.isInMultiWindowMode()) {

                    // 広告タイプ別レート取得
                    HashMap<String, Integer> map = common.loadRates("ad_rate_" + adType);
                    // Vendor is drawn from the rates stored under "ad_rate_banner"; in
                    // multi-window mode (API 24 and up) the draw is skipped and AdMob is always
                    // used.
                    String adVendor = common.getKeyFromRates(map);
                    Log.d(TAG, String.format("initAdDisplay adVendor=%s", adVendor));

                    switch (adVendor) {
                        case "doubleclick":
                            // ダブルクリック広告枠有効ならダブルクリックを取得表示
                            String sFuncDoubleClickBanner = "doubleclick_banner_" + adPosition;
                            // Needs a bool resource named "doubleclick_banner_<position>", for
                            // example "doubleclick_banner_main"; when it is false the AdMob banner
                            // is shown instead.
                            int idFuncDoubleClickBanner = resources.getIdentifier(sFuncDoubleClickBanner, "bool", context.getPackageName());
                            if (resources.getBoolean(idFuncDoubleClickBanner)) {
                                initAdDoubleClickBanner(adPosition);
                                break;
                            }

                            // 無効ならAdMobバナーを取得表示
                            initAdAdmobBanner(adPosition);
                            break;

                        // Has no break after the if: when initAdOriginalBanner returns false,
                        // control falls through into default and an AdMob banner is tried for the
                        // same slot.
                        case "original":
                            // オリジナル広告枠有効ならオリジナルを取得表示
                            if( initAdOriginalBanner(adPosition) ) {
                                break;
                            }

                        // Any vendor key other than "doubleclick" and "original" ends here as
                        // well.
                        default:
                            // 標準はAdMobバナーを取得表示
                            initAdAdmobBanner(adPosition);
                            break;
                    }
                } else {
                    // マルチウィンドウモードの場合はAdMobバナーを取得表示
                    initAdAdmobBanner(adPosition);
                }
                break;
        }
    }

    // AdMobバナー登録
    static public void initAdAdmobBanner(String adPosition) {

        // バナーID
        String adUnitId = "admob_unit_id_" + "banner_" + adPosition;
        // Unit id comes from the language-specific lookup of "admob_unit_id_banner_<position>".
        adUnitId = common.getResourceStringWithLanguage(activity, adUnitId);

        Log.d(TAG, String.format("initAdAdmobBanner adPosition=%s adUnitId=%s", adPosition, adUnitId));

        // 広告生成
        vAdBanner = new AdView(activity);
        // バナーID設定
        vAdBanner.setAdUnitId(adUnitId);
        // 表示サイズ
        if( adPosition.equals("main") ) {
            // Only the "main" slot gets a smart banner; getDisplayedAdHeight mirrors this by using
            // the smart-banner height resources for "main".
            vAdBanner.setAdSize(AdSize.SMART_BANNER);

        } else {
            vAdBanner.setAdSize(AdSize.BANNER);
        }

        String sAdLayout = "layout_ad_" + "banner" + "_" + adPosition;
        int idAdLayout = resources.getIdentifier(sAdLayout, "id", context.getPackageName());
        llAdBanner = (LinearLayout) root.findViewById(idAdLayout);
        // Returns without loading when the slot is missing, or when it already holds a view (for
        // example an original WebView or a previous banner), so a slot never gets two ad views.
        if( llAdBanner == null ) {
            Log.d(TAG, "initAdAdmobBanner ad layout has gone");
            return;

        } else if( llAdBanner.getChildCount() > 0 ) {
            Log.d(TAG, "initAdAdmobBanner ad view is already existing");
            return;
        }

        // 広告用レイアウトに広告を設定
        llAdBanner.addView(vAdBanner);

        Log.d(TAG, "initAdAdmobBanner load ad banner");
        // 広告リクエスト開始
        vAdBanner.loadAd(getAdRequest());

        // 広告リスナー
        vAdBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Each load measures the ad height again through the activity and, when func_ga is
                // on, sends a load event with action "banner".
                Log.d(TAG, "initAdAdmobBanner onAdLoaded");

                // 広告設定後の高さを計測しする
                activity.measureAdHeight();

                // アナリティクスイベント送信
                if ( resources.getBoolean(R.bool.func_ga) ) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(resources.getString(R.string.ga_event_cat_load_ad))
                            .setAction("banner").setLabel(null).build());
                }
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "initAdAdmobBanner onAdOpened");

                // アナリティクスイベント送信
                if ( resources.getBoolean(R.bool.func_ga) ) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(resources.getString(R.string.ga_event_cat_tap_ad))
                            .setAction("banner").setLabel(null).build());
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // 広告取得失敗で呼ばれる

                // エラー理由
                String error = getAdErrorReason(errorCode);
                // Only logs and reports; unlike the DoubleClick path, an AdMob failure tries no
                // other vendor and leaves the empty view in the slot.
                Log.d(TAG, String.format("initAdAdmobBanner onAdFailedToLoad error=%s", error));

                // 広告取得失敗
                if (resources.getBoolean(R.bool.func_ga)) {

                    // エラー内容
                    String sEvType = "banner " + error;

                    // アナリティクスイベント送信
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(resources.getString(R.string.ga_event_cat_load_ad_failure))
                            .setAction(sEvType).setLabel(null).build());
                }
            }
        });

    }

    // ダブルクリックバナー登録
    static public void initAdDoubleClickBanner(String adPosition) {

        // バナーID
        String adUnitId = "doubleclick_unit_id_" + "banner_" + adPosition;
        // Uses the same language-specific lookup as AdMob, with the prefix
        // "doubleclick_unit_id_banner_".
        adUnitId = common.getResourceStringWithLanguage(activity, adUnitId);

        Log.d(TAG, String.format("initAdDoubleclickBanner adPosition=%s adUnitId=%s", adPosition, adUnitId));

        // 広告生成
        vPublisherAdBanner = new PublisherAdView(activity);
        // 表示サイズ
        vPublisherAdBanner.setAdSizes(AdSize.BANNER);
        // バナーID設定
        vPublisherAdBanner.setAdUnitId(adUnitId);

        String sAdLayout = "layout_ad_" + "banner" + "_" + adPosition;
        int idAdLayout = resources.getIdentifier(sAdLayout, "id", context.getPackageName());
        llAdBanner = (LinearLayout) root.findViewById(idAdLayout);
        // Same guard as the AdMob path: a missing or occupied slot ends the call with nothing
        // loaded and nothing added.
        if( llAdBanner == null ) {
            Log.d(TAG, "initAdDoubleClickBanner ad layout has gone");
            return;
        }
        if( llAdBanner.getChildCount() > 0 ) {
            Log.d(TAG, "initAdAdmobBanner ad view is already existing");
            return;
        }

        Log.d(TAG, "initAdDoubleClickBanner load ad banner");

        // 広告リクエスト開始
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        // Here loading starts before the view is added to the slot, which is the reverse of the
        // AdMob path.
        vPublisherAdBanner.loadAd(adRequest);

        // 広告用レイアウトに広告を設定
        llAdBanner.addView(vPublisherAdBanner);

        // 広告リスナー
        vPublisherAdBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "initAdDoubleClickBanner onAdLoaded");

                // 広告設定後の高さを計測しする
                activity.measureAdHeight();

                // アナリティクスイベント送信
                if ( resources.getBoolean(R.bool.func_ga) ) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(resources.getString(R.string.ga_event_cat_load_ad))
                            .setAction("banner").setLabel(null).build());
                }
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "initAdDoubleClickBanner onAdOpened");

                // アナリティクスイベント送信
                if ( resources.getBoolean(R.bool.func_ga) ) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(resources.getString(R.string.ga_event_cat_tap_ad))
                            .setAction("banner").setLabel(null).build());
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // 広告取得失敗で呼ばれる

                // エラー理由
                String error = getAdErrorReason(errorCode);
                // Besides reporting, a failure swaps in an AdMob banner for the same position.
                Log.d(TAG, String.format("initAdDoubleClickBanner onAdFailedToLoad error=%s", error));

                // 広告取得失敗
                if (resources.getBoolean(R.bool.func_ga)) {

                    // エラー内容
                    String sEvType = "banner " + error;

                    // アナリティクスイベント送信
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(resources.getString(R.string.ga_event_cat_load_ad_failure))
                            .setAction(sEvType).setLabel(null).build());
                }

                // Admobバナーを代替表示
                // ▼レイアウト取得リトライ
                String sAdLayout = "layout_ad_" + "banner" + "_" + adPosition;
                int idAdLayout = resources.getIdentifier(sAdLayout, "id", context.getPackageName());
                // The slot is looked up again because the view tree may have changed since the
                // request was sent; if it is gone, no fallback is made.
                llAdBanner = (LinearLayout) root.findViewById(idAdLayout);
                if (llAdBanner == null) {
                    Log.d(TAG, "initAdDoubleClickBanner onAdFailedToLoad ad layout has gone");
                    return;
                }

                // ▼広告レイアウトをリセット
                llAdBanner.removeAllViews();

                // ▼AdMobバナー登録
                initAdAdmobBanner(adPosition);
            }
        });

    }

    // オリジナルバナー登録
    static public boolean initAdOriginalBanner(String adPosition) {

        // Returns true when the original ad was placed, or when no slot of either type exists;
        // returns false on a size mismatch, a missing slot or an occupied slot, and false makes
        // the caller fall back to AdMob.
        Log.d(TAG, String.format("initAdOriginalBanner adPosition=%s", adPosition));

        // 読み込み広告テーブルフィード番号
        int iTmpfc = PreferenceManager.getDefaultSharedPreferences(activity).getInt("TMP_FC", 0);	// テーブルフィード
        Log.d(TAG, String.format("initAdOriginalBanner load preference TMP_FC=%d", iTmpfc));

        // 広告URL
        final String sURL = String.format(common.ls("url_ad_original"), Integer.toString(iTmpfc));
        Log.d(TAG, String.format("initAdOriginalBanner sURL=%s", sURL));

        // バナー広告サイズ
        String dimwId = "ad_banner_" + adPosition + "_width";
        int idDimwId = resources.getIdentifier(dimwId, "dimen", context.getPackageName());
        // Slot size and original-ad size come from dimen resources that must all exist; a missing
        // name gives identifier 0 and getDimensionPixelSize throws.
        int width = resources.getDimensionPixelSize(idDimwId);
        String dimhId = "ad_banner_" + adPosition + "_height";
        int idDimhId = resources.getIdentifier(dimhId, "dimen", context.getPackageName());
        int height = resources.getDimensionPixelSize(idDimhId);

        // オリジナルバナー広告サイズ
        dimwId = "ad_original_width";
        idDimwId = resources.getIdentifier(dimwId, "dimen", context.getPackageName());
        int widthOriginal = resources.getDimensionPixelSize(idDimwId);
        dimhId = "ad_original_height";
        idDimhId = resources.getIdentifier(dimhId, "dimen", context.getPackageName());
        int heightOriginal = resources.getDimensionPixelSize(idDimhId);

        Log.d(TAG, String.format("initAdOriginalBanner size=(%d,%d) sizeOriginal=(%d,%d)", width, height, widthOriginal, heightOriginal));

        // 広告のサイズが一致しなければ読み込み表示しない
        if (width != widthOriginal || height != heightOriginal) {
            Log.d(TAG, "initAdOriginalBanner width or height is different");
            return false;
        }

        // オリジナル広告WebView表示設定
        wvAdBanner = new WebView(activity);
        wvAdBanner.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // JavaScript and DOM storage are turned on so the ad page can run scripts and keep local
        // storage.
        wvAdBanner.getSettings().setJavaScriptEnabled(true);
        wvAdBanner.getSettings().setDomStorageEnabled(true);

        // オリジナル広告リスナー
        wvAdBanner.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigation to any URL containing the ad URL stays in this WebView; every other
                // URL counts as a tap, is reported as "banner_original" and is handed to an
                // outside ACTION_VIEW activity.
                Log.d(TAG, String.format("initAdOriginalBanner shouldOverrideUrlLoading url=%s", url));
                //ロードするURLがオリジナル広告のURLの場合はアプリ内WebViewとして表示
                if (url.contains(sURL)) {
                    return false;
                }
                //それ以外のURLは外部ブラウザで開く
                //アナリティクスイベント送信
                if ( resources.getBoolean(R.bool.func_ga) ) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(resources.getString(R.string.ga_event_cat_tap_ad))
                            .setAction("banner_original").setLabel(null).build());
                }
                // When no app can open the link, the error is only printed and the tap is still
                // consumed by returning true.
                try {
                    view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                }catch(ActivityNotFoundException e){
                    e.printStackTrace();
                }
                return true;
            }

        });

        // 広告種別
        String adType = getAdType(adPosition);
        if( adType != null ) {
            String sAdLayout = "layout_ad_" + adType + "_" + adPosition;
            int idAdLayout = resources.getIdentifier(sAdLayout, "id", context.getPackageName());
            llAdBanner = (LinearLayout) root.findViewById(idAdLayout);
            if( llAdBanner == null ) {
                Log.d(TAG, "initAdAdmobBanner ad layout has gone");
                return false;

            } else if( llAdBanner.getChildCount() > 0 ) {
                Log.d(TAG, "initAdAdmobBanner ad view is already existing");
                return false;
            }

            // 広告用レイアウトに広告を設定
            llAdBanner.removeAllViews();
            llAdBanner.addView(wvAdBanner);

            // オリジナル広告WebView開始
            Log.d(TAG, String.format("initAdOriginalBanner web view start"));
            // The URL loads only after the WebView is in the slot; the size check above already
            // made sure it fits.
            wvAdBanner.loadUrl(sURL);

        } else {
            Log.d(TAG, "initAdOriginalBanner ad_banner or native layout is not existing");
        }

        return true;
    }

    // 広告を設定しない
    static public void initAdHidden(String adPosition) {

        // Collapses the slot to zero height and drops every ad reference, so later
        // getDisplayedAdHeight calls return 0 and resumeAd has nothing to resume.
        Log.d(TAG, String.format("initAdHidden adPosition=%s", adPosition));

        // 広告種別
        String adType = getAdType(adPosition);
        if( adType != null ) {
            String sAdLayout = "layout_ad_" + adType + "_" + adPosition;
            int idAdLayout = resources.getIdentifier(sAdLayout, "id", context.getPackageName());
            // Cannot be null here: getAdType returned a type only because findViewById found this
            // same id.
            llAdBanner = (LinearLayout) root.findViewById(idAdLayout);

            // 広告高さ0
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) llAdBanner.getLayoutParams();
            params.height = 0;
            llAdBanner.setLayoutParams(params);

            // 広告をnullに
            vAdBanner = null;
            vPublisherAdBanner = null;
            wvAdBanner = null;
            if (tmAd != null) {
                tmAd.cancel();
                tmAd = null;
            }
            // Cancelling the timer alone would leave a refresh already posted; clearing the
            // handler also stops that refresh, ending the house-ad loop.
            hdAd.removeCallbacksAndMessages(null);

        } else {
            Log.d(TAG, "initAdHidden ad_banner or native layout is not existing");
            return;
        }

    }

    // 広告種別取得(バナー or ネイティブ)
    static public String getAdType(String adPosition) {

        // Banner slots are checked before native ones, so a position that has both is treated as
        // "banner"; null means the root has neither slot.
        String adType;

        // バナー
        String sAdLayout = "layout_ad_" + "banner" + "_" + adPosition;
        int idAdLayout = resources.getIdentifier(sAdLayout, "id", context.getPackageName());
        if( root.findViewById(idAdLayout) != null ) {
            adType = "banner";

        // ネイティブ
        } else {
            sAdLayout = "layout_ad_" + "native" + "_" + adPosition;
            idAdLayout = resources.getIdentifier(sAdLayout, "id", context.getPackageName());
            if( root.findViewById(idAdLayout) != null ) {
                adType = "native";

            } else {
                adType = null;
            }
        }

        Log.d(TAG, String.format("getAdType adPosition=%s adType=%s", adPosition, adType));

        return adType;
    }

    // 広告幅を取得
    static public int getAdWidth(String adPosition) {
        // With no slot the type is null and joins the name as "null"; if no dimen has the
        // resulting name, getIdentifier returns 0 and the width stays 0.
        String adWidthId = "ad_" + getAdType(adPosition) + "_" + adPosition + "_width";
        int idAdWidthId = resources.getIdentifier(adWidthId, "dimen", context.getPackageName());
        int width = 0;
        if( idAdWidthId > 0 ) {
            width = resources.getDimensionPixelSize(idAdWidthId);
        }

        Log.d(TAG, String.format("getAdWidth adPosition=%s width=%d", adPosition, width));

        return width;
    }

    // 広告高さを取得
    static public int getAdHeight(String adPosition) {
        // Same lookup as getAdWidth with the "_height" suffix, and 0 when no such dimen resource
        // exists.
        String adWidthId = "ad_" + getAdType(adPosition) + "_" + adPosition + "_height";
        int idAdWidthId = resources.getIdentifier(adWidthId, "dimen", context.getPackageName());
        int height = 0;
        if( idAdWidthId > 0 ) {
            height = resources.getDimensionPixelSize(idAdWidthId);
        }

        Log.d(TAG, String.format("getAdHeight adPosition=%s height=%d", adPosition, height));

        return height;
    }

    // レイアウトにセットされている広告の高さを取得
    static public int getDisplayedAdHeight(String adPosition) {

        Log.d(TAG, String.format("getDisplayedAdHeight adPosition=%s", adPosition));

        int height = 0;

        // バナーが存在する場合は高さを取得
        if( vAdBanner != null && adPosition.equals("main")  ) {
            Log.d(TAG, String.format("getDisplayedAdHeight smart banner"));
            // Holds the display height in dp, taken from the y of the display size despite its
            // name.
            float dipDisplayWidth = common.px2dp(common.getDisplaySize(activity).y);
            Log.d(TAG, String.format("getDisplayedAdHeight displayHeight=%.2f", dipDisplayWidth));
            // スマートバナーの高さを取得
            String rid;
            // Thresholds are strict: 800 dp picks the h720 resource, exactly 720 dp picks h400,
            // and 400 dp or less picks the base resource.
            if(dipDisplayWidth > 720) {
                // 画面高さが720dipより大きい時
                rid = "ad_banner_smart_height_h720";
            }else if(dipDisplayWidth > 400) {
                // 画面高さが400dipより大きい時
                rid = "ad_banner_smart_height_h400";
            }else{
                // 画面高さが400dip以下の時
                rid = "ad_banner_smart_height";
            }
            int rId = resources.getIdentifier(rid, "dimen", context.getPackageName());
            // getDimension gives pixels as a float and the cast truncates it, so 49.9 px becomes
            // 49.
            height = (int) resources.getDimension(rId);

        } else if (vAdBanner != null || vPublisherAdBanner != null || wvAdBanner != null) {
            Log.d(TAG, "getDisplayedAdHeight banner view is existing");
            // 広告位置ごとの広告サイズ取得
            String dimhId = "ad_" + "banner" + "_" + adPosition + "_height";
            int idDimhId = resources.getIdentifier(dimhId, "dimen", context.getPackageName());
            height = (int) resources.getDimension(idDimhId);
        }

        Log.d(TAG, String.format("getDisplayedAdHeight height=%d", height));

        return height;
    }

    // 広告再開
    static public void resumeAd() {

        Log.d(TAG, "resumeAd");

        // AdMob広告再開
        if( resources.getBoolean(R.bool.func_ad_display) ) {
            if (vAdBanner != null) {
                Log.d(TAG, "resumeAd banner ad view resumed");
                vAdBanner.resume();
            } else if (vPublisherAdBanner != null) {
                Log.d(TAG, "resumeAd banner vPublisherAdBanner resumed");
                vPublisherAdBanner.resume();
            }
        }

    }

    // 自社広告登録
    static public void initAdHouse(final String adPosition) {

        Log.d(TAG, String.format("initAdHouse adPosition=%s", adPosition));

        // 広告リンク先
        final String url_house = common.getResourceStringWithLanguage(activity, "url_house");

        // 広告種別
        String adType;

        // バナー広告サイズ
        String dimwId = "ad_banner_" + adPosition + "_width";
        int idDimwId = resources.getIdentifier(dimwId, "dimen", context.getPackageName());
        // Size resources for the banner slot must exist, even when the slot found later is native.
        int width = resources.getDimensionPixelSize(idDimwId);
        String dimhId = "ad_banner_" + adPosition + "_height";
        int idDimhId = resources.getIdentifier(dimhId, "dimen", context.getPackageName());
        int height = resources.getDimensionPixelSize(idDimhId);


        // 広告WebView取得
        wvAdBanner = new WebView(activity);
        wvAdBanner.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // The override only calls the default behavior, so links inside the house-ad page follow
        // WebViewClient's default handling.
        wvAdBanner.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        wvAdBanner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // タッチ時

                        break;
                    // A tap is counted on finger-up only: it sends a "banner_house" event when
                    // func_ga is on and opens the link with a browsable VIEW intent.
                    case MotionEvent.ACTION_UP:
                        // タッチ終了

                        Log.d(TAG, "onTouch banner_house");

                        // アナリティクスイベント送信
                        if ( resources.getBoolean(R.bool.func_ga) ) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(resources.getString(R.string.ga_event_cat_tap_ad))
                                    .setAction("banner_house").setLabel(null).build());
                        }

                        // 広告リンク先URL
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(url_house));
                        // 広告リンク先呼び出し
                        activity.startActivity(intent);

                        break;
                }

                // Returning false leaves the event unconsumed, so the WebView still receives the
                // touch.
                return false;
            }
        });

        // 広告種別
        adType = getAdType(adPosition);
        if( adType != null ) {
            String sAdLayout = "layout_ad_" + adType + "_" + adPosition;
            int idAdLayout = resources.getIdentifier(sAdLayout, "id", context.getPackageName());
            // Cannot be null: getAdType found this id, and any previous ad in the slot is removed
            // first.
            LinearLayout llAdView = (LinearLayout) root.findViewById(idAdLayout);
            llAdView.removeAllViews();

            // 広告用レイアウトに広告を設定
            llAdView.addView(wvAdBanner);

            // 広告WebViewロード
            Log.d(TAG, String.format("initAdHouse web view start"));
            // Starts the first load, which also schedules every later refresh.
            refreshAdHouse(adPosition);

        } else {
            Log.d(TAG, "initAdHouse ad_banner or native layout is not existing");
            return;
        }

    }

    // 自社広告イメージ更新
    static public void refreshAdHouse(String adPosition) {

        Log.d(TAG, String.format("refreshAdHouse adPosition=%s", adPosition));

        // 広告更新タイマー停止
        if (tmAd != null) {
            Log.d(TAG, "HttpOnLoad http timer cancel");
            tmAd.cancel();
            tmAd.purge();
            tmAd = null;
        }

        // 言語種別
        String lc = CommonSurface.getLanguageCode();

        // バナー広告サイズ
        int width = getAdWidth(adPosition);
        int height = getAdHeight(adPosition);

        // 広告URL
        final String url = resources.getString(R.string.web_api_url) +
                "load_banner_file.php?fk=" + activity.getPackageName() +
                "&lc=" + lc +
                "&w=" + Integer.toString(width) +
                "&h=" + Integer.toString(height);

        Log.d(TAG, String.format("refreshAdHouse imageUrl=%s", url));

        // 広告イメージURLを読み込み
        wvAdBanner.clearCache(true);// HTMLのキャッシュを無効にする
        wvAdBanner.loadUrl(url);

        // アナリティクスイベント送信
        if (resources.getBoolean(R.bool.func_ga)) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(resources.getString(R.string.ga_event_cat_load_ad))
                    .setAction("banner_house").setLabel(null).build());
        }

        // 広告イメージ更新までの時間取得(秒)
        final int iRefreshTime = resources.getInteger(R.integer.ad_refresh_time);
        Log.d(TAG, String.format("refreshAdHouse iRefreshTime=%d", iRefreshTime));

        // ハンドラを有効にして指定秒数後に再読み込み
        tmAd = new Timer(true);
        tmAd.schedule(new TimerTask() {
            @Override
            public void run() {
                // 広告更新タイマーが呼ばれたときはhandlerのpostを使う
                hdAd.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, String.format("refreshAdHouse ad timer %ds past", iRefreshTime));
                        refreshAdHouse(adPosition);
                    }
                });
            }
        }, iRefreshTime * 1000L);

        Log.d(TAG, "refreshAdHouse ad timer start");

    }

    // AdMob広告リクエストを作成
    public static AdRequest getAdRequest() {

        Log.d(TAG, "getAdRequest");

        AdRequest.Builder builder = new AdRequest.Builder();

        // テスト端末設定
        String array[] = resources.getStringArray(R.array.admob_test_device_id);
        if ( resources.getBoolean(R.bool.func_ad_test) == false ) {
            for (int i = 0; i < array.length; i ++) {
                builder.addTestDevice(array[i]);
            }
        }

        return builder.build();
    }

    // AdMob広告エラー理由を取得
    public static String getAdErrorReason(int error) {

        // Maps the four known AdRequest error codes to their constant names for logs and analytics
        // actions; any other code gives an empty string.
        String str;

        switch (error) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                str = "ERROR_CODE_INTERNAL_ERROR";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                str = "ERROR_CODE_INVALID_REQUEST";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                str = "ERROR_CODE_NETWORK_ERROR";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                str = "ERROR_CODE_NO_FILL";
                break;
            default:
                str = "";
                break;
        }

        return str;
    }

}
