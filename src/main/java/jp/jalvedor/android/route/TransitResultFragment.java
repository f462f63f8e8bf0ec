/*
 * Shows a list of transit route results handed in through the "transit" argument and lets the host
 * activity open one of them. onAttach binds the host and its listener interfaces. onViewCreated
 * then reads the list, wires the views in initViews, and fills the adapter in
 * displayTransitResult. The row adapter's getView splits each route's pipe-joined leg strings into
 * a line of station names and mode icons, and derives a transfer count. Row clicks, the resize
 * button and the resizer icon are all handed back to the host through the nested interfaces.
 */
package jp.jalvedor.android.route;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.MeasuredListView;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class TransitResultFragment extends Fragment {
	static final String TAG = "TransitResultFragment";
	private View root;
	public MainActivity aParent;
	private CommonSurface common;
	private SetToolBarTitleListener mSetToolBarTitleListener;
	private ToastListener mToastListener;
	private OpenTransitContentFragmentListener mOpenTransitContentFragmentListener;
	private ToggleRouteLayoutSizeListener mToggleRouteLayoutSizeListener;
	private SetRouteResizerIconListener mSetRouteResizerIconListener;
	private LinearLayout llTransitResultOuter;
	private CommonAd commonAd;
	private MeasuredListView lvTransitResultList;
	private TextView tvTransitNoResult;
	/**
	 * Rows that back the adapter, one map per route, built from alTransitResult in the same order
	 * so that a list position indexes both lists.
	 */
	private ArrayList<HashMap<String, String>> alData;
	private ArrayList<HashMap<String, String>> alTransitResult;
	private TransitResultListSimpleAdapter saTransitResultList;
    Timer tmUrl = null;
    Handler hdUrl = new Handler();
	public ImageButton ibRouteResizer;

	/**
	 * Activity にアタッチされたときに呼び出されるメソッドです。<br>
	 * 
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host is cast to MainActivity before any listener check, so a host that is not a
		// MainActivity fails here with ClassCastException before the interface checks run.
		Log.d(TAG, "onAttach");

		// ホストの Activity にアタッチ
		aParent = (MainActivity) context;


		// 共通 Surface
		common = new CommonSurface(context);

		// オーナー Activity が SetToolBarTitleListener を実装しているかチェック
		if (context instanceof SetToolBarTitleListener) {
			// Each of the five checks throws ClassCastException when the host lacks that
			// interface, so attaching succeeds only if the host implements all of them.
			mSetToolBarTitleListener = (SetToolBarTitleListener) context;
		} else {
			throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
		}

		// オーナー Activity が ToastListener を実装しているかチェック
		if (context instanceof ToastListener) {
			mToastListener = (ToastListener) context;
		} else {
			throw new ClassCastException("context が ToastListener を実装していません.");
		}

		// オーナー Activity が OpenTransitContentFragmentListener を実装しているかチェック
		if (context instanceof OpenTransitContentFragmentListener) {
			mOpenTransitContentFragmentListener = (OpenTransitContentFragmentListener) context;
		} else {
			throw new ClassCastException("context が OpenTransitContentFragmentListener を実装していません.");
		}

		// オーナー Activity が ToggleRouteLayoutSizeListener を実装しているかチェック
		if (context instanceof ToggleRouteLayoutSizeListener) {
			mToggleRouteLayoutSizeListener = (ToggleRouteLayoutSizeListener) context;
		} else {
			throw new ClassCastException("context が ToggleRouteLayoutSizeListener を実装していません.");
		}

		// オーナー Activity が SetRouteResizerIconListener を実装しているかチェック
		if (context instanceof SetRouteResizerIconListener) {
			mSetRouteResizerIconListener = (SetRouteResizerIconListener) context;
		} else {
			throw new ClassCastException("context が SetRouteResizerIconListener を実装していません.");
		}
	}

	/**
	 * Fragment が作成されたときに呼ばれます。<br>
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setRetainInstance(true) below keeps this instance across configuration changes, so
		// fields such as alTransitResult survive while onAttach and onCreateView run again for the
		// new host and view.
		Log.d(TAG, "onCreate");

		// このメソッドを呼ぶと Fragment はセーブされ、Instance 変数の値も保存されます。
		setRetainInstance(true);
	}

	/**
	 * Fragment に関連づく Activity の onCreate メソッドが終了後に呼ばれます。<br>
	 * 
	 */

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "onActivityCreated");
	}

	/**
	 * UI となる View を生成します。<br>
	 * 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		root = inflater.inflate(R.layout.fr_transit_result, container, false);

		return root;
	}

	/**
	 * onCreateView の後に呼ばれるメソッドです。<br>
	 * 
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d(TAG, "onViewCreated");

		super.onViewCreated(view, savedInstanceState);

		// Without a "transit" argument, alTransitResult keeps whatever value it already holds.
		// displayTransitResult reads its size, so the list must be set by the time it runs.
		if (getArguments() != null) {
			if (getArguments().containsKey("transit")) {
				alTransitResult = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("transit");
				Log.d(TAG, String.format("onViewCreated alTransitResult.size=%d", alTransitResult.size()));
			}
		}

		// ビューを初期化
		initViews();

		// 経路検索結果を表示
		displayTransitResult();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	/**
	 * Fragment が画面上で可視状態になるときに呼ばれます。<br>
	 * 
	 */
	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG, "onStart");

		// GA にビュー表示を通知
		if (getResources().getBoolean(R.bool.func_ga)) {
			App application = (App) getActivity().getApplication();
			Tracker tracker = application.getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
			// IDFA が利用できる場合は ID を収集する設定を有効化
			tracker.enableAdvertisingIdCollection(true);
			// GA 向け「スクリーン」名に Fragment を指定
			tracker.setScreenName(this.getClass().getSimpleName());
			// ビューが表示されたことを通知
			tracker.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	/**
	 * OS から Low Memory の警告が発せられたときに呼ばれます。<br>
	 */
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

	/**
	 * Fragment の状態などを保存します。<br>
	 * 
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");

		super.onSaveInstanceState(outState);
	}

	/**
	 * ビューを初期化
	 */
	private void initViews() {
		Log.d(TAG, String.format("initViews"));

		// 経路検索結果リスト
		llTransitResultOuter = (LinearLayout) root.findViewById(R.id.transit_result_outer);
		lvTransitResultList = (MeasuredListView) root.findViewById(R.id.transit_result_list);
		tvTransitNoResult = (TextView) root.findViewById(R.id.transit_no_result);

		// レイアウトサイズ切替ボタン
		ibRouteResizer = (ImageButton) root.findViewById(R.id.route_resizer);
		// The host is asked to set the resizer icon only after ibRouteResizer has been assigned.
		mSetRouteResizerIconListener.setRouteResizerIcon();
		ibRouteResizer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mToggleRouteLayoutSizeListener.toggleRouteLayoutSize();
			}
		});

		// リストビューに OnItemClickListener を設定
		lvTransitResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Log.d(TAG, String.format("initViews onItemClick position=%d", position));
				// The clicked position is 0-based and rows were added in result order, so position
				// 0 refers to the first entry of the full alTransitResult list passed along.
				mOpenTransitContentFragmentListener.openTransitContentFragment(position, alTransitResult);

			}
		});

	}

	/**
	 * ツールバーのタイトルを求める
	 */
	public void setToolBarTitle() {
		Log.d(TAG, "setToolBarTitle");

		// 共通設定
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aParent);
		// The surface index comes from the "TMP_FC" preference, defaulting to 0 when it was never
		// stored.
		int iSurface = prefs.getInt("TMP_FC", 0);
		Log.d(TAG, String.format("setToolBarTitle load preference TMP_FC=%d", iSurface));

		String partTitle = "";
		partTitle = common.getSurfaceName(iSurface);
		// An empty surface name falls back to the short app name.
		if (partTitle.length() > 0) {
		} else {
			partTitle = getResources().getString(R.string.app_name_short);
		}

		String title = partTitle;
		String subtitle = getResources().getString(R.string.fr_transit_result_tag);
	}

	/**
	 * 経路検索結果を表示
	 */
	private void displayTransitResult() {
		Log.d(TAG, String.format("displayTransitResult"));

		// An empty result list hides the list and shows the no-result text instead.
		if (alTransitResult.size() == 0) {
			// 経路が見つからない
			lvTransitResultList.setVisibility(View.GONE);
			tvTransitNoResult.setVisibility(View.VISIBLE);
		} else {
			// 経路リスト
			alData = new ArrayList<HashMap<String, String>>();
			// The five from-keys are bound to the five row views. The extra keys added below are
			// not bound to views and are read only in getView.
			saTransitResultList = new TransitResultListSimpleAdapter(aParent, alData, R.layout.transit_result_row, new String[] { "index", "time_start", "time_end", "time_duration", "fare" }, new int[] {
					R.id.transit_result_list_index, R.id.transit_result_row_time_start, R.id.transit_result_row_time_end, R.id.transit_result_row_time_duration, R.id.transit_result_row_fare
			});
			lvTransitResultList.setAdapter(saTransitResultList);
			for (int i = 0; i < alTransitResult.size(); i++) {
				HashMap<String, String> hmData = new HashMap<String, String>();
				// The display index is 1-based, so i = 0 shows "1".
				hmData.put("index", Integer.toString(i + 1));
				hmData.put("time_start", alTransitResult.get(i).get("route_time_start"));
				hmData.put("time_end", alTransitResult.get(i).get("route_time_end"));
				// The duration is wrapped in parentheses, so "25 min" shows as "(25 min)".
				hmData.put("time_duration", "(" + alTransitResult.get(i).get("route_time_duration") + ")");
				hmData.put("fare", alTransitResult.get(i).get("route_fare"));
				hmData.put("place_starts", alTransitResult.get(i).get("place_starts"));
				hmData.put("place_ends", alTransitResult.get(i).get("place_ends"));
				hmData.put("travel_modes", alTransitResult.get(i).get("travel_modes"));
				hmData.put("line_icons", alTransitResult.get(i).get("line_icons"));
				Log.d(TAG,
						String.format("displayTransitResult i=%d index=%s time_start=%s time_end=%s time_duration=%s fare=%s place_starts=%s place_ends=%s travel_modes=%s line_icons=%s", i, hmData.get("index"),
								hmData.get("time_start"), hmData.get("time_end"), hmData.get("time_duration"), hmData.get("fare"), hmData.get("place_starts"), hmData.get("place_ends"),
								hmData.get("travel_modes"), hmData.get("line_icons")));
				alData.add(hmData);
			}
			// The adapter was attached while alData was still empty, so it must be told the rows
			// were added.
			if (alData.size() > 0) {
				saTransitResultList.notifyDataSetChanged();
			}
		}

	}

	/**
	 * アダプタークラス (SimpleAdapter の Override)
	 */
	public class TransitResultListSimpleAdapter extends SimpleAdapter {
		// 表示エレメントを保持するメンバ変数
		private ArrayList<HashMap<String, String>> alData;

		/**
		 * コンストラクタ
		 * 
		 * @param context
		 * @param hmData
		 * @param resource
		 * @param from
		 * @param to
		 */
		public TransitResultListSimpleAdapter(Context context, ArrayList<HashMap<String, String>> hmData, int resource, String[] from, int[] to) {
			// 引数をそのまま SimpleAdapter に投げます
			super(context, hmData, resource, from, to);

			// 受け取ったエレメントのインスタンスフィールドに設定
			this.alData = hmData;
		}

		/**
		 * Lets SimpleAdapter fill the bound text fields, then builds the step strip and transfer
		 * count for this row. The strip is emptied first because a recycled convertView still
		 * holds the previous row's children.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, String.format("getView position=%d", position));

			// 元の getView
			View view = super.getView(position, convertView, parent);

			// 経路ごとの経路要素
			FlexboxLayout flStep = (FlexboxLayout) view.findViewById(R.id.transit_result_row_step);

			// 乗り換え回数
			TextView tvTransfer = (TextView) view.findViewById(R.id.transit_result_row_transfer);

			// リセット
			flStep.removeAllViews();

			// 経路データ受け取り
			HashMap<String, String> hmData = alData.get(position);
			// A limit of -1 keeps trailing empty fields, so "A||" yields three entries and the
			// four arrays stay aligned leg by leg. The loop indexes the other three arrays by each
			// place_starts index.
			String[] place_starts = hmData.get("place_starts").split("\\|", -1);
			String[] place_ends = hmData.get("place_ends").split("\\|", -1);
			String[] travel_modes = hmData.get("travel_modes").split("\\|", -1);
			String[] line_icons = hmData.get("line_icons").split("\\|", -1);
			Log.d(TAG,
					String.format("getView place_starts(%d)=%s place_ends(%d)=%s travel_modes(%d)=%s line_icons(%d)=%s", place_starts.length, hmData.get("place_starts"), place_ends.length,
							hmData.get("place_ends"), travel_modes.length, hmData.get("travel_modes"), line_icons.length, hmData.get("line_icons")));

			// 移動
			ArrayList<HashMap<String, String>> alRoute = new ArrayList<HashMap<String, String>>();
			// iTransfer starts at -1 and gains one per non-walking leg, so one vehicle leg gives 0
			// transfers and three give 2.
			int iTransfer = -1; // 乗り換え回数
			String sPlaceEnd = ""; // 到着時の駅名
			// Each leg may add a start place, always adds one mode icon, and may add an end place.
			// The result is an ordered list of "place" and "moving" entries.
			for (int i = 0; i < place_starts.length; i++) {
				Log.d(TAG, String.format("getView i=%d", i));

				// 乗車時の駅名（例：JR埼京線の場合、板橋駅＞大宮駅あるいは、新木場駅／新木場駅＞板橋駅＞渋谷駅＞大宮駅）
				if (place_starts[i].length() > 0) {
					// Here sPlaceEnd equals place_ends[i - 1]. The test therefore passes only for
					// a later leg whose start differs from the previous leg's end and whose own
					// mode is not WALKING, BUS, INTERCITY_BUS or TROLLEYBUS. The first leg's start
					// is never added.
					if ((i > 0) && !place_starts[i].equals(sPlaceEnd) && (!(travel_modes[i - 1].equals("WALKING") || travel_modes[i - 1].equals("BUS") || travel_modes[i - 1].equals("INTERCITY_BUS") || travel_modes[i - 1].equals("TROLLEYBUS")) && place_ends[i - 1].equals(place_starts[i]) || !(travel_modes[i].equals("WALKING") || travel_modes[i].equals("BUS") || travel_modes[i].equals("INTERCITY_BUS") || travel_modes[i].equals("TROLLEYBUS")))
					) {
						// If the last entry is already a place, a "/" entry is placed between it
						// and the new start. An end "A" followed by a different start "B" then
						// reads "A / B".
						if (alRoute.size() >= 1) {
							if (alRoute.get(alRoute.size() - 1).get("type").equals("place")) {
								HashMap<String, String> hmRoute = new HashMap<String, String>();
								hmRoute.put("type", "place");
								hmRoute.put("name", "/");
								alRoute.add(hmRoute);
							}
						}

						HashMap<String, String> hmRoute = new HashMap<String, String>();
						hmRoute.put("type", "place");
						hmRoute.put("name", place_starts[i]);
						alRoute.add(hmRoute);
					}
				}
				// 乗車時のアイコン
				if (travel_modes[i].equals("WALKING")) {
					// Walking uses a bundled drawable name. Every other mode uses the line icon
					// and counts toward transfers.
					HashMap<String, String> hmRoute = new HashMap<String, String>();
					hmRoute.put("type", "moving");
					hmRoute.put("icon", "ic_route_walk");
					alRoute.add(hmRoute);
				} else {
					HashMap<String, String> hmRoute = new HashMap<String, String>();
					hmRoute.put("type", "moving");
					// Line icon values are prefixed with "https:", so an entry of the form
					// "//host/path" becomes a full URL that the render loop loads from the
					// network.
					hmRoute.put("icon", "https:" + line_icons[i]);
					alRoute.add(hmRoute);
					// 路線アイコンなら乗り換え 1 カウント
					iTransfer++;
				}

				// The last leg's end place is never added.
				if ((place_ends[i].length() > 0) && (i < place_starts.length - 1)) { // 最終の下車駅除く
					// && binds tighter than ||. An end place is added when the current leg is not
					// a road or walking mode, or when the next leg is not one and starts where
					// this leg ends.
					if (!(travel_modes[i].equals("WALKING") || travel_modes[i].equals("BUS") || travel_modes[i].equals("INTERCITY_BUS") || travel_modes[i].equals("TROLLEYBUS")) || !(travel_modes[i + 1].equals("WALKING") || travel_modes[i + 1].equals("BUS") || travel_modes[i + 1].equals("INTERCITY_BUS") || travel_modes[i + 1]
							.equals("TROLLEYBUS")) && place_starts[i + 1].equals(place_ends[i])) {
						HashMap<String, String> hmRoute = new HashMap<String, String>();
						hmRoute.put("type", "place");
						hmRoute.put("name", place_ends[i]);
						alRoute.add(hmRoute);
					}
				}

				// 上位のループ用
				sPlaceEnd = place_ends[i];
			}

			Resources r = aParent.getResources();
			int px = 0;
			int margin = r.getDimensionPixelSize(R.dimen.route_result_margin);
			int icon_width = r.getDimensionPixelSize(R.dimen.route_result_icon_width);
			// A place becomes a small text label and a moving entry becomes a square icon. Each
			// gets the same right margin, and the flexbox lays them out in list order.
			for (int i = 0; i < alRoute.size(); i++) {
				Log.d(TAG, String.format("getView i=%d", i));

				// 駅名
				if (alRoute.get(i).get("type").equals("place")) {
					Log.d(TAG, String.format("getView type=%s name=%s", alRoute.get(i).get("type"), alRoute.get(i).get("name")));
					TextView tvStationName = new TextView(aParent);
					tvStationName.setText(alRoute.get(i).get("name"));
					tvStationName.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.text_size_micro));
					tvStationName.setTextColor(r.getColor(R.color.route_result_sub));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					px = margin;
					lp.setMargins(0, 0, px, 0);
					tvStationName.setLayoutParams(lp);
					flStep.addView(tvStationName);
				}
				// 移動
				else if (alRoute.get(i).get("type").equals("moving")) {
					Log.d(TAG, String.format("getView type=%s icon=%s", alRoute.get(i).get("type"), alRoute.get(i).get("icon")));
					ImageView ivStepIcon = new ImageView(aParent);

					// レイアウトで指定した幅、高さ
					int width = icon_width;
					// The icon is square, using the route_result_icon_width dimension for both
					// width and height.
					int height = icon_width;
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
					px = margin;
					lp.setMargins(0, 0, px, 0);
					ivStepIcon.setLayoutParams(lp);

					// Entries beginning with "http" are loaded with Picasso. Any other value is
					// treated as a drawable resource name and resolved by name in this package.
					if (alRoute.get(i).get("icon").indexOf("http") == 0) {
						Picasso.with(aParent).load(alRoute.get(i).get("icon")).into(ivStepIcon);
					} else {
						// リソースから取得する場合
						String ptStepIconResource = "drawable/" + alRoute.get(i).get("icon");
						ivStepIcon.setImageResource(r.getIdentifier(ptStepIconResource, "drawable", aParent.getPackageName()));
					}
					flStep.addView(ivStepIcon);
				}
			}

			String sTransfer = "";
			// A count of -1, meaning every leg was walking, also shows the no-transfers text.
			if(iTransfer <= 0){
				sTransfer = common.ls("route_no_transfers");
			}else if(iTransfer == 1){
				// Exactly one transfer uses the singular format string, and two or more use the
				// plural one, each filled with the count.
				sTransfer = String.format(common.ls("route_transfer"), iTransfer);
			}else{
				sTransfer = String.format(common.ls("route_transfers"), iTransfer);
			}
			tvTransfer.setText(sTransfer);

			return view;
		}

	}

	/**
	 * Activity 側で実装する SetToolBarTitleListener
	 */
	public interface SetToolBarTitleListener {
		/**
		 * Receives a title and subtitle for the host's toolbar.
		 */
		void setToolBarTitle(String title, String subtitle);
	}

	/**
	 * Activity 側で実装する ToastListener
	 */
	public interface ToastListener {
		void toast(String str_message);
	}

	/**
	 * Activity 側で実装する OpenTransitContentFragmentListener
	 */
	public interface OpenTransitContentFragmentListener {
		/**
		 * Receives the clicked position together with the full result list, so the host can pick
		 * out that route.
		 */
		void openTransitContentFragment(int position, ArrayList<HashMap<String, String>> alTransitResult);
	}

	/**
	 * Activity 側で実装する ToggleRouteLayoutSizeListener
	 */
	public interface ToggleRouteLayoutSizeListener {
		void toggleRouteLayoutSize();
	}

	/**
	 * Activity 側で実装する SetRouteResizerIconListener
	 */
	public interface SetRouteResizerIconListener {
		void setRouteResizerIcon();
	}
}
