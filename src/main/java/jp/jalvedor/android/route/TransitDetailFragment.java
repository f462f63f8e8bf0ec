/*
 * Shows the step-by-step detail of one transit route, taken from a list of routes passed in the
 * fragment arguments. onAttach binds the host activity as both listener interfaces. onViewCreated
 * picks the route map by the "index" argument and then runs initViews, displayTransitSummary and
 * displayTransitDetail in that order, because each later step uses the widgets and map the earlier
 * ones set. displayTransitDetail turns the route's pipe-joined per-leg fields into place, moving
 * and walking rows in the inner adapter's list, then adds date labels in a second pass. The
 * adapter draws the three row kinds, colours each place row's strips from the moving rows next to
 * it, and decides which place rows can be tapped; a tap sends that place's coordinates to the host
 * activity.
 */
package jp.jalvedor.android.route;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.MeasuredListView;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/** 
 * @name		TransitDetailFragment
 * @brief		乗り換え案内詳細Fragmentクラス
 */
public class TransitDetailFragment extends Fragment {
    static final String TAG = "TransitDetailFragment";

	// 親クラス
	public MainActivity aParent;
	/**
	 * Inflated layout from onCreateView; initViews finds every widget inside it, so it must be set
	 * before onViewCreated continues.
	 */
	private View root;

	// 共通クラス
	private CommonSurface common;
	private CommonAd commonAd;

	// ユーザー変数
	public ArrayList<HashMap<String, String>> alTransit = new ArrayList<HashMap<String, String>>();
	/**
	 * The single route chosen by the "index" argument; its route_* keys feed the summary header,
	 * and its pipe-joined per-leg lists feed the detail rows.
	 */
	public HashMap<String, String> hmTransit = new HashMap<String, String>();

	// 画像読込アダプター
	private ImageLoader imgLoader;

	// タイマー
	Timer tmUrl = null;
	Handler hdUrl = new Handler();

	// 部品
	public LinearLayout llTransitDetailOuter;
	public MeasuredListView lvTransitDetailList;
	/**
	 * Created anew on each displayTransitDetail call; the fragment fills its alData directly after
	 * setting it on the list view.
	 */
	public TransitDetailAdapter baTransitDetail;
	public Button btNotFoundRetry;
	public TextView tvMesNotFound;
	private TextView tvTransitSummaryTimeStart;
	private TextView tvTransitSummaryTimeSeparator;
	private TextView tvTransitSummaryTimeEnd;
	private TextView tvTransitSummaryTimeDuration;
	private TextView tvTransitSummaryFare;
	private TextView tvTransitDetailFooter;

	/**
	 * Both listener fields hold the host activity itself, cast in onAttach, so they are non-null
	 * once attachment succeeds.
	 */
	private ToastListener mToastListener;
	private LoadStationInfoByCurrentLocationListener mLoadStationInfoByCurrentLocationListener;

    /**
     * The host activity implements this; onViewCreated calls it to show a no-results message just
     * before leaving the screen.
     */
    public interface ToastListener {
    	public void toast(String strMes);
    }

    /**
     * The host activity implements this; it receives a Location built from a tapped row's lat/lon,
     * plus a label naming where the request came from.
     */
    public interface LoadStationInfoByCurrentLocationListener {
    	public void loadStationInfoByCurrentLocation(Location lo, String strSource);
    }

    @Override
    public void onAttach(Context activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		// A host that is not a MainActivity throws ClassCastException here, before the interface
		// checks below run.
		aParent = (MainActivity) activity;
        // Holds localized string lookups; getMovingView uses it through ls for the stop-count
        // labels.
        common = new CommonSurface(activity);

        // Throwing at attach time makes a host that lacks a listener fail at once, rather than
        // when the toast or a tap is first handled.
        if (activity instanceof ToastListener) {
            mToastListener = (ToastListener) activity;
        } else {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }

        if (activity instanceof LoadStationInfoByCurrentLocationListener) {
            mLoadStationInfoByCurrentLocationListener = (LoadStationInfoByCurrentLocationListener) activity;
        } else {
            throw new ClassCastException("context が LoadStationInfoByCurrentLocationListener を実装していません.");
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// The fragment instance survives activity recreation, so fields such as alTransit keep
		// their values, but onCreateView and onViewCreated still run again and rebuild the rows.
		setRetainInstance(true); // フラグメント再生成の抑止
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		root = inflater.inflate(R.layout.fr_transit_detail, container, false);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		// 引数取り出し
		if(this.getArguments() != null) {
			// When there are no arguments, or no "transit" entry, alTransit keeps its empty
			// initial list, which the check below treats as no results.
			if(this.getArguments().containsKey("transit")) {
				// The stored value is cast without a type check; a stored null makes the check
				// below treat it as no results.
				alTransit = (ArrayList<HashMap<String, String>>)this.getArguments().getSerializable("transit");
			}
		}
		// On a null or empty list, the code shows a toast and pops this fragment off the back
		// stack. Returning early stops initViews and the display methods from running on missing
		// data.
		if(alTransit == null || alTransit.size() == 0) {
			// 電車情報取得できなかった場合
			mToastListener.toast(aParent.getResources().getString(R.string.mes_no_results));
			getActivity().getSupportFragmentManager().popBackStack();
			return;
		}
		// 経路選択
		if(this.getArguments() != null && this.getArguments().containsKey("index")) {
			Log.d(TAG, String.format("onCreate index=%d", this.getArguments().getInt("index")));
			// The index must lie within 0..alTransit.size()-1; ArrayList.get throws
			// IndexOutOfBoundsException otherwise.
			hmTransit = alTransit.get(this.getArguments().getInt("index"));
		} else {
			// 該当の経路ない場合
			mToastListener.toast(aParent.getResources().getString(R.string.mes_no_results));
			// A missing "index" is handled the same way as an empty list: a toast, then the back
			// stack is popped.
			getActivity().getSupportFragmentManager().popBackStack();
			return;
		}

		// 画面初期化
		initViews();
		// 電車概要表示
		displayTransitSummary();
		// 電車詳細表示
		displayTransitDetail();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	/*
	 * アクティビティ開始時処理
	 *
	 * @param	なし
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");

		// Google Analytics
		if(getResources().getBoolean(R.bool.func_ga)) {
			// Analytics runs only when the func_ga resource flag is true. It tags the screen with
			// this class's simple name and sends one app-view hit on every onStart, so coming back
			// to the screen counts again.
			Tracker tracker = ((App)getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
			tracker.enableAdvertisingIdCollection(true);
			tracker.setScreenName(this.getClass().getSimpleName());
			tracker.send(new HitBuilders.AppViewBuilder().build());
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
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");

		// The superclass saves its state first, then the whole route list is added under the key
		// "TRANSIT".
		super.onSaveInstanceState(outState);

		// 経路リスト保存
		outState.putSerializable("TRANSIT", alTransit);
	}

	/**
	 * Looks up the header, footer and list widgets in root. It must run after onCreateView and
	 * before both display methods, which use these fields without null checks.
	 */
	@SuppressWarnings("deprecation")
	private void initViews() {
		Log.d(TAG, String.format("initViews"));

		llTransitDetailOuter = (LinearLayout) root.findViewById(R.id.transit_detail_outer);
		lvTransitDetailList = (MeasuredListView) root.findViewById(R.id.transit_detail_list);
		tvTransitSummaryTimeStart = (TextView) root.findViewById(R.id.transit_summary_time_start);
		tvTransitSummaryTimeSeparator = (TextView) root.findViewById(R.id.transit_summary_time_separator);
		tvTransitSummaryTimeEnd = (TextView) root.findViewById(R.id.transit_summary_time_end);
		tvTransitSummaryTimeDuration = (TextView) root.findViewById(R.id.transit_summary_time_duration);
		tvTransitSummaryFare = (TextView) root.findViewById(R.id.transit_summary_fare);
		tvTransitDetailFooter = (TextView) root.findViewById(R.id.transit_detail_footer);
	}

	/**
	 * 乗り換え案内概要表示
	 * 
	 * @param	なし
	 */
	private void displayTransitSummary() {
		// Copies route-level values from hmTransit into the header as stored strings; no time zone
		// conversion is applied here, unlike the detail rows.
		Log.d(TAG, String.format("displayTransitSummary"));

		// 乗り換え案内
		tvTransitSummaryTimeStart.setText(hmTransit.get("route_time_start"));
		tvTransitSummaryTimeEnd.setText(hmTransit.get("route_time_end"));
		// Duration is wrapped in parentheses, so a stored "45 min" shows as "(45 min)".
		tvTransitSummaryTimeDuration.setText("(" + hmTransit.get("route_time_duration") + ")");
		tvTransitSummaryFare.setText(hmTransit.get("route_fare"));
		// Each "<br>" in route_footer becomes a newline because setText receives plain text; a
		// missing key makes get return null and replace throw.
		tvTransitDetailFooter.setText(hmTransit.get("route_footer").replace("<br>", "\n"));
	}

	/**
	 * 乗り換え案内表示
	 * 
	 * @param	なし
	 */
	private void displayTransitDetail() {
		// Builds the rows in two passes: first it flattens the legs into place, moving and walking
		// rows, then it walks those rows again to add date labels where the calendar date changes.
		Log.d(TAG, String.format("displayTransitDetail"));

		// 経路リストアダプタ初期化
		baTransitDetail = new TransitDetailAdapter(aParent);
		// リストビューアダプタ設定
		lvTransitDetailList.setAdapter(baTransitDetail);
		// リストビュークリックリスナー設定
		lvTransitDetailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// Taps on rows that isSelectable rejects do nothing; only place rows next to a
				// non-bus moving row go on.
				Log.d(TAG, String.format("displayTransitDetail onItemClick position=%d", position));

				// 選択する
				if(baTransitDetail.isSelectable(position) == true) {
					// 座標セット
					@SuppressWarnings("unchecked")
					HashMap<String, String> hm = (HashMap<String, String>) baTransitDetail.getItem(position);
					// The Location has an empty provider name and only carries coordinates. lat
					// and lon are parsed from strings, so an empty or non-numeric value throws
					// NumberFormatException.
					Location lo = new Location("");
					lo.setLongitude(Double.parseDouble((String) hm.get("lon")));
					lo.setLatitude(Double.parseDouble((String) hm.get("lat")));
					Log.d(TAG, String.format("displayTransitDetail onItemClick location=(%.6f,%.6f)", lo.getLatitude(), lo.getLongitude()));
					// Passes the place's coordinates to the host activity with the source label
					// "stationInfoByTransitLocation".
					mLoadStationInfoByCurrentLocationListener.loadStationInfoByCurrentLocation(lo, "stationInfoByTransitLocation");
				}
			}

		});

		// Each field holds one value per leg, joined by '|'. Limit -1 keeps trailing empty
		// strings, so "A||" gives ["A", "", ""] instead of ["A"]. The loop indexes every array
		// with the same i, so each must have at least as many entries as time_starts, and a
		// missing key throws at split.
		String[] sTimeStarts             = hmTransit.get("time_starts").split("\\|", -1);							// 出発時間
		String[] sTimeEnds               = hmTransit.get("time_ends").split("\\|", -1);								// 到着時間
		String[] sTimeStartVals          = hmTransit.get("time_starts_val").split("\\|", -1);						// 出発時間EPOCH
		String[] sTimeEndVals            = hmTransit.get("time_ends_val").split("\\|", -1);							// 到着時間EPOCH
		String[] sTimezoneStarts         = hmTransit.get("timezone_starts").split("\\|", -1);						// 出発時間タイムゾーン
		String[] sTimezoneEnds           = hmTransit.get("timezone_ends").split("\\|", -1);							// 到着時間タイムゾーン
		String[] sTimeDurations          = hmTransit.get("time_durations").split("\\|", -1);						// 所要時間
		String[] sDistances              = hmTransit.get("distances").split("\\|", -1);								// 距離
		String[] sPlaceStarts            = hmTransit.get("place_starts").split("\\|", -1);							// 出発場所
		String[] sPlaceEnds              = hmTransit.get("place_ends").split("\\|", -1);							// 到着場所
		String[] sLatStarts              = hmTransit.get("lat_starts").split("\\|", -1);							// 出発緯度
		String[] sLatEnds                = hmTransit.get("lat_ends").split("\\|", -1);								// 到着緯度
		String[] sLonStarts              = hmTransit.get("lon_starts").split("\\|", -1);							// 出発経度
		String[] sLonEnds                = hmTransit.get("lon_ends").split("\\|", -1);								// 到着経度
		String[] sTravelModes            = hmTransit.get("travel_modes").split("\\|", -1);							// 交通手段
		String[] sLineCompanies          = hmTransit.get("line_companies").split("\\|", -1);						// 路線企業名
		String[] sLineNames              = hmTransit.get("line_names").split("\\|", -1);							// 路線名
		String[] sLineTypes              = hmTransit.get("line_types").split("\\|", -1);							// 路線種別
		String[] sLineDirections         = hmTransit.get("line_directions").split("\\|", -1);						// 路線方向
		String[] sLineIntervals          = hmTransit.get("line_intervals").split("\\|", -1);						// 間隔
		String[] sLineColors             = hmTransit.get("line_colors").split("\\|", -1);							// 路線色
		String[] sLineTextColors         = hmTransit.get("line_text_colors").split("\\|", -1);						// 路線文字色
		String[] sLineIcons              = hmTransit.get("line_icons").split("\\|", -1);							// 路線アイコン
		String[] sLineStopsNums          = hmTransit.get("line_stops_nums").split("\\|", -1);						// 停車数

		Log.d(TAG, String.format("displayTransitDetail time_starts(%d)=%s time_ends(%d)=%s time_starts_val(%d)=%s time_ends_val(%d)=%s timezone_starts(%d)=%s timezone_ends(%d)=%s time_durations(%d)=%s distances(%d)=%s place_starts(%d)=%s place_ends(%d)=%s lat_starts(%d)=%s lat_ends(%d)=%s lon_starts(%d)=%s lon_ends(%d)=%s travel_modes(%d)=%s line_companies(%d)=%s line_names(%d)=%s line_types(%d)=%s line_directions(%d)=%s line_intervals(%d)=%s line_colors(%d)=%s line_text_colors(%d)=%s line_icons(%d)=%s line_stops_nums(%d)=%s",
																			sTimeStarts.length         , hmTransit.get("time_starts")
																		,	sTimeEnds.length           , hmTransit.get("time_ends")
																		,	sTimeStartVals.length      , hmTransit.get("time_starts_val")
																		,	sTimeEndVals.length        , hmTransit.get("time_ends_val")
																		,	sTimezoneStarts.length     , hmTransit.get("timezone_starts")
																		,	sTimezoneEnds.length       , hmTransit.get("timezone_ends")
																		,	sTimeDurations.length      , hmTransit.get("time_durations")
																		,	sDistances.length          , hmTransit.get("distances")
																		,	sPlaceStarts.length        , hmTransit.get("place_starts")
																		,	sPlaceEnds.length          , hmTransit.get("place_ends")
																		,	sLatStarts.length          , hmTransit.get("lat_starts")
																		,	sLatEnds.length            , hmTransit.get("lat_ends")
																		,	sLonStarts.length          , hmTransit.get("lon_starts")
																		,	sLonEnds.length            , hmTransit.get("lon_ends")
																		,	sTravelModes.length        , hmTransit.get("travel_modes")
																		,	sLineCompanies.length      , hmTransit.get("line_companies")
																		,	sLineNames.length          , hmTransit.get("line_names")
																		,	sLineTypes.length          , hmTransit.get("line_types")
																		,	sLineDirections.length     , hmTransit.get("line_directions")
																		,	sLineIntervals.length      , hmTransit.get("line_intervals")
																		,	sLineColors.length         , hmTransit.get("line_colors")
																		,	sLineTextColors.length     , hmTransit.get("line_text_colors")
																		,	sLineIcons.length          , hmTransit.get("line_icons")
																		,	sLineStopsNums.length      , hmTransit.get("line_stops_nums")
																			));

		Log.d(TAG, String.format("displayTransitDetail length=%d", sTimeStarts.length));
		// 前区間の到着場所
		String sPlaceEndPrepre = "";
		// Reused for each new row map; each put fills the map most recently created.
		HashMap<String, String> hmData;
		// One pass per leg, counted from time_starts. Each leg adds at most one start place row,
		// exactly one moving or walking row, and at most one end place row.
		for(int i = 0;i < sTimeStarts.length;i++) {
			Log.d(TAG, String.format("displayTransitDetail i=%d", i));

			// 開始地点
			if(sPlaceStarts[i].length() > 0) {
				// When a leg starts where the previous one ended, no second place row is added.
				// Instead, the previous arrival row takes this departure time. For example, leg 0
				// reaches "X" at 10:05 and leg 1 leaves "X" at 10:12, so one row for X carries
				// time_end 10:05 and time_start 10:12.
				if(sPlaceStarts[i].equals(sPlaceEndPrepre) == false) {
					hmData = new HashMap<String, String>();
					hmData.put("type"              , "place");
					hmData.put("date_start"        , "");
					hmData.put("date_end"          , "");
					hmData.put("time_start"        , sTimeStarts[i]);
					hmData.put("time_end"          , "");
					hmData.put("time_start_val"    , sTimeStartVals[i]);
					hmData.put("time_end_val"      , "");
					hmData.put("timezone_start"    , sTimezoneStarts[i]);
					hmData.put("timezone_end"      , "");
					hmData.put("name"              , sPlaceStarts[i]);
					hmData.put("icon"              , "ic_route_place");
					hmData.put("lat"               , sLatStarts[i]);
					hmData.put("lon"               , sLonStarts[i]);
					Log.d(TAG, String.format("displayTransitDetail i=%d type=%s date_start=%s date_end=%s time_start=%s time_end=%s time_start_val=%s time_end_val=%s timezone_start=%s timezone_end=%s name=%s icon=%s lat=%s lon=%s", i
																					, hmData.get("type")
																					, hmData.get("date_start")
																					, hmData.get("date_end")
																					, hmData.get("time_start")
																					, hmData.get("time_end")
																					, hmData.get("time_start_val")
																					, hmData.get("time_end_val")
																					, hmData.get("timezone_start")
																					, hmData.get("timezone_end")
																					, hmData.get("name")
																					, hmData.get("icon")
																					, hmData.get("lat")
																					, hmData.get("lon")
																		));
					baTransitDetail.alData.add(hmData);
				} else {
					// The last row is the previous leg's arrival row: a matching name is
					// non-empty, and a non-empty arrival name always appended a row.
					baTransitDetail.alData.get(baTransitDetail.alData.size() - 1).put("time_start", sTimeStarts[i]);
					baTransitDetail.alData.get(baTransitDetail.alData.size() - 1).put("time_start_val", sTimeStartVals[i]);
					baTransitDetail.alData.get(baTransitDetail.alData.size() - 1).put("timezone_start", sTimezoneStarts[i]);
				}
			} else {
				// A leg with an empty start name gets a place row only when it is the first leg,
				// filled from the route's origin address, time and coordinates. Later legs with an
				// empty start add nothing here.
				if(i == 0) {
					hmData = new HashMap<String, String>();
					hmData.put("type"              , "place");
					hmData.put("date_start"        , "");
					hmData.put("date_end"          , "");
					hmData.put("time_start"        , hmTransit.get("route_time_start"));
					hmData.put("time_end"          , "");
					hmData.put("time_start_val"    , hmTransit.get("route_time_start_val"));
					hmData.put("time_end_val"      , "");
					hmData.put("timezone_start"    , hmTransit.get("route_timezone_start"));
					hmData.put("timezone_end"      , "");
					hmData.put("name"              , hmTransit.get("route_address_start"));
					hmData.put("icon"              , "ic_route_place");
					hmData.put("lat"               , hmTransit.get("route_lat_start"));
					hmData.put("lon"               , hmTransit.get("route_lon_start"));
					Log.d(TAG, String.format("displayTransitDetail i=%d type=%s date_start=%s date_end=%s time_start=%s time_end=%s time_start_val=%s time_end_val=%s timezone_start=%s timezone_end=%s name=%s icon=%s lat=%s lon=%s", i
					                                                                , hmData.get("type")
					                                                                , hmData.get("date_start")
					                                                                , hmData.get("date_end")
					                                                                , hmData.get("time_start")
					                                                                , hmData.get("time_end")
					                                                                , hmData.get("time_start_val")
					                                                                , hmData.get("time_end_val")
					                                                                , hmData.get("timezone_start")
					                                                                , hmData.get("timezone_end")
					                                                                , hmData.get("name")
					                                                                , hmData.get("icon")
					                                                                , hmData.get("lat")
					                                                                , hmData.get("lon")
							                                        ));
					baTransitDetail.alData.add(hmData);
				}
			}

			// 移動
			hmData = new HashMap<String, String>();
			// Only the exact mode string "WALKING" makes a walking row, with a fixed localized
			// name and icon; every other mode, buses included, makes a "moving" row.
			if(sTravelModes[i].equals("WALKING")) {
				hmData.put("type"              , "walking");
				hmData.put("travel_mode"       , sTravelModes[i]);
				hmData.put("company"           , "");
				hmData.put("name"              , aParent.getResources().getString(R.string.route_walking));
				hmData.put("direction"         , "");
				hmData.put("time_duration"     , sTimeDurations[i]);
				hmData.put("distance"          , sDistances[i].length() > 0 ? sDistances[i] : "");
				hmData.put("color"             , sLineColors[i]);
				hmData.put("text_color"        , sLineTextColors[i]);
				hmData.put("icon"              , "ic_route_walking");
				hmData.put("stops_num"          , sLineStopsNums[i]);
			} else {
				hmData.put("type"              , "moving");
				hmData.put("travel_mode"       , sTravelModes[i]);
				// A non-empty line type is shown as the name in place of the line name.
				hmData.put("name"              , sLineTypes[i].length() > 0 ? sLineTypes[i] : sLineNames[i]);
				// The company is blanked when it matches the chosen name ignoring case, so the
				// same text is not shown twice on one row.
				hmData.put("company"           , !sLineCompanies[i].equalsIgnoreCase(hmData.get("name")) ? sLineCompanies[i] : "");
				hmData.put("direction"         , sLineDirections[i]);
				hmData.put("time_duration"     , sTimeDurations[i]);
				hmData.put("distance"          , sDistances[i].length() > 0 ? sDistances[i] : "");
				hmData.put("color"             , sLineColors[i]);
				hmData.put("text_color"        , sLineTextColors[i]);
				hmData.put("icon"              , "https:" + sLineIcons[i]);
				hmData.put("stops_num"          , sLineStopsNums[i].length() > 0 ? sLineStopsNums[i] : "");
			}
			Log.d(TAG, String.format("displayTransitDetail i=%d type=%s company=%s name=%s direction=%s time_duration=%s distance=%s color=%s text_color=%s icon=%s stops_num=%s", i
																			, hmData.get("type")
																			, hmData.get("company")
																			, hmData.get("name")
																			, hmData.get("direction")
																			, hmData.get("time_duration")
																			, hmData.get("distance")
																			, hmData.get("color")
																			, hmData.get("text_color")
																			, hmData.get("icon")
																			, hmData.get("stops_num")
																	));
			baTransitDetail.alData.add(hmData);

			// 到着地点
			if(sPlaceEnds[i].length() > 0) {
				hmData = new HashMap<String, String>();
				hmData.put("type"              , "place");
				hmData.put("date_start"        , "");
				hmData.put("date_end"          , "");
				hmData.put("time_start"        , "");
				hmData.put("time_end"          , sTimeEnds[i]);
				hmData.put("time_start_val"    , "");
				hmData.put("time_end_val"      , sTimeEndVals[i]);
				hmData.put("timezone_start"    , "");
				hmData.put("timezone_end"      , sTimezoneEnds[i]);
				hmData.put("name"              , sPlaceEnds[i]);
				hmData.put("icon"              , i == sTimeStarts.length - 1 ? "ic_route_destination" : "ic_route_place");
				hmData.put("lat"               , sLatEnds[i]);
				hmData.put("lon"               , sLonEnds[i]);
				Log.d(TAG, String.format("displayTransitDetail i=%d type=%s date_start=%s date_end=%s time_start=%s time_end=%s time_start_val=%s time_end_val=%s timezone_start=%s timezone_end=%s name=%s icon=%s lat=%s lon=%s", i
					                                                                , hmData.get("type")
					                                                                , hmData.get("date_start")
					                                                                , hmData.get("date_end")
					                                                                , hmData.get("time_start")
					                                                                , hmData.get("time_end")
					                                                                , hmData.get("time_start_val")
					                                                                , hmData.get("time_end_val")
					                                                                , hmData.get("timezone_start")
					                                                                , hmData.get("timezone_end")
					                                                                , hmData.get("name")
					                                                                , hmData.get("icon")
					                                                                , hmData.get("lat")
					                                                                , hmData.get("lon")
					                                  ));
				baTransitDetail.alData.add(hmData);
			} else {
				// With no arrival name, only the last leg adds a row, filled from the route's
				// destination address, time and coordinates.
				if(i == sTimeStarts.length - 1) {
					hmData = new HashMap<String, String>();
					hmData.put("type"              , "place");
					hmData.put("date_start"        , "");
					hmData.put("date_end"          , "");
					hmData.put("time_start"        , "");
					hmData.put("time_end"          , hmTransit.get("route_time_end"));
					hmData.put("time_start_val"    , "");
					hmData.put("time_end_val"      , hmTransit.get("route_time_end_val"));
					hmData.put("timezone_start"    , "");
					hmData.put("timezone_end"      , hmTransit.get("route_timezone_end"));
					hmData.put("name"              , hmTransit.get("route_address_end"));
					hmData.put("icon"              , "ic_route_destination");
					hmData.put("lat"               , hmTransit.get("route_lat_end"));
					hmData.put("lon"               , hmTransit.get("route_lon_end"));
					Log.d(TAG, String.format("displayTransitDetail i=%d type=%s date_start=%s date_end=%s time_start=%s time_end=%s time_start_val=%s time_end_val=%s timezone_start=%s timezone_end=%s name=%s icon=%s lat=%s lon=%s", i
					                                                                , hmData.get("type")
					                                                                , hmData.get("date_start")
					                                                                , hmData.get("date_end")
					                                                                , hmData.get("time_start")
					                                                                , hmData.get("time_end")
					                                                                , hmData.get("time_start_val")
					                                                                , hmData.get("time_end_val")
					                                                                , hmData.get("timezone_start")
					                                                                , hmData.get("timezone_end")
					                                                                , hmData.get("name")
					                                                                , hmData.get("icon")
					                                                                , hmData.get("lat")
					                                                                , hmData.get("lon")
							                                        ));
					baTransitDetail.alData.add(hmData);
				}
			}

			// Kept for the next leg's merge check; an empty arrival name never matches, because
			// the merge needs a non-empty start name.
			sPlaceEndPrepre = sPlaceEnds[i];
		}

		// 時間のタイムゾーン変換
		DateFormat sdf = android.text.format.DateFormat.getDateFormat(aParent);
		// sDatePre holds the last date label given out. A row gets a label only when its date
		// differs from that, so the first timed row always gets one and later rows get one only
		// when the day changes in their own zone.
		String sDate = "";
		String sDatePre = "";
		long date;
		// Rows are visited in display order, and within a row the arrival is checked before the
		// departure, so a merged place row compares its arrival date first.
		for(int i = 0;i < baTransitDetail.alData.size();i++) {
			// 終了時間
			if(baTransitDetail.alData.get(i).get("time_end_val") != null && baTransitDetail.alData.get(i).get("time_end_val").length() > 0 && baTransitDetail.alData.get(i).get("timezone_end") != null && baTransitDetail.alData.get(i).get("timezone_end").length() > 0) {
				// TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown
				// zone still formats, in GMT.
				sdf.setTimeZone(TimeZone.getTimeZone(baTransitDetail.alData.get(i).get("timezone_end")));
				date = Long.parseLong(baTransitDetail.alData.get(i).get("time_end_val"));
				// The stored values are epoch seconds; Date wants milliseconds, so 86400 becomes
				// 86400000, one day after the epoch.
				date *= 1000;
				sDate = sdf.format(new Date(date));
				Log.d(TAG, String.format("displayTransitDetail i=%d time_end=%s time_end_val=%s timezone_end=%s sDate=%s", i
																					, baTransitDetail.alData.get(i).get("time_end")
																					, baTransitDetail.alData.get(i).get("time_end_val")
																					, baTransitDetail.alData.get(i).get("timezone_end")
																					, sDate
																					 ));
				if(sDate.equals(sDatePre) == false) {
					// Only the first row of each new date gets date_end; later rows on the same
					// date keep the empty string the first pass set.
					baTransitDetail.alData.get(i).put("date_end", sDate);
					Log.d(TAG, String.format("displayTransitDetail date_end=%s", sDate));
					sDatePre = sDate;
				}
			}
			// 開始時間
			if(baTransitDetail.alData.get(i).get("time_start_val") != null && baTransitDetail.alData.get(i).get("time_start_val").length() > 0 && baTransitDetail.alData.get(i).get("timezone_start") != null && baTransitDetail.alData.get(i).get("timezone_start").length() > 0) {
				// Same steps as for the arrival, applied to the departure epoch and zone.
				sdf.setTimeZone(TimeZone.getTimeZone(baTransitDetail.alData.get(i).get("timezone_start")));
				date = Long.parseLong(baTransitDetail.alData.get(i).get("time_start_val"));
				date *= 1000;
				sDate = sdf.format(new Date(date));
				Log.d(TAG, String.format("displayTransitDetail i=%d time_start=%s time_start_val=%s timezone_start=%s sDate=%s", i
																					, baTransitDetail.alData.get(i).get("time_start")
																					, baTransitDetail.alData.get(i).get("time_start_val")
																					, baTransitDetail.alData.get(i).get("timezone_start")
																					, sDate
																					 ));
				// sDatePre is shared with the arrival check, so a departure on the same date as
				// the arrival just before it gets no label.
				if(sDate.equals(sDatePre) == false) {
					baTransitDetail.alData.get(i).put("date_start", sDate);
					Log.d(TAG, String.format("displayTransitDetail date_start=%s", sDate));
					sDatePre = sDate;
				}
			}
		}

	}

	/**
	 * 乗り換え案内リストアダプター
	 * 
	 * @brief	経路リストアダプター
	 */
	public class TransitDetailAdapter extends BaseAdapter {
		/**
		 * This shadows the fragment's TAG, so the adapter's log lines use its own tag text.
		 */
		static final String TAG = "CommonListAdapter";

		/**
		 * View type ids must stay within 0..getViewTypeCount()-1, because ListView uses them to
		 * index its pools of recycled rows.
		 */
		private static final int TYPE_PLACE = 0;
		private static final int TYPE_MOVING = 1;
		private static final int TYPE_WALKING = 2;

		/**
		 * Used to get the layout inflater and to build the image loader's default configuration.
		 */
		private Context mContext;
		/**
		 * Row models filled directly by the enclosing fragment; Java lets the outer class reach
		 * this private field. Each map's "type" picks the layout, and the other keys depend on
		 * that type.
		 */
		private ArrayList<HashMap<String, String>> alData = new ArrayList<HashMap<String, String>>();
		private String listTag = null;
		
		LayoutInflater inflater;

		public TransitDetailAdapter(Context context) {
			mContext = context;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public TransitDetailAdapter(Context context, String tag) {
			mContext = context;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listTag = tag;
		}
		
		@Override
		public int getCount() {
			return alData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the stored map itself, not a copy, so callers read the same object the
			// fragment built.
			@SuppressWarnings("unchecked")
			HashMap<String, String> hm = (HashMap<String, String>) alData.get(position);
			return hm;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount(){
			// One layout each for place, moving and walking rows, matching the three type
			// constants.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// A "type" outside the three known values falls back to 0, the place layout; a null
			// "type" would make the string switch throw NullPointerException.
			int iType = 0;
			switch((String)((HashMap<String, String>) getItem(position)).get("type")) {
				case "place":
					iType = TYPE_PLACE;
					break;
				case "moving":
					iType = TYPE_MOVING;
					break;
				case "walking":
					iType = TYPE_WALKING;
					break;
			}
			return iType;
		}

		/**
		 * Caches a place row's views. The End strips are coloured from the row above and the Start
		 * strips from the row below.
		 */
		class ViewHolderPlace {
			TextView tvDateEnd;
			TextView tvTimeEnd;
			TextView tvDateStart;
			TextView tvTimeStart;
			TextView tvColorEndLeft;
			TextView tvColorEndCenter;
			TextView tvColorEndRight;
			TextView tvColorStartLeft;
			TextView tvColorStartCenter;
			TextView tvColorStartRight;
			ImageView ivIcon;
			TextView tvName;
			ImageView ivArrow;
		}

		/**
		 * Caches a moving row's views: duration, three colour strips, icon, company, boxed line
		 * name, direction and stop count.
		 */
		class ViewHolderMoving {
			TextView tvTimeDuration;
			TextView tvColorLeft;
			TextView tvColorCenter;
			TextView tvColorRight;
			ImageView ivIcon;
			TextView tvCompany;
			TextView tvName;
			TextView tvDirection;
			TextView tvStopsNum;
		}

		/**
		 * Caches a walking row's views: duration, distance, three colour strips, icon and name.
		 */
		class ViewHolderWalking {
			TextView tvTimeDuration;
			TextView tvDistance;
			TextView tvColorLeft;
			TextView tvColorCenter;
			TextView tvColorRight;
			ImageView ivIcon;
			TextView tvName;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			View v = cv;
			// ListView only passes back a recycled row with the same view type, so each helper can
			// safely cast the tag to its own holder class.
			int type = getItemViewType(position);

			switch (type) {
				case TYPE_PLACE:
					v = getPlaceView(position, cv, parent);
					break;
				case TYPE_MOVING:
					v = getMovingView(position, cv, parent);
					break;
				case TYPE_WALKING:
					v = getWalkingView(position, cv, parent);
					break;
			}

			return v;
		}

		/**
		 * 駅・目的地View
		 */
		private View getPlaceView(int position, View cv, ViewGroup parent) {
			// 渡ってきたのがハッシュマップなことに注意
			@SuppressWarnings("unchecked")
			HashMap<String, String> hmData = (HashMap<String, String>) getItem(position);

			// convertViewがnullの場合は新しくレイアウトを作り、holderを付加する
			ViewHolderPlace holder;
			// Inflating with a null parent means the row root's layout_ attributes are not turned
			// into layout params; ListView gives the row its own params when it adds it.
			if (cv == null) {
				cv = inflater.inflate(R.layout.transit_place_row, null);
				holder = new ViewHolderPlace();
				holder.tvDateEnd = (TextView) cv.findViewById(R.id.transit_place_row_date_end);
				holder.tvTimeEnd = (TextView) cv.findViewById(R.id.transit_place_row_time_end);
				holder.tvDateStart = (TextView) cv.findViewById(R.id.transit_place_row_date_start);
				holder.tvTimeStart = (TextView) cv.findViewById(R.id.transit_place_row_time_start);
				holder.tvColorEndLeft = (TextView) cv.findViewById(R.id.transit_moving_row_color_end_left);
				holder.tvColorEndCenter = (TextView) cv.findViewById(R.id.transit_moving_row_color_end_center);
				holder.tvColorEndRight = (TextView) cv.findViewById(R.id.transit_moving_row_color_end_right);
				holder.tvColorStartLeft = (TextView) cv.findViewById(R.id.transit_moving_row_color_start_left);
				holder.tvColorStartCenter = (TextView) cv.findViewById(R.id.transit_moving_row_color_start_center);
				holder.tvColorStartRight = (TextView) cv.findViewById(R.id.transit_moving_row_color_start_right);
				holder.ivIcon = (ImageView) cv.findViewById(R.id.transit_place_row_icon);
				holder.tvName = (TextView) cv.findViewById(R.id.transit_place_row_name);
				holder.ivArrow = (ImageView) cv.findViewById(R.id.transit_place_row_arrow);
				// Storing the holder on the row lets later binds of a recycled row skip every
				// findViewById call.
				cv.setTag(holder);
			} else {
				/**
				 *  一度表示されたことのあるレイアウトの場合は、holderが付加されているのでそれを取得する
				 */
				holder = (ViewHolderPlace) cv.getTag();
			}

			holder.tvDateEnd.setText((String) hmData.get("date_end"));
			holder.tvTimeEnd.setText((String) hmData.get("time_end"));
			holder.tvDateStart.setText((String) hmData.get("date_start"));
			holder.tvTimeStart.setText((String) hmData.get("time_start"));
			holder.tvName.setText((String) hmData.get("name"));

			// GONE removes an empty date label from the layout. Place rows always set both date
			// keys, so length never runs on null.
			holder.tvDateEnd.setVisibility(((String) hmData.get("date_end")).length() == 0 ? View.GONE : View.VISIBLE);
			holder.tvDateStart.setVisibility(((String) hmData.get("date_start")).length() == 0 ? View.GONE : View.VISIBLE);

			// Top strips are coloured only when the row above is a moving row, using its colour or
			// the default when it has none. Bus-type modes (BUS, INTERCITY_BUS, TROLLEYBUS) get a
			// white centre between coloured edges.
			int iColor = aParent.getResources().getColor(R.color.route_moving_default);
			int iPre = position - 1;
			if(position > 0) {
				if(getItemViewType(iPre) == TYPE_MOVING) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> hmPreData = (HashMap<String, String>) getItem(iPre);
					// Color.parseColor throws IllegalArgumentException for a string it cannot
					// parse, such as a value without a leading '#'.
					iColor = hmPreData.get("color").length() > 0 ? Color.parseColor((String) hmPreData.get("color")) : iColor;
					holder.tvColorEndLeft.setBackgroundColor(iColor);
					holder.tvColorEndRight.setBackgroundColor(iColor);
					if(hmPreData.get("travel_mode").equals("BUS") || hmPreData.get("travel_mode").equals("INTERCITY_BUS") || hmPreData.get("travel_mode").equals("TROLLEYBUS")) {
						holder.tvColorEndCenter.setBackgroundColor(aParent.getResources().getColor(android.R.color.white));
					} else {
						holder.tvColorEndCenter.setBackgroundColor(iColor);
					}
				}
			}
			// Before the bottom strips are worked out, iColor is reset, so the colour from the row
			// above cannot carry over into them.
			iColor = aParent.getResources().getColor(R.color.route_moving_default);
			iPre = position + 1;
			if(position < getCount() - 1) {
				if(getItemViewType(iPre) == TYPE_MOVING) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> hmPreData = (HashMap<String, String>) getItem(iPre);
					iColor = hmPreData.get("color").length() > 0 ? Color.parseColor((String) hmPreData.get("color")) : iColor;
					holder.tvColorStartLeft.setBackgroundColor(iColor);
					holder.tvColorStartRight.setBackgroundColor(iColor);
					if(hmPreData.get("travel_mode").equals("BUS") || hmPreData.get("travel_mode").equals("INTERCITY_BUS") || hmPreData.get("travel_mode").equals("TROLLEYBUS")) {
						holder.tvColorStartCenter.setBackgroundColor(aParent.getResources().getColor(android.R.color.white));
					} else {
						holder.tvColorStartCenter.setBackgroundColor(iColor);
					}
				}
			}

			// アイコンロード
			if(hmData.get("icon").length() > 0) {
				// Icons starting with "http" load through Picasso. Any other icon is taken as a
				// drawable name, so "ic_route_place" resolves by name to that drawable;
				// getIdentifier returns 0 when no such drawable exists.
				if(hmData.get("icon").indexOf("http") == 0) {
					Picasso.with(aParent).load(hmData.get("icon")).into(holder.ivIcon);
				} else {
					String icon = "drawable/" + hmData.get("icon");
					int icIcon = getResources().getIdentifier(icon, "drawable", aParent.getPackageName());
					holder.ivIcon.setImageResource(icIcon);
				}
			}

			// 詳細ある場合は矢印表示
			if(isSelectable(position) == true) {
				// The arrow marks the rows that react to taps; INVISIBLE rather than GONE keeps
				// its space, so the names stay aligned.
				holder.ivArrow.setVisibility(View.VISIBLE);
			} else {
				holder.ivArrow.setVisibility(View.INVISIBLE);
			}

			return cv;
		}

		/**
		 * 移動View
		 */
		private View getMovingView(int position, View cv, ViewGroup parent) {
			// 渡ってきたのがハッシュマップなことに注意
			@SuppressWarnings("unchecked")
			HashMap<String, String> hmData = (HashMap<String, String>) getItem(position);

			// convertViewがnullの場合は新しくレイアウトを作り、holderを付加する
			ViewHolderMoving holder;
			// Same inflate-once, reuse-holder pattern as the place rows, with the moving row
			// layout.
			if (cv == null) {
				cv = inflater.inflate(R.layout.transit_moving_row, null);
				holder = new ViewHolderMoving();
				holder.tvTimeDuration = (TextView) cv.findViewById(R.id.transit_moving_row_time_duration);
				holder.tvColorLeft = (TextView) cv.findViewById(R.id.transit_moving_row_color_left);
				holder.tvColorCenter = (TextView) cv.findViewById(R.id.transit_moving_row_color_center);
				holder.tvColorRight = (TextView) cv.findViewById(R.id.transit_moving_row_color_right);
				holder.ivIcon = (ImageView) cv.findViewById(R.id.transit_moving_row_icon);
				holder.tvCompany = (TextView) cv.findViewById(R.id.transit_moving_row_company);
				holder.tvName = (TextView) cv.findViewById(R.id.transit_moving_row_name);
				holder.tvDirection = (TextView) cv.findViewById(R.id.transit_moving_row_direction);
				holder.tvStopsNum = (TextView) cv.findViewById(R.id.transit_moving_row_stops_num);
				cv.setTag(holder);
			} else {
				/**
				 *  一度表示されたことのあるレイアウトの場合は、holderが付加されているのでそれを取得する
				 */
				holder = (ViewHolderMoving) cv.getTag();
			}

			// Without a line colour, the row uses the default strip colour, a white name
			// background, and the detail colour for both border and text. A line colour replaces
			// strip, background and border together; a text colour replaces only the text.
			int iColor = aParent.getResources().getColor(R.color.route_moving_default);
			int iBack = aParent.getResources().getColor(android.R.color.white);
			int iLine = aParent.getResources().getColor(R.color.route_detail_moving);
			int iText = aParent.getResources().getColor(R.color.route_detail_moving);
			if(hmData.get("color").length() > 0) {
				iColor = Color.parseColor((String) hmData.get("color"));
				iBack = Color.parseColor((String) hmData.get("color"));
				iLine = Color.parseColor((String) hmData.get("color"));
			}
			if(hmData.get("text_color").length() > 0) {
				iText = Color.parseColor((String) hmData.get("text_color"));
			}
			holder.tvColorLeft.setBackgroundColor(iColor);
			holder.tvColorRight.setBackgroundColor(iColor);
			// Bus-type modes get a white centre strip, matching the strips drawn on the
			// neighbouring place rows.
			if(hmData.get("travel_mode").equals("BUS") || hmData.get("travel_mode").equals("INTERCITY_BUS") || hmData.get("travel_mode").equals("TROLLEYBUS")) {
				holder.tvColorCenter.setBackgroundColor(aParent.getResources().getColor(android.R.color.white));
			} else {
				holder.tvColorCenter.setBackgroundColor(iColor);
			}
			holder.tvCompany.setText((String) hmData.get("company"));
			holder.tvName.setText((String) hmData.get("name"));
			holder.tvDirection.setText((String) hmData.get("direction"));
			holder.tvTimeDuration.setText((String) hmData.get("time_duration"));
			// A new GradientDrawable on each bind gives the name a filled box with a 1-pixel
			// border in the line colour.
			GradientDrawable shapeDrawable = new GradientDrawable();
			shapeDrawable.setColor(iBack);
			shapeDrawable.setStroke(1, iLine);
			holder.tvName.setBackground(shapeDrawable);
			holder.tvName.setTextColor(iText);

			// 停車数ある場合は表示
			if(hmData.get("stops_num").length() > 0) {
				// A count of exactly "1" shows the non-stop label. Any other count is passed to
				// the localized route_stops_num format, and the result is wrapped in parentheses.
				if(hmData.get("stops_num").equals("1") == true) {
					holder.tvStopsNum.setText("(" + common.ls("route_non_stop") + ")");
				} else {
					holder.tvStopsNum.setText("(" + String.format(common.ls("route_stops_num"), hmData.get("stops_num")) + ")");
				}
			}

			// アイコンロード
			if(hmData.get("icon").length() > 0) {
				if(hmData.get("icon").indexOf("http") == 0) {
					// Remote icons go through the shared Universal Image Loader instance with
					// EXACTLY_STRETCHED scaling; init is called on each bind with a default
					// configuration built from mContext.
					DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
					imageLoader.displayImage((String) hmData.get("icon"), holder.ivIcon, options);
				} else {
					// Local icons resolve by drawable name, the same way as in getPlaceView.
					String icon = "drawable/" + hmData.get("icon");
					int icIcon = getResources().getIdentifier(icon, "drawable", aParent.getPackageName());
					holder.ivIcon.setImageResource(icIcon);
				}
			}

			return cv;
		}

		/**
		 * 徒歩View
		 */
		private View getWalkingView(int position, View cv, ViewGroup parent) {
			// 渡ってきたのがハッシュマップなことに注意
			@SuppressWarnings("unchecked")
			HashMap<String, String> hmData = (HashMap<String, String>) getItem(position);

			// convertViewがnullの場合は新しくレイアウトを作り、holderを付加する
			ViewHolderWalking holder;
			if (cv == null) {
				cv = inflater.inflate(R.layout.transit_walking_row, null);
				holder = new ViewHolderWalking();
				// The walking layout uses the transit_moving_row_* view ids for its own views, so
				// these lookups use those names.
				holder.tvTimeDuration = (TextView) cv.findViewById(R.id.transit_moving_row_time_duration);
				holder.tvDistance = (TextView) cv.findViewById(R.id.transit_moving_row_distance);
				holder.tvColorLeft = (TextView) cv.findViewById(R.id.transit_moving_row_color_left);
				holder.tvColorCenter = (TextView) cv.findViewById(R.id.transit_moving_row_color_center);
				holder.tvColorRight = (TextView) cv.findViewById(R.id.transit_moving_row_color_right);
				holder.ivIcon = (ImageView) cv.findViewById(R.id.transit_moving_row_icon);
				holder.tvName = (TextView) cv.findViewById(R.id.transit_moving_row_name);
				cv.setTag(holder);
			} else {
				/**
				 *  一度表示されたことのあるレイアウトの場合は、holderが付加されているのでそれを取得する
				 */
				holder = (ViewHolderWalking) cv.getTag();
			}

			// Only name, duration and distance are bound; the colour strips and the icon keep
			// whatever the walking layout defines.
			holder.tvName.setText((String) hmData.get("name"));
			holder.tvTimeDuration.setText((String) hmData.get("time_duration"));
			// Distance is wrapped in parentheses, so "350 m" shows as "(350 m)".
			holder.tvDistance.setText("(" + (String) hmData.get("distance") + ")");

			return cv;
		}

		/**
		 * 選択可能か判定
		 */
		private boolean isSelectable(int position) {
			// A row is selectable only when it is a place row with a moving neighbour, above or
			// below, whose mode is not a bus type; walking neighbours never count. For rows [A,
			// walk, B, SUBWAY, C, BUS, D], A is false, B true, C true (the subway above counts
			// even with a bus below), and D false.
			Log.d(TAG, String.format("TransitDetailAdapter isSelectable position=%d", position));

			boolean bPre = false;
			boolean bPost = false;
			if(getItemViewType(position) == TYPE_PLACE) {
				int iPre = position - 1;
				if(position > 0) {
					if(getItemViewType(iPre) == TYPE_MOVING) {
						@SuppressWarnings("unchecked")
						HashMap<String, String> hmPreData = (HashMap<String, String>) getItem(iPre);
						// バスなら詳細選択スキップ
						bPre = true;
						if(hmPreData.get("travel_mode").equals("BUS") || hmPreData.get("travel_mode").equals("INTERCITY_BUS") || hmPreData.get("travel_mode").equals("TROLLEYBUS")) {
							bPre = false;
						}
					}
				}
				// iPre is reused here for the row below the current one.
				iPre = position + 1;
				if(position < getCount() - 1) {
					if(getItemViewType(iPre) == TYPE_MOVING) {
						@SuppressWarnings("unchecked")
						HashMap<String, String> hmPostData = (HashMap<String, String>) getItem(iPre);
						// バスなら詳細選択スキップ
						bPost = true;
						if(hmPostData.get("travel_mode").equals("BUS") || hmPostData.get("travel_mode").equals("INTERCITY_BUS") || hmPostData.get("travel_mode").equals("TROLLEYBUS")) {
							bPost = false;
						}
					}
				}
			}
			boolean bSelectable = false;
			// A non-bus moving row on either side is enough to make the row selectable.
			if(bPre == true || bPost == true) {
				bSelectable = true;
			}

			Log.d(TAG, String.format("TransitDetailAdapter isSelectable bPre=%s bPost=%s bSelectable=%s", (bPre == true ? "Y" : "N")
																									, (bPost == true ? "Y" : "N")
																									, (bSelectable == false ? "N" : "Y")));

			return bSelectable;
		}
	}

}
