/*
 * Shows a country picker: it asks the host activity to fetch a country list as JSON, stores the
 * list through CommonSurface and draws it as a sectioned radio list. Picking a country fetches
 * that country's map list, then writes the chosen map position and language to shared preferences
 * and closes the screen. All network work goes through the hosting MainActivity, which must
 * implement every listener interface declared here and call back loadCountryListOnLoad and
 * loadSurfaceListOnLoad with the results. Each request is guarded by a ten-second Timer; clearing
 * it stops the timeout and makes a later country-list reply be ignored. The "dataset" fragment
 * argument picks the header text, icon, initial selection and whether a reward-ad confirmation
 * must come before switching countries.
 */
package jp.jalvedor.android.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonListAdapter;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.MeasuredListView;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class CountryFragment extends Fragment implements View.OnClickListener {
    static final String TAG = "CountryFragment";

    /**
     * Callbacks into the host activity, filled in onAttach from the same context object; every one
     * is required, so they are non-null once the fragment is attached.
     */
    private ToggleDisplayLoadingDialogLister mToggleDisplayLoadingDialogLister;
    private SetToolBarTitleListener mSetToolBarTitleListener;
    private ToastListener mToastListener;
    private LoadHttpJsonListener mLoadHttpJsonListener;
    private JudgeSurfaceDrawableListener mJudgeSurfaceDrawableListener;
    private OpenUpgradeFragmentListener mOpenUpgradeFragmentListener;
    private RemoveBackStackFragmentsListener mRemoveBackStackFragmentsListener;
    private ClearRoutesListener mClearRoutesListener;
    private OpenInstallFragmentListener mOpenInstallFragmentListener;

    private InitRewardAdListener mInitRewardAdListener;
    private ShowRewardAdListener mShowRewardAdListener;
    private OpenConfirmBorderEndListener mOpenConfirmBorderEndListener;

    /**
     * Host activity, set in onAttach; used for resources, system services, dialogs and preferences
     * throughout, so methods that use it assume the fragment has been attached.
     */
    public MainActivity aParent;
    /**
     * Shared helper that persists country and map lists, product state and confirm status; a new
     * instance is built on every attach.
     */
    private CommonSurface common;
    private CommonListAdapter saCountryList;
    private MeasuredListView lvCountry;
    private View root;
    private TextView tvCountryTitle, tvCountryBody;
    private ImageView imvCountry;
    private Button btMore;
    /**
     * Country rows read back from CommonSurface in initCountryList; loadSurfaceList and
     * openDefaultSurface look up the selected code here, so they rely on initCountryList having
     * run first.
     */
    private ArrayList<HashMap<String, String>> countryList;
    /**
     * Code of the country preselected in the list; onSelectList compares against it to decide that
     * re-picking the current country only closes the screen.
     */
    private String firstCountryCd = "";
    /**
     * Language code and its alphabet code picked in loadSurfaceList; openDefaultSurface and
     * openSurface read them later, so loadSurfaceList must run before either.
     */
    private String tmpLang, tmpLangA;
    ConnectivityManager cm;
    /**
     * Timeout timer for the pending HTTP request and the delayed-selection timer; clearTimer
     * cancels both and resets them to null, and a null tmHttp tells loadCountryListOnLoad that the
     * request is no longer awaited.
     */
    private Timer tmHttp = null, tmSelect = null;
    /**
     * Timer tasks run on a background daemon thread, so they post their work through these
     * Handlers, which are bound to the thread that built the fragment, before touching views or
     * dialogs.
     */
    private Handler hdHttp = new Handler(), hdSelect = new Handler();

    /**
     * Views of the in-layout confirmation panel; one set of views is reused for every kind of
     * confirmation, so initConfirmView resets them each time.
     */
    private LinearLayout llConfirmOuter, llConfirm;
    private TextView tvConfirmTitle, tvConfirmBody;
    private ImageButton ibConfirmClose;
    private Button btConfirmDone, btConfirmCancel;

    /**
     * Confirmation kinds passed to common.setConfirmStatus; this class itself sets only the closed
     * state, the two border reward-ad error states and CONFIRM_BORDER_START.
     */
    public static final int CONFIRM_CLOSED = 0;
    public static final int CONFIRM_RAKUTEN_REWARD_LINKAGE = 1, CONFIRM_RAKUTEN_REWARD_LINKAGE_FOLLOW = 2,
            CONFIRM_NOT_READY_RAKUTEN_REWARD_AD = 3, CONFIRM_RAKUTEN_REWARD = 4,
            CONFIRM_ERROR_PLAY_RAKUTEN_REWARD_AD = 5, CONFIRM_RAKUTEN_REWARD_MISSION = 6,
            CONFIRM_BORDER_START = 11, CONFIRM_BORDER_END = 12, CONFIRM_NOT_READY_BORDER_REWARD_AD = 13,
            CONFIRM_ERROR_PLAY_BORDER_REWARD_AD = 14, CONFIRM_AD = 21, CONFIRM_COUNTRY = 22;

    /**
     * Compared with common.getRewardAdStatus() in startBorderReward to choose between the start
     * confirmation and the not-ready message.
     */
    public static final int REWARD_AD_STATUS_NOT_READY = 0, REWARD_AD_STATUS_READY = 1;

    // インタフェース
    public interface ToggleDisplayLoadingDialogLister {
        /**
         * Shows the loading indicator with true and hides it with false; loadSurfaceList shows it
         * and both the load and failure paths hide it.
         */
        public void toggleDisplayLoadingDialog(boolean bDisplay);
    }

    public interface SetToolBarTitleListener {
        /**
         * Sets the toolbar title and subtitle; called once from initViews.
         */
        public void setToolBarTitle(String title, String subTitle);
    }

    public interface ToastListener {
        public void toast(String msg);
    }

    public interface LoadHttpJsonListener {
        /**
         * Starts an HTTP JSON load; the bundle carries the script name, "dataset" and query
         * values, and the activity is expected to route the result back by dataset.
         */
        public void loadHttpJson(Bundle bundle);
    }

    public interface JudgeSurfaceDrawableListener {
        public void displaySurfaceView(String sTmpLang);
    }

    public interface OpenUpgradeFragmentListener {
        /**
         * Opens the upgrade screen; onClick passes an empty map.
         */
        public void openUpgradeFragment(HashMap<String, String> hmFragmentData);
    }

    public interface RemoveBackStackFragmentsListener {
        /**
         * Pops the fragments on the back stack, closing the country screen.
         */
        public void removeBackStackFragments();
    }

    public interface ClearRoutesListener {
        public void clearRoutes();
    }

    public interface OpenInstallFragmentListener {
        /**
         * Opens the install screen; used when no stored country list is available.
         */
        public void openInstallFragment();
    }

    public interface InitRewardAdListener {
        /**
         * Asks the activity to prepare reward ads, loading them when the flag is true.
         */
        public void initRewardAds(boolean bLoad);
    }

    public interface ShowRewardAdListener {
        public void showRewardAd();
    }

    public interface OpenConfirmBorderEndListener {
        /**
         * Shows the closing confirmation after a border reward ad, called from
         * doBorderRewardAction.
         */
        public void openConfirmBorderEnd();
    }

    /**
     * The context is cast to MainActivity first, so a host of any other class fails with
     * ClassCastException before the listener checks; each check then throws with a message naming
     * the missing interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        aParent = (MainActivity) context;
        common = new CommonSurface(context);

        if (!(context instanceof ToggleDisplayLoadingDialogLister)) {
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
        }
        mToggleDisplayLoadingDialogLister = (ToggleDisplayLoadingDialogLister) context;

        if (!(context instanceof SetToolBarTitleListener)) {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }
        mSetToolBarTitleListener = (SetToolBarTitleListener) context;

        if (!(context instanceof ToastListener)) {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }
        mToastListener = (ToastListener) context;

        if (!(context instanceof LoadHttpJsonListener)) {
            throw new ClassCastException("activity が LoadHttpJsonListener を実装していません.");
        }
        mLoadHttpJsonListener = (LoadHttpJsonListener) context;

        if (!(context instanceof JudgeSurfaceDrawableListener)) {
            throw new ClassCastException("activity が JudgeSurfaceDrawableListener を実装していません.");
        }
        mJudgeSurfaceDrawableListener = (JudgeSurfaceDrawableListener) context;

        if (!(context instanceof OpenUpgradeFragmentListener)) {
            throw new ClassCastException("activity が OpenUpgradeFragmentListener を実装していません.");
        }
        mOpenUpgradeFragmentListener = (OpenUpgradeFragmentListener) context;

        if (!(context instanceof RemoveBackStackFragmentsListener)) {
            throw new ClassCastException("context が RemoveBackStackFragmentsListener を実装していません.");
        }
        mRemoveBackStackFragmentsListener = (RemoveBackStackFragmentsListener) context;

        if (!(context instanceof ClearRoutesListener)) {
            throw new ClassCastException("context が ClearRoutesListener を実装していません.");
        }
        mClearRoutesListener = (ClearRoutesListener) context;

        if (!(context instanceof OpenInstallFragmentListener)) {
            throw new ClassCastException("context が OpenInstallFragmentListener を実装していません.");
        }
        mOpenInstallFragmentListener = (OpenInstallFragmentListener) context;

        if (!(context instanceof InitRewardAdListener)) {
            throw new ClassCastException("context が InitRewardAdListener を実装していません.");
        }
        mInitRewardAdListener = (InitRewardAdListener) context;

        if (!(context instanceof ShowRewardAdListener)) {
            throw new ClassCastException("context が ShowRewardAdListener を実装していません.");
        }
        mShowRewardAdListener = (ShowRewardAdListener) context;

        if (!(context instanceof OpenConfirmBorderEndListener)) {
            throw new ClassCastException("context が OpenConfirmBorderEndListener を実装していません.");
        }
        mOpenConfirmBorderEndListener = (OpenConfirmBorderEndListener) context;
    }

    /**
     * setRetainInstance keeps this object, with its lists, timers and chosen language, across
     * configuration changes while the views are rebuilt through onCreateView and onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setRetainInstance(true);

        cm = (ConnectivityManager) aParent.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Kept in root because initViews looks up every child view from it.
        root = inflater.inflate(R.layout.fr_country, container, false);
        return root;
    }

    /**
     * Views are wired before the load starts, because the load can fail at once and its failure
     * path and callbacks use those views and the adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        initViews();
        loadCountryList();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    /**
     * Sends a screen-view hit to the analytics tracker only when the func_ga resource flag is
     * true, naming the screen by this class's simple name.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        if (getResources().getBoolean(R.bool.func_ga)) {
            Tracker tracker = ((App) getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER,
                    getResources().getString(R.string.ga_property_id));
            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Cancelling the timers here stops a timeout from opening a dialog while paused; it also nulls
     * tmHttp, so a country list that arrives after a pause is logged and dropped by
     * loadCountryListOnLoad.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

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

    // リスナー
    @Override
    public void onClick(View v) {
        // Only btMore is registered with this listener, in initViews; it opens the upgrade screen
        // with an empty argument map.
        if (v == btMore) {
            Log.d(TAG, "onClick btMore");
            HashMap<String, String> hmFragmentData = new HashMap<>();
            mOpenUpgradeFragmentListener.openUpgradeFragment(hmFragmentData);
        }
    }

    // 国一覧画面の初期化
    private void initViews() {
        // The confirmation panel views are found here but their listeners are set later by
        // initConfirmView, each time a confirmation opens.
        Log.d(TAG, "initViews");
        tvCountryTitle = (TextView) root.findViewById(R.id.country_title);
        imvCountry = (ImageView) root.findViewById(R.id.country_image);
        tvCountryBody = (TextView) root.findViewById(R.id.country_body);
        btMore = (Button) root.findViewById(R.id.bt_more);
        lvCountry = (MeasuredListView) root.findViewById(R.id.country_list);

        llConfirmOuter = (LinearLayout) root.findViewById(R.id.layout_confirm);
        llConfirm = (LinearLayout) root.findViewById(R.id.confirm);
        tvConfirmTitle = (TextView) root.findViewById(R.id.confirm_title);
        tvConfirmBody = (TextView) root.findViewById(R.id.confirm_body);
        ibConfirmClose = (ImageButton) root.findViewById(R.id.confirm_close);
        btConfirmDone = (Button) root.findViewById(R.id.confirm_done);
        btConfirmCancel = (Button) root.findViewById(R.id.confirm_cancel);

        // 購入ボタン
        btMore.setOnClickListener(this);

        // ツールバータイトルを設定する
        String sTitile = getResources().getString(R.string.country);
        String subTitile = getResources().getString(R.string.fr_country_tag);
        mSetToolBarTitleListener.setToolBarTitle(sTitile, subTitile);

        // Run after btMore is bound, since the header code may make that button visible.
        initCountryHeaderView();
    }

    // 国一覧のヘッダ部分を初期化する
    private void initCountryHeaderView() {
        // The "dataset" argument must be present; it is read without a default and compared with
        // equals.
        String sDataset = getArguments().getString("dataset");

        // 「購入済みの製品購入可能期間内」の場合はPaidに変更し、期間外の状態を表示させないようにする
        if (sDataset.equals("openCountryList")) {
            // A paid product still inside its valid period is promoted to the Paid dataset, so the
            // header shows index 2 and btMore is not made visible.
            if (common.isProductPaid() && common.checkValidateProductPeriod()) {
                sDataset = "openCountryListPaid";
            }
        }

        Log.d(TAG, String.format("initCountryHeaderView dataset=%s", sDataset));

        // 「国追加」ボタン
        if (null != sDataset) {
            // Only these two datasets set btMore visible here; for every other dataset its
            // visibility comes from the layout.
            if (sDataset.equals("openCountryList") || sDataset.equals("openCountryListInstallPeriod")) {
                btMore.setVisibility(View.VISIBLE);
            }
        }

        int index;
        // Index chooses the title, body and icon resources. With multi_countries every dataset
        // gets 2; otherwise, for example, "reinstallCountryList" gives 1, "upgradeCountryList"
        // gives 2, and "installCountryList" or any unlisted name gives 0.
        if (common.getFunction("multi_countries")) {
            index = 2;
        } else {
            switch (sDataset) {
                case "openCountryList":
                case "reinstallCountryList":
                case "downgradeCountryList":
                case "openCountryListInstallPeriod":
                case "reinstallCountryListInstallPeriod":
                    index = 1;
                    break;
                case "openCountryListPaid":
                case "reinstallCountryListPaid":
                case "upgradeCountryList":
                    index = 2;
                    break;
                case "installCountryList":
                case "installCurrentCountryList":
                default:
                    index = 0;
                    break;
            }
        }

        // 文字列リソースIDを取得
        String sStrId = "country_v6_title_" + Integer.toString(index);
        // getIdentifier resolves names built at run time, such as "country_v6_title_1" for index
        // 1, and returns 0 when no such resource exists.
        int iResId = getResources().getIdentifier(sStrId, "string", aParent.getPackageName());
        tvCountryTitle.setText(iResId);

        // 本文を設定
        sStrId = "country_v6_body_" + Integer.toString(index);
        String strCountryBody = common.ls(sStrId);
        
        String strEnd = common.getInstallPeriodEndDatetimeStr();
        // The install-period end string is put into the body only when it is non-empty; a body
        // without a format specifier comes back unchanged from String.format.
        if (strEnd.length() > 0){
           try {
               strCountryBody = String.format(strCountryBody, strEnd);
           } catch (Exception e) {
              // 書式に合わない場合は本文をそのまま使う
           }
        }
        tvCountryBody.setText(strCountryBody);

        // アイコンを取得
        sStrId = "ic_country_v6_" + Integer.toString(index);
        // Built the same way as the title, for example "ic_country_v6_2" for index 2.
        iResId = getResources().getIdentifier(sStrId, "drawable", aParent.getPackageName());
        imvCountry.setImageResource(iResId);
    }

    /**
     * Clears the stored country string, then either reports no network at once or starts a
     * ten-second timeout and asks the activity for country_list.php. The request always uses the
     * "openCountryList" dataset with the locale language, whatever the fragment's own dataset
     * argument is.
     */
    private void loadCountryList() {
        Log.d(TAG, "loadCountryList");

        common.deleteCountryStr();

        String sDataset, sLd;

        NetworkInfo network = cm.getActiveNetworkInfo();
        if (!common.getConnectNetwork(network)) {
            String sMes = aParent.getResources().getString(R.string.mes_not_connect_internet);
            loadCountryListFailure(sMes);
        } else {
            String ld = CommonSurface.getLanguageCodeFromLocale();
            sDataset = "openCountryList";
            sLd = ld;

            Bundle bData = new Bundle();
            bData.putString("script", "country_list.php");
            bData.putString("dataset", sDataset);
            bData.putString("ld", sLd);
            bData.putString("cc", aParent.getResources().getString(R.string.country_cd));

            Log.d(TAG, String.format("loadCountryList dataset=%s ld=%s", sDataset, sLd));

            // JSON読み込みを開始する
            tmHttp = new Timer(true);
            tmHttp.schedule(new TimerTask() {
                public void run() {
                    hdHttp.post(new Runnable() {
                        public void run() {
                            Log.d(TAG, "loadCountryList http timer 10s past");
                            // Nulling tmHttp before showing the failure means a reply arriving
                            // after the timeout is ignored instead of drawing a list under the
                            // error dialog.
                            if (tmHttp != null) {
                                tmHttp.cancel();
                                tmHttp.purge();
                                tmHttp = null;
                            }
                            String sMes = aParent.getResources().getString(R.string.mes_load_list_failure);
                            loadCountryListFailure(sMes);
                        }
                    });
                }
            }, 10000);
            Log.d(TAG, "loadCountryList http timer start");
            mLoadHttpJsonListener.loadHttpJson(bData);
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by Back. Retry calls loadCountryList again, which
     * sets up a new timeout.
     */
    private void loadCountryListFailure(String sMes) {
        Log.d(TAG, String.format("loadCountryListFailure mes=%s", sMes));

        clearTimer();

        String sTitle = aParent.getResources().getString(R.string.error);

        // contains matches all three open variants, plain, Paid and InstallPeriod; only these get
        // a Cancel that closes the screen, while install, reinstall, upgrade and downgrade
        // datasets can only retry.
        if (getArguments().getString("dataset").contains("openCountryList")) {
            new AlertDialog.Builder(aParent).setTitle(sTitle).setMessage(sMes).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.bt_retry),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    loadCountryList();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.bt_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    mRemoveBackStackFragmentsListener.removeBackStackFragments();
                                }
                            }).show();
        } else {
            new AlertDialog.Builder(aParent).setTitle(sTitle).setMessage(sMes).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.bt_retry),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    loadCountryList();
                                }
                            }).show();
        }
    }

    // 国リスト取得時のコールバック
    public void loadCountryListOnLoad(ArrayList<HashMap<String, String>> countries, String sDataset) {
        // Called by the host activity with the parsed list. The reply is used only while tmHttp is
        // still set, that is, before the timeout fired, before onPause and before any failure
        // cleared it.
        Log.d(TAG, String.format("loadCountryListOnLoad dataset=%s", sDataset));

        if (tmHttp != null) {
            clearTimer();

            // An empty list counts as a failure and shows the retry dialog; a non-empty list is
            // saved under the reply's dataset and then drawn.
            int iSize = countries.size();
            if (iSize > 0) {
                common.saveCountryList(sDataset, countries);

                initCountryList();
            } else {
                //ダイアログを表示して再試行する
                String sMes = aParent.getResources().getString(R.string.mes_load_list_failure);
                loadCountryListFailure(sMes);
            }
        } else {
            Log.d(TAG, "loadCountryListOnLoad http timer has gone");
        }
    }

    // 国リストを画面に描画する
    private void initCountryList() {
        // Rebuilds the adapter from the stored list: one top header, then a sub-header each time
        // the section name changes, then one radio row per country, counting positions as it goes
        // so the preselected row gets the right index.
        String sDataset = getArguments().getString("dataset");
        Log.d(TAG, String.format("initCountryList dataset=%s", sDataset));

        String strHeader = "";

        // 国一覧取得
        countryList = common.getCountryList();

        // A missing or empty stored list sends the user to the install screen through
        // reinstallCountryList instead of drawing an empty list.
        if (null == countryList) {
            reinstallCountryList();
        } else if (countryList.size() == 0) {
            reinstallCountryList();
        } else {
            // 国一覧リスト作成
            saCountryList = new CommonListAdapter(aParent, "country");
            lvCountry.setAdapter(saCountryList);

            // セクションタイトルを作成する
            if (common.getFunction("multi_countries")) {
                strHeader = aParent.getResources().getString(R.string.country_plan_paid);
                strHeader = String.format(strHeader, common.ls("app_name"));
            } else {
                switch (sDataset) {
                    case "installCountryList":
                    case "reinstallCountryList":
                    case "installCurrentCountryList":
                    case "openCountryList":
                    case "openCountryListInstallPeriod":
                    case "reinstallCountryListInstallPeriod":
                    case "downgradeCountryList":
                        strHeader = aParent.getResources().getString(R.string.plan_free);
                        break;
                    case "openCountryListPaid":
                    case "reinstallCountryListPaid":
                    case "upgradeCountryList":
                        strHeader = common.getPaidProductName();
                        break;
                }
            }
            Log.d(TAG, String.format("initCountryList sectionTitle=%s", strHeader));

            // セクションタイトルを追加
            HashMap<String, String> hm = new HashMap<>();
            hm.put("type", "group"); // セクションタイトル=group
            hm.put("label", strHeader); // 無料版と有料版を区別する
            hm.put("class", "");
            saCountryList.addItem(hm);

            // Position 0 holds the top header, so the first country row is at least 1.
            int position = 1;
            // tmp starts as the top header text, so a section named exactly like it gets no
            // sub-header of its own.
            String tmp = strHeader;
            String sCountryCd, sIcon, sName, sNewIcon;

            // ネットワークから最新の国一覧を取得した場合は、カレントの国を初期選択状態にする
            switch(sDataset) {
                // For these datasets the preselected country comes only from the "country_cd"
                // argument, or none when the argument is absent.
                case "installCurrentCountryList":
                case "upgradeCountryList":
                    if (this.getArguments().containsKey("country_cd")) {
                        firstCountryCd = getArguments().getString("country_cd");
                    } else {
                        firstCountryCd = "";
                    }
                    break;
                case "reinstallCountryList":
                case "openCountryList":
                case "openCountryListPaid":
                case "reinstallCountryListPaid":
                case "openCountryListInstallPeriod":
                case "downgradeCountryList":
                    // For the remaining listed datasets the current country from CommonSurface is
                    // preselected, unless a "country_cd" argument is given, which is instead
                    // selected later by the delayed timer below. Datasets not named in this switch
                    // leave firstCountryCd at its previous value.
                    HashMap h = common.getCurrentCountryInfo();
                    if (h != null) {
                        if (h.containsKey("country_cd")) {
                            if(getArguments().containsKey("country_cd")){
                                // 引数で国コードが指定されている場合は初期選択しない
                                firstCountryCd = "";
                            } else {
                                firstCountryCd = (String) h.get("country_cd");
                            }
                        }
                    }
                    break;
            }

            // A format string into which each country code is put to build that row's flag image
            // address.
            String tmpCountryIcon = aParent.getResources().getString(R.string.flag_url);

            // 順次、リストに追加
            for (int idx = 0; idx < countryList.size(); idx++) {
                // Sub-headers are inserted whenever the section name changes. With rows A and B in
                // section S and C in section T, S goes at 1, A at 2, B at 3, T at 4 and C at 5.
                if (!countryList.get(idx).get("country_section_name").equals(tmp)) {
                    tmp = countryList.get(idx).get("country_section_name");

                    // セクションタイトルを追加
                    hm = new HashMap<>();
                    hm.put("type", "group"); // セクションタイトル=group
                    hm.put("label", tmp);
                    hm.put("class", "sub_group");
                    saCountryList.addItem(hm);
                    position++;
                }
                sCountryCd = countryList.get(idx).get("country_cd");
                sIcon = String.format(tmpCountryIcon, sCountryCd);
                // An asterisk in the name marks an updated country; it is removed from the shown
                // label and turned into the "newicon" text in the update field.
                sName = countryList.get(idx).get("country_name").replace("*", "");

                // 表示文字列に「*」が含まれている場合はアップデートした国
                if (countryList.get(idx).get("country_name").contains("*")) {
                    sNewIcon = aParent.getResources().getString(R.string.newicon);
                } else {
                    sNewIcon = "";
                }

                hm = new HashMap<>();
                hm.put("type", "radio");
                hm.put("icon", sIcon);
                hm.put("code", sCountryCd);
                hm.put("label", sName);
                hm.put("update", sNewIcon);
                hm.put("accessory", "");
                hm.put("class", "");
                saCountryList.addItem(hm);

                // 初期選択の設定
                if (sCountryCd.equals(firstCountryCd)) {
                    saCountryList.setDefaultIndex(position);
                    Log.d(TAG, String.format("initCountryList selPosition=%s", position));
                }

                position++;
            }

            saCountryList.notifyDataSetChanged();

            // 引数「country_cd」が設定されている場合は対象の国を選択状態にする
            if (getArguments().containsKey("country_cd")) {
                Log.d(TAG, String.format("initCountryList specified country_cd=%s",
                        getArguments().getString("country_cd")));

                for (int i = 0; i < saCountryList.getCount(); i++) {
                    Object itemObj = saCountryList.getItem(i);
                    HashMap<String, String> column = (HashMap<String, String>) itemObj;
                    String code = column.get("code");

                    Log.d(TAG, String.format("initCountryList code(%d)=%s", i, code));

                    if (getArguments().getString("country_cd").equals(code)) {
                        Log.d(TAG, String.format("initCountryList posSelected=%d", i));
                        final int posSelected = i;

                        // The selection is applied half a second later on the Handler thread;
                        // tmSelect is nulled first so clearTimer does not cancel a timer that
                        // already ran.
                        tmSelect = new Timer(true);
                        tmSelect.schedule(new TimerTask() {
                            public void run() {
                                hdSelect.post(new Runnable() {
                                    public void run() {
                                        Log.d(TAG, "initCountryList select timer 1s past");
                                        if (tmSelect != null) {
                                            tmSelect.cancel();
                                            tmSelect.purge();
                                            tmSelect = null;
                                        }
                                        saCountryList.setSelectedIndex(posSelected);
                                        saCountryList.notifyDataSetChanged();
                                    }
                                });
                            }
                        }, 500);
                        Log.d(TAG, String.format("initCountryList new selected position=%d", i));
                        break;
                    }
                }
            }
        }
    }

    // 国一覧を再インストールするように促す
    private void reinstallCountryList() {
        // Used when no stored list can be drawn. Retry clears the stored country string and opens
        // the install screen; there is no way to stay on this screen.
        Log.d(TAG, "reinstallCountryList");

        String sTitle = aParent.getResources().getString(R.string.error);
        String sMes = aParent.getResources().getString(R.string.mes_load_list_failure);

        new AlertDialog.Builder(aParent).setTitle(sTitle).setMessage(sMes).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.bt_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        common.deleteCountryStr();
                        mOpenInstallFragmentListener.openInstallFragment();
                    }
                }).show();
    }

    // 国の選択コールバック
    public void onSelectList(int selIndex, String sTag) {
        // Called by the list with the chosen adapter index, or a negative index when nothing is
        // chosen; any open confirmation is closed first.
        Log.d(TAG, String.format("onSelectList selectedIndex=%d tag=%s", selIndex, sTag));

        closeConfirm();

        if (selIndex >= 0) {
            HashMap<String, String> column = (HashMap<String, String>) saCountryList.getItem(selIndex);
            String countryCd = column.get("code");
            Log.d(TAG, String.format("onSelectList countryCd=%s", countryCd));
            Log.d(TAG, String.format("onSelectList dataset=%s firstCountryCd=%s", getArguments().getString("dataset"), firstCountryCd));

            // In an open dataset, choosing the already current country only closes the screen and
            // loads nothing.
            if (getArguments().getString("dataset").contains("openCountryList") && countryCd.equals(firstCountryCd)) {
                // 現在の国を選択した場合は、国選択画面を閉じるだけにする
                removeBackStackFragments();
            } else {
                // Otherwise, or when no index was given, the reward-ad check decides between the
                // ad confirmation flow and loading the map list directly; loadSurfaceList then
                // reads the adapter's own selected index.
                if (shouldShowRewardAd()) {
                    startBorderReward();
                } else {
                    loadSurfaceList();
                }
            }
        } else {
            if (shouldShowRewardAd()) {
                startBorderReward();
            } else {
                loadSurfaceList();
            }
        }
    }

    /**
     * Tells the user to pick a country; used wherever the adapter has no selected index.
     */
    private void alertNoSelect() {
        Log.d(TAG, String.format("alertNoSelect"));

        String sMes = aParent.getResources().getString(R.string.mes_select_one);
        new AlertDialog.Builder(aParent).setMessage(sMes).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Looks up the selected country in countryList, picks its language, then requests
     * surface_version.php under a ten-second timeout. The loop stops at the first matching code.
     */
    private void loadSurfaceList() {
        Log.d(TAG, String.format("loadSurfaceList"));

        final int iSelectedPosition = saCountryList.getSelectedIndex();
        Log.d(TAG, String.format("loadSurfaceList position=%d", iSelectedPosition));

        if (iSelectedPosition < 0) {
            alertNoSelect();
        } else {
            HashMap<String, String> column = (HashMap<String, String>) saCountryList.getItem(iSelectedPosition);
            String countryCd = column.get("code");
            Log.d(TAG, String.format("loadSurfaceList countryCd=%s", countryCd));

            // 言語コードと言語アルファベットコード
            String ld = CommonSurface.getLanguageCodeFromLocale();
            for (int idx = 0; idx < countryList.size(); idx++) {
                if (countryList.get(idx).get("country_cd").equals(countryCd)) {
                    // def_lang_a_cds uses a limit of -1 so trailing empty entries survive and its
                    // indexes stay aligned with lang_cds; "x,," splits into three entries, not
                    // one.
                    String[] lang_cds = countryList.get(idx).get("lang_cds_str").split(",");
                    String[] def_lang_a_cds = countryList.get(idx).get("def_lang_a_cds_str").split(",", -1);
                    String[] lang_a_cds = countryList.get(idx).get("lang_a_cds_str").split(",");

                    Log.d(TAG, String.format("loadSurfaceList lang_cds_str=%s def_lang_a_cds_str=%s lang_a_cds_str=%s",
                            countryList.get(idx).get("lang_cds_str"),
                            countryList.get(idx).get("def_lang_a_cds_str"),
                            countryList.get(idx).get("lang_a_cds_str")));

                    tmpLang = "";
                    tmpLangA = "";

                    // A previously stored "lang" is kept only if it is still among the country's
                    // languages; tmpLangA is matched separately against lang_a_cds and stays empty
                    // when no entry matches.
                    for (int j = 0; j < lang_cds.length; j++) {
                        if (lang_cds[j].equals(countryList.get(idx).get("lang"))) {
                            tmpLang = lang_cds[j];
                        }
                    }
                    for (int j = 0; j < lang_a_cds.length; j++) {
                        if (lang_a_cds[j].equals(countryList.get(idx).get("lang_a"))) {
                            tmpLangA = lang_a_cds[j];
                        }
                    }

                    Log.d(TAG, String.format("loadSurfaceList lang=%s lang_a=%s tmpLang=%s tmpLangA=%s",
                            countryList.get(idx).get("lang"),
                            countryList.get(idx).get("lang_a"),
                            tmpLang, tmpLangA));

                    // Without a stored match, the first language and its default alphabet code are
                    // used, unless a language equals the locale code. With lang_cds "p,q",
                    // defaults "r,s" and locale "q", the result is q with s.
                    if (tmpLang.length() == 0) {
                        tmpLang = lang_cds[0];
                        tmpLangA = def_lang_a_cds[0];

                        // ロケールに一致する言語がある場合はその言語にする
                        for (int j = 0; j < lang_cds.length; j++) {
                            if (lang_cds[j].equals(ld)) {
                                tmpLang = lang_cds[j];
                                tmpLangA = def_lang_a_cds[j];
                                break;
                            }
                        }
                    }

                    Log.d(TAG, String.format("loadSurfaceList tmpLang=%s tmpLangA=%s", tmpLang, tmpLangA));

                    // 路線図一覧の取得
                    NetworkInfo network = cm.getActiveNetworkInfo();
                    if (!common.getConnectNetwork(network)) {
                        String sMes = aParent.getResources().getString(R.string.mes_not_connect_internet);
                        loadSurfaceListFailure(sMes);
                    } else {
                        // It is hidden again in loadSurfaceListOnLoad, or in
                        // loadSurfaceListFailure.
                        mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);

                        Bundle bData = new Bundle();
                        bData.putString("dataset", "countrySurfaceList");
                        bData.putString("cc", countryCd);
                        bData.putString("lc", tmpLang);
                        bData.putString("ex", common.getSurfaceExtPattern());
                        bData.putString("ld", CommonSurface.getLanguageCodeFromLocale());
                        bData.putString("script", "surface_version.php");
                        Log.d(TAG, String.format("loadSurfaceList cc=%s lc=%s dataset=%s", countryCd, tmpLang, "countrySurfaceList"));

                        // JSON情報待ち受けを開始する
                        tmHttp = new Timer(true);
                        tmHttp.schedule(new TimerTask() {
                            public void run() {
                                hdHttp.post(new Runnable() {
                                    public void run() {
                                        Log.d(TAG, "loadSurfaceList http timer 10s past");
                                        // The timeout reports a map-list failure, which also hides
                                        // the loading indicator and offers Retry, which runs this
                                        // whole method again.
                                        clearTimer();

                                        // 路線図一覧取得失敗を通知
                                        String sMes = aParent.getResources().getString(R.string.mes_surface_list_failure);
                                        loadSurfaceListFailure(sMes);
                                    }
                                });
                            }
                        }, 10000);
                        Log.d(TAG, "loadSurfaceList http timer start");
                        mLoadHttpJsonListener.loadHttpJson(bData);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Clears the timer and hides the loading indicator, then either offers Retry and Cancel or,
     * when the fragment is no longer added, pops the back stack without any message.
     */
    private void loadSurfaceListFailure(String sMes) {
        Log.d(TAG, String.format("loadSurfaceListFailure"));

        clearTimer();
        mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

        // このフラグメントが追加されていない場合
        if (!isAdded()) {
            // 失敗メッセージを表示しないで国一覧の画面を閉じる
            getFragmentManager().popBackStack();
        } else {

             new AlertDialog.Builder(aParent)
                     .setTitle(aParent.getResources().getString(R.string.error))
                     .setMessage(sMes)
                     .setCancelable(false)
                     .setPositiveButton(getResources().getString(R.string.bt_retry),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialogInterface, int i) {
                                     dialogInterface.dismiss();
                                     // Retry recomputes the language and resends the request for
                                     // whatever country is selected at that moment.
                                     loadSurfaceList();
                                 }
                             }).setNegativeButton(getResources().getString(R.string.bt_cancel),
                                     new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int whichButton) {
                                             dialog.cancel();
                                         }
                                     }).show();
         }
     }

    /**
     * Called by the host activity with the country's maps. Unlike the country-list callback it
     * does not check tmHttp, so a reply after the timeout is still used.
     */
    public void loadSurfaceListOnLoad(ArrayList<HashMap<String, String>> surfaces, String sDataset) {
        Log.d(TAG, String.format("loadSurfaceListOnLoad dataset=%s", sDataset));
        clearTimer();
        mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

        final int iSize = surfaces.size();
        if (iSize == 0) {
            //ダイアログを表示して再試行する
            String sMes = aParent.getResources().getString(R.string.mes_surface_list_failure);
            loadSurfaceListFailure(sMes);
        } else {
            // 国一覧を保存
            common.saveSurfaceList(surfaces, false);

            // スポット表示時、選択された国であれば「openSurface」を実行する（スポット指定用）
            if (getArguments().containsKey("country_cd") &&
                    getArguments().containsKey("surface_cd") &&
                    getArguments().containsKey("posx") &&
                    getArguments().containsKey("posy") &&
                    getArguments().containsKey("zm") &&
                    getArguments().getString("country_cd").equals(surfaces.get(0).get("country_cd"))) {
                int tmp_fc = Integer.parseInt(getArguments().getString("surface_cd"));
                int tmp_x = Integer.parseInt(getArguments().getString("posx"));
                int tmp_y = Integer.parseInt(getArguments().getString("posy"));
                float tmp_z = Float.parseFloat(getArguments().getString("zm"));
                Log.d(TAG, String.format("loadSurfaceListOnLoad tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f", tmp_fc, tmp_x, tmp_y, tmp_z));

                openSurface(tmp_fc, tmp_x, tmp_y, tmp_z);
            } else {
                openDefaultSurface();
            }
        }
    }

    /**
     * Chooses the start position for the selected country. Per-country "fc", "x" and "y" win when
     * all three are non-empty; otherwise the map named by "def_surface_cd" is looked up among the
     * saved maps for tmpLang.
     */
    private void openDefaultSurface() {
        Log.d(TAG, String.format("openDefaultSurface"));

        final int iSelectedPosition = saCountryList.getSelectedIndex();
        Log.d(TAG, String.format("openDefaultSurface iSelectedPosition=%d", iSelectedPosition));

        // 選択された国を検索する
        if (iSelectedPosition < 0) {
            alertNoSelect();
        } else {
            HashMap<String, String> column = (HashMap<String, String>) saCountryList.getItem(iSelectedPosition);
            String countryCd = column.get("code");
            Log.d(TAG, String.format("openDefaultSurface countryCd=%s", countryCd));

            for (int idx = 0; idx < countryList.size(); idx++) {
                if (countryList.get(idx).get("country_cd").equals(countryCd)) {
                    // 国単位の座標指定がセットされている場合はその値を使用する
                    if (countryList.get(idx).get("fc").length() > 0 &&
                            countryList.get(idx).get("x").length() > 0 &&
                            countryList.get(idx).get("y").length() > 0) {

                        int tmp_fc = Integer.parseInt(countryList.get(idx).get("fc"));
                        int tmp_x = Integer.parseInt(countryList.get(idx).get("x"));
                        int tmp_y = Integer.parseInt(countryList.get(idx).get("y"));
                        // Both branches use the default zoom from CommonSurface; only the spot
                        // arguments in loadSurfaceListOnLoad carry their own zoom.
                        float tmp_z = common.getSurfaceZoomDefault(aParent);
                        Log.d(TAG, String.format("openDefaultSurface tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f", tmp_fc, tmp_x, tmp_y, tmp_z));

                        openSurface(tmp_fc, tmp_x, tmp_y, tmp_z);
                        return;

                        // 国単位座標指定がセットされていない場合は、デフォルト路線図を開く
                    } else {
                        // デフォルト路線図コードの取得
                        String def_surface_cd = countryList.get(idx).get("def_surface_cd");
                        Log.d(TAG, String.format("openDefaultSurface defSurfaceCd=%s", def_surface_cd));

                        // 言語に紐付いたフロア一覧を取得し、デフォルト路線図の座標を取得する
                        ArrayList<HashMap<String, String>> surfaces = common.getSurfaceInfos(tmpLang);

                        HashMap<String, String> hmSurface = common.getSingleSurfaceInfo(
                                Integer.parseInt(def_surface_cd),
                                surfaces);

                        // A map list without the default map counts as a load failure and shows
                        // the retry dialog.
                        if (hmSurface.containsKey("surface_cd")) {
                            int tmp_fc = Integer.parseInt(hmSurface.get("surface_cd"));
                            int tmp_x = Integer.parseInt(hmSurface.get("pos_x"));
                            int tmp_y = Integer.parseInt(hmSurface.get("pos_y"));
                            float tmp_z = common.getSurfaceZoomDefault(aParent);
                            Log.d(TAG, String.format("openDefaultSurface tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f", tmp_fc, tmp_x, tmp_y, tmp_z));

                            openSurface(tmp_fc, tmp_x, tmp_y, tmp_z);
                            return;
                        } else {
                            String sMes = aParent.getResources().getString(R.string.mes_surface_list_failure);
                            loadSurfaceListFailure(sMes);
                        }
                    }
                }
            }
        }
    }

    //　路線図を開く
    private void openSurface(int tmp_fc, int tmp_x, int tmp_y, float tmp_z) {
        // Commits the chosen map and position as the TMP_ values and resets the other stored keys
        // to zero or empty, then stores the language pair, clears routes and closes the screen.
        Log.d(TAG, String.format("openSurface tmp_fc=%d tmp_x=%d tmp_y=%d tmp_z=%.2f",
                tmp_fc, tmp_x, tmp_y, tmp_z));

        // 国一覧を上書き保存
        common.overwriteCountryList();

        // プリファレンスの座標に値を格納
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(aParent);
        SharedPreferences.Editor edit = pref.edit();

        edit.putInt("TMP_FC", tmp_fc);
        edit.putInt("TMP_X", tmp_x);
        edit.putInt("TMP_Y", tmp_y);
        edit.putFloat("TMP_Z", tmp_z);
        edit.putInt("FC", 0);
        edit.putInt("FV", 0);
        edit.putString("FE", "");
        edit.putInt("FX", 0);
        edit.putInt("FY", 0);
        edit.putInt("X", 0);
        edit.putInt("Y", 0);
        edit.putFloat("Z", 0.0f);
        // apply writes asynchronously; the editor is then reused for the language keys, which are
        // committed by the second apply.
        edit.apply();
        Log.d(TAG, String.format("openSurface save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f FC=%d FV=%d FE=%s FX=%d FY=%d X=%d Y=%d Z=%.2f",
                tmp_fc, tmp_x, tmp_y, tmp_z, 0, 0, "", 0, 0, 0, 0, 0.0f));

        // 国一覧を上書き保存
        common.overwriteCountryList();

        // 言語コードをプリファレンスに保存
        edit.putString("lang", tmpLang);
        edit.putString("lang_a", tmpLangA);
        edit.apply();
        Log.d(TAG, String.format("openSurface save preferences LC=%s LA=%s", tmpLang, tmpLangA));

        // Routes are cleared before the screen closes, after the new position and language are
        // written.
        mClearRoutesListener.clearRoutes();

        // 国選択画面を閉じる
        removeBackStackFragments();
    }

    // コンファーム画面関連

    // 報酬サービスを実行するボーダーかどうかを判断する
    private boolean shouldShowRewardAd() {
        // True only for the plain "openCountryList" dataset, when the product is paid but outside
        // its valid period, or when it is unpaid and multi_countries is off; every other dataset
        // gives false.
        String sDataset = getArguments().getString("dataset");
        boolean bShowRewardAd = false;

       if (sDataset.equals("openCountryList")) {
           if (common.isProductPaid()) {
               if (common.checkValidateProductPeriod()) {
                   // 「購入済みの製品購入可能期間内」の場合は動画は表示しない
                   bShowRewardAd = false;
               } else {
                   bShowRewardAd = true;
               }
           } else {
               if (common.getFunction("multi_countries")) {
                   // 複数国利用可の場合は動画は表示しない
                   bShowRewardAd = false;
               } else {
                   bShowRewardAd = true;
               }
           }
       }
       Log.d(TAG, String.format("shouldShowRewardAd bShowRewardAd=%s", bShowRewardAd?"Y":"N"));
       return bShowRewardAd;
    }

    // リワードサービスの初期化
    private void initRewardAds(boolean bLoad) {
        // Passes straight to the activity; true asks it to load an ad again.
        mInitRewardAdListener.initRewardAds(bLoad);
    }

    // ボーダークリックアクション
    private void startBorderReward() {
        // Records "border" under reward_action before any ad shows, then opens the start
        // confirmation when an ad is loaded or the not-ready message otherwise.
        String sRewardAction = "border";
        Log.d(TAG, String.format("startBorderReward sRewardAction=%s", sRewardAction));

        common.savePf("reward_action", sRewardAction, "string");

        // 広告読み込み済みであれば広告表示の確認ダイアログを開く
        if (common.getRewardAdStatus() == REWARD_AD_STATUS_READY) {
            openConfirmBorderStart();
        } else {
            openConfirmNotReadyRewardAd();
        }
    }

    /**
     * Starts ad playback through the activity; only the start confirmation's done button calls it.
     */
    private void showRewardAd() {
        Log.d(TAG, "showRewardAd");

        mShowRewardAdListener.showRewardAd();
    }

    /**
     * Public entry point taking a reward action string that is only logged; it opens the closing
     * confirmation through the activity and loads the selected country's map list.
     */
    public void doBorderRewardAction(String sRewardAction) {
        Log.d(TAG, String.format("doBorderRewardAction sRewardAction=%s", sRewardAction));

        mOpenConfirmBorderEndListener.openConfirmBorderEnd();
        loadSurfaceList();
    }

    // 国一覧画面を閉じる
    private void removeBackStackFragments() {
        // Closes the country screen through the activity; both the current-country shortcut and
        // openSurface end here.
        Log.d(TAG, "removeBackStackFragments");

        mRemoveBackStackFragmentsListener.removeBackStackFragments();
    }

    /**
     * Cancels and purges each timer and sets it to null; the null tmHttp is what makes
     * loadCountryListOnLoad drop a reply. Safe to call when no timer is running.
     */
    private void clearTimer() {
        if (tmHttp != null) {
            Log.d(TAG, "clearTimer clear http timer");
            tmHttp.cancel();
            tmHttp.purge();
            tmHttp = null;
        }
        if (tmSelect != null) {
            Log.d(TAG, "clearTimer clear select timer");
            tmSelect.cancel();
            tmSelect.purge();
            tmSelect = null;
        }
    }

    /**
     * Resets the shared confirmation views because the previous variant may have hidden a button,
     * set an icon or left text; each openConfirm variant calls this before applying its own
     * settings.
     */
    private void initConfirmView() {
        Log.d(TAG, "initConfirmView");

        tvConfirmTitle.setVisibility(View.VISIBLE);
        tvConfirmBody.setVisibility(View.VISIBLE);
        btConfirmDone.setVisibility(View.VISIBLE);
        btConfirmCancel.setVisibility(View.VISIBLE);

        tvConfirmTitle.setText("");
        tvConfirmBody.setText("");

        btConfirmDone.setText("");
        btConfirmCancel.setText("");

        // アイコンをクリア
        btConfirmDone.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btConfirmCancel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // リスナーの設定
        ibConfirmClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeConfirm();
            }
        });

        // Consuming every touch on the panel keeps taps from reaching the list underneath while
        // the confirmation is shown.
        llConfirm.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "llConfirm onTouch");
                // 「true」を返してタッチを下の画面に通さない
                return true;
            }
        });
        // Status is reset to closed here; openConfirm sets the real status once the panel is
        // shown.
        common.setConfirmStatus(CONFIRM_CLOSED);
    }

    private void openConfirm(int iConfirmStatus) {
        Log.d(TAG, String.format("openConfirm iConfirmStatus=%d", iConfirmStatus));

        // Fades the panel from transparent to 95 percent opacity over half a second while making
        // it visible.
        AlphaAnimation anmOpacity = new AlphaAnimation(0.0f, 0.95f);
        anmOpacity.setDuration(500);
        llConfirm.startAnimation(anmOpacity);
        llConfirm.setVisibility(View.VISIBLE);
        common.setConfirmStatus(iConfirmStatus);
    }

    private void closeConfirm() {
        Log.d(TAG, "closeConfirm");
        // INVISIBLE hides the panel but keeps its layout space.
        llConfirm.setVisibility(View.INVISIBLE);
        common.setConfirmStatus(CONFIRM_CLOSED);
    }

    // 報酬サービスの広告が準備できていない場合に表示する
    private void openConfirmNotReadyRewardAd() {
        // Shown when no ad is ready. It has only a cancel button, which closes the panel and asks
        // the activity to load ads again; the title is hidden and the body says an ad is loading.
        Log.d(TAG, "openConfirmNotReadyRewardAd");

        // ダイアログを閉じる
        closeConfirm();

        // Viewの初期化
        initConfirmView();

        // 完了ボタンは非表示
        btConfirmDone.setVisibility(View.GONE);

        // 中止ボタン
        btConfirmCancel.setText(R.string.bt_cancel);
        btConfirmCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeConfirm();
                initRewardAds(true);
            }
        });

        tvConfirmTitle.setVisibility(View.GONE);
        tvConfirmBody.setText(R.string.rrw_loading_ad);

        openConfirm(CONFIRM_NOT_READY_BORDER_REWARD_AD);
    }

    // 報酬サービス"Reward"再生時にエラーが発生した
    public void openConfirmErrorPlayRewardAd() {
        // Shown after playback fails. A new ad load is requested first, then an OK-only panel with
        // the error title and body is opened.
        Log.d(TAG, "openConfirmErrorPlayRewardAd");

        // 再取得処理を実行
        initRewardAds(true);

        // ダイアログを閉じる
        closeConfirm();

        // Viewの初期化
        initConfirmView();

        // 完了ボタン
        btConfirmDone.setText(R.string.bt_ok);
        btConfirmDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeConfirm();
            }
        });

        // 中止ボタンは非表示
        btConfirmCancel.setVisibility(View.GONE);

        tvConfirmTitle.setText(R.string.rrw_error_play_ad_title);
        tvConfirmBody.setText(R.string.rrw_error_play_ad_body);

        openConfirm(CONFIRM_ERROR_PLAY_BORDER_REWARD_AD);
    }

    /**
     * Opens the prompt to watch an ad before switching; its only button closes the panel and plays
     * the ad. With no selected country it shows the pick-one alert instead, and the panel stays
     * closed.
     */
    public void openConfirmBorderStart() {
        Log.d(TAG, "openConfirmBorderStart");

        // ダイアログを閉じる
        closeConfirm();

        // Viewの初期化
        initConfirmView();

        // 完了ボタン
        btConfirmDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_confirm_play, 0, 0, 0);
        btConfirmDone.setText(R.string.country_confirm_done);
        btConfirmDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeConfirm();
                showRewardAd();
            }
        });

        // 中止ボタンは非表示
        btConfirmCancel.setVisibility(View.GONE);

        final int iSelectedPosition = saCountryList.getSelectedIndex();
        Log.d(TAG, String.format("openConfirmBorderStart iSelectedPosition=%d", iSelectedPosition));

        // 選択された国を検索する
        if (iSelectedPosition < 0) {
            Log.d(TAG, "openConfirmBorderStart saCountryList not selected");
            alertNoSelect();
        } else {
            HashMap<String, String> column = (HashMap<String, String>) saCountryList.getItem(iSelectedPosition);
            String countryCd = column.get("code");
            String countryName = column.get("label");
            Log.d(TAG, String.format("openConfirmBorderStart countryCd=%s countryName=%s", countryCd, countryName));

            // タイトル
            String sTitle = aParent.getResources().getString(R.string.tutorial_title_border_start);
            // The title resource has a format slot filled with the selected row's label, which is
            // the country name with any asterisk removed.
            sTitle = String.format(sTitle, countryName);
            tvConfirmTitle.setText(sTitle);

            // 本文
            tvConfirmBody.setText(R.string.tutorial_body_border_start);

            openConfirm(CONFIRM_BORDER_START);
        }
    }
}
