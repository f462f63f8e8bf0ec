/*
 * Runs the app's first-run install flow: agreement check, country-list download, current-location
 * lookup, country and language choice, surface-list download, and finally storing a starting
 * surface position in preferences. The fragment does no network, location or navigation work
 * itself; it hands every such step to its host activity through the listener interfaces bound in
 * onAttach, and the public loadCountryListOnLoad, loadStationInfoByInstallCurrentLocationFailure,
 * loadSurfaceList and loadSurfaceListOnLoad methods take the results back. Each HTTP request is
 * watched by one 10-second Timer in tmHttp whose task posts to the main-thread Handler, and
 * clearTimer or the response handlers cancel it. Each step rewrites the title, subtitle and body
 * texts and leaves at most one of the three buttons visible. The fields countryList, countryCd,
 * stationData, tmpLang and tmpLangA carry state from loadSurfaceList into loadSurfaceListOnLoad
 * and openDefaultSurface.
 */
package jp.jalvedor.android.install;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * The host must be a MainActivity that implements every listener interface declared below, or
 * onAttach throws a ClassCastException.
 */
public class InstallFragment extends Fragment {

    /* TAG */
    static final String TAG = "InstallFragment";

    /*
     * TYPE DEFINITION
     */

    public interface ToggleDisplayLoadingDialogLister {
        /**
         * Shows the host's loading dialog for true and hides it for false; it is opened before the
         * location and surface-list requests and closed on their results, on failures and by the
         * Continue button.
         */
        public void toggleDisplayLoadingDialog(boolean isOpen);
    }

    public interface SetToolBarTitleListener {
        /**
         * Called once per view creation from initViews, with the short app name and the install
         * tag string.
         */
        public void setToolBarTitle(String appName, String fragmentTag);
    }

    public interface CurrentLocationListener {
        /**
         * Called with the dataset key stationInfoByInstallCurrentLocation, once the downloaded
         * country list has been saved.
         */
        public void getCurrentLocation(String dataset);
    }

    public interface LoadHttpJsonListener {
        /**
         * The Bundle carries the server script name under "script", a dataset key under "dataset",
         * and the query values ld, cc, and for the surface list also lc and ex.
         */
        public void loadHttpJson(Bundle b);
    }

    public interface OpenCountryFragmentListener {
        /**
         * Used with the key installCurrentCountryList and an empty parameter map whenever no
         * country code can be resolved.
         */
        public void openCountryFragment(String r, HashMap<String, String> params);
    }

    public interface OpenAgreementFragmentListener {
        /**
         * The dataset names the agreement to show: agreementTermsOfUse first, then
         * agreementPrivacyPolicyAppPass.
         */
        public void openAgreementFragment(String dataset);
    }

    public interface ClearRoutesListener {
        /**
         * Called in openSurface just before removeBackStackFragments, as the last two steps of the
         * install.
         */
        public void clearRoutes();
    }

    public interface RemoveBackStackFragmentsListener {
        public void removeBackStackFragments();
    }

    public interface ShouldOpenMyLocationFragmentListener {
        /**
         * Asked in onViewCreated only when both agreements are already accepted; true sends the
         * flow to the my-location screen instead of starting the country-list download.
         */
        public boolean shouldOpenMyLocationFragment();
    }

    public interface OpenMyLocationFragmentListener {
        public void openMyLocationFragment();
    }

    /**
     * Each listener field holds the host context cast in onAttach, so all of them are set before
     * any view or step method runs.
     */
    private ToggleDisplayLoadingDialogLister mToggleDisplayLoadingDialogLister;

    private SetToolBarTitleListener mSetToolBarTitleListener;

    private CurrentLocationListener mCurrentLocationListener;

    private LoadHttpJsonListener mLoadHttpJsonListener;

    private OpenCountryFragmentListener mOpenCountryFragmentListener;

    private OpenAgreementFragmentListener mOpenAgreementFragmentListener;

    private ClearRoutesListener mClearRoutesListener;

    private RemoveBackStackFragmentsListener mRemoveBackStackFragmentsListener;

    private ShouldOpenMyLocationFragmentListener mShouldOpenMyLocationFragmentListener;

    private OpenMyLocationFragmentListener mOpenMyLocationFragmentListener;

    /*
     * CLASS DEFINITION
     */

    /* Activity */
    private MainActivity aParent;

    /* Common */
    private CommonSurface common;

    /* Views */
    public View root;

    /**
     * The three texts are rewritten by every step method, so the screen always shows the current
     * step's message.
     */
    private TextView tvInstallTitle;

    private TextView tvInstallSubtitle;

    private TextView tvInstallBody;

    /**
     * Next opens the agreement step; it is visible on the welcome screen and after a network
     * failure there.
     */
    private Button btActionNext;

    /**
     * Retry restarts the whole country-list download; it appears after a country-list or
     * surface-list failure.
     */
    private Button btActionRetry;

    /**
     * Continue appears only after a location failure and goes on without station data.
     */
    private Button btActionContinue;

    /**
     * Obtained in onCreate and read before each network step to check that a connection is active.
     */
    ConnectivityManager cm;

    /* Variable */
    private HashMap<String, String> stationData = new HashMap<String, String>();

    /**
     * Copy of the stored country list read in loadSurfaceList; openDefaultSurface scans it again
     * with the same countryCd.
     */
    private ArrayList<HashMap<String, String>> countryList;

    /**
     * Language code and its paired lang_a value chosen in loadSurfaceList; loadSurfaceListOnLoad
     * writes them to preferences as lang and lang_a.
     */
    private String tmpLang, tmpLangA;

    /**
     * Empty means no country is known; it is only reassigned, never cleared, so a value from an
     * earlier loadSurfaceList call stays when neither the resource nor the station data supplies
     * one.
     */
    private String countryCd = "";

    /**
     * Null means no request timeout is running; a non-null timer marks a country-list or
     * surface-list request as still awaited.
     */
    private Timer tmHttp = null;

    /**
     * Created with the constructing thread's Looper, so the timeout code runs there and not on the
     * Timer's own thread, which must not touch views.
     */
    private Handler hdHttp = new Handler();

    /*
     * METHOD DEFINITION
     */

    @Override
    public void onAttach(Context context) {
        // The cast to MainActivity comes first, so a context of another type fails there before
        // any interface check.
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        aParent = (MainActivity) context;
        // A new CommonSurface is built on every attach; it supplies agreement state, localized
        // strings, storage of lists and the network check.
        common = new CommonSurface(aParent);
        if (context instanceof ToggleDisplayLoadingDialogLister) {
            mToggleDisplayLoadingDialogLister = (ToggleDisplayLoadingDialogLister) context;
        } else {
            throw new ClassCastException(
                    "context が ToggleDisplayLoadingDialogLister を実装していません.");
        }
        if (context instanceof SetToolBarTitleListener) {
            mSetToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException(
                    "context が SetToolBarTitleListener を実装していません.");
        }
        if (context instanceof CurrentLocationListener) {
            mCurrentLocationListener = (CurrentLocationListener) context;
        } else {
            throw new ClassCastException(
                    "activity が CurrentLocationListener を実装していません.");
        }
        if (context instanceof LoadHttpJsonListener) {
            mLoadHttpJsonListener = (LoadHttpJsonListener) context;
        } else {
            throw new ClassCastException(
                    "activity が LoadHttpJsonListener を実装していません.");
        }
        if (context instanceof OpenCountryFragmentListener) {
            mOpenCountryFragmentListener = (OpenCountryFragmentListener) context;
        } else {
            throw new ClassCastException(
                    "activity が OpenCountryFragmentListener を実装していません.");
        }
        if (context instanceof OpenAgreementFragmentListener) {
            mOpenAgreementFragmentListener = (OpenAgreementFragmentListener) context;
        } else {
            throw new ClassCastException(
                    "activity が OpenAgreementFragmentListener を実装していません.");
        }
        if (context instanceof ClearRoutesListener) {
            mClearRoutesListener = (ClearRoutesListener) context;
        } else {
            throw new ClassCastException(
                    "context が ClearRoutesListener を実装していません.");
        }
        if (context instanceof RemoveBackStackFragmentsListener) {
            mRemoveBackStackFragmentsListener = (RemoveBackStackFragmentsListener) context;
        } else {
            throw new ClassCastException(
                    "context が RemoveBackStackFragmentsListener を実装していません.");
        }
        if (context instanceof ShouldOpenMyLocationFragmentListener) {
            mShouldOpenMyLocationFragmentListener = (ShouldOpenMyLocationFragmentListener) context;
        } else {
            throw new ClassCastException(
                    "context が ShouldOpenMyLocationFragmentListener を実装していません.");
        }
        if (context instanceof OpenMyLocationFragmentListener) {
            mOpenMyLocationFragmentListener = (OpenMyLocationFragmentListener) context;
        } else {
            throw new ClassCastException(
                    "context が OpenMyLocationFragmentListener を実装していません.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Keeps this instance, and so its timer, lists and chosen language, across configuration
        // changes; the views are still recreated, which is why initViews runs from onViewCreated.
        setRetainInstance(true);

        // The connectivity service is looked up once and kept in cm.
        cm = (ConnectivityManager) aParent
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflated without attaching, as the fragment manager adds the view to the container
        // itself.
        root = i.inflate(R.layout.fr_install, c, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // Must run before the branch below, since every branch writes to the text and button
        // fields that initViews finds.
        initViews(savedInstanceState);

        // If either the terms of use or the privacy policy is not yet accepted, the welcome screen
        // is shown and the flow waits for the Next button.
        if (!common.isAgreement()
                || !common.isAgreementPrivacyPolicyAppPass()) {
            setWelcomeView();
        } else if (mShouldOpenMyLocationFragmentListener.shouldOpenMyLocationFragment()) {
            // Opened after this pass of the fragment manager: replaced within the pass that shows
            // this view again, the view's exit never ends and it is not made anew when the notice
            // closes, so the install would not go on.
            view.post(() -> mOpenMyLocationFragmentListener.openMyLocationFragment());

        } else {
            // With both agreements accepted and no my-location screen due, the install restarts
            // from the country-list download.
            loadCountryList();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // Analytics is sent only when the func_ga resource flag is on.
        if (getResources().getBoolean(R.bool.func_ga) == true) {
            // Get tracker.
            Tracker t = ((App) getActivity().getApplication())
                    .getTracker(App.TrackerName.APP_TRACKER,
                            getResources().getString(R.string.ga_property_id));

            /**
             * Send Google Analytics.
             */
            t.enableAdvertisingIdCollection(true);
            // The screen name is the class's simple name, so each fragment class reports under its
            // own name.
            t.setScreenName(this.getClass().getSimpleName());
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Cancels any pending request timeout, so no timeout message fires while the fragment is
        // paused.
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
    }

    /**
     * All three buttons start invisible here; each step method then shows the one button that step
     * needs.
     */
    private void initViews(Bundle savedInstanceState) {
        Log.d(TAG, "initViews");

        btActionNext = (Button) root.findViewById(R.id.action_next);
        btActionNext.setVisibility(View.INVISIBLE);
        btActionNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "initViews onClick btActionNext");
                openAgreementFragment();
            }
        });

        btActionRetry = (Button) root.findViewById(R.id.action_retry);
        btActionRetry.setVisibility(View.INVISIBLE);
        btActionRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "initViews onClick btActionRetry");
                loadCountryList();
            }
        });

        btActionContinue = (Button) root.findViewById(R.id.action_continue);
        btActionContinue.setVisibility(View.INVISIBLE);
        btActionContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "initViews onClick btActionContinue");

                // Closes the dialog that loadStationInfoByInstallCurrentLocation opened, since the
                // location step ended in failure.
                mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

                // A non-empty country_cd resource fixes the app to one country, so the surface
                // list is loaded with no station data and that code; with an empty resource the
                // user must pick a country.
                if (aParent.getResources().getString(R.string.country_cd)
                        .length() > 0) {
                    loadSurfaceList(new ArrayList<HashMap<String, String>>());
                } else {
                    openCountryFragment();
                }
            }
        });

        tvInstallTitle = (TextView) root.findViewById(R.id.install_title);
        tvInstallSubtitle = (TextView) root.findViewById(R.id.install_subtitle);
        tvInstallBody = (TextView) root.findViewById(R.id.install_body);

        String title = getResources().getString(R.string.app_name_short);
        String subTitle = getResources().getString(R.string.fr_install_tag);

        // The toolbar gets the short app name as title and the install tag as subtitle.
        mSetToolBarTitleListener.setToolBarTitle(title, subTitle);
    }

    /**
     * First screen of the install: welcome texts with only Next visible.
     */
    private void setWelcomeView() {
        Log.d(TAG, "setWelcomeView");

        tvInstallTitle.setText(common.ls("welcome"));
        tvInstallSubtitle.setText(common
                .ls("install_subtitle"));
        tvInstallBody.setText("");

        btActionNext.setVisibility(View.VISIBLE);
        btActionRetry.setVisibility(View.INVISIBLE);
        btActionContinue.setVisibility(View.INVISIBLE);
    }

    /* TermsOfService */
    private void openAgreementFragment() {
        // Hides all buttons while the agreement step is decided, then checks the network before
        // asking the host to show an agreement.
        Log.d(TAG, "openAgreementFragment");

        // Views Change
        tvInstallTitle.setText(common.ls("welcome"));
        tvInstallSubtitle.setText(common
                .ls("install_subtitle"));
        tvInstallBody.setText("");

        btActionNext.setVisibility(View.INVISIBLE);
        btActionRetry.setVisibility(View.INVISIBLE);
        btActionContinue.setVisibility(View.INVISIBLE);

        // Check Network
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // Without a connection the message goes into the body and Next is shown again, so the user
        // can retry this same step.
        if (!common.getConnectNetwork(ni)) {
            openAgreementFragmentFailure(aParent.getResources().getString(
                    R.string.mes_not_connect_internet));
            return;
        }

        // Terms of use come before the privacy policy; when both are already accepted, no
        // agreement is opened and the buttons stay hidden.
        if (!common.isAgreement()) {
            mOpenAgreementFragmentListener.openAgreementFragment("agreementTermsOfUse");
        } else if (!common.isAgreementPrivacyPolicyAppPass()) {
            mOpenAgreementFragmentListener.openAgreementFragment("agreementPrivacyPolicyAppPass");
        }
    }

    /**
     * Puts the message in the body under the welcome texts and shows only Next.
     */
    private void openAgreementFragmentFailure(String mes) {
        Log.d(TAG, String.format("openAgreementFragmentFailure mes=%s", mes));

        // Views Change
        tvInstallTitle.setText(common.ls("welcome"));
        tvInstallSubtitle.setText(common
                .ls("install_subtitle"));
        tvInstallBody.setText(mes);

        btActionNext.setVisibility(View.VISIBLE);
        btActionRetry.setVisibility(View.INVISIBLE);
        btActionContinue.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the install's data download; the stored country data is deleted first, so an older
     * list cannot be used if this download fails.
     */
    private void loadCountryList() {
        Log.d(TAG, "loadCountryList");

        // Delete country station data
        common.deleteCountryStr();

        // Check Network
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // A missing connection ends the step at once with Retry visible and no timer started.
        if (!common.getConnectNetwork(ni)) {
            loadCountryListFailure(aParent.getResources().getString(
                    R.string.mes_not_connect_internet));
            return;
        }

        // Views Change
        tvInstallTitle.setText(common.ls("mes_installing"));
        tvInstallSubtitle.setText("");
        tvInstallBody.setText(common.ls("mes_loading_data"));

        // No button is shown while the request is running; the timeout or the response brings one
        // back.
        btActionNext.setVisibility(View.INVISIBLE);
        btActionRetry.setVisibility(View.INVISIBLE);
        btActionContinue.setVisibility(View.INVISIBLE);

        // 端末のLocaleから言語コードを取得
        String ld = CommonSurface.getLanguageCodeFromLocale();

        // DataSet Bundle
        final Bundle data = new Bundle();
        // Requests country_list.php for the dataset installCountryList with the device language
        // and the app's fixed country code, which may be empty.
        data.putString("script",
                "country_list.php");
        data.putString("dataset",
                "installCountryList");
        data.putString("ld", ld);
        data.putString(
                "cc",
                aParent.getResources()
                        .getString(R.string.country_cd));

        Log.d(TAG,
                String.format("loadCountryList dataset=%s ld=%s",
                        "installCountryList", ld));

        // HTTP TimeOut Check
        tmHttp = new Timer(true);
        // The daemon timer fires once after 10 * 1000 ms, 10 seconds; its task only posts to
        // hdHttp so the failure UI is updated on the Handler's thread.
        tmHttp.schedule(new TimerTask() {
            @Override
            public void run() {

                hdHttp.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "loadCountryList http timer 10s past");

                        // Nulling tmHttp here is what makes a late loadCountryListOnLoad ignore
                        // its response.
                        if (tmHttp != null) {
                            tmHttp.cancel();
                            tmHttp.purge();
                            tmHttp = null;
                        }

                        String mes = aParent.getResources().getString(
                                R.string.mes_load_list_failure);

                        loadCountryListFailure(mes);
                    }
                });
            }
        }, 10 * 1000);
        // The timer is started before the request is handed to the host, so the timeout covers the
        // whole request.
        Log.d(TAG, "loadCountryList http timer start");

        // Load Country List
        mLoadHttpJsonListener.loadHttpJson(data);
    }

    /**
     * Stops the timeout and shows the message with only Retry visible; Retry calls loadCountryList
     * again.
     */
    private void loadCountryListFailure(String mes) {
        Log.d(TAG, String.format("loadSurfaceListFailure mes=%s", mes));

        // HTTP Timeout Timer Stop
        clearTimer();

        // Views Change
        tvInstallTitle.setText(common.ls("mes_installing"));
        tvInstallSubtitle.setText("");
        tvInstallBody.setText(mes);

        btActionNext.setVisibility(View.INVISIBLE);
        btActionRetry.setVisibility(View.VISIBLE);
        btActionContinue.setVisibility(View.INVISIBLE);
    }

    /**
     * Result entry for the country-list request; tmHttp being non-null is how a timely response is
     * told apart from one that arrives after the timeout.
     */
    public void loadCountryListOnLoad(
            ArrayList<HashMap<String, String>> countryList, String dataset) {

        Log.d(TAG, String.format("loadCountryListOnLoad dataset=%s", dataset));

        if (tmHttp != null) {
            // HTTP Timeout Timer Stop
            clearTimer();

            // A non-empty list is saved under its dataset key and the flow moves on to the
            // location step; an empty list counts as a failure and shows Retry.
            if (countryList.size() > 0) {
                common.saveCountryList(dataset, countryList);
                loadStationInfoByInstallCurrentLocation();

            } else {
                // countryListが0件の場合

                loadCountryListFailure(aParent.getResources().getString(
                        R.string.mes_load_list_failure));
            }
        } else {
            // タイムアウト処理済みのため
            // loadCountryListOnLoad()が呼び出されても何もしない
            Log.d(TAG, "loadCountryListOnLoad http timer has gone");
            // The timeout has already shown its failure message, so this response is dropped.
            return;
        }
    }

    /**
     * Shows the find-location message, opens the loading dialog and asks the host for the current
     * location.
     */
    private void loadStationInfoByInstallCurrentLocation() {
        Log.d(TAG,
                String.format("loadStationInfoByInstallCurrentLocation"));

        // Views Change
        tvInstallTitle.setText(common.ls("mes_installing"));
        tvInstallSubtitle.setText("");
        tvInstallBody.setText(common.ls("mes_find_location"));

        btActionNext.setVisibility(View.INVISIBLE);
        btActionRetry.setVisibility(View.INVISIBLE);
        btActionContinue.setVisibility(View.INVISIBLE);

        // This dialog stays open until the host reports back; the failure handler and the Continue
        // button close it.
        mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);

        mCurrentLocationListener.getCurrentLocation("stationInfoByInstallCurrentLocation");

    }

    /**
     * Location failure does not stop the install: the message is shown with Continue, which goes
     * on to the surface list or the country choice.
     */
    public void loadStationInfoByInstallCurrentLocationFailure(String mes) {
        Log.d(TAG,
                String.format(
                        "loadStationInfoByInstallCurrentLocationFailure mes=%s",
                        mes));

        mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

        // Views Change
        tvInstallTitle.setText(common.ls("mes_installing"));
        tvInstallSubtitle.setText("");
        tvInstallBody.setText(mes);

        btActionNext.setVisibility(View.INVISIBLE);
        btActionRetry.setVisibility(View.INVISIBLE);
        btActionContinue.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the user choose a country by hand, used whenever countryCd stays empty or matches no
     * stored country.
     */
    private void openCountryFragment() {
        Log.d(TAG, String.format("openCountryFragment"));

        mOpenCountryFragmentListener.openCountryFragment("installCurrentCountryList", new HashMap<String, String>());
    }

    /**
     * Public entry for the surface-list step; only the first element of stationDatas is used, as
     * station data with country and position, and an empty list means no station data.
     */
    public void loadSurfaceList(ArrayList<HashMap<String, String>> stationDatas) {
        Log.d(TAG, String.format("loadSurfaceList"));

        NetworkInfo ni = cm.getActiveNetworkInfo();

        // Without a connection the step fails at once with Retry visible.
        if (!common.getConnectNetwork(ni)) {
            loadSurfaceListFailure(aParent.getResources().getString(
                    R.string.mes_not_connect_internet));
            return;
        }

        // Reads the saved country list again; if it is null or empty the flow goes back to
        // loadCountryList instead of requesting surfaces.
        countryList = common.getCountryList();

        // サーフェスリスト取得前にcountryListが0件の場合
        if (countryList == null || countryList.size() == 0) {
            loadCountryList();
            return;
        }

        // Views Change
        tvInstallTitle.setText(common.ls("mes_installing"));
        tvInstallSubtitle.setText("");
        tvInstallBody.setText(common.ls("mes_loading_data"));

        btActionNext.setVisibility(View.INVISIBLE);
        btActionRetry.setVisibility(View.INVISIBLE);
        btActionContinue.setVisibility(View.INVISIBLE);

        // Station Data (駅データが無い場合は空)
        if (stationDatas.size() > 0) {
            // Only the first station entry is kept; its keys decide the country here and the start
            // position in loadSurfaceListOnLoad.
            stationData = stationDatas.get(0);
        } else {
            stationData = new HashMap<String, String>();
        }

        // The app's fixed country code wins over the station's country_cd; with resource "" and a
        // station country_cd of "xx", countryCd becomes "xx".
        if (aParent.getResources().getString(R.string.country_cd).length() > 0) {
            countryCd = aParent.getResources().getString(R.string.country_cd);
        } else if (stationData.containsKey("country_cd")) {
            countryCd = stationData.get("country_cd");
        }

        Log.d(TAG, String.format("loadSurfaceList countryCd=%s", countryCd));

        // No country known yet, so the user is asked to choose one instead of sending a request.
        if (countryCd.length() == 0) {
            openCountryFragment();
            return;
        }

        // 端末のLocaleから言語コードを取得
        String ld = CommonSurface.getLanguageCodeFromLocale();

        // Language
        for (int i = 0; i < countryList.size(); i++) {
            // The first country entry whose code matches is used and the loop returns after it;
            // when no entry matches, the flow falls through to openCountryFragment.
            if (countryList.get(i).get("country_cd")
                    .equals(countryCd)) {
                // split(",") drops trailing empty items while split(",", -1) keeps them, so both
                // arrays line up from index 0: "ja,en" and "p," give [ja, en] and [p, ""].
                String[] langCds = countryList.get(i)
                        .get("lang_cds_str").split(",");
                String[] defLangACds = countryList.get(i)
                        .get("def_lang_a_cds_str")
                        .split(",", -1);

                Log.d(TAG,
                        String.format(
                                "loadSurfaceList lang_cds_str=%s def_lang_a_cds_str=%s",
                                countryList
                                        .get(i)
                                        .get("lang_cds_str"),
                                countryList
                                        .get(i)
                                        .get("def_lang_a_cds_str")));

                tmpLang = countryList.get(i).get(
                        "lang");
                tmpLangA = countryList.get(i).get(
                        "lang_a");

                // A stored lang for the country is used as is; when it is empty the first listed
                // code is the default and the device language wins if it is listed, so ld "en"
                // with "ja,en" and "p,q" gives en and q.
                if (tmpLang.length() == 0) {
                    // default値
                    tmpLang = langCds[0];
                    tmpLangA = defLangACds[0];
                    for (int j = 0; j < langCds.length; j++) {
                        // 言語コードが一致すれば優先度高
                        if (langCds[j].equals(ld)) {
                            tmpLang = langCds[j];
                            tmpLangA = defLangACds[j];
                            break;
                        }
                    }
                }

                Log.d(TAG, String.format(
                        "loadSurfaceList tmpLang=%s tmpLangA=%s", tmpLang,
                        tmpLangA));

                // The dialog stays open until loadSurfaceListOnLoad or loadSurfaceListFailure
                // closes it.
                mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);

                // DataSet Bundle
                final Bundle data = new Bundle();
                String d = "installSurfaceList";
                // Requests surface_version.php for the country, the chosen language, the surface
                // extension pattern and the device language.
                data.putString("dataset", d);
                data.putString("cc", countryCd);
                data.putString("lc", tmpLang);
                data.putString("ex",
                        common.getSurfaceExtPattern());
                data.putString("ld", ld);
                data.putString("script",
                        "surface_version.php");

                Log.d(TAG,
                        String.format("loadSurfaceList cc=%s lc=%s dataset=%s",
                                countryCd, tmpLang,
                                "installSurfaceList"));

                // HTTP TimeOut Check
                tmHttp = new Timer(true);
                // Same 10-second single-shot timeout as the country list, reporting the
                // surface-list failure message through hdHttp.
                tmHttp.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        hdHttp.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "loadSurfaceList http timer 10s past");

                                // The timer is cleared before the failure is shown;
                                // loadSurfaceListFailure's own clearTimer then finds tmHttp null
                                // and does nothing.
                                clearTimer();

                                String mes = aParent.getResources()
                                        .getString(
                                                R.string.mes_surface_list_failure);

                                loadSurfaceListFailure(mes);
                            }
                        });
                    }
                }, 10 * 1000);
                Log.d(TAG, "loadSurfaceList http timer start");

                // Load Surface List
                mLoadHttpJsonListener.loadHttpJson(data);

                // Returns so the fallback to the country choice runs only when no entry matched
                // countryCd.
                return;
            }
        }

        // 国リストに該当する国が無い場合
        openCountryFragment();
    }

    /**
     * Stops the timeout, closes the loading dialog and shows the message with only Retry, which
     * restarts from loadCountryList.
     */
    private void loadSurfaceListFailure(String mes) {
        Log.d(TAG, String.format("loadSurfaceListFailure mes=%s", mes));

        // HTTP Timeout Timer Stop
        clearTimer();

        mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

        // Views Change
        tvInstallTitle.setText(common.ls("mes_installing"));
        tvInstallSubtitle.setText("");
        tvInstallBody.setText(mes);

        btActionNext.setVisibility(View.INVISIBLE);
        btActionRetry.setVisibility(View.VISIBLE);
        btActionContinue.setVisibility(View.INVISIBLE);
    }

    /**
     * Result entry for the surface-list request: saves the list and the chosen language, then
     * opens either the station's position or the country's default surface.
     */
    public void loadSurfaceListOnLoad(
            ArrayList<HashMap<String, String>> surfaceList, String dataset) {

        Log.d(TAG, String.format("loadSurfaceListOnLoad dataset=%s", dataset));

        // HTTP Timeout Timer Stop
        clearTimer();

        mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

        // An empty surface list is a failure, and nothing is saved or opened.
        if (surfaceList.size() == 0) {
            // サーフェスリストが0件だとエラー
            loadSurfaceListFailure(aParent.getResources().getString(
                    R.string.mes_surface_list_failure));
            return;
        }

        // The list is handed to CommonSurface with the flag false before the language is recorded.
        common.saveSurfaceList(surfaceList, false);

        // 言語設定を記録
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(aParent).edit();
        // tmpLang and tmpLangA were set by the loadSurfaceList call that sent this request, so
        // they belong to this country.
        editor.putString("lang", tmpLang);
        editor.putString("lang_a", tmpLangA);
        editor.apply();

        Log.d(TAG, String.format(
                "loadSurfaceListOnLoad save preferences LC=%s LA=%s", tmpLang,
                tmpLangA));

        // 駅データにに必要条件がある場合適用
        if (stationData.size() > 0
                && stationData.containsKey("country_cd")
                && stationData.containsKey("surface_cd")
                && stationData.containsKey("posx")
                && stationData.containsKey("posy")
                && stationData.containsKey("zm")
                && stationData.get("country_cd").equals(
                surfaceList.get(0).get("country_cd"))) {

            // The station position is used only when every key checked above is present and its
            // country matches the first surface's country_cd; surface_cd, posx and posy are parsed
            // as int and zm as float.
            int fc = Integer.parseInt(stationData
                    .get("surface_cd"));

            int x = Integer.parseInt(stationData
                    .get("posx"));
            int y = Integer.parseInt(stationData
                    .get("posy"));
            float z = Float.parseFloat(stationData.get("zm"));

            Log.d(TAG,
                    String.format(
                            "loadSurfaceListOnLoad tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f",
                            fc, x, y, z));

            // Opens the station's surface at its own zoom, while openDefaultSurface always uses
            // the default zoom.
            openSurface(fc, x, y, z);

        } else {
            // デフォルトサーフェスを開く
            openDefaultSurface();
        }
    }

    /**
     * Finds the countryList entry for countryCd; nonempty fc, x and y strings give the start
     * directly, else def_surface_cd is looked up among the stored surfaces; when no entry matches,
     * nothing is opened.
     */
    private void openDefaultSurface() {
        Log.d(TAG, String.format("openDefaultSurface"));

        for (int i = 0; i < countryList.size(); i++) {
            if (countryList.get(i).get("country_cd")
                    .equals(countryCd)) {
                if (countryList.get(i).get("fc").length() > 0
                        && countryList
                        .get(i)
                        .get("x")
                        .length() > 0
                        && countryList
                        .get(i)
                        .get("y")
                        .length() > 0) {

                    int fc = Integer.parseInt(countryList.get(i).get(
                            "fc"));
                    int x = Integer.parseInt(countryList.get(i).get(
                            "x"));
                    int y = Integer.parseInt(countryList.get(i).get(
                            "y"));
                    // The zoom comes from CommonSurface's default, not from the country entry.
                    float z = common.getSurfaceZoomDefault(aParent);
                    Log.d(TAG,
                            String.format(
                                    "openDefaultSurface tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f",
                                    fc, x, y, z));

                    openSurface(fc, x, y, z);
                    return;

                } else {
                    // def_surface_cdがある場合

                    String defSurfaceCd = countryList.get(i).get(
                            "def_surface_cd");
                    Log.d(TAG, String.format(
                            "openDefaultSurface defSurfaceCd=%s",
                            defSurfaceCd));

                    // The stored surface infos are read with an empty argument and searched for
                    // the parsed def_surface_cd.
                    ArrayList<HashMap<String, String>> surfaceInfos = common
                            .getSurfaceInfos("");
                    HashMap<String, String> surfaceInfo = common
                            .getSingleSurfaceInfo(
                                    Integer.parseInt(defSurfaceCd),
                                    surfaceInfos);

                    // A found surface gives its code and pos_x, pos_y as the start; otherwise the
                    // surface-list failure is shown with Retry.
                    if (surfaceInfo.containsKey("surface_cd")) {
                        int fc = Integer.parseInt(surfaceInfo
                                .get("surface_cd"));
                        int x = Integer.parseInt(surfaceInfo
                                .get("pos_x"));
                        int y = Integer.parseInt(surfaceInfo
                                .get("pos_y"));
                        float z = common.getSurfaceZoomDefault(aParent);
                        Log.d(TAG,
                                String.format(
                                        "openDefaultSurface tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f",
                                        fc, x, y, z));

                        openSurface(fc, x, y, z);
                        return;

                    } else {
                        // def_surface_cd, surfaceListともに不正な値の場合

                        loadSurfaceListFailure(aParent.getResources()
                                .getString(R.string.mes_surface_list_failure));
                    }
                }
            }
        }
    }

    /**
     * Ends the install: saves the country list, writes the start surface and position as TMP_FC,
     * TMP_X, TMP_Y and TMP_Z, resets the FC, FV, FE, FX, FY, X, Y and Z keys to zero or empty,
     * then hands control back to the host.
     */
    private void openSurface(int fc, int x, int y, float z) {

        Log.d(TAG, String.format(
                "openSurface tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f", fc, x, y,
                z));

        // 国リストを保存する
        common.overwriteCountryList();

        // Save Preferences
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(aParent).edit();
        // Only the TMP_ keys get real values; every other position key is zeroed so no earlier
        // surface position remains.
        editor.putInt("TMP_FC", fc);
        editor.putInt("TMP_X", x);
        editor.putInt("TMP_Y", y);
        editor.putFloat("TMP_Z", z);
        editor.putInt("FC", 0);
        editor.putInt("FV", 0);
        editor.putString("FE", "");
        editor.putInt("FX", 0);
        editor.putInt("FY", 0);
        editor.putInt("X", 0);
        editor.putInt("Y", 0);
        editor.putFloat("Z", 0);
        editor.apply();

        Log.d(TAG,
                String.format(
                        "openSurface save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f FC=%d FV=%d FE=%s FX=%d FY=%d X=%d Y=%d Z=%.2f",
                        fc, x, y, z, 0, 0, "", 0, 0, 0, 0, 0f));

        // 国リストを更新して保存する
        common.overwriteCountryList();

        // ルートを解除する
        mClearRoutesListener.clearRoutes();

        // Routes are cleared first, then the host removes the back-stack fragments, this one among
        // them, ending the install screen.
        mRemoveBackStackFragmentsListener.removeBackStackFragments();
    }

    /**
     * Cancels and purges the timer and sets tmHttp to null; when tmHttp is already null it does
     * nothing, so every handler can call it without checking.
     */
    private void clearTimer() {

        if (tmHttp != null) {
            Log.d(TAG, "clearTimer clear http timer");
            tmHttp.cancel();
            tmHttp.purge();
            tmHttp = null;
        }
    }
}
