/*
 * Shows a route search result page in a WebView, getting the page address through the host
 * activity and falling back to a retry view if no answer comes within ten seconds. On first
 * creation with a "dataset" argument, loadRouteResultUrl starts a timeout timer and asks the
 * activity to load the data; loadRouteResultUrlOnLoad, when called with the result, cancels the
 * timer and loads the first route's URL. tmUrl is the state these paths share: while it is
 * non-null a request is pending, and whichever of timeout or result comes first clears it. All
 * host interaction goes through six listener interfaces that onAttach requires the activity to
 * implement.
 */
package jp.jalvedor.android.route;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class RouteResultFragment extends Fragment {
    static final String TAG = "RouteResultFragment";

    public MainActivity aParent;
    private CommonSurface common;
    private CommonAd commonAd;
    private View root;

    private SetToolBarTitleListener mSetToolBarTitleListener;
    private ToggleDisplayLoadingDialogLister mToggleDisplayLoadingDialogLister;
    private LoadHttpJsonListener mLoadHttpJsonListener;
    private ToastListener mToastListener;
    private ToggleRouteLayoutSizeListener mToggleRouteLayoutSizeListener;
    private SetRouteResizerIconListener mSetRouteResizerIconListener;

    private LinearLayout llRouteResultOuter;

    public WebView wvRouteResult;
    public ImageButton ibRouteResizer;

    private TextView tvMesNotFound;
    private Button btNotFoundRetry;

    // Handler
    Timer tmUrl = null;
    /**
     * tmUrl holds the pending ten-second timeout and is null when no request is outstanding; hdUrl
     * moves the timer's callback off the timer thread onto the looper of the thread that created
     * this fragment.
     */
    Handler hdUrl = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d(TAG, "onAttach");

        // Casts to MainActivity first, so any other host fails here; each later check demands one
        // listener interface and throws ClassCastException naming it if missing.
        aParent = (MainActivity) context;
        common = new CommonSurface(context);

        if (context instanceof SetToolBarTitleListener) {
            mSetToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }

        if (context instanceof ToggleDisplayLoadingDialogLister) {
            mToggleDisplayLoadingDialogLister = (ToggleDisplayLoadingDialogLister) context;
        } else {
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
        }
        if (context instanceof LoadHttpJsonListener) {
            mLoadHttpJsonListener = (LoadHttpJsonListener) context;
        } else {
            throw new ClassCastException("context が LoadHttpJsonListener を実装していません.");
        }
        if (context instanceof ToastListener) {
            mToastListener = (ToastListener) context;
        } else {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }
        if (context instanceof ToggleRouteLayoutSizeListener) {
            mToggleRouteLayoutSizeListener = (ToggleRouteLayoutSizeListener) context;
        } else {
            throw new ClassCastException("context が ToggleRouteLayoutSizeListener を実装していません.");
        }
        if (context instanceof SetRouteResizerIconListener) {
            mSetRouteResizerIconListener = (SetRouteResizerIconListener) context;
        } else {
            throw new ClassCastException("context が SetRouteResizerIconListener を実装していません.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Keeps this instance across configuration changes, so fields such as tmUrl survive while
        // the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        root = inflater.inflate(R.layout.fr_route_result, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        initViews();

        // A null bundle means the view is new, so a result is requested only when a "dataset"
        // argument exists; otherwise the WebView's saved state is restored instead of fetching
        // again.
        if (savedInstanceState == null) {
            if ((getArguments() != null) && (getArguments().containsKey("dataset"))) {
                loadRouteResultUrl();
            }
        } else {
            wvRouteResult.restoreState(savedInstanceState);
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

        // Runs only when the func_ga flag is true, sending one screen view named after this class
        // each time the fragment starts.
        if (getResources().getBoolean(R.bool.func_ga)) {
            Tracker t = ((App) getActivity().getApplication()).getTracker(
                    App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));

            t.enableAdvertisingIdCollection(true);
            t.setScreenName(getClass().getSimpleName());
            t.send(new HitBuilders.AppViewBuilder().build());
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

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Writes WebView state into the same bundle that onViewCreated later passes to
        // restoreState.
        wvRouteResult.saveState(outState);
    }

    private void initViews() {
        Log.d(TAG, String.format("initViews"));

        llRouteResultOuter = (LinearLayout) root.findViewById(R.id.route_result_outer);
        wvRouteResult = (WebView) root.findViewById(R.id.route_result);
        ibRouteResizer = (ImageButton) root.findViewById(R.id.route_resizer);

        // The activity sets the resizer icon before the click handler is wired; taps only ask the
        // activity to toggle the layout size.
        mSetRouteResizerIconListener.setRouteResizerIcon();

        ibRouteResizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mToggleRouteLayoutSizeListener.toggleRouteLayoutSize();
            }
        });

        wvRouteResult.getSettings().setJavaScriptEnabled(true);
        wvRouteResult.getSettings().setDomStorageEnabled(true);
        // setTransitionName exists only from API 21, hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            wvRouteResult.setTransitionName("routeResult");
        }
        wvRouteResult.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, String.format("wvRouteResult onPageStarted url=%s", url));

                super.onPageStarted(view, url, favicon);

                // Hiding before showing resets the loading dialog on each page start, including
                // redirects, so it is shown again from a hidden state.
                mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);
                mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, String.format("wvRouteResult onPageFinished url=%s", url));

                super.onPageFinished(view, url);
                // The dialog is hidden when any page finishes, even if a redirect starts another.
                mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);
            }
        });

        setToolBarTitle();
    }

    public void setToolBarTitle() {
        Log.d(TAG, "setToolBarTitle");

        String sToolbarTitle;
        String sToolbarSubtitle;

        // load preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);
        // TMP_FC selects the surface whose name becomes the title, defaulting to 0 when unset; an
        // empty name falls back to the short app name, and the subtitle is always the route result
        // label.
        final int iTmpFc = sp.getInt("TMP_FC", 0);

        Log.d(TAG, String.format("setToolBarTitle load preference TMP_FC=%d", iTmpFc));

        String sSfName = common.getSurfaceName(iTmpFc);
        if (sSfName.length() == 0) {
            sToolbarTitle = getResources().getString(R.string.app_name_short);
        } else {
            sToolbarTitle = sSfName;
        }
        sToolbarSubtitle = getResources().getString(R.string.fr_route_result_tag);
        mSetToolBarTitleListener.setToolBarTitle(sToolbarTitle, sToolbarSubtitle);
    }

    public void loadRouteResultUrl() {
        Log.d(TAG, String.format("loadRouteTransit"));

        // Removing the retry view and showing the WebView undoes loadRouteResultUrlFailure, so a
        // retry starts from the normal layout; any exception here is ignored.
        try {
            // not found & retryが設定されていたらviewを取り除く。
            View vw = llRouteResultOuter.findViewById(R.id.not_found_retry);
            if (vw != null) {
                llRouteResultOuter.removeView(vw);
            }
            wvRouteResult.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {}


        // The daemon timer starts before the request, so a result delivered at once still finds
        // tmUrl set. If ten seconds pass first, the callback clears tmUrl and shows the failure
        // view, so a later result is ignored.
        tmUrl = new Timer(true);
        tmUrl.schedule(new TimerTask() {
            @Override
            public void run() {
                hdUrl.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "loadRouteTransit http timer 10s past");

                        if (tmUrl != null) {
                            tmUrl.cancel(); tmUrl = null;
                        }

                        // The dataset value read here is only logged by the failure path.
                        loadRouteResultUrlFailure(getArguments().getString("dataset"));
                    }
                });
            }
        }, 10000);  // 10秒後
        Log.d(TAG, "loadRouteTransit http timer start");
        mLoadHttpJsonListener.loadHttpJson(getArguments());
    }

    public void loadRouteResultUrlFailure(String sDataset) {
        Log.d(TAG, String.format("loadRouteTransitFailure dataset=%s", sDataset));

        try {
            // Hides the WebView and adds the retry layout in its place; the retry button reruns
            // loadRouteResultUrl, which removes this layout again before restarting the timer.
            // Errors while building the view are ignored.
            wvRouteResult.setVisibility(View.GONE);

            View vw = aParent.getLayoutInflater().inflate(R.layout.not_found_retry, null);
            llRouteResultOuter.setGravity(Gravity.CENTER_VERTICAL);
            llRouteResultOuter.addView(vw);

            tvMesNotFound = (TextView) llRouteResultOuter.findViewById(R.id.mes_failure);

            btNotFoundRetry = (Button) llRouteResultOuter.findViewById(R.id.bt_failure_retry);
            btNotFoundRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadRouteResultUrl();
                }
            });
        }
        catch (Exception e) {}
    }

    public void loadRouteResultUrlOnLoad(ArrayList<HashMap<String, String>> alRoute, String sDataset) {
        Log.d(TAG, String.format("loadRouteTransitOnLoad dataset=%s", sDataset));

        // Acts only while the timeout is pending; if the timer already fired, the result is
        // dropped because the retry view is showing.
        if (tmUrl != null) {
            Log.d(TAG, "loadRouteTransitOnLoad http timer cancel");

            tmUrl.cancel(); tmUrl.purge(); tmUrl = null;

            // Only the first route is used; an empty list or an empty url in it shows the
            // no-results toast and pops the back stack, leaving this screen.
            if (alRoute.size() > 0) {
                String sUrl = alRoute.get(0).get("url").toString();

                Log.d(TAG, String.format("loadRouteTransitOnLoad url=%s", sUrl));

                if (sUrl.length() > 0) {

                    // A non-empty url loads in the WebView, whose client then drives the loading
                    // dialog.
                    wvRouteResult.loadUrl(sUrl);

                    return;
                }
            }
            mToastListener.toast(aParent.getResources().getString(R.string.mes_no_results));

            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            Log.d(TAG, "loadRouteTransitOnLoad http timer has gone");
        }
    }

// activityへの通知
    public interface SetToolBarTitleListener {
        /**
         * Receives the title and subtitle built in setToolBarTitle.
         */
        public void setToolBarTitle(String sToolbarTitle, String sToolbarSubtitle);
    }

    public interface ToggleDisplayLoadingDialogLister {
        /**
         * true shows and false hides the loading dialog; the page client calls both in turn.
         */
        public void toggleDisplayLoadingDialog(boolean bDisplayDialog);
    }

    public interface LoadHttpJsonListener {
        /**
         * Receives this fragment's arguments, including the "dataset" key, to start the request.
         */
        public void loadHttpJson(Bundle args);
    }

    public interface ToastListener {
        public void toast(String sMessage);
    }

    public interface ToggleRouteLayoutSizeListener {
        public void toggleRouteLayoutSize();
    }

    public interface SetRouteResizerIconListener {
        public void setRouteResizerIcon();
    }
}
