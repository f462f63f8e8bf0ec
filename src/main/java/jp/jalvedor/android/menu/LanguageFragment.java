/*
 * Lets the user choose a primary language and an optional secondary language for the current
 * country, then saves them and reloads the surface list in that language. onAttach binds the host
 * activity through eight listener interfaces. onViewCreated finds the views and fills two radio
 * lists from the country record, and records which row was selected at build time. The Done button
 * is enabled only while either list differs from that initial row. onClickDone writes the choice
 * to shared preferences and sends an HTTP request through the host, guarded by a 10-second timeout
 * timer; loadSurfaceListOnLoad stores the result, resets the saved view position and clears routes
 * and the back stack.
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
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Lifecycle order matters here: onAttach must bind the listeners and CommonSurface before
 * onViewCreated builds the lists that use them.
 */
public class LanguageFragment extends Fragment {
    final static String TAG = "LanguageFragment";

    /**
     * All eight listener fields are assigned in onAttach from the same context object, so after a
     * successful attach none of them is null.
     */
    private SetToolBarTitleListener mSetToolBarTitleListener;
    private ToastListener mToastListener;
    private ToggleToolbarItemDoneEnabledListerer mToggleToolbarItemDoneEnabledListerer;
    private ToggleDisplayLoadingDialogLister mToggleDisplayLoadingDialogLister;
    private LoadHttpJsonListener mLoadHttpJsonListener;
    private ClearRoutesListener mClearRoutesListener;
    private RemoveBackStackFragmentsListener mRemoveBackStackFragmentsListener;
    private JudgeSurfaceDrawableListener mJudgeSurfaceDrawableListener;

    /**
     * Non-null only while an HTTP load is waiting for its result; clearTimer cancels it and sets
     * it back to null.
     */
    private Timer tmHttp = null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the timeout Runnable posted from the Timer thread runs there rather than on the Timer
     * thread.
     */
    private Handler hdHttp = new Handler();

    public MainActivity aParent;
    private View root;
    private CommonSurface common;

    private MeasuredListView lvLang;
    private CommonListAdapter saListLang;
    private MeasuredListView lvLangA;
    private CommonListAdapter saListLangA;

    /**
     * Adapter index of the row that was selected when each list was built; toggleDoneButtonEnabled
     * compares the current selection against it. Index 0 is the group header row, so 0 also stands
     * for "no saved row matched".
     */
    private int firstRowLang;
    private int firstRowLangA;

    private TextView tvLanguageNotice;

    /**
     * Obtained in onCreate and used by loadSurfaceList to check the active network before sending
     * a request.
     */
    ConnectivityManager cm;

    /**
     * The host context must implement every interface below, because onAttach throws
     * ClassCastException for the first one it lacks.
     */
    public interface SetToolBarTitleListener {
        void setToolBarTitle(String title, String title2);
    }
    public interface ToastListener {
        void toast(String message);
    }
    public interface ToggleToolbarItemDoneEnabledListerer {
        void toggleToolbarItemDoneEnabled(boolean enabled);
    }
    public interface ToggleDisplayLoadingDialogLister {
        void toggleDisplayLoadingDialog(boolean flg);
    }
    public interface LoadHttpJsonListener {
        void loadHttpJson(Bundle args);
    }
    public interface JudgeSurfaceDrawableListener {
        void displaySurfaceView(String cause);
    }
    public interface ClearRoutesListener {
        void clearRoutes();
    }
    public interface RemoveBackStackFragmentsListener {
        void removeBackStackFragments();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        // This cast throws ClassCastException before any of the listener checks run if the context
        // is not a MainActivity.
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
        if (context instanceof LoadHttpJsonListener) {
            mLoadHttpJsonListener = (LoadHttpJsonListener) context;
        } else {
            throw new ClassCastException("activity が LoadHttpJsonListener を実装していません.");
        }
        if (context instanceof JudgeSurfaceDrawableListener) {
            mJudgeSurfaceDrawableListener = (JudgeSurfaceDrawableListener) context;
        } else {
            throw new ClassCastException("activity が JudgeSurfaceDrawableListener を実装していません.");
        }
        if (context instanceof ToggleToolbarItemDoneEnabledListerer) {
            mToggleToolbarItemDoneEnabledListerer = (ToggleToolbarItemDoneEnabledListerer) context;
        } else {
            throw new ClassCastException("context が ToggleToolbarItemDoneEnabledListerer を実装していません.");
        }
        if (context instanceof RemoveBackStackFragmentsListener) {
            mRemoveBackStackFragmentsListener = (RemoveBackStackFragmentsListener) context;
        } else {
            throw new ClassCastException("context が RemoveBackStackFragmentsListener を実装していません.");
        }
        if (context instanceof ClearRoutesListener) {
            mClearRoutesListener = (ClearRoutesListener) context;
        } else {
            throw new ClassCastException("context が ClearRoutesListener を実装していません.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The instance survives activity recreation, so adapters, firstRow values and the timer
        // persist, while onAttach rebinds the listeners to the new activity.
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
        // Inflated without attaching to the container; root is kept so initViews can look up the
        // child views.
        root = inflater.inflate(R.layout.fr_language, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because initLanguageList sets adapters on the list views that
        // initViews looks up.
        initViews();
        initLanguageList();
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
        // Analytics runs only when the func_ga bool resource is true, and then sends one screen
        // view, named by the class's simple name, on every start.
        if (getResources().getBoolean(R.bool.func_ga)) {
            App application = (App) getActivity().getApplication();
            Tracker mTracker = application.getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Cancels any pending 10-second timeout so that no failure dialog is raised while the
        // fragment is paused.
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
     * ビュー構成
     */
    private void initViews() {
        Log.d(TAG, String.format("initViews"));
        tvLanguageNotice = (TextView) root.findViewById(R.id.language_notice);
        lvLang = (MeasuredListView) root.findViewById(R.id.lang_list);
        lvLangA = (MeasuredListView) root.findViewById(R.id.lang_a_list);

        // The notice is hidden whenever the country_cd resource is non-empty, although its text is
        // still set below.
        if (aParent.getResources().getString(R.string.country_cd).length() > 0) {
            tvLanguageNotice.setVisibility(View.GONE);
        }

        String title = getResources().getString(R.string.language);
        String title2 = getResources().getString(R.string.fr_language_tag);
        mSetToolBarTitleListener.setToolBarTitle(title, title2);

        // With no current country the fragment pops itself off the back stack; initLanguageList
        // repeats the same check, so neither method touches a null map.
        HashMap<String, String> currentCountry = common.getCurrentCountryInfo();
        if (currentCountry == null) {
            getFragmentManager().popBackStack();
            return;
        }
        // Every "*" is removed from the country name before it is formatted into the notice
        // message.
        String country_name = currentCountry.get("country_name").replace("*","");
        String mes = String.format(getResources().getString(R.string.mes_language_country), country_name);
        tvLanguageNotice.setText(mes);
    }

    /**
     * 言語リスト初期化
     */
    private void initLanguageList() {
        Log.d(TAG, "initLanguageList");
        HashMap<String, String> currentCountry = common.getCurrentCountryInfo();
        if (currentCountry == null) {
            getFragmentManager().popBackStack();
            return;
        }

        // These tags identify the lists: onSelectList compares its tag against "language_lang" to
        // decide whether to pre-select a secondary language.
        saListLang = new CommonListAdapter(aParent, "language_lang");
        saListLangA = new CommonListAdapter(aParent, "language_lang_a");
        lvLang.setAdapter(saListLang);
        lvLangA.setAdapter(saListLangA);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aParent);
        // Both preferences fall back to the same def_lang_cd resource when unset.
        String lang = prefs.getString("lang", getResources().getString(R.string.def_lang_cd));
        String lang_a = prefs.getString("lang_a", getResources().getString(R.string.def_lang_cd));
        Log.d(TAG, String.format("initLanguageList load preferences lang=%s lang_a=%s", lang, lang_a));

        String lang_cds_str = currentCountry.get("lang_cds_str");
        // The plain split drops trailing empty strings. The defaults use limit -1 so they keep one
        // entry per language even when that entry is empty: "ja," gives ["ja",""] rather than
        // ["ja"]. The loop below reads def_lang_a_cds[i] for each i of lang_cds.
        String[] lang_cds = lang_cds_str.split(",");

        String def_lang_a_cds_str = currentCountry.get("def_lang_a_cds_str");
        String[] def_lang_a_cds = def_lang_a_cds_str.split(",", -1);

        String lang_a_cds_str = currentCountry.get("lang_a_cds_str");
        String[] lang_a_cds = lang_a_cds_str.split(",");

        HashMap<String, String> s_item;

        // 言語リスト
        s_item = new HashMap<>();
        // Row 0 of each list is this group header, so radio rows start at adapter index 1 and loop
        // index i maps to row i+1.
        s_item.put("type", "group");
        s_item.put("label", getResources().getString(R.string.lang));
        s_item.put("class", "");
        saListLang.addItem(s_item);

        for(int i=0; i<lang_cds.length; i++) {
            s_item = new HashMap<>();
            s_item.put("type", "radio");
            s_item.put("code", lang_cds[i]);
            s_item.put("label", common.getLanguageName(lang_cds[i]));
            s_item.put("def_lang_a", def_lang_a_cds[i]);
            Log.d(TAG, String.format("initLanguageList set lang list index=%d code=%s", i + 1, lang_cds[i]));
            saListLang.addItem(s_item);
            // Example: lang_cds ["ja","en"] with saved lang "en" selects row 2 and sets
            // firstRowLang to 2. With no match, firstRowLang keeps its current value (0 on a first
            // build).
            if (lang_cds[i].equals(lang)) {
                Log.d(TAG, String.format("initLanguageList set lang list selected index=%d code=%s", i + 1, lang_cds[i]));
                saListLang.setSelectedIndex(i+1);
                firstRowLang = i+1;
            }
        }
        saListLang.notifyDataSetChanged();

        // 準言語リスト
        s_item = new HashMap<>();
        s_item.put("type", "group");
        s_item.put("label", getResources().getString(R.string.lang_a));
        s_item.put("class", "");
        saListLangA.addItem(s_item);

        // 準言語リスト「なし」
        s_item = new HashMap<>();
        s_item.put("type", "radio");
        s_item.put("code", "");
        s_item.put("label", aParent.getResources().getString(R.string.none));
        Log.d(TAG, String.format("initLanguageList set langA list index=%d code=%s", 1, ""));
        saListLangA.addItem(s_item);
        if ("".equals(lang_a)) {
            Log.d(TAG, String.format("initLanguageList set langA list selected index=%d code=%s", 1, ""));
            saListLangA.setSelectedIndex(1);
            firstRowLangA = 1;
        }

        // Example: lang_a_cds ["en","zh"] with saved lang_a "zh" selects row 3 (i=1, plus 2) and
        // sets firstRowLangA to 3.
        for(int i=0; i<lang_a_cds.length; i++) {
            s_item = new HashMap<>();
            s_item.put("type", "radio");
            s_item.put("code", lang_a_cds[i]);
            s_item.put("label", common.getLanguageName(lang_a_cds[i]));
            Log.d(TAG, String.format("initLanguageList set langA list index=%d code=%s", i + 2, lang_a_cds[i]));
            saListLangA.addItem(s_item);
            if (lang_a_cds[i].equals(lang_a)) {
                Log.d(TAG, String.format("initLanguageList set langA list selected index=%d code=%s", i + 2, lang_a_cds[i]));
                saListLangA.setSelectedIndex(i+2);
                firstRowLangA = i+2;
            }
        }
        saListLangA.notifyDataSetChanged();

        // Straight after building, both selections equal their firstRow values unless nothing
        // matched, so Done normally starts disabled.
        toggleDoneButtonEnabled();
    }

    /**
     * 言語リスト選択
     *
     * @param position
     * @param tag
     */
    public void onSelectList(int position, String tag) {
        // position is the adapter index of the tapped row. Only the primary list drives the
        // secondary default; both lists then recompute the Done state.
        Log.d(TAG, String.format("onSelectList selectedIndex=%d tag=%s", position, tag));
        if (tag.equals("language_lang")) {
            selectDefaultLangA(position);
        }
        toggleDoneButtonEnabled();
    }

    /**
     * 言語連動の準言語デフォルト選択
     *
     * @param selectedIndexLang
     */
    private void selectDefaultLangA(int selectedIndexLang) {
        Log.d(TAG, String.format("selectDefaultLangA selectedIndex=%d", selectedIndexLang));
        // A negative index means no selection, and the method returns without changing or
        // refreshing the secondary list.
        if (selectedIndexLang < 0) return;

        HashMap item = (HashMap)saListLang.getItem(selectedIndexLang);
        String defLangACd = (String)item.get("def_lang_a");
        Log.d(TAG, String.format("selectDefaultLangA defLangACd=%s", defLangACd));

        // The scan starts at 1 to skip the header, which has no "code" entry. An empty def_lang_a
        // therefore matches the "none" row at index 1. If nothing matches, the secondary selection
        // is left unchanged.
        for(int i=1; i<saListLangA.getCount(); i++) {
            item = (HashMap)saListLangA.getItem(i);
            Log.d(TAG, String.format("selectDefaultLangA langA code(%d)=%s", i, item.get("code")));
            if (((String)item.get("code")).equals(defLangACd) ) {
                saListLangA.setSelectedIndex(i);
                Log.d(TAG, String.format("selectDefaultLangA langA list set index=%d", i));
                break;
            }
        }
        saListLangA.notifyDataSetChanged();
    }

    /**
     * DONE ボタン有効無効切替
     */
    public void toggleDoneButtonEnabled() {
        // The adapters are null until initLanguageList has created them, for example when it
        // returned early for a missing country.
        if (saListLang == null || saListLangA == null) {
            Log.d(TAG, String.format("toggleDoneButtonEnabled saListLang or saListLangA is null"));
            return;
        }

        int selectedIndexLang = saListLang.getSelectedIndex();
        int selectedIndexLangA = saListLangA.getSelectedIndex();
        Log.d(TAG, String.format("toggleDoneButtonEnabled selectedIndexLang=%d selectedIndexLangA=%d firstRowLang=%d firstRowLangA=%d"
                , selectedIndexLang, selectedIndexLangA, firstRowLang, firstRowLangA));
        boolean flg = false;
        // Done is enabled when either list has moved off its initial row. Example: primary moved
        // from row 2 to 1 with the secondary unchanged gives true; moving back to 2 gives false
        // again.
        if (selectedIndexLang != firstRowLang) {
            flg = true;
        }
        if (selectedIndexLangA != firstRowLangA) {
            flg = true;
        }
        mToggleToolbarItemDoneEnabledListerer.toggleToolbarItemDoneEnabled(flg);
        Log.d(TAG, String.format("toggleDoneButtonEnabled btDone.setEnabled(%s)", flg ? "Y" : "N"));
    }

    /**
     * DONE ボタン押下
     */
    public void onClickDone() {
        Log.d(TAG, "onClickDone");
        // Reaching Done before the lists exist is treated like an empty selection and only shows
        // the prompt.
        if (saListLang == null || saListLangA == null) {
            Log.d(TAG, "onClickDone saListLang or saListLangA is null");
            alertNoSelect();
            return;
        }

        int selectedIndexLang = saListLang.getSelectedIndex();
        int selectedIndexLangA = saListLangA.getSelectedIndex();
        Log.d(TAG, String.format("onClickDone selectedIndexLang=%d selectedIndexLangA=%d", selectedIndexLang, selectedIndexLangA));
        // A negative selected index means the list has no selection, so nothing is saved.
        if (selectedIndexLang < 0 || selectedIndexLangA < 0) {
            Log.d(TAG, "onClickDone saListLang or saListLangA not selected");
            alertNoSelect();
            return;
        }

        HashMap itemLang = (HashMap) saListLang.getItem(selectedIndexLang);
        HashMap itemLangA = (HashMap) saListLangA.getItem(selectedIndexLangA);
        String code = (String) itemLang.get("code");
        String code_a = (String) itemLangA.get("code");
        // A secondary language equal to the primary is stored as empty, the same value the "none"
        // row saves.
        if (code_a.equals(code)) {
            code_a = "";
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aParent);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lang", code);
        editor.putString("lang_a", code_a);
        // apply updates the in-memory preferences at once and writes to disk later, so
        // loadSurfaceList below already reads the new "lang" value.
        editor.apply();
        Log.d(TAG, String.format("onClickDone save preferences lang=%s lang_a=%s", code, code_a));

        common.overwriteCountryList();
        loadSurfaceList();
    }

    /**
     * Shows a non-cancelable prompt whose OK button only dismisses it; no selection or preference
     * changes.
     */
    private void alertNoSelect() {
        Log.d(TAG, String.format("alertNoSelect"));
        String message = aParent.getResources().getString(R.string.mes_select_one);
        new AlertDialog.Builder(aParent)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                        getResources().getString(R.string.bt_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * タイマークリア
     */
    private void clearTimer() {
        // タイマークリア
        if (tmHttp != null) {
            Log.d(TAG, "clearTimer clear http timer");
            // cancel stops the scheduled task, purge drops cancelled tasks from the queue, and
            // nulling the field makes later calls no-ops, so calling this repeatedly is harmless.
            tmHttp.cancel();
            tmHttp.purge();
            tmHttp = null;
        }
    }

    /**
     * Web サーバから地図回線ラインデータをロードする
     */
    private void loadSurfaceList() {
        // Sends the surface-list request for the current country in the saved primary language.
        // The result arrives through loadSurfaceListOnLoad; no network or the timeout ends in
        // loadSurfaceListFailure.
        Log.d(TAG, String.format("loadSurfaceList"));
        HashMap<String, String> currentCountry = common.getCurrentCountryInfo();
        if (currentCountry == null) {
            getFragmentManager().popBackStack();
            return;
        }
        String cc = currentCountry.get("country_cd");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aParent);
        String lc = prefs.getString("lang", getResources().getString(R.string.def_lang_cd));
        Log.d(TAG, String.format("loadSurfaceList load preferences lang=%s", lc));

        // Without a network the failure dialog appears at once, with no loading dialog and no
        // timer started.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean isNetworkAvailable = common.getConnectNetwork(ni);
        if (isNetworkAvailable == false) {
            String mes = aParent.getResources().getString(R.string.mes_not_connect_internet);
            loadSurfaceListFailure(mes);
            return;
        }

        // The loading dialog stays up until loadSurfaceListOnLoad or loadSurfaceListFailure hides
        // it.
        mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);

        // The host's loadHttpJson receives dataset, cc, lc, ex, ld and script as string extras in
        // this Bundle.
        Bundle args = new Bundle();
        String dataset = "languageSurfaceList";
        args.putString("dataset", dataset);
        args.putString("cc", cc);
        args.putString("lc", lc);
        String ex = common.getSurfaceExtPattern();
        args.putString("ex", ex);
        String ld = CommonSurface.getLanguageCodeFromLocale();
        args.putString("ld", ld);
        args.putString("script", "surface_version.php");
        Log.d(TAG, String.format("loadSurfaceList cc=%s lc=%s dataset=%s", cc, lc, dataset));

        // The daemon flag keeps the Timer thread from holding the process open. The timer is
        // started before loadHttpJson, so a result that arrives quickly still finds tmHttp set and
        // its clearTimer cancels the timeout; started afterwards, a stale timer could fire the
        // failure dialog after a success.
        tmHttp = new Timer(true);
        tmHttp.schedule(new TimerTask() {
            @Override
            public void run() {
                hdHttp.post(new Runnable() {
                    public void run() {
                        Log.d(TAG, "loadSurfaceList http timer 10s past");
                        // Nulls the timer before the failure dialog; loadSurfaceListFailure calls
                        // clearTimer again, which then does nothing.
                        clearTimer();
                        String mes = aParent.getResources().getString(R.string.mes_surface_list_failure);
                        loadSurfaceListFailure(mes);
                    }
                });
            }
        }, 10000);
        Log.d(TAG, "loadSurfaceList http timer start");

        mLoadHttpJsonListener.loadHttpJson(args);
    }

    /**
     * 地図回線ラインデータロードリトライダイアログの表示
     *
     * @param mes
     */
    private void loadSurfaceListFailure(String mes) {
        Log.d(TAG, String.format("loadSurfaceListFailure"));
        // Retry calls loadSurfaceList again, which checks the network and starts a fresh timer.
        // Cancel only closes the dialog, leaving the preferences as onClickDone saved them.
        clearTimer();
        mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);
        String errStr = aParent.getResources().getString(R.string.error);
        new AlertDialog.Builder(aParent)
                .setTitle(errStr)
                .setMessage(mes)
                .setCancelable(false)
                .setPositiveButton(
                        getResources().getString(R.string.bt_retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                loadSurfaceList();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.bt_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                .show();
    }

    /**
     * Web サーバから取得した地図回線ラインデータをロードした後を処理する
     *
     * @param jsonObjectArrayList
     * @param dataset
     */
    public void loadSurfaceListOnLoad(ArrayList<HashMap<String, String>> jsonObjectArrayList, String dataset) {
        // dataset is only logged. The timer is stopped and the loading dialog hidden before the
        // result is checked, so both success and failure leave no pending timeout.
        Log.d(TAG, String.format("loadSurfaceListOnLoad dataset=%s", dataset));
        clearTimer();
        mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);
        // An empty result is handled like a timeout and offers Retry instead of saving anything.
        if (jsonObjectArrayList.size() == 0) {
            // no contents
            String mes = aParent.getResources().getString(R.string.mes_surface_list_failure);
            loadSurfaceListFailure(mes);
            return;
        }
        common.overwriteCountryList();
        // The surface list is saved after the country list is overwritten, and openSurface runs
        // only after both.
        common.saveSurfaceList(jsonObjectArrayList, false);
        openSurface();
    }

    /**
     * 一番はじめのセットに戻して開く
     */
    private void openSurface() {
        // Resets every saved view-position key (FC, FV, FE, FX, FY, X, Y, Z) to zero or empty so
        // the map opens at its first set. It then clears routes before asking the host to remove
        // the back-stack fragments, including this one.
        Log.d(TAG, "openSurface");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aParent);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("FC", 0);
        editor.putInt("FV", 0);
        editor.putString("FE", "");
        editor.putInt("FX", 0);
        editor.putInt("FY", 0);
        editor.putInt("X", 0);
        editor.putInt("Y", 0);
        editor.putFloat("Z", 0);
        editor.apply();
        Log.d(TAG, String.format("openSurface save preferences FC=%d FV=%d FE=%s FX=%d FY=%d X=%d Y=%d Z=%.2f"
                , 0, 0, "", 0, 0, 0, 0, 0f));

        mClearRoutesListener.clearRoutes();
        mRemoveBackStackFragmentsListener.removeBackStackFragments();
    }
}
