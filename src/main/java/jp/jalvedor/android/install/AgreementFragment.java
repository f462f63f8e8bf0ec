/*
 * Shows a terms-of-use or privacy-policy web page chosen by the "dataset" argument and records the
 * user's agreement. initViews picks the URL and toolbar title, sets up the WebView and hides both
 * buttons. loadWebView loads the page unless the network check fails. Each page start begins a 15
 * second timer that reports failure through a retry dialog unless onPageFinished cancels it first.
 * Agreeing stores the time in the default SharedPreferences and pops the back stack; declining
 * finishes the activity. The host must be MainActivity and implement the listener interfaces
 * checked in onAttach.
 */
package jp.jalvedor.android.install;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class AgreementFragment extends Fragment implements View.OnClickListener {
    static final String TAG = AgreementFragment.class.getSimpleName();

    public View root;
    public LinearLayout llWebOuter;
    public WebView wvWeb;
    public Button btAgree;
    public Button btNotAgree;
    public MainActivity aParent;

    private String sURL;

    // ===========================================================
    // Constructor
    // ===========================================================
    public AgreementFragment() {
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");

        // The cast throws ClassCastException for any other host. aParent and common are set here
        // because onCreate and initViews need them before any view exists.
        aParent = (MainActivity) context;
        common = new CommonSurface(context);

        if (context instanceof ToggleDisplayLoadingDialogLister) {
            mToggleDisplayLoadingDialogLister = (ToggleDisplayLoadingDialogLister) context;
        } else {
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
        }
        if (context instanceof SetToolBarTitleListener) {
            mSetToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }
        if (context instanceof ToastListener) {
            mToastListener = (ToastListener) context;
        } else {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }
        if (context instanceof OpenAgreementFragmentListener) {
            mOpenAgreementFragmentListener = (OpenAgreementFragmentListener) context;
        } else {
            throw new ClassCastException("activity が OpenAgreementFragmentListener を実装していません.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Uses aParent from onAttach, which runs before onCreate.
        cm = (ConnectivityManager) aParent.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The instance survives activity recreation, so its fields persist while the view is
        // rebuilt; onAttach reassigns the host-bound ones.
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

        root = inflater.inflate(R.layout.fr_agreement, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, since loadWebView and restoreState use the wvWeb and sURL it
        // sets.
        initViews();
        // The URL is loaded on first creation. After recreation the WebView restores what
        // onSaveInstanceState saved, or loads again when no page had loaded.
        if (savedInstanceState == null) {
            loadWebView();
        } else if (wvWeb.restoreState(savedInstanceState) == null) {
            loadWebView();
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
        // A boolean resource switches analytics. When it is on, every start sends one screen view
        // named after this class.
        if (getResources().getBoolean(R.bool.func_ga)) { // Enable Google Analytics
            // Get tracker.
            Tracker t = ((App) getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            t.enableAdvertisingIdCollection(true);
            // Set screen name.
            t.setScreenName(this.getClass().getSimpleName());
            // Send an hit.
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // Stops the load timer so a page still loading while paused raises no retry dialog.
        clearTimer();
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

        // onViewCreated restores this saved state after recreation.
        wvWeb.saveState(outState);
    }

    @Override
    public void onClick(View v) {
        // The buttons are compared by identity with the fields initViews set.
        if (v == btAgree) {
            openInstall();
        } else if (v == btNotAgree) {
            // Declining closes the whole activity, not just this fragment.
            getActivity().finish();
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private void initViews() {
        Log.d(TAG, String.format("initViews dataset=%s", getArguments().getString("dataset")));

        // ----------------------------
        // Web
        // ----------------------------
        llWebOuter = (LinearLayout) root.findViewById(R.id.web_outer);
        wvWeb = (WebView) root.findViewById(R.id.web);

        // ----------------------------
        // Buttons
        // ----------------------------
        btAgree = (Button) root.findViewById(R.id.bt_agree);
        // Both buttons stay hidden until onPageFinished, so the user cannot answer before a page
        // has loaded.
        btAgree.setVisibility(View.GONE);
        btAgree.setOnClickListener(this);
        btNotAgree = (Button) root.findViewById(R.id.bt_not_agree);
        btNotAgree.setVisibility(View.GONE);
        btNotAgree.setOnClickListener(this);

        // ----------------------------
        // ToolBar
        // ----------------------------
        String mainTitle = "";
        String subTitle = "";
        // The dataset argument must be present, because switching on a null String throws
        // NullPointerException. An unmatched value leaves sURL unset and the main title empty.
        switch (getArguments().getString("dataset")) {
            case "agreementTermsOfUse":
                sURL = aParent.getResources().getString(R.string.url_terms_of_use);
                mainTitle = aParent.getResources().getString(R.string.terms_of_use);
                break;
            case "agreementPrivacyPolicyAppPass":
                sURL = aParent.getResources().getString(R.string.url_privacy_policy_app_pass);
                mainTitle = aParent.getResources().getString(R.string.privacy_policy);
                break;
            default:
        }
        subTitle = getResources().getString(R.string.fr_agreement_tag);
        mSetToolBarTitleListener.setToolBarTitle(mainTitle, subTitle);

        // ----------------------------
        // WebView
        // ----------------------------
        wvWeb.getSettings().setJavaScriptEnabled(true);
        // Page scripts and DOM storage are allowed for the loaded page.
        wvWeb.getSettings().setDomStorageEnabled(true);
        wvWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, String.format("wvWeb onPageStarted url=%s", url));
                super.onPageStarted(view, url, favicon);
                // Hiding before showing gives the host a false-then-true pair on every page start.
                mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);
                mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);
                // Any earlier timer is cancelled, so only the newest page start can trigger the
                // failure.
                clearTimer();
                // A daemon timer thread, so it does not keep the process alive; its task runs off
                // the main thread.
                tmUrl = new Timer(true);
                // 15秒以内に読み込みが終わらなければ失敗とする
                tmUrl.schedule(new TimerTask() {
                    public void run() {
                        // Posting to hdUrl moves the failure handling onto the looper the Handler
                        // was created on, where dialogs are shown.
                        hdUrl.post(new Runnable() {
                            public void run() {
                                Log.d(TAG, String.format("wvWeb onPageStarted http timer 15s past"));
                                clearTimer();
                                // A page started after the user left offers no retry.
                                if (!isResumed()) {
                                    return;
                                }
                                String mes = getResources().getString(R.string.mes_load_page_failure);
                                reloadWebView(mes);
                            }
                        });
                    }
                }, 15000);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, String.format("wvWeb onPageFinished url=%s", url));
                super.onPageFinished(view, url);
                // Cancels the timer, so a finish within 15 seconds reports no failure.
                clearTimer();
                mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

                btAgree.setVisibility(View.VISIBLE);
                btNotAgree.setVisibility(View.VISIBLE);
            }

        });
    }

    private void loadWebView() {
        Log.d(TAG, String.format("loadURL"));

        // Checked before every load, retries included. When getConnectNetwork returns false for
        // the active network info, the retry dialog appears instead.
        if (!common.getConnectNetwork(cm.getActiveNetworkInfo())) {
            String mes = getResources().getString(R.string.mes_load_page_failure);
            reloadWebView(mes);
            return;
        }

        wvWeb.loadUrl(sURL);
    }

    private void reloadWebView(final String mes) {
        Log.d(TAG, String.format("reloadURL mes=%s", mes));

        // When the fragment is not added, the back stack is popped instead of showing a dialog.
        if (!isAdded()) {
            getFragmentManager().popBackStack();
            return;
        }
        clearTimer();
        // Not cancelable, so Retry is the only way out. Retry loads again, and while the network
        // check or the load keeps failing it leads back here.
        new AlertDialog.Builder(aParent)
                .setMessage(mes)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.bt_retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loadWebView();
                    }
                })
                .show();
    }

    private void clearTimer() {
        // After cancel and purge the field is nulled, so repeated calls do nothing until
        // onPageStarted creates a new timer.
        if (tmUrl != null) {
            Log.d(TAG, "clearTimer clear http timer");
            tmUrl.cancel();
            tmUrl.purge();
            tmUrl = null;
        }
    }

    public void openInstall() {
        Log.d(TAG, "openInstall");

        // Whole seconds since the epoch: 12,345,678 ms gives 12,345.
        int agreementDatetime = (int) (System.currentTimeMillis() / 1000);
        String key = "";
        // Each dataset writes its own key, so agreeing to one page records nothing for the other.
        switch (getArguments().getString("dataset")) {
            case "agreementTermsOfUse":
                key = "agreement_datetime";
                break;
            case "agreementPrivacyPolicyAppPass":
                key = "agreement_privacy_policy_app_pass_datetime";
                break;
            default:
        }

        // SharedPreferencesに同意日時を保存
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aParent);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, agreementDatetime);
        // apply writes asynchronously, so the back-stack pop below does not wait for the disk
        // write.
        editor.apply();
        Log.d(TAG, String.format("openInstall save preferences agreementDatetime=%d", agreementDatetime));

        // Removes this fragment from the activity's back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The current page-load timer, or null when none is pending; created in onPageStarted and
     * cleared by clearTimer.
     */
    Timer tmUrl = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; timer tasks post their work
     * through it.
     */
    Handler hdUrl = new Handler();

    private CommonAd commonAd;

    private CommonSurface common;
    /**
     * Set in onCreate and queried by loadWebView for the active network.
     */
    ConnectivityManager cm;

    // ===========================================================
    // Listener
    // ===========================================================
    private ToastListener mToastListener;

    public interface ToastListener {
        void toast(String s);
    }

    private ToggleDisplayLoadingDialogLister mToggleDisplayLoadingDialogLister;

    public interface ToggleDisplayLoadingDialogLister {
        void toggleDisplayLoadingDialog(boolean flag);
    }

    private SetToolBarTitleListener mSetToolBarTitleListener;

    public interface SetToolBarTitleListener {
        void setToolBarTitle(String mainTitle, String subTitle);
    }

    private OpenAgreementFragmentListener mOpenAgreementFragmentListener;

    /**
     * Host callback for opening an agreement page by dataset name, such as the two values
     * initViews handles.
     */
    public interface OpenAgreementFragmentListener {
        void openAgreementFragment(String dataset);
    }
}
