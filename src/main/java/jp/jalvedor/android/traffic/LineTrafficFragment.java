/*
 * Shows one rail line's service status inside a fragment, either as a web page in a WebView, as a
 * button that opens an external link, or as a "not found" or retry message. onAttach requires the
 * host to be a MainActivity implementing three listener interfaces. onViewCreated binds the views
 * and, when the arguments carry a non-null line_cd, calls loadLineInfo, which covers the WebView
 * with the overlay and asks the host to fetch the line's info. Results come back through the
 * public loadLineInfoOnLoad or loadLineInfoFailure; for a "twitter" service, loadTrafficContent
 * builds a content URL and loads it into the WebView. The arguments bundle (line_cd, dataset) and
 * the view fields set in initViews are shared by every method, so initViews must run before the
 * others.
 */
package jp.jalvedor.android.traffic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.http.LoadJson;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class LineTrafficFragment extends Fragment {

    // ログ表示用の固有タグ
    static final String TAG = "LineTrafficFragment";

    /**
     * Taken from the host in onAttach and called without null checks, so they must be set before
     * any load or WebView callback runs.
     */
    private LineTrafficFragment.ToggleDisplayLoadingDialogLister mToggleDisplayLoadingDialogLister;
    private LineTrafficFragment.OpenBottomSheetFirewallListener mOpenBottomSheetFirewallListener;
    private LineTrafficFragment.LoadLineInfoListener mLoadLineInfoListener;

    /**
     * Used only by loadTrafficContent to read the current country code.
     */
    private CommonSurface common;
    private CommonAd commonAd;

    /**
     * コンテキスト
     */
    public MainActivity aParent;

    /**
     * Inflated in onCreateView; initViews looks every view up through it, so onCreateView must
     * come first.
     */
    private View root;
    public WebView wvTraffic;
    private Button btTrafficLink;
    private TextView tvTrafficNotFound;
    private FrameLayout flTrafficOverlay;
    private FrameLayout flTrafficOuter;

    /**
     * These are bound only after loadLineInfoFailure inflates the retry layout and stay null until
     * then.
     */
    private Button btNotFoundRetry;
    private TextView tvMesNotFound;

    // （共通）タイマー
    Timer tmUrl = null;

    // （共通）UI操作用ハンドラ化
    Handler hdUrl = new Handler();


    // ロード中ダイアログの表示・非表示を切り替えるためのリスナー
    public interface ToggleDisplayLoadingDialogLister {
        /**
         * true asks the host to show the loading dialog, false asks it to hide it.
         */
        void toggleDisplayLoadingDialog(boolean flag);
    }

    // Firewall 操作用
    public interface OpenBottomSheetFirewallListener {
        /**
         * Returns true when the firewall sheet was shown; callers then skip their own display or
         * link opening.
         */
        boolean openBottomSheetFirewall(String factor, Uri data);
    }

    // 路線タップ時に、その路線の運行状況を見るためのリスナー
    public interface LoadLineInfoListener {
        /**
         * The dataset names the kind of lookup; loadLineInfo passes "lineUrlByLine" with the line
         * code.
         */
        void loadLineInfoByLine(String dataset, String line_cd);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");

        // 共通メッソト
        aParent = (MainActivity) context;
        common = new CommonSurface(context);

        // インターフェースを取得します。
        // 取得エラーの場合には例外が発生します。（必ず呼び出し元のAcitivtyがリスナーを実装するようにしてください）
        if (context instanceof ToggleDisplayLoadingDialogLister) {
            // Each interface is checked in turn, and the first one missing throws
            // ClassCastException and aborts the attach; the MainActivity cast above already throws
            // for any other host type.
            mToggleDisplayLoadingDialogLister = (ToggleDisplayLoadingDialogLister) context;
        } else {
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
        }

        if (context instanceof OpenBottomSheetFirewallListener) {
            mOpenBottomSheetFirewallListener = (OpenBottomSheetFirewallListener) context;
        } else {
            throw new ClassCastException("context が OpenBottomSheetFirewallListener を実装していません.");
        }

        if (context instanceof LoadLineInfoListener) {
            mLoadLineInfoListener = (LoadLineInfoListener) context;
        } else {
            throw new ClassCastException("context が LoadLineInfoListener を実装していません.");
        }
    }

    /**
     * 画面生成時に実行する
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Fragment の フィールド変数などの破棄・再生成が、構成変更時にされないようにする
        setRetainInstance(true);
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fr_line_traffic, container, false);
        return root;
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        initViews();
        // Only a fresh creation loads, and only when line_cd is present and non-null; on
        // recreation the WebView history saved in onSaveInstanceState is restored instead of
        // reloading.
        if (savedInstanceState == null) {
            // 引数に line_cd 情報があれば、運行状況をロードする
            if (getArguments() != null
                    && getArguments().containsKey("line_cd")
                    && getArguments().getString("line_cd") != null) {
                loadLineInfo();
            }
        } else {
            // WebView の状態を復旧させる
            wvTraffic.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // アクセスアナリティクストラッカー
        if (getResources().getBoolean(R.bool.func_ga)) {
            // Runs only when the func_ga boolean resource is true and sends one screen-view hit
            // per onStart, named after the fragment's simple class name.
            Tracker mTracker = ((App) (getActivity().getApplication())).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            // 拡張機能用のアドバタイザID情報の収集（アナリティクス向け）
            mTracker.enableAdvertisingIdCollection(true);
            // Screen name (スクリーンビュー)
            mTracker.setScreenName(getClass().getSimpleName());
            // Screen view hit
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }


    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }


    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }


    /**
     * 画面表示をはずすときに実行する
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Writes the WebView's back/forward state into the same bundle that onViewCreated later
        // hands to restoreState.
        wvTraffic.saveState(outState);
    }


    private void initViews() {
        Log.d(TAG, String.format("initViews"));
        flTrafficOuter = root.findViewById(R.id.traffic_outer);
        // 表示要素の初期化：wvTraffic
        wvTraffic = root.findViewById(R.id.traffic);
        btTrafficLink = root.findViewById(R.id.traffic_link);
        tvTrafficNotFound = root.findViewById(R.id.traffic_not_found);
        flTrafficOverlay = root.findViewById(R.id.traffic_overlay);
        // JavaScript and DOM storage are on so the content page built in loadTrafficContent can
        // run its scripts.
        wvTraffic.getSettings().setJavaScriptEnabled(true);
        wvTraffic.getSettings().setDomStorageEnabled(true);
        wvTraffic.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                Log.d(TAG, String.format("wvWeb onPageStarted url=%s", url));
                super.onPageStarted(view, url, favicon);
                // ロード・ディスプレイ・ダイアログの表示
                mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);
                mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                Log.d(TAG, String.format("wvWeb onPageFinished url=%s", url));
                super.onPageFinished(view, url);
                // ロード・ディスプレイ・ダイアログの表示を解除します。
                mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Every link followed inside the page is handed to an ACTION_VIEW intent, and
                // returning true keeps the WebView from navigating itself, so only loadUrl changes
                // its page; with no app to handle the link, the error is printed and the tap does
                // nothing.
                Log.d(TAG, String.format("wvWeb shouldOverrideUrlLoading url=%s", url));
                try {
                    // アプリ起動インテントの生成
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // アプリが存在しない場合は何もしない
                    e.printStackTrace();
                }
                return true;
            }
        });
    }


    // WebView の表示・非表示を切り替え制御します。
    public void toggleDisplayWebView(boolean bDisplay) {
        Log.d(TAG, String.format("toggleDisplayWebView bDisplay=%s", bDisplay ? "Y" : "N"));
        if (bDisplay) {
            // INVISIBLE rather than GONE keeps both views' layout space, so swapping them does not
            // resize the frame.
            flTrafficOverlay.setVisibility(View.INVISIBLE);
            wvTraffic.setVisibility(View.VISIBLE);
        } else {
            flTrafficOverlay.setVisibility(View.VISIBLE);
            wvTraffic.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * 路線の運行状況をロードします。
     */
    public void loadLineInfo() {
        Log.d(TAG, "loadLineInfo");

        // not found 画面を表示していた場合は、それをはずす
        try {
            // Removes a leftover retry view, if present, before reloading; any exception here is
            // swallowed so the reload still goes ahead.
            View view = flTrafficOuter.findViewById(R.id.not_found_retry);
            if (view != null) {
                flTrafficOuter.removeView(view);
            }
        } catch (Exception e) {

        }

        // 運行状況ロード前にはとりあえず invisible とします。
        toggleDisplayWebView(false);

        // The overlay is already shown at this point; without a line_cd key the call only logs and
        // the overlay stays up.
        if (getArguments() != null && getArguments().containsKey("line_cd")) {
            String line_cd = (String) getArguments().get("line_cd");

            // --------------------------------------------------------------------------------
            // 路線検索（リスナーを活用）
            // --------------------------------------------------------------------------------
            mLoadLineInfoListener.loadLineInfoByLine("lineUrlByLine", line_cd);
        } else {
            Log.d(TAG, String.format("loadLineInfo not contains line info"));
        }
    }


    /**
     * 路線の運行状況のロード結果を反映します。
     *
     * @param content
     * @param dataset
     */
    public void loadLineInfoOnLoad(ArrayList<HashMap<String, String>> content, String dataset) {
        // Only the first entry of content is read, so an empty list throws
        // IndexOutOfBoundsException, and its url value must be non-null for the length check.
        Log.d(TAG, String.format("loadLineInfoOnLoad dataset=%s content.size=%d", dataset, content.size()));

        // 巻き取った運行状況の情報から、サービス（種別）と、url（url）を取得
        String service = content.get(0).get("service");
        final String url = content.get(0).get("url");
        Log.d(TAG, String.format("loadLineInfoOnLoad service=%s url=%s", service, url));

        // An empty url shows the "not found" text; a non-empty url with a service other than
        // "twitter" or "www" changes no visibility, leaving the overlay from loadLineInfo in
        // place.
        if (url.length() > 0) {
            if (service.equals("twitter")) {
                // The url from content is only checked for being non-empty here; the WebView loads
                // a separate content URL built by loadTrafficContent.
                wvTraffic.setVisibility(View.VISIBLE);
                btTrafficLink.setVisibility(View.GONE);
                tvTrafficNotFound.setVisibility(View.GONE);

                // 運行状況を WebView にロードする
                loadTrafficContent();
            } else if (service.equals("www")) {
                wvTraffic.setVisibility(View.GONE);
                btTrafficLink.setVisibility(View.VISIBLE);
                tvTrafficNotFound.setVisibility(View.GONE);

                // R.id.overlay を 非表示とする
                flTrafficOverlay.setVisibility(View.INVISIBLE);

                // The listener is replaced on each load, so a click always uses the latest url; it
                // opens the browser only when the firewall sheet (factor "traffic_www") was not
                // shown.
                btTrafficLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(url);

                        boolean bFirewall = mOpenBottomSheetFirewallListener.openBottomSheetFirewall("traffic_www", uri);
                        if (!bFirewall) {
                            // Firewall が表示されなければ、ブラウザで URL を開く
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
            }
        } else {
            // url（url） が無ければ「運行状況はありません」と表示とする
            wvTraffic.setVisibility(View.GONE);
            btTrafficLink.setVisibility(View.GONE);
            tvTrafficNotFound.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 路線の運行状況のロードに失敗した場合、リトライ画面を表示します。
     */
    public void loadLineInfoFailure(String dataset) {
        Log.d(TAG, String.format("loadLineInfoFailure dataset=%s", dataset));

        // Any exception in this block is silently dropped, leaving the screen as it was.
        try {
            // 必要な要素を非表示ならしめる ※View には「INVISIBLE(非表示・場所とる）」と「GONE(非表示・場所とらない）」があるが、ここでは INVISIBLE だけ使う
            flTrafficOverlay.setVisibility(View.INVISIBLE);
            // R.id.traffic_outer を削除した後
            // not_found_retry.xml を配置し直します。
            View view = flTrafficOuter.findViewById(R.id.traffic_outer);
            if (view != null) {
                flTrafficOuter.removeView(view);
            }
            // The retry layout is inflated without a parent and appended to the outer frame, on
            // top of its existing children; loadLineInfo later removes it by looking up the
            // not_found_retry id.
            view = aParent.getLayoutInflater().inflate(R.layout.not_found_retry, null);
            flTrafficOuter.addView(view);
            // --------------------------------------------------------------------------------
            // NOT FOUND + RETRY 表示用要素の確保
            // --------------------------------------------------------------------------------
            tvMesNotFound = flTrafficOuter.findViewById(R.id.mes_failure);
            btNotFoundRetry = flTrafficOuter.findViewById(R.id.bt_failure_retry);

            // Retry simply reruns loadLineInfo, which clears the retry view and sends the request
            // again.
            btNotFoundRetry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    loadLineInfo();
                }
            });
        } catch (Exception e) {

        }
    }


    private void loadTrafficContent() {
        Log.d(TAG, "loadTrafficContent");

        // Firewall が表示された場合は WebView を隠す
        boolean bFirewall = mOpenBottomSheetFirewallListener.openBottomSheetFirewall("traffic", null);
        if (!bFirewall) {
            toggleDisplayWebView(true);
        } else {
            toggleDisplayWebView(false);
        }

        // The returned map must contain country_cd, which becomes the "cc" parameter.
        HashMap<String, String> country = common.getCurrentCountryInfo();
        // 引数で指定されたカテゴリ・マスタの dataset を取得
        String dataset = getArguments().getString("dataset");

        // The payload names the server script and passes the line code, country code and locale
        // language; getJsonUrl turns these into the request URL.
        Bundle payloadBundle = new Bundle();
        payloadBundle.putString("dataset", dataset);
        payloadBundle.putString("script", "line_traffic_content.php");
        payloadBundle.putString("line", getArguments().getString("line_cd"));
        payloadBundle.putString("cc", country.get("country_cd"));
        payloadBundle.putString("ld", CommonSurface.getLanguageCodeFromLocale());

        // LoadJson is used only to build the URL, with dataset set before getJsonUrl; the page
        // itself is fetched by the WebView, whose client then drives the loading dialog.
        LoadJson task = new LoadJson(aParent);
        task.dataset = dataset;
        final String url = task.getJsonUrl(payloadBundle);
        Log.d(TAG, String.format("loadTrafficContent url=%s", url));
        wvTraffic.loadUrl(url);
    }

}
