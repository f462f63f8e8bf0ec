/*
 * Shows the lines that serve one station and lets the user open a line's stop screen. onAttach
 * requires the host to implement three listener interfaces. onViewCreated then builds the list
 * views and asks the host to load the "trafficListByStation" data for the station_cd argument.
 * Results arrive through the public methods loadStationTrafficListOnLoad and
 * loadStationTrafficListFailure, which fill the list or add a retry block. The selected row index
 * is kept in preferences under "traffic_index", read and written by the click handler, the load
 * callback's auto-selection and the adapter's row highlighting.
 */
package jp.jalvedor.android.traffic;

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
import android.widget.SimpleAdapter;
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
import jp.jalvedor.android.common.MeasuredListView;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class StationTrafficFragment extends Fragment {
	static final String TAG = "StationTrafficFragment";

    /**
     * Host activity cast from the attaching context; it supplies resources, the layout inflater
     * and the application used for analytics.
     */
    private MainActivity aParent;
    private CommonAd commonAd;
    private CommonSurface common;
    /**
     * Set in onCreateView; initViews looks up its children here, so initViews only works after
     * onCreateView has run.
     */
    public View root;
    public LineTrafficFragment frLineTraffic;
    /**
     * Backing rows of the list; the same instance is handed to the adapter, so rows appended in
     * loadStationTrafficListOnLoad become the adapter's data.
     */
    private ArrayList<HashMap<String, String>> hmTraffic;
    private TrafficSimpleAdapter saTraffic;
    private LinearLayout llStationTrafficOuter;
    private MeasuredListView lvTraffic;
    private TextView tvTrafficNotFound;
    private TextView tvMesNotFound;
    private Button btNotFoundRetry;

    private SetToolBarTitleListener mSetToolBarTitleListener;
    private LoadStationTrafficListListener mLoadStationTrafficListListener;
    private OpenStopFragmentListener mOpenStopFragmentListener;

    /**
     * canGoBack reports this flag as is; this class only gives it its initial false.
     */
    public boolean bStopExisting = false;
    int iDuration = 500;
    /**
     * onPause cancels this timer, purges it and sets it to null, so a non-null value means a timer
     * is still live.
     */
    Timer tmTraffic = null;
    Handler hdTraffic = new Handler();

    /**
     * The host activity must implement all three of these, or onAttach throws ClassCastException.
     */
    public interface LoadStationTrafficListListener             {void loadStationTrafficList            (String url, String station_cd);}
    public interface SetToolBarTitleListener                    {void setToolBarTitle                   (String s, String TAG);  }
    public interface OpenStopFragmentListener                   {void openStopFragment                  (String line_cd, String line_name, String station_cd);}

    /**
     * onAttachListener
     */
    @Override public void onAttach(Context context){
        Log.d(TAG, "onAttach");
        // The MainActivity cast below runs before the interface checks, so a context that is not a
        // MainActivity fails at that cast, without the messages below.
        super.onAttach(context);

        /* Activity実装変数  */
        aParent = (MainActivity) context;
        common   = new CommonSurface((Context) context);

        /* Activity実装 必須 */
        if (!(context instanceof LoadStationTrafficListListener)) {
            // Each check throws before its field is assigned, so after a normal return all three
            // listeners are non-null.
            throw new ClassCastException("context が LoadStationTrafficListListener を実装していません.");
        }
        mLoadStationTrafficListListener = (LoadStationTrafficListListener) context;

        if (!(context instanceof SetToolBarTitleListener)) {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }
        mSetToolBarTitleListener = (SetToolBarTitleListener) context;

        if (!(context instanceof OpenStopFragmentListener)) {
            throw new ClassCastException("context が OpenStopFragmentListener を実装していません.");
        }
        mOpenStopFragmentListener = (OpenStopFragmentListener) context;

    }

    /**
     * onCreateListener
     */
    @Override public void onCreate(Bundle savedInstanceState){
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Only the fragment object is kept; its views are still destroyed and rebuilt, which is
        // why onViewCreated re-runs initViews and reloads.
        setRetainInstance(true); //ここで true を指定しておくと アクティビティが再現成されても、インスタンスは再生成されないようだ。

    }

    /**
     * onCreateViewListener
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fr_station_traffic, container, false);

        return root;
    }

    /**
     * onViewCreatedListener
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        /* 選択状態を初期化する ( savedInstanceState が null すなわち新規に表示されたときのみ ) */
        if (savedInstanceState == null) {
            // The index lives in preferences and outlives this fragment, so without this reset a
            // row from an earlier screen would be highlighted and the Twitter auto-selection below
            // would be skipped.
            setSelectedIndex(-1);
        }
        // Must precede the load: loadStationTrafficList uses llStationTrafficOuter, which
        // initViews assigns, and initViews also creates a fresh empty hmTraffic.
        initViews(savedInstanceState);
        loadStationTrafficList();
    }

    /**
     * onActivityCreatedListener
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    /**
     * onStartListener
     */
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        /* 広告 */
        if (getResources().getBoolean(R.bool.func_ga)) {
            // Enable Advertising Features　Google Analytics Remarketing
            Tracker t = ((App) aParent.getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            t.enableAdvertisingIdCollection(true);

            // GA
            t.setScreenName(this.getClass().getSimpleName());
            // One screen-view hit is sent on every onStart, so each return to this fragment is
            // counted again.
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * onResumeListener
     */
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    /**
     * onPauseListener
     * 一時的な処理もここで止める
     */
    public void onPause() {
        Log.d(TAG, "onPause");

        /* 自動読み込みタイマーを停止 */
        if(tmTraffic != null){
            // cancel stops future runs and purge drops the cancelled tasks from the timer's queue.
            tmTraffic.cancel();
            tmTraffic.purge();
            tmTraffic = null;
        }

        super.onPause();
    }

    /**
     * onLowMemoryListener
     */
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    public void onStop(){
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        Log.d(TAG, "onDestroyView");

        super.onDestroyView();
    }

    /**
     * onDestroy
     */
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

    private void initViews(Bundle savedInstanceState){
        Log.d(TAG, "initViews");

        // The fr_station_traffic layout must contain these ids with these view types, or the casts
        // fail.
        llStationTrafficOuter = (LinearLayout) root.findViewById(R.id.station_traffic_outer);
        lvTraffic             = (MeasuredListView) root.findViewById(R.id.traffic_list);
        tvTrafficNotFound     = (TextView) root.findViewById(R.id.traffic_not_found);

        /* リスト作成 */
        hmTraffic = new ArrayList<HashMap<String, String>>();
        // Only the four listed keys are bound to text views; the other keys in each row map
        // (line_cd, line_color, url and so on) are read by getView and the click handler. The
        // adapter is attached to the list only when a non-empty result arrives.
        saTraffic = new TrafficSimpleAdapter(aParent,
                hmTraffic,
                R.layout.traffic_row,
                new String[]{"line_number","line_station_number","line_name","line_name_a"},
                new int[]{R.id.traffic_line_number,R.id.traffic_station_number,R.id.traffic_line_name,R.id.traffic_line_name_a});

        /* ListViewタッチ時の処理 */
        lvTraffic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, String.format("lvTraffic onItemClick position=%d", position));

                /* 押されたアイテムのインデクスを保存 */
                setSelectedIndex(position);
                // getView reads the selected index for each row, so this redraw moves the
                // highlight to the tapped row.
                saTraffic.notifyDataSetChanged();

                /* タッチされたHashMapより路線情報を取得して停車駅画面を開く */
                if (position >= 0) {
                    // line_cd and line_name come from the row map, while station_cd comes from the
                    // fragment arguments, so the arguments must hold station_cd or toString is
                    // called on null.
                    String line_cd = (String) hmTraffic.get(position).get("line_cd");
                    String line_name = (String) hmTraffic.get(position).get("line_name");
                    String station_cd = getArguments().get("station_cd").toString();
                    mOpenStopFragmentListener.openStopFragment(line_cd, line_name, station_cd);
                }
            }
        });
    }

    /**
     * loadStationTrafficList
     */
    public void loadStationTrafficList(){
        // The arguments must contain station_cd; any stored object is turned into text with
        // toString.
        String station_cd = getArguments().get("station_cd").toString();

        Log.d(TAG, String.format("loadStationTrafficList station_cd=%s", station_cd));

        /* station_cd がない場合は戻る */
        if (station_cd.length()==0) getActivity().getSupportFragmentManager().popBackStack();

        // Removes the retry block added by an earlier failure so that repeated failures do not
        // stack retry blocks; any error during removal is ignored.
        try{
            View v = llStationTrafficOuter.findViewById(R.id.not_found_retry);
            if(v != null) llStationTrafficOuter.removeView(v);
        } catch (Exception e){
            /* 何もしない */
        }

        // The host receives the dataset name and the station code and performs the actual load.
        mLoadStationTrafficListListener.loadStationTrafficList("trafficListByStation", station_cd);
    }


    /**
     * loadStationTrafficListFailure
     * 読み込み失敗時の処理
     * @param task_tag
     */
    public void loadStationTrafficListFailure(String task_tag){
        Log.d(TAG, String.format("loadStationTrafficListFailure dataset=%s", task_tag));

        /* 再試行リンクを表示する */
        try{
            /* 再試行ボタンを追加 */
            View v = aParent.getLayoutInflater().inflate(R.layout.not_found_retry, null);
            // Inflated without a parent, so layout parameters on the not_found_retry root are
            // dropped and the outer layout's defaults apply when it is added.
            llStationTrafficOuter.addView(v);

            /* 不具合メッセージ（ネットワーク異常など） */
            tvMesNotFound  = (TextView) llStationTrafficOuter.findViewById(R.id.mes_failure);

            /* 再試行ボタン押下 */
            btNotFoundRetry  = (Button) llStationTrafficOuter.findViewById(R.id.bt_failure_retry);

            // A retry calls loadStationTrafficList, which finds this block by the id
            // not_found_retry and removes it before asking the host again, so the inflated layout
            // must carry that id.
            btNotFoundRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadStationTrafficList();
                }
            });
        } catch (Exception e){
            // Any failure here, such as a missing button id, is only logged, and the screen is
            // left without a retry control.
            Log.d(TAG, String.format("loadStationTrafficListFailure cannot display not_found retry"));
        }
    }

    /**
     * loadStationTrafficListOnLoad
     * @param task_tag
     * @param content
     */
    public void loadStationTrafficListOnLoad(String task_tag, ArrayList<HashMap<String, String>> content) {
        HashMap<String,String> hm;
        Log.d(TAG, String.format("loadStationTrafficListOnLoad content.size=%d", content.size()));

        // hmTraffic is not cleared here; each call appends its rows to whatever the list already
        // holds. Every content row must have non-null url and service values, because the
        // auto-selection test calls methods on both.
        if(content.size() > 0) {
            for (int i = 0; i < content.size(); i++) {
                hm = new HashMap<String, String>();
                hm.put("line_cd", content.get(i).get("line_cd"));
                hm.put("line_kind", content.get(i).get("line_kind"));
                hm.put("line_type", content.get(i).get("line_type"));
                hm.put("line_number", content.get(i).get("line_number"));
                hm.put("line_color", content.get(i).get("line_color"));
                hm.put("line_station_number", content.get(i).get("line_station_number"));
                hm.put("line_name", content.get(i).get("line_name"));
                hm.put("line_name_a", content.get(i).get("line_name_a"));
                hm.put("service", content.get(i).get("service"));
                hm.put("url", content.get(i).get("url"));

                hmTraffic.add(hm);

                /* TWitter が存在すれば 2 Pane モードで Twitter を選択
                 * 2 Pane モードの場合は twitter を自動選択する設定があるとき */
                if (getResources().getBoolean(R.bool.station_traffic_2_pane) && // 2 Pane モード
                        getSelectedIndex() == -1 &&                        // まだ項目が選択されていない
                        content.get(i).get("url").length() > 0 &&            // url があるデータ
                        content.get(i).get("service").equals("twitter")    // Twitterを自動選択すると指定があるとき
                ) {
                    // Only the first qualifying row is chosen, because the index is no longer -1
                    // afterwards. Example in 2-pane mode with no selection and rows [rail, twitter
                    // with url, twitter with url]: index 1 is stored and later rows are skipped.
                    setSelectedIndex(i);
                }

            }
            // The adapter is attached here rather than in initViews; with an empty result the list
            // is hidden and only the not-found text shows.
            lvTraffic.setAdapter(saTraffic);
            lvTraffic.setVisibility(View.VISIBLE);
            tvTrafficNotFound.setVisibility(View.GONE);
        } else {
            lvTraffic.setVisibility(View.GONE);
            tvTrafficNotFound.setVisibility(View.VISIBLE);
        }
    }

    /**
     * setToolBarTitle
     */
    public void setToolBarTitle() {
        // The arguments must hold station_name, station_unique, station_kind and pref_name, or
        // toString is called on null.
        String fragmentTag = getResources().getString(R.string.fr_station_content_tag);
        String title = aParent.getResources().getString(R.string.traffic);
        String station_name = getArguments().get("station_name").toString();
        String station_unique = getArguments().get("station_unique").toString();
        String station_kind = getArguments().get("station_kind").toString();
        String pref_name = getArguments().get("pref_name").toString();

        /* itemView 設定 */
        station_unique = common.getStationUniqueWithoutPrefName(station_unique, pref_name);
        // CommonSurface first strips the prefecture name from station_unique and then composes the
        // display name from the name, the stripped unique part and the kind.
        String station_title = common.getStationUniqueName(station_name, station_unique, station_kind);

        /* station_unique により station_name を加工 */
        if (station_unique.length()>0) {
            // This combined name only goes into the log below; the title is built from
            // station_title.
            station_name = station_name + " (" + station_unique + ")";
        }

        /* title 設定 */
        title  = title + " " + "@" + station_title;

        // The title is the traffic string, a space, "@" and the station title, e.g. "Traffic" and
        // "Ueno" give "Traffic @Ueno".
        Log.d(TAG, String.format("setToolBarTitle station_name=%s station_unique=%s station_title=%s title=%s", station_name, station_unique, station_title, title));
        mSetToolBarTitleListener.setToolBarTitle(title, fragmentTag);
    }

    /**
     * canGoBack
     */
    public boolean canGoBack(){
        // The result depends only on bStopExisting; nothing else in this fragment is checked.
        boolean bCanGoBack = bStopExisting;
        Log.d(TAG, String.format("canGoBack bCanGoBack=%s", bCanGoBack ? "Y" : "N"));

        return bCanGoBack;
    }

    /**
     * getSelectedIndex
     * @return
     */
    private int getSelectedIndex() {
        // -1 is returned when no index has been saved and means that no row is selected; the
        // stored value is cast to int from the object loadPf returns.
        int iSelectedIndex = (int) common.loadPf("traffic_index", -1, "int");
        Log.d(TAG, String.format("getSelectedIndex iSelectedIndex=%d", iSelectedIndex));

        return iSelectedIndex;
    }

    /**
     * setSelectedIndex
     * @param iSelectedIndex
     */
    private void setSelectedIndex(int iSelectedIndex) {
        Log.d(TAG, String.format("setSelectedIndex iSelectedIndex=%d", iSelectedIndex));
        common.savePf("traffic_index", iSelectedIndex, "int");
    }

    /**
     * SimpleAdapter fills the four text fields; the getView override adds the kind icon, line
     * colors, station-number visibility and the selected-row background.
     */
    public class TrafficSimpleAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> list_data;

        public TrafficSimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);

            // Same list instance as hmTraffic, so positions here match the rows the click handler
            // reads.
            list_data = data;
        }

        /**
         * getView
         * @param position
         * @param convertView
         * @param parent
         * @return
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            HashMap<String, String> item = list_data.get(position);
            String line_cd = item.get("line_cd");
            String line_kind = item.get("line_kind");
            String line_type = item.get("line_type");
            String line_number = item.get("line_number");
            String line_color = item.get("line_color");
            String line_station_number = item.get("line_station_number");
            String line_name = item.get("line_name");
            String service = item.get("service");
            String url = item.get("url");

            Log.d(TAG, String.format("TrafficSimpleAdapter getView position=%d line_cd=%s line_kind=%s line_type=%s line_number=%s line_color=%s line_station_number=%s line_name=%s service=%s url=%s",
                    position, line_cd, line_kind, line_type, line_number, line_color, line_station_number, line_name, service, url));

            // super binds the text fields first, and the rest of the method only changes images,
            // colors and visibility on that view.
            View v = super.getView(position, convertView, parent);

            /* 種別(line_kind)　の画像を設定
             * line_kind がない場合は default の種別を使う */
            String sId = "";
            int iId = 0;
            // An empty kind or "0" skips the lookup; getIdentifier also returns 0 when no drawable
            // has that name, so both cases fall back to the default kind. Example: line_kind "3"
            // looks up tpt_kind_3 and, if it does not exist, uses the kind from line_kind_default.
            if(line_kind.length() > 0 && ! line_kind.equals("0")) {
                sId = "drawable/tpt_kind_" + line_kind;
                iId = aParent.getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
            }
            if (iId == 0) {
                sId = "drawable/tpt_kind_" + Integer.toString(getResources().getInteger(R.integer.line_kind_default));
                iId = aParent.getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
            }
            Log.d(TAG, String.format("TrafficSimpleAdapter getView sId=%s", sId));
            ((ImageView) v.findViewById(R.id.traffic_line_type)).setImageDrawable(getResources().getDrawable(iId));

            /* 路線色の設定 */
            int line_color_int;
            // Only a six-character value is treated as a color: "FF0000" becomes "#FF0000" and
            // parses to red. Any other length, including empty, uses def_line_color, and six
            // non-hex characters make parseColor throw IllegalArgumentException.
            if (line_color.length() == 6) {
                line_color = "#" + line_color;
                line_color_int = Color.parseColor(line_color);
            } else {
                line_color_int = aParent.getResources().getColor(R.color.def_line_color);
            }
            ((TextView) v.findViewById(R.id.traffic_line_number)).setBackgroundColor(line_color_int);

            /* 駅ナンバーの設定 */
            TextView tvStationNumber = (TextView) v.findViewById(R.id.traffic_station_number);

            // INVISIBLE rather than GONE keeps the badge's space, so line names stay aligned
            // across rows with and without a station number.
            if (line_station_number.length() > 0) {
                tvStationNumber.setVisibility(View.VISIBLE);
                tvStationNumber.setBackgroundColor(line_color_int);
            } else {
                tvStationNumber.setVisibility(View.INVISIBLE);
            }

            /* 右矢印　の画像を設定 */
            ((ImageView) v.findViewById(R.id.traffic_accessory)).setImageDrawable(getResources().getDrawable(R.drawable.ic_table_disclosure));

            /* 文字色・背景色 */
            int line_name_color    = aParent.getResources().getColor(R.color.traffic_line_text);
            int line_name_bg       = aParent.getResources().getColor(R.color.traffic_list_body_bg);
            // The selected index is read from preferences once per row drawn, so a redraw after a
            // tap or an auto-selection moves the highlight to the matching position.
            int line_name_bg_color = (getSelectedIndex() == position) ?
                    aParent.getResources().getColor(R.color.traffic_list_body_bg_selected) :
                    line_name_bg;

            /* 文字色・背景色 の設定 */
            ((TextView) v.findViewById(R.id.traffic_line_name)).setTextColor(line_name_color);
            v.findViewById(R.id.traffic_row_outer).setBackgroundColor(line_name_bg_color);

            return v;
        }
    }
}
