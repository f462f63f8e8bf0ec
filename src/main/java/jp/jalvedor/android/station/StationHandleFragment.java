/*
 * Shows a compact handle for either a station or a tourist spot, built entirely from the
 * fragment's arguments Bundle, and passes user actions to the host activity through five listener
 * interfaces. onAttach casts the context to MainActivity and to each listener. onCreateView asks
 * the host for the layout float status, which picks either the card layout or the plain layout,
 * and initViews binds the views and sets up the route button. onResume renders once through
 * dispStationHandle, which branches on "data_type", and can open the content screen at once. The
 * route button is shown only for a station whose route code is not yet found in the "ROUTE"
 * preference string.
 */
package jp.jalvedor.android.station;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.route.Route;
import jp.jalvedor.android.surface.MainActivity;

/**
 * 駅ハンドルを表すクラス
 *
 */
public class StationHandleFragment extends Fragment {

	/**
	 * The inflated view that onCreateView returns; initViews looks up every child view from it.
	 */
	public View root;

	private static final Pattern SURFACE_FILE_PATTERN = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)");

	static final String TAG = "StationHandleFragment";

	/**
	 * Created in onAttach for the host context. It answers the "transit" country check, derives
	 * route code and name from the arguments, and strips the prefecture from the unique station
	 * name.
	 */
	private CommonSurface common;

	/**
	 * Set by a cast in onAttach, so a host that is not a MainActivity fails there with
	 * ClassCastException. Supplies the package name, resources, inflater, preferences and
	 * Application used below.
	 */
	private MainActivity aParent;

	/**
	 * These views stay null until initViews runs from onCreateView.
	 */
	public View vStHandle;
	/**
	 * Looked up with the same id as ivStHandleStationKindIc, so both fields refer to the same
	 * ImageView.
	 */
	public ImageView ivStHandleIc;
	public FloatingActionButton fabStHandleRoute;
	public ImageView ivStHandleStationKindIc;
	public TextView tvStHandleStationNameU;
	public TextView tvStHandleStationNameA1;
	public TextView tvStHandlePrefName;

	public LinearLayout llRouteAnimOuter;
	private TextView tvRouteName;
	/**
	 * Holds one page of station-number badges per child; it flips between pages when there are
	 * more badges than fit on one page.
	 */
	private ViewFlipper vfStationNumber;

	/**
	 * All five listeners are assigned from the host context in onAttach, and each one is required.
	 */
	private OpenStationContentFragmentListener mOpenStationContentFragmentListener;
	private RemoveBackStackFragmentsListener mRemoveBackStackFragmentsListener;
	private AddRouteListener mAddRouteListener;
	private GetLayoutFloatStatusListener mGetLayoutFloatStatusListener;
	private DisplayTutorialListener mDisplayTutorialListener;

	/**
	 * 1以下:CardView, それ以外:LinearLayout
	 */
	private int iLayoutFloatStatus = 0;

	/**
	 * Set by openStationContent. Because the instance is retained, the flag survives activity
	 * recreation and stops onResume from opening the content screen automatically a second time.
	 */
	private boolean bOpenContentFlg = false;

	Timer tmHttp = null;

	Handler hdHttp = new Handler();

	// Fragment の親となる Context が onAttach() で呼ばれるので、ここで各種メンバ変数を初期化する。
	@Override
	public void onAttach(Context context) {
		Log.d(TAG,"onAttach");
		super.onAttach(context);
		// This cast runs before the listener checks, so a host that is not a MainActivity throws
		// here without a message.
		aParent = (MainActivity) context;
		common = new CommonSurface(context);

		/** 駅コンテンツ詳細を開くイベントをActivityへ通知するためインターフェースをセット **/
		if (context instanceof OpenStationContentFragmentListener) {
			mOpenStationContentFragmentListener = (OpenStationContentFragmentListener) context;
		} else {
			throw new ClassCastException("context が OpenStationContentFragmentListener を実装していません.");
		}
		/** バックスタックからフラグメントを削除するイベントをActivityへ通知するためインターフェースをセット **/
		if (context instanceof RemoveBackStackFragmentsListener) {
			mRemoveBackStackFragmentsListener = (RemoveBackStackFragmentsListener) context;
		} else {
			throw new ClassCastException("context が RemoveBackStackFragmentsListener を実装していません.");
		}
		/** 経路追加イベントをActivityへ通知するためインターフェースをセット **/
		if (context instanceof AddRouteListener) {
			mAddRouteListener = (AddRouteListener) context;
		} else {
			throw new ClassCastException("context が AddRouteListener を実装していません.");
		}
		/** レイアウトフローティング状態取得イベントをActivityへ通知するためインターフェースをセット **/
		if (context instanceof GetLayoutFloatStatusListener) {
			mGetLayoutFloatStatusListener = (GetLayoutFloatStatusListener) context;
		} else {
			throw new ClassCastException("context が GetLayoutFloatStatusListener を実装していません.");
		}
		/** チュートリアル表示イベントをActivityへ通知するためインターフェースをセット **/
		if (context instanceof DisplayTutorialListener) {
			mDisplayTutorialListener = (DisplayTutorialListener) context;
		} else {
			throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate");

		super.onCreate(savedInstanceState);

		// Keeps this instance and its fields, such as bOpenContentFlg and iLayoutFloatStatus,
		// across activity recreation; the views are still rebuilt through onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG,"onCreateView");

		/** レイアウトフローティング状態取得イベントファイアー(CardView/LinearLayout) **/
		iLayoutFloatStatus = mGetLayoutFloatStatusListener.getLayoutFloatStatus();
		Log.d(TAG,String.format("onCreateView iLayoutFloatStatus=%d",iLayoutFloatStatus));

		// For example, status 0 or 1 inflates the card layout and 2 inflates the plain one. The
		// status must be stored first, because initViews and the display methods cast vStHandle to
		// CardView under the same test.
		if(iLayoutFloatStatus <= 1) {
			root = inflater.inflate(R.layout.fr_station_handle_card, container, false);
		}else {
			root = inflater.inflate(R.layout.fr_station_handle, container, false);
		}
		initViews(root,savedInstanceState);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG,"onActivityCreated");
	}

	@Override
	public void onStart() {
		Log.d(TAG,"onStart");

		super.onStart();

		// GA使用フラグ
		if (getResources().getBoolean(R.bool.func_ga)) {
			// Get tracker.
			Tracker t = ((App) aParent.getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
			// Enable Advertising Features.
			t.enableAdvertisingIdCollection(true);
			t.setScreenName(this.getClass().getSimpleName());
			t.send(new HitBuilders.AppViewBuilder().build());
		}

	}

	@Override
	public void onResume() {
		Log.d(TAG,"onResume");

		super.onResume();

		// Non-empty name text means this view was already rendered, so later resumes return early.
		// A freshly inflated view starts empty and is rendered again.
		if(tvStHandleStationNameU.getText().length() > 0) {
			Log.d(TAG,"onResume alTransit is already setted");
			return;
		}else if(this.getArguments() == null || !this.getArguments().containsKey("data_type")) {
			Log.d(TAG,"onResume arguments are nothing");
			mRemoveBackStackFragmentsListener.removeBackStackFragments();
			return;
		}

		Log.d(TAG,String.format("onResume data_type=%s bOpenContentFlg=%s",this.getArguments().get("data_type").toString(),bOpenContentFlg?"true":"false"));
		dispStationHandle();
		// Only the dataset value "stationInfoByOtherStation" opens content automatically, and only
		// while bOpenContentFlg is still false; any other dataset value is ignored.
		if(!bOpenContentFlg && this.getArguments().containsKey("dataset")) {
			String sDataset = this.getArguments().get("dataset").toString();
			Log.d(TAG,String.format("onResume dataset=%s", sDataset));
			switch (sDataset) {
				case "stationInfoByOtherStation":
					openStationContent();
					break;

				default:
					break;
			}
		}
		/** チュートリアル表示イベントファイアー **/
		mDisplayTutorialListener.displayTutorial("st_handle", 0);

	}

	@Override
	public void onPause() {
		Log.d(TAG,"onPause");
		super.onPause();
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG,"onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onStop() {
		Log.d(TAG,"onStop");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG,"onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.d(TAG,"onDetach");
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG,"onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	private void initViews(final View root,Bundle savedInstanceState) {
		Log.d(TAG,"initViews");

		// ivStHandleIc and ivStHandleStationKindIc below use the same id.
		vStHandle = root.findViewById(R.id.st_handle);
		ivStHandleIc = root.findViewById(R.id.st_handle_station_kind_ic);
		fabStHandleRoute = root.findViewById(R.id.st_handle_route);
		ivStHandleStationKindIc = root.findViewById(R.id.st_handle_station_kind_ic);
		tvStHandleStationNameU = root.findViewById(R.id.st_handle_station_name_u);
		tvStHandleStationNameA1 = root.findViewById(R.id.st_handle_station_name_a1);
		tvStHandlePrefName = root.findViewById(R.id.st_handle_pref_name);
		llRouteAnimOuter = root.findViewById(R.id.route_anim_outer);
		tvRouteName = root.findViewById(R.id.route_name);
		vfStationNumber = root.findViewById(R.id.st_handle_station_number_outer);


		// Lollipop以降は駅ハンドルにTransitionNameを設定する
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Gives the handle a transition name so it can take part in shared-element
			// transitions; the API only exists from Lollipop onward.
			vStHandle.setTransitionName("stHandle");
		}

		Log.d(TAG,String.format("initViews iLayoutFloatStatus=%d",iLayoutFloatStatus));
		// Only the card layout gets the elevation and corner radius, both equal to card_margin in
		// pixels, and only the card is clickable to open content.
		if(iLayoutFloatStatus <= 1) {
			//Elevationを設定
			int pl = getResources().getDimensionPixelSize(R.dimen.card_margin);
			ViewCompat.setElevation((CardView) vStHandle,pl);
			((CardView)vStHandle).setRadius(pl);
			//カードをタッチ
			vStHandle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openStationContent();  //駅コンテンツ画面へ
				}
			});
		}

		//乗換機能が有効な国のみ
		if(common.getCountryFunction("transit")) {
			//路線登録アニメーション設定
			toggleDisplayStationHandleRoute();
		}
		//路線登録ボタンのイベント
		fabStHandleRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//路線登録イベントファイアー(駅・路線コード、路線名セット)
				Route ro = new Route(common.getRouteCd(aParent, getArguments()), common.getRouteName(aParent, getArguments()));
				// The route code and name are both derived by CommonSurface from this fragment's
				// arguments; false is passed as bReset.
				mAddRouteListener.addRoute(ro,false);

			}
		});
	}

	public void dispStationHandle(){
		Log.d(TAG,String.format("dispStationHandle"));
		// "data_type" must be present here, while "dataset" may be missing. Bundle.get returns null
		// for a missing key, and toString on that throws NullPointerException.
		String sDataset = String.valueOf(this.getArguments().get("dataset"));
		String sDataType = this.getArguments().get("data_type").toString();
		Log.d(TAG,String.format("dispStationHandle dataset=%s data_type=%s", sDataset, sDataType));

		// Only "st" selects the station renderer. Any other value, the empty string included, goes
		// to the spot renderer, which needs the spot_* keys.
		switch (sDataType) {
			case "st":
				dispStationHandleStation();
				break;

			default:
				dispStationHandleSpot();
				break;
		}
	}

	/**
	 *  駅ハンドルの表示を行う
	 */
	public void dispStationHandleStation(){
		Log.d(TAG,String.format("dispStationHandleStation"));

		// Each key read here must be present, because get returns null for a missing key and
		// toString then throws NullPointerException.
		String sStationCd = this.getArguments().get("station_cd").toString();
		String sStationName = this.getArguments().get("station_name").toString();
		String sStationU = this.getArguments().get("station_unique").toString();
		String sPrefName = this.getArguments().get("pref_name").toString();
		//kind
		String sStationKind = this.getArguments().get("station_kind").toString();
		String sStationNumberStr = this.getArguments().get("station_number_str").toString();

		// If anything remains after removing the prefecture, it is appended in parentheses. For
		// example, name "Central" with remainder "East" becomes "Central (East)".
		sStationU = common.getStationUniqueWithoutPrefName(sStationU, sPrefName);
		if(sStationU.length() > 0)
			sStationName = sStationName + " (" + sStationU + ")";

		String sPkName = aParent.getPackageName();
		Resources res = aParent.getResources();
		String sId = "st_handle_bg";
		// Looks the color up by name at run time; getIdentifier returns 0 when no such resource
		// exists. resId is reused below for the icon lookup.
		int resId = res.getIdentifier(sId , "color", sPkName);
		Log.d(TAG,String.format("dispStationHandleStation sId=%s resId=%s",sId, resId));
		Log.d(TAG,String.format("dispStationHandleStation iLayoutFloatStatus=%d",iLayoutFloatStatus));
		// The card layout must use setCardBackgroundColor because vStHandle is a CardView there;
		// the plain layout uses setBackgroundColor.
		if(iLayoutFloatStatus <= 1)
			((CardView) vStHandle).setCardBackgroundColor(res.getColor(resId));
		else
			vStHandle.setBackgroundColor(res.getColor(resId));

		tvStHandleStationNameU.setText(sStationName);
		tvStHandlePrefName.setText(sPrefName);

		//駅名A1の右マージンに 都道府県名の幅を指定
		tvStHandlePrefName.measure(0, 0);
		int iWidthPrefName = tvStHandlePrefName.getMeasuredWidth();
		Log.d(TAG,String.format("dispStationHandleStation iWidthPrefName=%d",iWidthPrefName));
		ViewGroup.MarginLayoutParams mlpA1 = (ViewGroup.MarginLayoutParams) tvStHandleStationNameA1.getLayoutParams();
		mlpA1.rightMargin = iWidthPrefName;
		tvStHandleStationNameA1.setLayoutParams(mlpA1);

		// An empty "station_name_a1" hides the A1 line with GONE, so it takes no space.
		if(!this.getArguments().get("station_name_a1").toString().isEmpty()) {
			//駅名A1
			tvStHandleStationNameA1.setVisibility(View.VISIBLE);
			tvStHandleStationNameA1.setText(this.getArguments().get("station_name_a1").toString());
		}else {
			tvStHandleStationNameA1.setVisibility(View.GONE);
		}
		//駅名が長い場合は末尾を省略
		tvStHandleStationNameU.setEllipsize(TextUtils.TruncateAt.END);
		tvStHandleStationNameA1.setEllipsize(TextUtils.TruncateAt.END);
		//駅種別アイコン
		if(sStationKind.length() > 0 && !sStationKind.equals("0")){
			// A kind such as "3" resolves the drawable tpt_kind_3. If that name is not found,
			// getIdentifier yields 0 and the integer resource station_kind_default supplies the
			// kind instead.
			sId = "drawable/tpt_kind_"+sStationKind;
			resId = res.getIdentifier(sId , "drawable", sPkName);
		}
		if(resId == 0){
			sId = "drawable/tpt_kind_"+Integer.toString(res.getInteger(R.integer.station_kind_default));
			resId = res.getIdentifier(sId , "drawable", sPkName);
		}
		Log.d(TAG,String.format("dispStationHandleStation station_cd=%s station_name=%s station_kind=%s station_number_str=%s pref_name=%s sId=%s",sStationCd, sStationName, sStationKind, sStationNumberStr, sPrefName, sId));
		ivStHandleStationKindIc.setImageDrawable(res.getDrawable(resId));

		// The station number string is a run of "label,HEX#" entries, for example
		// "A01,80C241#B05,F15A22#". Each entry becomes one colored badge.
		if(sStationNumberStr.length() > 0) {
			// トランジションエフェクト作成
			AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
			// Incoming pages fade in while rising from one name-height below their place; outgoing
			// pages fade out while rising by the same height. Both take 250 ms.
			in.setDuration(250);//Duration=アニメーションにかける時間(ミリ秒)
			TranslateAnimation translateAnimationFrom = new TranslateAnimation(
					0, 0,
					//平行移動
					Math.round(res.getDimensionPixelSize(R.dimen.st_handle_station_name_height)), 0);
			translateAnimationFrom.setDuration(250);

			AnimationSet animeSetIn = new AnimationSet(false);
			animeSetIn.addAnimation(in);
			animeSetIn.addAnimation(translateAnimationFrom); // 平行移動を合成

			// トランジションエフェクト作成
			AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
			out.setDuration(250);//Duration=アニメーションにかける時間(ミリ秒)
			TranslateAnimation translateAnimationTo = new TranslateAnimation(
					0, 0,
					//平行移動
					0, -Math.round(res.getDimensionPixelSize(R.dimen.st_handle_station_name_height)));
			translateAnimationTo.setDuration(250);

			AnimationSet animeSetOut = new AnimationSet(false);
			animeSetOut.addAnimation(out);
			animeSetOut.addAnimation(translateAnimationTo); // 平行移動を合成

			// トランジションエフェクトを設定
			vfStationNumber.setInAnimation(animeSetIn);
			// トランジションエフェクトを設定
			vfStationNumber.setOutAnimation(animeSetOut);

			LayoutInflater inflaterNumberView =
					(LayoutInflater) aParent.getLayoutInflater();
			LinearLayout llInner = (LinearLayout) inflaterNumberView.inflate(
					R.layout.st_handle_station_number_inner,
					null);
			//駅ナンバーの分割表示数
			int iNumberCnt = aParent.getResources().getInteger(R.integer.st_handle_station_number_num);
			int iCount = 0;
			String sSearchFrom = "([^,]+),([A-F0-9]+)#";
			Matcher mLines = Pattern.compile(sSearchFrom).matcher(sStationNumberStr);
			while (mLines.find()) {
				//先頭2個目以降・駅ナンバー何周目かによって新Viewの追加
				if(++iCount >= 2 && iCount % iNumberCnt == 1) {
					vfStationNumber.addView(llInner);
					// 3500ms間間隔をあけて、フリッピング開始
					vfStationNumber.setAutoStart(true);
					vfStationNumber.setFlipInterval(3500);
					llInner = (LinearLayout) inflaterNumberView.inflate(
							R.layout.st_handle_station_number_inner,
							null);
				}
				String station_number = mLines.group(1);
				// Prefixing "FF" makes a six-digit color such as "80C241" fully opaque, as
				// #FF80C241.
				int station_number_color = Color.parseColor("#FF"+mLines.group(2));
				Log.d(TAG,String.format("dispStationHandleStation station_number(%d) station_number=%s station_number_color=%s", iCount, station_number, mLines.group(2)));
				LayoutInflater inflater =
						(LayoutInflater) aParent.getLayoutInflater();
				TextView tvStHandleStationNumber = (TextView) inflater.inflate(
						R.layout.st_handle_station_number,
						null);
				tvStHandleStationNumber.setText(station_number);
				GradientDrawable td = new GradientDrawable();
				// The border has alpha 00 and so is fully transparent; the badge shows only its
				// square fill in the line color.
				int iStrokeColor = Color.parseColor("#00FFFFFF"); // 枠線の色
				int iStrokeWidth = 4;
				float fCornerRadius = 0.0f;
				td.setStroke(iStrokeWidth, iStrokeColor);
				td.setCornerRadius(fCornerRadius);
				td.setColor( station_number_color );
				// SDKバージョンチェック
				if(android.os.Build.VERSION.SDK_INT >= 16) {
					// SDK16以上
					tvStHandleStationNumber.setBackground(td);
				}else{
					// それ以前のバージョン
					tvStHandleStationNumber.setBackgroundDrawable(td);
				}
				llInner.addView(tvStHandleStationNumber);

			}
			//最終ループ分
			vfStationNumber.addView(llInner);
			//アニメーション
			vfStationNumber.startFlipping();
			// When all badges fit on one page, for example two badges with a page size of 3,
			// flipping is stopped straight after it starts.
			if(iCount <= iNumberCnt)vfStationNumber.stopFlipping();
		}
		//路線名
		tvRouteName.setText(this.getArguments().get("station_name_u").toString());

	}
	/**
	 *  観光スポットハンドルの表示を行う
	 */
	public void dispStationHandleSpot(){
		Log.d(TAG,String.format("dispStationHandleStation"));

		String sSpotCd = this.getArguments().get("spot_cd").toString();
		String sSpotName = this.getArguments().get("spot_name").toString();
		String sPrefName = this.getArguments().get("pref_name").toString();
		//kind
		String sSpotKind = this.getArguments().get("spot_kind").toString();

		String sPkName = aParent.getPackageName();
		Resources res = aParent.getResources();
		// The background color key uses the first character of spot_kind, so kind "12" tries
		// st_handle_spot_bg_1 and falls back to st_handle_bg. An empty kind throws
		// StringIndexOutOfBoundsException at substring.
		String sId = "st_handle_spot_bg_"+sSpotKind.substring(0,1);
		int resId = res.getIdentifier(sId , "color", sPkName);
		if(resId == 0) {
			sId = "st_handle_bg";
			resId = res.getIdentifier("st_handle_bg", "color", sPkName);
		}
		Log.d(TAG,String.format("dispStationHandleSpot sId=%s resId=%s",sId, resId));
		Log.d(TAG,String.format("dispStationHandleSpot iLayoutFloatStatus=%d",iLayoutFloatStatus));
		if(iLayoutFloatStatus <= 1)
			((CardView) vStHandle).setCardBackgroundColor(res.getColor(resId));
		else
			vStHandle.setBackgroundColor(res.getColor(resId));

		tvStHandleStationNameU.setText(sSpotName);
		tvStHandlePrefName.setText(sPrefName);

		// For spots the A1 line shows the kind name; its visibility is not changed here, unlike in
		// the station renderer.
		tvStHandleStationNameA1.setText(
				this.getArguments().get("spot_kind_name").toString());

		//スポット種別アイコン
		if(sSpotKind.length() > 0 && !sSpotKind.equals("0")){
			// The icon uses the first two characters, so kind "12" tries sp_kind_12. A
			// one-character kind throws StringIndexOutOfBoundsException here.
			sId = "drawable/sp_kind_"+sSpotKind.substring(0,2);
			resId = res.getIdentifier(sId , "drawable", sPkName);
		}
		// A missing drawable falls back to the kind given by the spot_kind_default integer
		// resource.
		if(resId == 0){
			sId = "drawable/sp_kind_"+Integer.toString(res.getInteger(R.integer.spot_kind_default));
			resId = res.getIdentifier(sId , "drawable", sPkName);
		}
		Log.d(TAG,String.format("dispStationHandleSpot spot_cd=%s spot_name=%s spot_kind=%s pref_name=%s sId=%s",sSpotCd, sSpotName, sSpotKind, sPrefName, sId));
		ivStHandleStationKindIc.setImageDrawable(res.getDrawable(resId));
		tvStHandleStationNameU.setEllipsize(TextUtils.TruncateAt.END);
		// Spots carry no station numbers, so the number flipper is hidden after this.
		tvStHandleStationNameA1.setEllipsize(TextUtils.TruncateAt.END);
		//駅ナンバー非表示
		vfStationNumber.setVisibility(View.GONE);
	}
	/**
	 * 駅コンテンツ画面を開く
	 */
	public void openStationContent(){
		// Requires "data_type" to be present. An empty value returns without setting
		// bOpenContentFlg, so a later resume may try again.
		String dataType = this.getArguments().get("data_type").toString();
		Log.d(TAG,String.format("openStationContent data_type=%s", dataType));
		//データ種別がない場合は何もしない
		if(dataType.length() == 0 )return;
		// The flag is set before the host is notified, so a resume triggered by the content screen
		// does not open it a second time.
		bOpenContentFlg=true;
		mOpenStationContentFragmentListener.openStationContentFragment(this.getArguments());
	}

	/*******************************************************************局所メソッド群*******************************************************************/

	/***
	 * 路線登録ボタンを表示すべきか判定する
	 * @return 駅で、その路線が未登録の場合 true
	 */
	public boolean isStationHandleRouteShouldBeDisplayed(){
		Log.d(TAG,String.format("isStationHandleRouteShouldBeDisplayed"));

		boolean bDisplay = false;

		Bundle args = this.getArguments();
		// Unlike the display methods, this tolerates missing arguments or a missing "data_type" by
		// treating them as "", which yields false.
		String sDataType = (args == null || args.get("data_type") == null) ? "" : args.get("data_type").toString();
		Log.d(TAG,String.format("isStationHandleRouteShouldBeDisplayed sDataType=%s", sDataType));

		//路線が登録されていない時だけ表示
		if(sDataType.equals("st")){

			bDisplay = true;
			String sRouteCd = common.getRouteCd(aParent, getArguments());
			Log.d(TAG,String.format("isStationHandleRouteShouldBeDisplayed sRouteCd=%s", sRouteCd));
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(aParent);
			String sRouteStr=preferences.getString("ROUTE","");
			Log.d(TAG,String.format("isStationHandleRouteShouldBeDisplayed load preferences ROUTE=%s", sRouteStr));

			// The ROUTE preference stores entries of the form "code|name#". For route code "11302"
			// and ROUTE "11302|Loop#", find succeeds and the button stays hidden.
			String sSearchFrom = sRouteCd + "\\|([^#]+)#";

			Matcher mLines = Pattern.compile(sSearchFrom).matcher(sRouteStr);

			if(mLines.find()){
				bDisplay = false;
			}
		}

		Log.d(TAG,String.format("isStationHandleRouteShouldBeDisplayed bDisplay=%s",bDisplay?"Y":"N"));

		return bDisplay;
	}

	/**
	 * 駅ハンドルの路線登録アニメーション表示
	 */
	public void toggleDisplayStationHandleRoute(){
		boolean bDisplay = isStationHandleRouteShouldBeDisplayed();
		Log.d(TAG,String.format("toggleDisplayStationHandleRoute bDisplay=%s",bDisplay?"Y":"N"));

		// The button may be missing if views have not been bound yet; then nothing is changed.
		if(fabStHandleRoute != null) {
			int iVisibility = fabStHandleRoute.getVisibility();
			Log.d(TAG,String.format("toggleDisplayStationHandleRoute iVisibility=%d",iVisibility));

			int wd = getResources().getDimensionPixelSize(R.dimen.st_handle_route_width);
			int ht = getResources().getDimensionPixelSize(R.dimen.st_handle_route_height);

			// Animation runs only on a change of state. Showing slides the button in from wd
			// pixels to the right, turns it from 180 to 0 degrees about its center, and fades it
			// in over 500 ms. Hiding plays the reverse.
			if (bDisplay) {
				if (iVisibility == View.INVISIBLE || iVisibility == View.GONE) {
					//表示処理
					Log.d(TAG,String.format("toggleDisplayStationHandleRoute animate go"));
					//平行移動
					Animation Anim = new TranslateAnimation(wd, 0, 0, 0);
					Anim.setDuration(500);//Duration=アニメーションにかける時間(ミリ秒)
					//フェードイン
					AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
					in.setDuration(500);//Duration=アニメーションにかける時間(ミリ秒)
					//回転
					RotateAnimation rotate = new RotateAnimation(180, 0, wd/2, ht/2);
					rotate.setDuration(500);
					AnimationSet animeSet = new AnimationSet(false);
					animeSet.addAnimation(in);
					animeSet.addAnimation(rotate);
					animeSet.addAnimation(Anim);//平行移動を合成
					// fabStHandleRouteにアニメーション設定
					fabStHandleRoute.startAnimation(animeSet);
					// Visibility is set right after the animation starts; the animation only draws
					// the transition toward this final state.
					fabStHandleRoute.setVisibility(View.VISIBLE);
				} else {
					Log.d(TAG,String.format("toggleDisplayStationHandleRoute keep visible"));
					fabStHandleRoute.setVisibility(View.VISIBLE);
				}
			} else {
				if (iVisibility == View.VISIBLE) {
					Log.d(TAG,String.format("toggleDisplayStationHandleRoute animate return"));
					//非表示処理
					//平行移動
					Animation Anim = new TranslateAnimation(0, wd, 0, 0);
					Anim.setDuration(500);//Duration=アニメーションにかける時間(ミリ秒)
					//フェードアウト
					AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
					out.setDuration(500);//Duration=アニメーションにかける時間(ミリ秒)
					//回転
					RotateAnimation rotate = new RotateAnimation(0, 180, wd/2, ht/2);
					rotate.setDuration(500);
					AnimationSet animeSet = new AnimationSet(false);
					animeSet.addAnimation(out);
					animeSet.addAnimation(rotate);
					animeSet.addAnimation(Anim);//平行移動を合成
					// fabStHandleRouteにアニメーション設定
					fabStHandleRoute.startAnimation(animeSet);
					// Hiding uses INVISIBLE rather than GONE, so the button keeps its space in the
					// layout.
					fabStHandleRoute.setVisibility(View.INVISIBLE);
				} else {
					Log.d(TAG,String.format("toggleDisplayStationHandleRoute keep invisible"));
					fabStHandleRoute.setVisibility(View.INVISIBLE);
				}
			}
		}else{
			Log.d(TAG,String.format("toggleDisplayStationHandleRoute fabStHandleRoute has gone"));
		}
	}
	/*////////////////////////////////////////////////////////////   インタフェース   ////////////////////////////////////////////////////////////////////////////////////////////////////*/

	/**
	 * 駅コンテンツ表示イベント
	 */
	public interface OpenStationContentFragmentListener {
		/**
		 * Receives this fragment's whole arguments Bundle.
		 */
		void openStationContentFragment(Bundle args);
	}
	/**
	 * バックスタックからフラグメントを削除するイベント
	 */
	public interface RemoveBackStackFragmentsListener {
		void removeBackStackFragments();
	}
	/**
	 * 経路追加イベント
	 */
	public interface AddRouteListener {
		/**
		 * This fragment always passes false for bReset.
		 */
		void addRoute(Route ro, boolean bReset);
	}
	/**
	 * レイアウトフローティング状態取得イベント
	 */
	public interface GetLayoutFloatStatusListener {
		/**
		 * The returned value is compared with 1: 1 or less selects the CardView layout, anything
		 * higher the plain LinearLayout.
		 */
		int getLayoutFloatStatus();
	}
	/**
	 * チュートリアル表示イベント
	 */
	public interface DisplayTutorialListener {
		/**
		 * Called from onResume with key "st_handle" and skip count 0 each time the handle is
		 * rendered.
		 */
		public abstract void displayTutorial(String key, int iSkipCount);
	}
}
