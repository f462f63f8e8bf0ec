/*
 * Hosts the settings screen: it sets up a toolbar with an up button and places a
 * SettingPrefFragment in the layout container. It reports RESULT_CANCELED unless the fragment
 * calls clearSurfaceFilesFromSetting through the listener interface. That call deletes matching
 * private files, wipes the default shared preferences, reports RESULT_OK and finishes. The calling
 * screen can therefore tell from the result code whether data was cleared.
 */
package jp.jalvedor.android.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class SettingPrefActivity extends AppCompatActivity
        implements SettingPrefFragment.ClearSurfaceFilesFromSettingListener {
    static final String TAG = "SettingPrefActivity";        // for debug

    /**
     * These key strings must stay identical to those in SettingPrefFragment so that both classes
     * refer to the same preference entries.
     */
    public static final String PREF_KEY_UNIT_TEMP = "unit_temp";           // 温度単位
    public static final String PREF_KEY_DOWNLOAD_AUTO = "download_auto";           // 地図更新
    public static final String PREF_KEY_ROUTE_START = "route_start";           // 起点
    public static final String PREF_KEY_DATA_SAVER = "data_saver";           // データセーバ
    public static final String PREF_KEY_NEXT = "next";           // 次の発車・次の運行情報
    public static final String PREF_KEY_LANG = "lang";           // 言語切替
    public static final String PREF_KEY_LANG_ALIAS = "lang_a";           // 言語切替
    public static final String PREF_KEY_NOTIFICATION = "notification";           // 発車通知

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The layout must provide both tool_bar and layout_container, because the views below are
        // looked up by those ids.
        setContentView(R.layout.fr_setting);

        // ToolBarを有効化する.
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        //  ホームボタンを表示します。
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        // Using replace rather than add means a fragment restored after recreation is swapped out
        // instead of stacked under a new one.
        SettingPrefFragment fragment = new SettingPrefFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.layout_container, fragment)
                .commit();

        // The default result is canceled, so leaving by back or home reports that nothing was
        // cleared; only clearSurfaceFilesFromSetting overrides it.
        setResult(RESULT_CANCELED, new Intent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // アクティビティのホームが選択されたら
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void clearSurfaceFilesFromSetting() {
        Log.d(TAG, String.format("clearSurfaceFilesFromSetting"));

        // When the private files directory is empty, the loop does nothing and only the
        // preferences are cleared.
        String[] fileList = fileList();
        for (int i = 0; i < fileList.length; i++) {
            // find() matches the pattern anywhere in the name, not against the whole name.
            if (MainActivity.SURFACE_FILE_PATTERN.matcher(fileList[i]).find()) {
                if (deleteFile(fileList[i])) {
                    Log.d(TAG, String.format("ClearSurfaceFiles delete file from data area(%s)", fileList[i]));
                } else {
                    // 削除できなかった場合もログを残しておく.
                    Log.d(TAG, String.format("ClearSurfaceFiles not exists file in data area(%s)", fileList[i]));
                }
            }
        }

        // 設定データもすべて削除する.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // clear removes every key in the default preferences, not only the ones shown on this
        // screen; apply writes them asynchronously.
        editor.clear();
        editor.apply();
        Log.d(TAG, String.format("clearSurfaceFilesFromSetting clear preferences FILES, DOWNLOADS"));

        // 親画面へ結果を返して終了する.
        setResult(RESULT_OK, new Intent());
        // The result is set before finish so that the caller receives RESULT_OK.
        finish();
    }
}
