/*
 * Shows the station search results screen as a list and hands all loading work to the host
 * activity through four listener interfaces. On resume the query in the argument "q" is passed to
 * loadStationList, which asks the host to load stations by that name. The host then drives the
 * screen by calling dispStationList with result rows, or loadStationListFailure for no results or
 * an error, or clearStationList. hmStationList is one list shared by the fragment, the adapter and
 * the row click handler, so filling or clearing it followed by notifyDataSetChanged is what
 * changes the rows on screen. Tapping a row sends that row's station_cd back to the host.
 */
package jp.jalvedor.android.search;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.regex.Pattern;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class SearchFragment extends Fragment {
    static final String TAG = "SearchFragment";
    /**
     * Host activity cast in onAttach; used for the application object, the package name, resources
     * and as the Picasso context.
     */
    private MainActivity aParent;
    private CommonSurface common;

    private ListView lvStationList;
    private LinearLayout llNoResults;
    private LinearLayout llNotFoundRetry;
    private Button btNotFoundRetry;

    private SimpleAdapter saStationList;
    /**
     * Backing list of the displayed rows, handed by reference to StationListSimpleAdapter; it is
     * created in initViews, so it is null until the view exists.
     */
    private ArrayList<HashMap<String, String>> hmStationList;

    private static final Pattern SURFACE_FILE_PATTERN = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)");

    Timer tmHttp = null;
    Handler hdHttp = new Handler();

    // 駅名から駅リスト読み込み
    public interface LoadStationListListener {
        public void loadStationListByName(String word);
    }
    private LoadStationListListener mLoadStationListListener;

    // 選択したQuery駅の駅情報を読み込んで表示
    public interface LoadStationInfoListener {
        public void loadStationInfoByQueryStation(String station_cd);
    }
    private LoadStationInfoListener mLoadStationInfoListener;

    // Toast表示
    public interface ToastListener {
        public void toast(String msg);
    }
    private ToastListener mToastListener;

    // RailwayMapAPI JSONデータ読み込み
    public interface LoadHttpJsonListener {
        public void loadHttpJson(Bundle args);
    }
    private LoadHttpJsonListener mLoadHttpJsonListener;

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);

        // The cast throws ClassCastException if the host is not a MainActivity, before any of the
        // interface checks run.
        aParent = (MainActivity) context;

        common = new CommonSurface(context);

        // Each of the four interfaces is checked in turn, so attaching to a host that lacks any
        // one of them fails with ClassCastException.
        if (context instanceof LoadStationListListener) {
            mLoadStationListListener = (LoadStationListListener) context;
        } else {
            throw new ClassCastException("context が LoadStationListListener を実装していません.");
        }
        if (context instanceof LoadStationInfoListener) {
            mLoadStationInfoListener = (LoadStationInfoListener) context;
        } else {
            throw new ClassCastException("context が LoadStationInfoListener を実装していません.");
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The instance is kept across activity recreation, but the view is still rebuilt, and
        // initViews then replaces the list and adapter with fresh empty ones.
        setRetainInstance(true);
    }

    // Viewを決定
    public View root;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflated without attaching to container; initViews looks up every child view through
        // root, so root must be set first.
        root = inflater.inflate(R.layout.fr_search, container, false);

        return root;
    }

    // VIew生成後に各Viewに対する設定や処理を記載
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Runs before onResume, so the views, list and adapter exist when onResume starts a
        // search.
        initViews(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // GoogleAnalytics
        if (getResources().getBoolean(R.bool.func_ga)) {
            // Sends one screen-view hit named after this class each time the fragment starts, only
            // when the func_ga resource flag is true.
            App aApp = (App) aParent.getApplication();
            Tracker t = aApp.getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            t.enableAdvertisingIdCollection(true);
            t.setScreenName(this.getClass().getSimpleName());
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // 検索文字列が有る場合
        if (getArguments() != null && getArguments().containsKey("q")) {
            Log.d(TAG, "onResume query is existing");
            // 駅を登録する場合は関数を実行
            this.loadStationList(getArguments().get("q").toString());
        } else {
            // 閉じる場合は関数の実行をしない
            Log.d(TAG, "onResume query is not existing, so fr_search was closed");
            // 1ページ目に戻す
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // With no query, everything from the first back stack entry onward is popped,
            // returning to the first page; this expects the back stack to hold at least one entry.
            int firstId = fm.getBackStackEntryAt(0).getId();
            fm.popBackStack(firstId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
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
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    private void initViews(Bundle savedInstanceState) {
        Log.d(TAG, "initViews");

        // 失敗時リトライ操作小画面
        llNotFoundRetry = (LinearLayout) root.findViewById(R.id.not_found_retry);
        btNotFoundRetry = (Button) root.findViewById(R.id.bt_failure_retry);

        // 結果なし時小画面
        llNoResults = (LinearLayout) root.findViewById(R.id.no_results);

        // 駅リス表示
        lvStationList = (ListView) root.findViewById(R.id.station_list);
        hmStationList = new ArrayList<HashMap<String, String>>();

        String[] from = new String[]{"station_name", "station_name_a1", "pref_name", "station_number"};
        int[] to = new int[]{R.id.station_list_station_name, R.id.station_list_station_name_a1, R.id.station_list_pref_name, R.id.station_list_station_number};
        // The adapter reads hmStationList directly and is not put on the ListView here;
        // dispStationList attaches it once there are rows.
        saStationList = new StationListSimpleAdapter(aParent, hmStationList, R.layout.station_list_row, from, to);

        // 駅リストのクリックイベント
        lvStationList.setOnItemClickListener(new ListView.OnItemClickListener() {
            // ListView をクリック
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, String.format("onItemClick position=%d station_cd=%s station_name=%s", position, hmStationList.get(position).get("station_cd"), hmStationList.get(position).get("station_name")));
                // position indexes hmStationList directly, which matches because the list has no
                // header rows.
                String station_cd = hmStationList.get(position).get("station_cd");
                mLoadStationInfoListener.loadStationInfoByQueryStation(station_cd);
            }
        });
    }

    // 駅リスト登録
    public void loadStationList(String query) {
        // Starts a search for query; it is public so the retry button and onResume can both call
        // it.
        Log.d(TAG, String.format("loadStationList query=%s", query));

        // Null checks here and below cover calls made before initViews has found the views.
        if (llNotFoundRetry != null) {
            llNotFoundRetry.setVisibility(View.GONE);
        }

        // ボタンに文字が入力されていない場合
        if (query.length() == 0) {
            // 1ページ目に戻す
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // An empty query returns to the first page, but the empty query is still forwarded to
            // the host below.
            int firstId = fm.getBackStackEntryAt(0).getId();
            fm.popBackStack(firstId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Activityに駅リスト読み込み依頼
        mLoadStationListListener.loadStationListByName(query);
    }

    // 駅リスト登録失敗
    public void loadStationListFailure(final String query) {
        // A null query means the search found nothing and shows the no-results panel; a non-null
        // query shows the retry panel for that query. query is final so the click handler can
        // capture it.
        Log.d(TAG, String.format("loadStationListFailure query=%s", query));

        // 表示中の駅リストを見えなくする
        if (lvStationList != null) {
            lvStationList.setVisibility(View.GONE);
        }

        if (query == null) {
            // 失敗時リトライ操作を見えなくする
            if (llNotFoundRetry != null) {
                llNotFoundRetry.setVisibility(View.GONE);
            }
            // 結果なし表示画面を表示
            if (llNoResults != null) {
                llNoResults.setVisibility(View.VISIBLE);
            }
        } else {
            // 結果なし表示画面を非表示に
            if (llNoResults != null) {
                llNoResults.setVisibility(View.GONE);
            }
            if (llNotFoundRetry != null) {
                // 失敗時リトライ操作を表示
                llNotFoundRetry.setVisibility(View.VISIBLE);

                // 失敗時リトライボタン
                btNotFoundRetry.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // 表示中の駅リストを見えるようにする
                        if (lvStationList != null) {
                            // The list was hidden when the failure was shown, so it is made
                            // visible again before the reload.
                            lvStationList.setVisibility(View.VISIBLE);
                        }

                        // 結果を取得
                        loadStationList(query);
                    }
                });
            }
        }
    }

    // 駅リストを表示
    public void dispStationList(ArrayList<HashMap<String, String>> alTransit) {
        // Each source row must have all nine keys with non-null values, since every value is read
        // with toString.
        Log.d(TAG, String.format("dispStationList alTransit.size=%d", alTransit.size()));

        // 駅リストを表示
        if (lvStationList != null) {
            lvStationList.setVisibility(View.VISIBLE);
        }

        // 結果なし表示画面を非表示に
        if (llNoResults != null) {
            llNoResults.setVisibility(View.GONE);
        }
        // 失敗時リトライ画面を非表示に
        if (llNotFoundRetry != null) {
            llNotFoundRetry.setVisibility(View.GONE);
        }

        // 駅リストを表示
        if (hmStationList.size() > 0) {
            // Old rows are removed and the adapter told before refilling, so an earlier result
            // never mixes with this one.
            hmStationList.clear();
            saStationList.notifyDataSetChanged();
        }

        for (int i = 0; i < alTransit.size(); i++) {
            String station_cd = alTransit.get(i).get("station_cd").toString();
            String station_kind = alTransit.get(i).get("station_kind").toString();
            String station_name = alTransit.get(i).get("station_name").toString();
            String station_unique = alTransit.get(i).get("station_unique").toString();
            String station_name_a1 = alTransit.get(i).get("station_name_a1").toString();
            String pref_name = alTransit.get(i).get("pref_name").toString();
            String station_number = alTransit.get(i).get("station_number").toString();
            String line_color = alTransit.get(i).get("line_color").toString();
            String country_cd = alTransit.get(i).get("country_cd").toString();

            Log.d(TAG, String.format("dispStationList i=%d station_name=%s station_name_a1=%s pref_name=%s", i, station_name, station_name_a1, pref_name));

            // 駅名に都道府県名が含まれている場合はそれを括弧書きでつける
            station_unique = common.getStationUniqueWithoutPrefName(station_unique, pref_name);
            if (station_unique.length() > 0) {
                station_name = station_name + " (" + station_unique + ")";
            }

            // ListView表示用データ登録
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("station_cd", station_cd);
            item.put("station_kind", station_kind);
            item.put("station_name", station_name);
            item.put("station_name_a1", station_name_a1);
            item.put("pref_name", pref_name);
            item.put("station_number", station_number);
            item.put("line_color", line_color);
            item.put("country_cd", country_cd);
            hmStationList.add(item);
        }

        Log.d(TAG, String.format("dispStationList data.size=%d", hmStationList.size()));
        // The adapter is attached only when there are rows; an empty result keeps whatever the
        // list showed after the clear above.
        if (hmStationList.size() > 0) {
            lvStationList.setAdapter(saStationList);
        }
    }

    // 駅リストをクリアして表示からも消す
    public void clearStationList() {
        // A null adapter means initViews has not run yet, and then hmStationList is null too, so
        // both are skipped together.
        if (saStationList != null) {
            Log.d(TAG, "clearStationList clear Adapter");
            hmStationList.clear();
            saStationList.notifyDataSetChanged();
        }
    }

    // 駅リスト用SimpleAdapter拡張
    // 駅リスト用にイメージ表示などの初期化が必要な場合に利用
    public class StationListSimpleAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> list_data;

        public StationListSimpleAdapter(Context context, ArrayList<HashMap<String, String>> list_data, int resource, String[] from, int[] to) {
            super(context, list_data, resource, from, to);
            this.list_data = list_data;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // SimpleAdapter binds the four text fields first; the kind icon, badge colour and flag
            // are then set on the same row view.
            View view = super.getView(position, convertView, parent);

            HashMap<String, String> item = list_data.get(position);
            String station_kind = item.get("station_kind");
            String station_number = item.get("station_number");
            String line_color = item.get("line_color");
            String country_cd = item.get("country_cd");

            Log.d(TAG, String.format("getView position=%d station_kind=%s station_number=%s line_color=%s country_cd=%s", position, station_kind, station_number, line_color, country_cd));

            // 駅種別アイコンのリソースを決定（見つからない場合は既定の種別）
            int imId = 0;
            String sId = "";
            // Icon names are built from the kind, e.g. kind "3" gives "drawable/tpt_kind_3"; an
            // empty kind or "0" skips the lookup.
            if (station_kind.length() > 0 && !station_kind.equals("0")) {
                sId = "drawable/tpt_kind_" + station_kind;
                imId = getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
            }
            // getIdentifier returns 0 when no drawable has that name, so a kind without an icon
            // also falls back to the default kind from the station_kind_default integer resource.
            if (imId == 0) {
                sId = "drawable/tpt_kind_" + Integer.toString(getResources().getInteger(R.integer.station_kind_default));
                imId = getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
            }
            Log.d(TAG, String.format("getView position=%d sId=%s", position, sId));

            // 路線ナンバー（角丸image）背景色を路線色に変更
            TextView tvStationNumber = (TextView) view.findViewById(R.id.station_list_station_number);
            // The badge shows only for a non-empty station number, and "FF" is put in front of
            // line_color for full opacity, so line_color must be six hex digits: "00AA00" becomes
            // "#FF00AA00", while any other form makes parseColor throw IllegalArgumentException.
            if (station_number.length() > 0) {
                tvStationNumber.setBackgroundColor(Color.parseColor("#FF" + line_color));
                tvStationNumber.setVisibility(View.VISIBLE);
            } else {
                tvStationNumber.setVisibility(View.GONE);
            }

            // 駅種別アイコンを決定表示
            ImageView ivStationKind = (ImageView) view.findViewById(R.id.station_list_station_kind);
            ivStationKind.setImageDrawable(getResources().getDrawable(imId));

            // 国旗アイコンを表示
            if (country_cd.length() > 0) {
                // The flag_url string resource is a format pattern that country_cd fills in;
                // Picasso then loads that image into the row's flag view.
                String flag_url = String.format(aParent.getResources().getString(R.string.flag_url), country_cd);
                Log.d(TAG, String.format("getView flagURL=%s", flag_url));
                ImageView ivCountryFlag = (ImageView) view.findViewById((R.id.station_list_country_flag));
                Picasso.with(aParent).load(flag_url).into(ivCountryFlag);
            }

            return view;
        }
    }
}
