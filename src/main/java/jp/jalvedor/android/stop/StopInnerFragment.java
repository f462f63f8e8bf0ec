/*
 * Shows one line's stop list as an expandable list: each group row is a station, and each child
 * row is a connecting line reachable from it. Once the view is created, loadStopContent reads
 * line_cd, station_cd and line_dir from the arguments and asks the host activity to load the data.
 * The host's results come back through the public methods setStopContent or
 * loadStopContentFailure, which swap the content of llStopListOuter. Taps on a station, taps on a
 * connecting line and a left-to-right drag are passed to the host's listener methods or to the
 * back stack.
 */
package jp.jalvedor.android.stop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

//路線図腹の内容
public class StopInnerFragment extends Fragment {
    /**
     * Log tag used by every log call here, including those inside the inner adapter and listeners.
     */
    static final String TAG = "StopInnerFragment";
    /**
     * The hosting activity, cast in onAttach; its LayoutInflater is used to inflate the list and
     * failure layouts into llStopListOuter.
     */
    private MainActivity aParent;
    /**
     * Helper built in onAttach; setStopList uses it to format the name of a transfer station shown
     * beside a connecting line.
     */
    private CommonSurface common;
    public View root;
    private LoadStopInfoListener mLoadStopInfoListener;
    private LoadStationInfoListener mLoadStationInfoListener;
    private OpenStopFragmentListener mOpenStopFragmentListener;
    public LinearLayout llStopListOuter;
    public ExpandableListView lvStopList;
    /**
     * Group data for the adapter, one map per station row, in the order the rows arrive in
     * setStopList.
     */
    public List<Map<String, String>> mpStopList;
    /**
     * Child data parallel to mpStopList: entry g holds the connecting-line rows of group g, and
     * may be an empty list.
     */
    public List<List<Map<String, String>>> mpLineNextList;
    public StopListSimpleAdapter saStopList;
    /**
     * Touch coordinates kept in fields so that the ACTION_DOWN position survives until the later
     * ACTION_UP event reaches the same listener.
     */
    private float downX, downY, upX, upY;
    public Button btNotFoundRetry;
    public TextView tvMesNotFound;
    /**
     * list_position is the group index of the last row whose arrow is not "0", or -1 if there is
     * none; list_dir holds that arrow's number and picks how the list is scrolled after layout.
     */
    private int list_dir, list_position;
    private int list_height;

    //Acitivtyに組み込まれるときに呼び出される
    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);

        // Throws ClassCastException if the host is not a MainActivity, before any listener check
        // runs.
        aParent = (MainActivity) context;
        common = new CommonSurface(context);
        // Each listener is taken from the hosting context, so the activity must implement these
        // interfaces or attaching fails with ClassCastException.
        if (context instanceof LoadStopInfoListener) {
            mLoadStopInfoListener = (LoadStopInfoListener) context;
        } else {
            throw new ClassCastException("context が LoadStopInfoListener を実装していません.");
        }

        if (context instanceof OpenStopFragmentListener) {
            mOpenStopFragmentListener = (OpenStopFragmentListener) context;
        } else {
            throw new ClassCastException("context が OpenStopFragmentListener を実装していません.");
        }

        if (context instanceof OpenStopFragmentListener) {
            mLoadStationInfoListener = (LoadStationInfoListener) context;
        } else {
            throw new ClassCastException("context が OpenStopFragmentListener を実装していません.");
        }

    }

    //フラグメント自体が生成されるときに呼び出される
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The fragment instance, with its fields and lists, is kept across configuration changes
        // while its view is rebuilt; onViewCreated then reloads the content into the new view.
        setRetainInstance(true);
    }

    //フラグメントを表示するレイアウトを生成するときに呼び出される
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The inflated view is kept in root because initViews looks up llStopListOuter through it.
        root = inflater.inflate(R.layout.fr_stop_inner, container, false);
        return root;
    }

    //Fragmentがレイアウトが生成された時に呼び出される
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, since loadStopContent and everything after it use
        // llStopListOuter.
        initViews(savedInstanceState);

        loadStopContent();
    }

    //Activityとインスタンスの生成が完了した時に呼び出される(Viewの生成だけではない気がする)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    //Fragmentが表示状態となる時に呼び出される
    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        Resources res = getResources();
        // Analytics are sent only when the func_ga boolean resource is true; each start then
        // records a screen view named after this class.
        if (res.getBoolean(R.bool.func_ga)) {
            Tracker t = ((App) getActivity().getApplication()).getTracker(
                    App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));

            t.enableAdvertisingIdCollection(true);
            t.setScreenName(this.getClass().getSimpleName());
            t.send(new HitBuilders.AppViewBuilder().build());
        }

    }

    //Fragmentが入力可能状態で実行中の状態の時に呼び出される
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    //Fragmentの実行停止時に呼び出される
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    //低メモリ状態が発生したときに呼び出される
    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    //Fragmentが非表示状態になる時に呼び出される
    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    //Viewの解放中に呼び出される
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    //Fragment自体が解放されるときに呼び出される
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    //Activityから組み込まれ不要となる時に呼び出される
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

    private void initViews(final Bundle savedInstanceState) {
        Log.d(TAG, "initViews");
        // The container whose single child is swapped between the stop list layout and the
        // not-found/retry layout.
        llStopListOuter = (LinearLayout) root.findViewById(R.id.stop_list_outer);
    }

    /**
     * Public so that it can also be run again from the retry button added by
     * loadStopContentFailure.
     */
    public void loadStopContent() {
        Log.d(TAG, "loadStopContent");

        //一度「読み込み失敗」の画面を初期化
        //「読み込み失敗」の画面からこの関数が呼び出される時の処理
        try {
            // When a previous load failed, the retry layout is removed and an empty stop list
            // layout is put back at the top. Any exception here, for example a null
            // llStopListOuter, is logged and ignored so that the data request below still runs.
            View oldView = llStopListOuter.findViewById(R.id.not_found_retry);
            if (oldView != null) llStopListOuter.removeView(oldView);
            View notFound = (View) aParent.getLayoutInflater().inflate(R.layout.stop_list, null);
            llStopListOuter.setGravity(Gravity.TOP);
            llStopListOuter.addView(notFound);
        } catch (final Exception e) {
            Log.d(TAG, "loadStopContent error can not find not_found_retry");
            //無視
        }

        // The request is sent only when all three keys are present; otherwise nothing is loaded
        // and only a log line is written. The values are cast to String, so they must have been
        // stored as strings.
        if (null != getArguments()
                && getArguments().containsKey("line_cd")
                && getArguments().containsKey("station_cd")
                && getArguments().containsKey("line_dir")) {

            final String line_cd = (String) getArguments().get("line_cd");
            final String station_cd = (String) getArguments().get("station_cd");
            final String line_dir = (String) getArguments().get("line_dir");

            // The first argument is the tag name handed to the host with the request; the line
            // direction goes in as the station_direction parameter.
            mLoadStopInfoListener.loadStopInfoByLine("stopInfoByLineStation", line_cd, station_cd, line_dir);
        } else {
            Log.d(TAG, String.format("loadStopContent not contains line info"));
        }
    }

    /**
     * Replaces the stop list layout with the not-found layout, centred vertically, and wires its
     * retry button to loadStopContent. Errors are logged and ignored, so a missing view leaves the
     * screen as it was.
     */
    public void loadStopContentFailure(){
        Log.d(TAG, "loadStopContentFailure");
        try {
            View oldView = llStopListOuter.findViewById(R.id.stop_list_inner);
            if (oldView != null) llStopListOuter.removeView(oldView);
            View notFound = (View) aParent.getLayoutInflater().inflate(R.layout.not_found_retry, null);
            llStopListOuter.setGravity(Gravity.CENTER_VERTICAL);
            llStopListOuter.addView(notFound);

            // These lookups run after addView, so they find the views of the layout that was just
            // inflated.
            tvMesNotFound = (TextView) llStopListOuter.findViewById(R.id.mes_failure);
            btNotFoundRetry = (Button) llStopListOuter.findViewById(R.id.bt_failure_retry);
            btNotFoundRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadStopContent();
                }
            });
        } catch (final Exception e) {
            Log.d(TAG, "loadStopContentFailure error can not find not_found_retry");
            //無視
        }

    }

    /**
     * Always rebuilds an empty list first, so an empty result still clears old rows and failure
     * views, and then fills it only when there are rows.
     */
    public void setStopContent(ArrayList<HashMap<String, String>> array_data) {
        Log.d(TAG, "setStopContents");

        //一度リストを再生成
        this.initList();

        Log.d(TAG, String.format("setStopContents content_size=%d", array_data.size()));
        if (array_data.size() > 0) {
            this.setStopList(array_data);
        }
    }

    /**
     * Removes both the failure view and any earlier list, inflates a fresh stop_list layout, and
     * rebinds lvStopList to the new ExpandableListView. This is why setStopList can assume
     * lvStopList is current.
     */
    private void initList() {
        Log.d(TAG, "initList");

        View oldView = llStopListOuter.findViewById(R.id.not_found_retry);
        if (oldView != null) llStopListOuter.removeView(oldView);
        View oldList = llStopListOuter.findViewById(R.id.stop_list_inner);
        if (oldList != null) llStopListOuter.removeView(oldList);
        View notFound = (View) aParent.getLayoutInflater().inflate(R.layout.stop_list, null);
        llStopListOuter.setGravity(Gravity.TOP);
        llStopListOuter.addView(notFound);

        lvStopList = (ExpandableListView) llStopListOuter.findViewById(R.id.stop_list);
        // Removes the default expand arrow; getGroupView draws its own indicator instead.
        lvStopList.setGroupIndicator(null);

        //横方向のドラッグで前の画面に戻る
        lvStopList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        //一応無視
                        return false;
                }

                //上げた時の座標を取得
                upX = event.getX();
                upY = event.getY();
                //ここで、ドラッグしたxy座標から行う操作を考える
                float deltaX = downX - upX;
                float deltaY = downY - upY;
                Log.d(TAG, String.format("onTouch down=(%.2f,%.2f) up=(%.2f,%.2f) delta=(%.2f,%.2f) ", downX, downY, upX, upY, deltaX, deltaY));

                // Vertical movement over 250 pixels is treated as a scroll, not a swipe. For
                // example, a drag from (100,300) to (400,600) gives deltaY=-300 and is ignored.
                if (Math.abs(deltaY) > 250) {
                    //Y-directionの動作が大きい時は無視
                    Log.d(TAG, "onTouch too much moving Y-direction");
                    return false;
                }

                //左から右へのドラッグで前の画面に戻る
                if (Math.abs(deltaX) > 120) {
                    if (!(deltaX >= 0)) {
                        Log.d(TAG, "onTouch from left to right");
                        // Going back pops the fragment back stack; returning true consumes the
                        // event, so the list does not also treat it as a click.
                        getActivity().getSupportFragmentManager().popBackStack();
                        return true;
                    } else {
                        Log.d(TAG, "onTouch from right to left");
                    }
                }
                return false;
            }
        });
    }

    /**
     * Builds the group and child lists from flat rows in which a station with N connecting lines
     * takes N rows: its own row holds the first child, and the next N-1 rows hold the rest. It
     * then binds the adapter and, after layout, scrolls to the row that carries an arrow.
     */
    private void setStopList(final ArrayList<HashMap<String, String>> mpStop){
        mpStopList = new ArrayList<Map<String, String>>();

        mpLineNextList = new ArrayList<List<Map<String, String>>>();

        // The adapter is built around the same list objects that are filled below, so adding rows
        // to them and then calling notifyDataSetChanged is enough to show them.
        saStopList = new StopListSimpleAdapter(getActivity(), mpStopList,
                R.layout.stop_list_row,
                new String[]{"station_name", "station_name_a1", "station_number"},
                new int[]{R.id.stop_list_station_name, R.id.stop_list_station_name_a1, R.id.stop_list_station_number},
                mpLineNextList,
                R.layout.stop_line_n_list_row,
                new String[]{"line_n_name", "line_n_number"},
                new int[]{R.id.stop_line_n_list_line_name, R.id.stop_line_n_list_line_number}
        );

        //駅別列車種別腹の表示は無効にする
        lvStopList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                //設定したリスナーが true を返した場合、親のリストに定義済みの処理は行われない
                //なので、駅胴体部分のクリックによるイベント伝搬は禁止
                String station_cd = mpStopList.get(groupPosition).get("station_cd");
                // Returning true stops the default expand or collapse on a body click. Groups are
                // opened only through the indicator button in getGroupView.
                String station_exists = mpStopList.get(groupPosition).get("station_exists");
                onClickStopListItem(station_cd, station_exists);
                return true;
            }
        });

        //列車種腹の表示
        lvStopList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                onClickStopLineNextListItem(groupPosition, childPosition);
                // Returning false lets the list keep its default child-click handling after the
                // host has been asked to open the other line's stop list.
                return false;
            }
        });

        //リスト位置補正
        list_position = -1;
        list_dir = 0;
        final List<Integer> list_line_n_exists = new ArrayList<Integer>();

        // offset counts groups while i counts input rows; the inner loop advances i past extra
        // child rows. Example: rows [A with line_n_exists=2, A's second line, B with 0] give i=0,
        // offset=0 for A, with children from rows 0 and 1; then i=2, offset=1 for B with no
        // children.
        for (int i = 0, offset = 0; i < mpStop.size(); i++, offset++) {
            final Map<String, String> row = new HashMap<String, String>();
            // Every listed key must be present in each station row; a missing key makes toString
            // throw and stops the whole build.
            row.put("station_cd", mpStop.get(i).get("station_cd").toString());
            row.put("station_name", mpStop.get(i).get("station_name").toString());
            row.put("station_name_a1", mpStop.get(i).get("station_name_a1").toString());
            row.put("station_exists", mpStop.get(i).get("station_exists").toString());
            row.put("station_number", mpStop.get(i).get("station_number").toString());
            row.put("line_color", mpStop.get(i).get("line_color").toString());
            row.put("line_n_exists", mpStop.get(i).get("line_n_exists").toString());
            row.put("active", 		mpStop.get(i).get("active").toString());
            row.put("arrow", 		mpStop.get(i).get("arrow").toString());

            Log.d(TAG, String.format("setStopContents i=%d station_cd=%s station_name=%s station_exists=%s station_number=%s line_color=%s active=%s arrow=%s",
                    i, row.get("station_cd"), row.get("station_name"), row.get("station_exists"), row.get("station_number"), row.get("line_color"), row.get("active"), row.get("arrow")));

            mpStopList.add(row);

            final String arrow = mpStop.get(i).get("arrow").toString();
            // Only rows whose arrow is not "0" set the scroll target, and a later such row
            // replaces an earlier one. The arrow text must parse as an integer.
            if (!arrow.equals("0")) {
                list_position = offset;
                list_dir = Integer.parseInt(arrow);
            }

            //列車種別取り出し
            final int line_n_exists = Integer.parseInt(mpStop.get(i).get("line_n_exists").toString());

            final List<Map<String, String>> line_n_exists_data = new ArrayList<Map<String, String>>();
            // The first child (j=0) is read from the station's own row. Each further child first
            // moves i to the next input row, which is why the outer loop continues from the last
            // row used.
            for (int j = 0; j < line_n_exists; j++) {
                if(j >= 1) i++;
                final Map<String, String> line_n_row = new HashMap<String, String>();

                String line_n_name = mpStop.get(i).get("line_n_name").toString();
                // When the connecting line is reached from a different station code, that
                // station's name is built through CommonSurface and appended after " / ". For the
                // same station only the line name is shown.
                if (!mpStop.get(i).get("station_n_cd").toString().equals(mpStop.get(i).get("station_cd").toString())) {
                    final String station_n_name = mpStop.get(i).get("station_n_name").toString();
                    final String station_n_unique = mpStop.get(i).get("station_n_unique").toString();
                    final String station_n_kind = mpStop.get(i).get("station_n_kind").toString();
                    final String pref_n_name = mpStop.get(i).get("pref_n_name").toString();
                    final String station_n_unique_without_pref_name = common.getStationUniqueWithoutPrefName(station_n_unique, pref_n_name);
                    line_n_name += " / " + common.getStationUniqueName(station_n_name, station_n_unique_without_pref_name, station_n_kind);
                }

                line_n_row.put("line_n_name", line_n_name);
                line_n_row.put("line_n_name_a1", mpStop.get(i).get("line_n_name_a1").toString());
                line_n_row.put("line_color", mpStop.get(i).get("line_color").toString());
                line_n_row.put("line_n_cd", mpStop.get(i).get("line_n_cd").toString());
                line_n_row.put("line_n_kind", mpStop.get(i).get("line_n_kind").toString());
                line_n_row.put("line_n_color", mpStop.get(i).get("line_n_color").toString());
                line_n_row.put("line_n_type", mpStop.get(i).get("line_n_type").toString());
                line_n_row.put("line_n_number", mpStop.get(i).get("line_n_number").toString());

                line_n_row.put("station_n_cd", mpStop.get(i).get("station_n_cd").toString());
                Log.d(TAG, String.format("setStopContents i=%d line_n_cd=%s line_n_kind=%s line_n_color=%s line_n_type=%s line_n_name=%s line_n_number=%s station_n_cd=%s",
                        i, line_n_row.get("line_n_cd"), line_n_row.get("line_n_kind"), line_n_row.get("line_n_color"), line_n_row.get("line_n_type"), line_n_row.get("line_n_name"), line_n_row.get("line_n_number"), line_n_row.get("station_n_cd")));

                line_n_exists_data.add(line_n_row);
            }
            mpLineNextList.add(line_n_exists_data);
        }
        // Tells the adapter that the lists filled above have changed before it is attached to the
        // list view.
        saStopList.notifyDataSetChanged();
        lvStopList.setAdapter(saStopList);

        Log.d(TAG, String.format("setStopContents list_position=%d list_dir=%d", list_position, list_dir));

        // Scroll placement waits for the next global layout, because the list's measured height is
        // 0 until it has been laid out.
        lvStopList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 一度しか実行されないようにする
                // ビューツリーの再構築があると呼び出されるので、これが無いと2回以上呼び出される
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself on its first call. The method name changed at
                    // API 16, so older versions use the deprecated name.
                    lvStopList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    lvStopList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int list_width = lvStopList.getMeasuredWidth();
                // This local list_height hides the field of the same name and holds the measured
                // list height in pixels.
                int list_height = lvStopList.getMeasuredHeight();

                Log.d(TAG, String.format("onGlobalLayout list_width=%d list_height=%d", list_width, list_height));

                if (list_position >= 0) {
                    // The target row is inflated and measured separately with unspecified specs to
                    // find its natural height, since it may not be on screen yet.
                    final View oneItem = saStopList.getGroupView(list_position, false, null, lvStopList);
                    final int specWidth = View.MeasureSpec.makeMeasureSpec(0 /*any*/, View.MeasureSpec.UNSPECIFIED);
                    final int specHeight = View.MeasureSpec.makeMeasureSpec(0 /*any*/, View.MeasureSpec.UNSPECIFIED);
                    oneItem.measure(specWidth, specHeight);
                    int row_height = oneItem.getMeasuredHeight();

                    Log.d(TAG, String.format("onGlobalLayout row_height=%d list_dir=%d", row_height, list_dir));

                    // With list_dir 3 the row is centred: with a list height of 1000 and a row
                    // height of 120, it is placed 440 pixels from the top. With 2 it sits at the
                    // bottom (1000-120=880). With 1 it is at the top. Any other value leaves the
                    // scroll as it is.
                    if (list_dir == 3) { // その駅が真ん中に来るようにする
                        lvStopList.setSelectionFromTop(list_position, (list_height - row_height) / 2);
                    } else if (list_dir == 1) { // その駅が一番上になるようにする
                        lvStopList.setSelection(list_position);
                    } else if (list_dir == 2) { // その駅が一番下になるようにする
                        lvStopList.setSelectionFromTop(list_position, list_height - row_height);
                    }
                }
            }
        });
    }

    /**
     * Opens station information only when station_exists is non-empty and not "0"; rows without a
     * station page do nothing when clicked.
     */
    private void onClickStopListItem(final String station_cd, final String station_exists) {
        Log.d(TAG, String.format("onClickStopListItem station_cd=%s station_exists=%s", station_cd, station_exists));

        //選択した駅のstation_cdをもとに、StationInfoCardを起動
        if (station_exists.length() > 0 && !station_exists.equals("0")) {
            mLoadStationInfoListener.loadStationInfoByStation(station_cd, "stationInfoByStopStation");
        }
    }
    /**
     * Reads the child row by group and child index from mpLineNextList, which must match the
     * adapter's data, and passes its line code, display name and station code to the host.
     */
    private void onClickStopLineNextListItem(final int groupPosition, final int childPosition) {
        Log.d(TAG, String.format("onClickStopLineNextListItem groupPosition=%d childPosition=%d", groupPosition, childPosition));

        //選択した乗換路線の停車駅一覧を開く
        Map<String, String> line_n_exists_data = mpLineNextList.get(groupPosition).get(childPosition);
        String line_n_cd = line_n_exists_data.get("line_n_cd");
        String line_n_name = line_n_exists_data.get("line_n_name");
        String station_n_cd = line_n_exists_data.get("station_n_cd");
        mOpenStopFragmentListener.openStopFragment(line_n_cd, line_n_name, station_n_cd);
    }

    /**
     * Extends SimpleExpandableListAdapter so that, on top of the plain text binding from the key
     * and id arrays, each row is styled from the other fields of its map. The same lists are kept,
     * so the overrides read the row data directly. getGroupView colours the station row, its
     * arrows, numbering and indicator; getChildView colours a connecting-line row and picks its
     * type icon.
     */
    public class StopListSimpleAdapter extends SimpleExpandableListAdapter {
        private List<? extends Map<String, String>> group_data;
        private List<? extends List<? extends Map<String, String>>> child_data;

        public StopListSimpleAdapter(Context context, List<? extends Map<String, String>> _group_data, int groupLayout,
                                     String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, String>>> _child_data,
                                     int childLayout, String[] childFrom, int[] childTo) {
            super(context, _group_data, groupLayout, groupFrom, groupTo, _child_data, childLayout, childFrom, childTo);
            this.group_data = _group_data;
            this.child_data = _child_data;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
            // The superclass inflates or reuses the view and fills the text fields named in
            // groupFrom; the code below only changes appearance and visibility.
            View view = super.getGroupView(groupPosition, isExpanded, convertView, parent);

            Map<String, String> row = this.group_data.get(groupPosition);
            final String line_color = row.get("line_color");
            final String station_number = row.get("station_number");
            final String arrow = row.get("arrow");
            final String active = row.get("active");
            // station_exists and line_n_exists must be integer text here, or parseInt throws while
            // the row is being drawn.
            final int station_exists = Integer.parseInt(row.get("station_exists"));
            final int line_n_exists = Integer.parseInt(row.get("line_n_exists"));
            final String station_name_a1 = row.get("station_name_a1");


            Log.d(TAG, String.format("getView groupPosition=%d line_color=%s", groupPosition, line_color));

            //駅胴体部分の背景色
            int station_back_color;
            // Any row carrying a train arrow gets the highlight colour, and all others are white,
            // so the row the list scrolls to also stands out.
            if (!arrow.equals("0")) {
                //列車の在線情報がある場合に背景色を変えて、一目でわかるようにする
                station_back_color = getResources().getColor(R.color.stop_list_selected_bg);
            } else {
                station_back_color = Color.parseColor("#FFFFFF");
            }
            LinearLayout llStopList = (LinearLayout)view.findViewById(R.id.stop_list_row);
            llStopList.setBackgroundColor(station_back_color);


            /* 路線の中の丸 */
            final ImageView ivStopListLineColor = (ImageView)view.findViewById(R.id.stop_list_line_color);

            /* 駅ボタンの色分け */
            final int base_line_color;
            // Only exactly six characters are treated as a hex colour with "#" added in front; any
            // other length uses the default line colour. Six characters that are not valid hex
            // would make parseColor throw.
            if (line_color.length() == 6) {
                base_line_color = Color.parseColor("#" + line_color);
            } else {
                base_line_color = getResources().getColor(R.color.def_line_color);
            }
            ivStopListLineColor.setBackgroundColor(base_line_color);

            /* 駅ナンバリングの色 */
            int station_number_color;

            // 上向きの矢印
            final ImageView ivStopListLineArrowUp = (ImageView)view.findViewById(R.id.stop_list_line_arrow_up);
            // Arrow "2" shows only the up arrow, "1" only the down arrow, and "3" shows both; both
            // are tinted with the line colour.
            if (arrow.equals("2") || arrow.equals("3")) {
                ivStopListLineArrowUp.setVisibility(View.VISIBLE);
                ivStopListLineArrowUp.setBackgroundColor(base_line_color);
            } else {
                ivStopListLineArrowUp.setVisibility(View.GONE);
            }

            // 下向きの矢印
            final ImageView ivStopListLineArrowDown = (ImageView)view.findViewById(R.id.stop_list_line_arrow_down);
            if (arrow.equals("1") || arrow.equals("3")) {
                ivStopListLineArrowDown.setVisibility(View.VISIBLE);
                ivStopListLineArrowDown.setBackgroundColor(base_line_color);
            } else {
                ivStopListLineArrowDown.setVisibility(View.GONE);
            }

            /* ↓↓↓ 駅ナンバリング */
            final TextView tvStopListStationNumber = (TextView)view.findViewById(R.id.stop_list_station_number);
            // An empty station number leaves the badge INVISIBLE rather than GONE, so it still
            // takes its space and the rows stay aligned.
            if (station_number.length() > 0) {

                // visibility
                tvStopListStationNumber.setVisibility(View.VISIBLE);

                // color
                if (active.equals("1")) {
                    station_number_color = getResources().getColor(R.color.stop_list_station_number_active);
                    tvStopListStationNumber.setTextColor(station_number_color);
                } else {
                    station_number_color = getResources().getColor(R.color.stop_list_station_number_inactive);
                    tvStopListStationNumber.setTextColor(station_number_color);
                }

                // background
                if (active.equals("1")) {
                    //背景色は路線色と合わせる
                    station_number_color = base_line_color;
                    tvStopListStationNumber.setBackgroundColor(station_number_color);
                } else {
                    station_number_color = getResources().getColor(R.color.stop_list_station_number_inactive_bg);
                    tvStopListStationNumber.setBackgroundColor(station_number_color);
                }
            } else {
                tvStopListStationNumber.setVisibility(View.INVISIBLE);
            }

            /* ↓↓↓ 駅名テキスト */
            int station_name_color;
            if (active.equals("1")) {
                station_name_color = getResources().getColor(R.color.stop_list_station_name_active);
            } else {
                station_name_color = getResources().getColor(R.color.stop_list_station_name_inactive);
            }
            TextView tvStopListStationName = (TextView)view.findViewById(R.id.stop_list_station_name);
            tvStopListStationName.setTextColor(station_name_color);

            // With no subtitle, the bottom margin is set equal to the top margin so that the
            // station name sits centred in the row.
            if (station_name_a1.length() <= 0) {
                //副題がない場合は、駅名の位置を補正(縦軸真ん中）(これは上のif分で決定した色を引き継ぐために、こっちに入れておく）
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)tvStopListStationName.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.topMargin);
                tvStopListStationName.setLayoutParams(params);
            }

            /* ↓↓↓ 駅名（フリガナ部分） */
            final int station_name_a1_color;
            if (active.equals("1")) {
                station_name_a1_color = getResources().getColor(R.color.stop_list_station_name_a1_active);
            } else {
                station_name_a1_color = getResources().getColor(R.color.stop_list_station_name_a1_inactive);
            }
            TextView tvStopListStationNameA1 = (TextView)view.findViewById(R.id.stop_list_station_name_a1);
            if (station_name_a1.length() > 0) {
                tvStopListStationNameA1.setVisibility(View.VISIBLE);
                tvStopListStationNameA1.setTextColor(station_name_a1_color);
            } else {
                tvStopListStationNameA1.setVisibility(View.GONE);
            }

            /* 駅から乗換駅があることを知らせる右矢印 */
            final ImageView ivStopListStationNArrow = (ImageView)view.findViewById(R.id.stop_list_station_n_arrow);
            // The right arrow appears only when station_exists is above 0, matching the rows where
            // onClickStopListItem opens station information.
            if (station_exists > 0) {
                ivStopListStationNArrow.setVisibility(View.VISIBLE);
            } else {
                ivStopListStationNArrow.setVisibility(View.GONE);
            }

            /* 列車種別展開ボタン */
            final ImageView ivStopListIndicator = (ImageView)view.findViewById(R.id.stop_list_indicator);

            int indicator_img;
            // The open or close icon follows isExpanded, so it updates when the list redraws the
            // group after it is expanded or collapsed.
            if (line_n_exists > 0) {
                //展開可能な場合はボタンを表示
                if (isExpanded) {
                    indicator_img = R.drawable.ic_expander_close;
                } else {
                    indicator_img = R.drawable.ic_expander_open;
                }
                ivStopListIndicator.setImageResource(indicator_img);
                ivStopListIndicator.setVisibility(View.VISIBLE);
            } else {
                //設定しないとindicator_imgが未設定になり、使用できない。明示的に与えておく。
                indicator_img = R.drawable.ic_expander_null;
            }
            // The resource chosen above is applied here for both branches, so a station without
            // connecting lines shows the null expander image.
            ivStopListIndicator.setImageResource(indicator_img);
            // The indicator handles expanding itself because the group click listener consumes
            // body clicks. parent is cast to ExpandableListView, which holds while this adapter is
            // attached to lvStopList.
            ivStopListIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded) {
                        //表示中のGroupに閉じるを押した時
                        ((ExpandableListView) parent).collapseGroup(groupPosition);
                    } else {
                        //表示可能なGroupに開くを押した時
                        ((ExpandableListView) parent).expandGroup(groupPosition);
                        Log.d(TAG, String.format("onClick groupPosition=%d group_data.size()=%d", groupPosition, group_data.size()));
                        // When the last group is expanded, it is selected so the list scrolls it
                        // into view and its newly added children below are not left off screen.
                        if (groupPosition == group_data.size() - 1) {
                            lvStopList.setSelection(groupPosition);
                        }
                    }}
            });
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The superclass binds line_n_name and line_n_number into the child layout; the code
            // below adds the colours and the type icon.
            View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

            Map<String, String> row = this.child_data.get(groupPosition).get(childPosition);
            final String line_color = row.get("line_color");
            final String line_n_color = row.get("line_n_color");
            final String line_n_kind = row.get("line_n_kind");
            final String line_n_type = row.get("line_n_type");
            final String line_n_number = row.get("line_n_number");

            //lvStopListの列車種別部分の表示
            /* 路線の中の丸 */
            int base_line_color;
            // Same six-character rule as in getGroupView: the parent line's colour fills the strip
            // that keeps the line visible through child rows.
            if (line_color.length() == 6) {
                base_line_color = Color.parseColor("#" + line_color);
            } else {
                base_line_color = getResources().getColor(R.color.def_line_color);
            }

            TextView tvStopLineListParentLineColor = (TextView)view.findViewById(R.id.stop_line_n_list_parent_line_color);
            tvStopLineListParentLineColor.setBackgroundColor(base_line_color);


            /* line_n_color */
            int line_n_color_color;
            if (line_n_color.length() == 6) {
                line_n_color_color = Color.parseColor("#" + line_n_color);
            } else {
                line_n_color_color = getResources().getColor(R.color.def_line_color);
            }

            /* line_n_type */
            String line_n_type_id = "";
            int line_n_type_resource = 0;
            // The icon name comes from line_n_type if set, otherwise from line_n_kind. For
            // example, type "5" looks up "drawable/line_type_5". getIdentifier returns 0 when no
            // such drawable exists.
            if (!line_n_type.equals("") && !line_n_type.equals("0")) {
                line_n_type_id = "drawable/line_type_" + line_n_type;
                line_n_type_resource = getResources().getIdentifier(
                        line_n_type_id,
                        "drawable",
                        getActivity().getPackageName());
            } else if (!line_n_kind.equals("") && !line_n_kind.equals("0")) {
                line_n_type_id = "drawable/tpt_kind_" + line_n_kind;
                line_n_type_resource = getResources().getIdentifier(line_n_type_id, "drawable", getActivity().getPackageName());
            } else {
                line_n_type_id = "";
                line_n_type_resource = 0;
            }

            //IDが存在しない場合は、デフォルトのIDを出力する
            if (line_n_type_resource == 0) {
                line_n_type_id =  "drawable/tpt_kind_" + Integer.toString(getResources().getInteger(R.integer.line_kind_default));
                line_n_type_resource = getResources().getIdentifier(line_n_type_id, "drawable", getActivity().getPackageName());
            }
            Log.d(TAG, String.format("setStopContents sId=%s", line_n_type_id));

            ImageView ivStopLineListLineKind = (ImageView)view.findViewById(R.id.stop_line_n_list_line_type);
            ivStopLineListLineKind.setImageDrawable(getResources().getDrawable(line_n_type_resource));

            /* ↓↓↓ 列車種別ナンバリング */
            TextView tvStopLineListLineNumber = (TextView)view.findViewById(R.id.stop_line_n_list_line_number);
            // The background is set before the length check, so a row with an empty number keeps
            // whatever visibility the layout or a reused view already had.
            tvStopLineListLineNumber.setBackgroundColor(line_n_color_color);

            if (line_n_number.length() > 0) {
                tvStopLineListLineNumber.setVisibility(View.VISIBLE);
                tvStopLineListLineNumber.setText(line_n_number);
                tvStopLineListLineNumber.setBackgroundColor(line_n_color_color);
            }

            return view;
        }
    }
    //StopFragmentを開くためのリスナー
    public interface OpenStopFragmentListener {
        /**
         * Asks the host to open the stop list of another line, given the line code, the name shown
         * in the child row and the station where that line is reached.
         */
        public void openStopFragment(final String line_n_cd, final String line_n_name, final String station_n_cd);
    }
    //停車駅情報を読み込むためのリスナー
    public interface LoadStopInfoListener {
        /**
         * Asks the host to load the stop rows for a line from a given station in a given
         * direction; tag_name labels the request.
         */
        public void loadStopInfoByLine(final String tag_name, final String line_cd, final String station_cd, final String station_direction);
    }

    public interface LoadStationInfoListener {
        /**
         * Asks the host to show information for one station, with a tag naming where the request
         * came from.
         */
        public void loadStationInfoByStation(final String station_cd, final String tag_name);
    }
}
