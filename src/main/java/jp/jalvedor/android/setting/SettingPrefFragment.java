/*
 * Shows the preferences from R.xml.setting_pref and keeps each list preference's summary equal to
 * the display text of its selected entry. onCreate fills the summaries once. After that, a
 * shared-preference listener refreshes the summary for whichever key changed, and it is registered
 * in onResume and removed in onPause so it is active only while the screen is in front. On attach,
 * the host activity is stored and must implement ClearSurfaceFilesFromSettingListener. Both attach
 * overloads funnel into one helper so that it runs once at any API level. onStart sends a screen
 * view to Google Analytics when a resource flag enables it.
 */
package jp.jalvedor.android.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.railwaymap.R;

public class SettingPrefFragment extends PreferenceFragment {
    static final String TAG = "SettingPrefFragment";        // for debug

    public static final String PREF_KEY_UNIT_TEMP = "unit_temp";           // 温度単位
    public static final String PREF_KEY_DOWNLOAD_AUTO = "download_auto";           // 地図更新
    public static final String PREF_KEY_ROUTE_START = "route_start";           // 起点
    public static final String PREF_KEY_DATA_SAVER = "data_saver";           // データセーバ
    public static final String PREF_KEY_NEXT = "next";           // 次の発車・次の運行情報
    public static final String PREF_KEY_LANG = "lang";          // 言語切替
    public static final String PREF_KEY_LANG_ALIAS = "lang_a";          // 言語切替
    public static final String PREF_KEY_NOTIFICATION = "notification";          // 発車通知

    public View root;

    /**
     * Holds the host activity, captured on attach, for requesting the clearing of files and
     * preferences.
     */
    private ClearSurfaceFilesFromSettingListener mClearSurfaceFilesFromSettingListener;

    static private Context context;   // Context

    /**
     * Because this field is static, it is shared by every instance and holds the most recently
     * attached activity; onCreate reads it.
     */
    static private Activity aParent;

    private SharedPreferences.OnSharedPreferenceChangeListener listener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Keys not listed in this chain, such as lang and lang_a, leave every summary
            // unchanged.
            if (key.equals(PREF_KEY_UNIT_TEMP)) {
                setSummaryUnitTemperature();
            } else if (key.equals(PREF_KEY_DOWNLOAD_AUTO)) {
                setSummaryDownloadAuto();
            } else if (key.equals(PREF_KEY_ROUTE_START)) {
                setSummaryRouteCurrent();
            } else if (key.equals(PREF_KEY_DATA_SAVER)) {
                setSummaryDataSaver();
            } else if (key.equals(PREF_KEY_NEXT)) {
                setSummaryNext();
            } else if (key.equals(PREF_KEY_NOTIFICATION)) {
                setSummaryNotification();
            }
        }
    };

    /**
     * The host activity must implement this interface; otherwise onAttachContext throws.
     */
    public interface ClearSurfaceFilesFromSettingListener {
        void clearSurfaceFilesFromSetting();
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach context");
        super.onAttach(context);
        onAttachContext(context);
    }

    /*
    API 23 未満では onAttach(Context) が呼ばれないため、こちらで処理する。
     */
    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach activity");
        super.onAttach(activity);

        // From API 23 on, both overloads are called, so returning here stops onAttachContext from
        // running a second time.
        if (Build.VERSION.SDK_INT > 22) {
            return;
        }
        onAttachContext(activity);
    }

    /**
     * 親 Activity を保持し、リスナーとして取得する
     *
     * @param context Context
     */
    private void onAttachContext(Context context) {
        Log.d(TAG, "onAttachContext");
        // The cast comes before the interface check, so a context that is not an Activity fails
        // here with a ClassCastException.
        aParent = (Activity) context;
        if (!(context instanceof ClearSurfaceFilesFromSettingListener)) {
            throw new ClassCastException("activity が ClearSurfaceFilesFromSettingListener を実装していません.");
        }
        mClearSurfaceFilesFromSettingListener = (ClearSurfaceFilesFromSettingListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the summary setters, because findPreference finds nothing until the
        // XML is inflated. Each setter's cast assumes its key is a ListPreference in that XML.
        addPreferencesFromResource(R.xml.setting_pref);

        setSummaryUnitTemperature();
        setSummaryDownloadAuto();
        // onAttach always precedes onCreate, so aParent is set by this point; the route start
        // summary is filled only when func_route is true.
        if (aParent.getResources().getBoolean(R.bool.func_route)) {
            setSummaryRouteCurrent();
        }
        setSummaryDataSaver();
        setSummaryNext();
        setSummaryNotification();

    }

    /**
     * Google Analytics用の処理
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");

        if (getResources().getBoolean(R.bool.func_ga)) {
            // This requires the application class to be App; the tracker is fetched with the
            // property id taken from resources.
            Tracker mTracker = ((App) getActivity().getApplication())
                    .getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            mTracker.enableAdvertisingIdCollection(true);
            // The screen is reported as the simple class name, SettingPrefFragment.
            mTracker.setScreenName(this.getClass().getSimpleName());    // 設定fragment
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The same listener field is used here and in onPause, so the object registered is exactly
        // the one later removed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * getEntry gives the display text for the stored value; it is null when the value matches none
     * of the entry values, which leaves the summary blank.
     */
    private void setSummaryUnitTemperature() {
        ListPreference listPreference = (ListPreference) findPreference(PREF_KEY_UNIT_TEMP);
        listPreference.setSummary(listPreference.getEntry());
    }

    private void setSummaryDownloadAuto() {
        ListPreference listPreference = (ListPreference) findPreference(PREF_KEY_DOWNLOAD_AUTO);
        listPreference.setSummary(listPreference.getEntry());
    }

    private void setSummaryRouteCurrent() {
        ListPreference listPreference = (ListPreference) findPreference(PREF_KEY_ROUTE_START);
        listPreference.setSummary(listPreference.getEntry());
    }

    private void setSummaryDataSaver() {
        ListPreference listPreference = (ListPreference) findPreference(PREF_KEY_DATA_SAVER);
        listPreference.setSummary(listPreference.getEntry());
    }

    private void setSummaryNext() {
        ListPreference listPreference = (ListPreference) findPreference(PREF_KEY_NEXT);
        listPreference.setSummary(listPreference.getEntry());
    }

    private void setSummaryNotification() {
        ListPreference listPreference = (ListPreference) findPreference(PREF_KEY_NOTIFICATION);
        listPreference.setSummary(listPreference.getEntry());
    }
}
