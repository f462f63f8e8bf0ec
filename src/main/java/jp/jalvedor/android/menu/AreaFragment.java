/*
 * Shows a selectable list of surfaces for the current country, built by matching a regex against
 * the FILES string in default SharedPreferences, with the regex keyed on the stored language. The
 * host activity must implement all five listener interfaces: onAttach casts the context to each
 * one and throws ClassCastException if any is missing, so the listener fields are set before any
 * other callback. onViewCreated runs initViews (title, country button, header check) and then
 * initAreaList, which fills the adapter and finally sets bListDone. Selections arrive through
 * onSelectList, which waits 0.5 s on a Timer, posts to the main-thread Handler and then notifies
 * the activity. onPause and clearTimer cancel any selection still waiting.
 */
package jp.jalvedor.android.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonListAdapter;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.MeasuredListView;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * Railmap
 * 会社一覧リスト
 * 
 */
public class AreaFragment extends Fragment implements View.OnClickListener {
	static final String TAG = "AreaFragment";

	/**
	 * Receives the resolved surface name and the area tag string; setToolBarTitle is the caller in
	 * this class.
	 */
	public interface SetToolBarTitleListener {
		void setToolBarTitle(String surfaceName, String area);
	}
	private SetToolBarTitleListener mSetToolBarTitleListener;
	/**
	 * Invoked from onClick with a null country code and an empty map.
	 */
	public interface OpenCountryFragmentListener {
		void openCountryFragment(String countryCd, HashMap<String, String> hmPref);
	}
	private OpenCountryFragmentListener mOpenCountryFragmentListener;
	public interface LoadSurfaceListListener {
		// 会社路線リスト取得
		void loadSurfaceList(String photoCredit);
	}
	private LoadSurfaceListListener mLoadSurfaceListListener;
	/**
	 * Receives the list position once the 0.5 s delay in onSelectList has passed, delivered
	 * through hdSelect.
	 */
	public interface OnSelectSurfaceListListener {
		// 会社路線リスト選択
		void onSelectSurfaceList(int selectedIndex);
	}
	private OnSelectSurfaceListListener mOnSelectSurfaceListListener;
	/**
	 * Invoked from onResume with the screen key "area" and index 0.
	 */
	public interface DisplayTutorialListener {
		void displayTutorial(String screen, int idx);
	}
	private DisplayTutorialListener mDisplayTutorialListener;

	// インスタンス 
	public MainActivity aParent; 
	ConnectivityManager cm; 
	
	// ビュー 
	private View root; 
	/**
	 * onClick identifies this button by reference equality with this field.
	 */
	public Button btCountryChange;
	private TextView tvAreaTitle;
	private MeasuredListView lvArea;
	private CommonSurface common;

	// リスト初期化完了フラグ
	private boolean bListDone;
	
	// Adapterオブジェクト 
	private CommonListAdapter saArea;

	// Timerオブジェクト http通信 
	private Timer tmSelect = null; 
	// Handlerオブジェクト http通信 
	private Handler hdSelect = new Handler(); 

	/** 
	 * アクティビティ結びつける
	 */ 
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The MainActivity cast above throws ClassCastException for any other host before the
		// listener checks run.
		Log.d(TAG, "onAttach");

		// アクティビティ
		aParent = (MainActivity) context;

		// 共通処理
		common = new CommonSurface(context);

		// ツールバーイベント登録
		if (context instanceof SetToolBarTitleListener) {
			// Each check fails at attach time, so later callbacks call these listeners without
			// null checks.
			mSetToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }

		// 国選択画面表示リスナ登録
		if (context instanceof OpenCountryFragmentListener) {
			mOpenCountryFragmentListener = (OpenCountryFragmentListener) context;
        } else {
            throw new ClassCastException("context が OpenCountryFragmentListener を実装していません.");
        }

		// 会社路線リスト取得リスナ登録
		if (context instanceof LoadSurfaceListListener) {
			mLoadSurfaceListListener = (LoadSurfaceListListener) context;
        } else {
            throw new ClassCastException("context が LoadSurfaceListListener を実装していません.");
        }

		// 会社路線リスト選択リスナー登録
		if (context instanceof OnSelectSurfaceListListener) {
			mOnSelectSurfaceListListener = (OnSelectSurfaceListListener) context;
        } else {
            throw new ClassCastException("context が OnSelectSurfaceListListener を実装していません.");
        }

		// チュートリアル表示リスナー登録
		if (context instanceof DisplayTutorialListener) {
			mDisplayTutorialListener = (DisplayTutorialListener) context;
        } else {
            throw new ClassCastException("context が DisplayTutorialListener を実装していません.");
        }

	} 

	/** 
	 * オブジェクト初期化 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The instance is retained across configuration changes; onAttach runs again for the new
		// activity and refreshes aParent and common. Because onCreate runs after onAttach, aParent
		// is already set when cm is fetched.
		Log.d(TAG, "onCreate");

		// フラグメントのインスタンスを保持
		setRetainInstance(true);

		// ConnectivityManagerインターフェースインスタンス取得
        cm = (ConnectivityManager)aParent.getSystemService(Context.CONNECTIVITY_SERVICE);

	} 

	/**
	 * 画面構築完了
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.d(TAG, "onActivityCreated");

	}

	/** 
	 * 画面構築 
	 */
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		
		Log.d(TAG, "onCreateView");
		
        // レイアウトを指定  
        root = inflater.inflate(R.layout.fr_area,container,false); 
        
		return root; 
	}
	
	/** 
	 * ビュー構築 
	 */
	@Override 
	public void onViewCreated(View view, Bundle savedInstanceState) { 

		Log.d(TAG, "onViewCreated");
		
		super.onViewCreated(view, savedInstanceState);

		// initViews must run first, because initAreaList uses lvArea, which initViews looks up
		// from root.
		initViews();
		
		initAreaList();
		
	}
	
	/**
	 * フラグメントの表示
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		// Runs on every resume, not only on the first display.
		mDisplayTutorialListener.displayTutorial("area", 0);

	}

	/** 
	 * アクティビティ画面生成処理 
	 * ActivityのonStart処理終了後、onStopまたはonResume同様 
	 * 永続的に実行される 
	 * Googleアナリティクス 
	 */
	@Override 
	public void onStart() { 
		super.onStart(); 
		
		Log.d(TAG, "onStart");
		
		// Google Analytics (通常のActivityと同様のタイミング)
		if(getResources().getBoolean(R.bool.func_ga)){
			// Runs only when the func_ga flag resource is true; a screen-view hit named after this
			// class is sent each time the fragment starts.
			String gaPropertyId = getResources().getString(R.string.ga_property_id);
			Tracker t = ((App) getActivity().getApplication())
					.getTracker(
					App.TrackerName.APP_TRACKER, 
					gaPropertyId);
			t.enableAdvertisingIdCollection(true);
			t.setScreenName(this.getClass().getSimpleName());

				// Google Analytics イベント送信
			t.send(new HitBuilders
				.AppViewBuilder().build()
			);
				
		}// end if 
		
	}
	
	/**
	 * フラグメントの休止
	 */
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		// Cancelling here drops a selection still waiting on its 0.5 s timer.
		super.onPause();
		
		// Handlerインスタンス クリア
		clearTimer();
}

	/**
	 * メモリ不足 
	 */
	@Override
	public void onLowMemory(){
		Log.d(TAG, "onLowMemory");
		super.onLowMemory(); 
	}
	
	/**
	 * アプリ終了
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		
	}
	
	/** 
	 * 画面回転など 
	 */  
	@Override 
	public void onSaveInstanceState(Bundle outState){ 
		
		Log.d(TAG, "onSaveInstanceState");
		
		super.onSaveInstanceState(outState); 
	} 

	/** 
	 * クリックイベント 
	 * View.OnClickListener()継承 
	 */ 
	@Override 
	public void onClick(View view) { 
		// 他の画面に移動 
		// 国変更ボタン
		if (view == btCountryChange) {
			Log.d(TAG, "onClick btCountryChange");
			mOpenCountryFragmentListener.openCountryFragment(null, new HashMap<String,String>());
			return;
		}
	} 

	/**
	 * View初期化
	 */
	private void initViews() {

		Log.d(TAG, "initViews");
		
		// レイアウトの初期化
		tvAreaTitle = root.findViewById(R.id.area_title); 
		btCountryChange = root.findViewById(R.id.bt_country_change);
		lvArea = root.findViewById(R.id.area_list);

		// 国変更ボタン初期化
		if (getResources().getString(R.string.country_cd).length()==0) {
			// Shown and clickable only when the country_cd resource is empty; otherwise the button
			// is GONE and gets no click listener.
			btCountryChange.setVisibility(View.VISIBLE);
	    	btCountryChange.setOnClickListener(this);
		} else {
			btCountryChange.setVisibility(View.GONE);
		}

		// タイトル設定
		setToolBarTitle();

		// リスト見出し設定
		initAreaHeaderView();
	}
	
	/**
	 * タイトル設定
	 */
	public void setToolBarTitle() {
		Log.d(TAG, "setToolBarTitle");

    	// preferenceから読込
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(aParent);
    	// TMP_FC is 0 when the key is absent, and CommonSurface maps it to a surface name.
    	int TMP_FC = preferences.getInt("TMP_FC", 0);
		Log.d(TAG, String.format("setToolBarTitle load preference TMP_FC=%d",
			TMP_FC));

		// サーフェス名選択
		String surfaceName = common.getSurfaceName(TMP_FC);
		// getSurfaceName must not return null here, because length() is called on its result; an
		// empty name falls back to the short app name.
		if (surfaceName.length()==0) {
			surfaceName = getResources().getString(R.string.app_name_short);
		}
		// 取材先選択
		String area = getResources().getString(R.string.fr_area_tag);
		// ツールバーのサーフェス名と取材地を設定
		mSetToolBarTitleListener.setToolBarTitle(surfaceName, area);

	}

	/**
	 * リスト見出し設定
	 */
	private void initAreaHeaderView() {
		// When no current country info exists, the back stack is popped, but onViewCreated still
		// goes on to call initAreaList afterwards.
		Log.d(TAG, String.format("initAreaHeaderView"));
		
		// 現在の国情報を参照
		if (common.getCurrentCountryInfo()==null) {
			// 見つからない場合は前画面に戻る
			getFragmentManager().popBackStack();
			return;
		}

	}

	/**
	 * 会社リスト初期化処理
	 */
	private void initAreaList() {
		// bListDone stays false while rows are added, so onSelectList ignores taps until the loop
		// and notifyDataSetChanged finish.
		Log.d(TAG, String.format("initAreaList"));
		
	    // リスト初期化完了フラグ(falseを設定)
	    bListDone = false;

		// Adapterオブジェクト 
		saArea = new CommonListAdapter(aParent, "area");

    	// 会社リストと選択インデックス管理
		lvArea.setAdapter(saArea);
		
    	// preferenceから読込
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(aParent);
    	// Both strings default to empty; an empty FILES yields no matches and an empty list.
    	String FILES = preferences.getString("FILES", "");
    	String DOWNLOADS = preferences.getString("DOWNLOADS", "");
    	String surfaceLang = preferences.getString("lang", "en");
    	// LA is read here only for the log line below.
    	String LA = preferences.getString("lang_a", getResources().getString(R.string.def_lang_cd));
    	// FC is the code of the surface currently selected, or 0 when unset.
    	int FC = preferences.getInt("FC", 0);
		Log.d(TAG, String.format("initAreaList load preference FILES=%s DOWNLOADS=%s LC=%s LA=%s FC=%d",
			FILES, DOWNLOADS, surfaceLang, LA, FC));

    	// 取得済データファイル一覧を取得 common.getDataFilesStr()
    	String DATAFILES = common.getDataFilesStr();

		// ファイル一覧抽出正規表現パターンの生成
		// 会社CD  _  バージョン 
		String sPattern = "([0-9]+)"+surfaceLang+"_([0-9]+)(\\.("+getResources().getString(R.string.surface_ext)+"))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)#";
		// Each entry has this layout: a numeric code, the language, an underscore, a version, an
		// optional dot plus surface_ext, then five pipe-separated fields and a closing '#'. With
		// lang "en", the entry "12en_3|Name|Text|1|2|3#" gives group 1 "12", group 2 "3", group 4
		// null, group 5 "Name" and group 6 "Text". Groups 7 to 9 must be digits for the entry to
		// match, but they are not read.
		Pattern pt = Pattern.compile(sPattern);
		Log.d(TAG, String.format("setSurfaceList sPattern=%s",
			sPattern));
		// ファイル一覧抽出文字列検索
		Matcher m = pt.matcher(FILES);

		// 会社マスタインデックス
		int idx = 0;
		// アップデートカウント
		int iUpdate = 0;

		// 会社情報の取得
        while(m.find()) {

			// Each match is added exactly once, so idx equals this row's adapter position, and the
			// row code becomes "surface_"+idx.
			HashMap<String, String> areaMap = new HashMap<String, String>();
			// 会社ID
			String surface_cd = m.group(1);
			// バージョン
			String surface_version = m.group(2);
			// ファイル種類
			String surface_ext = m.group(4);
			// 会社名ローカル
			String surface_name = m.group(5);
			// 説明
			String surface_summary = m.group(6);
			Log.d(TAG, String.format("initAreaList position=%d surface_cd=%s surface_name=%s surface_summary=%s surface_version=%s",
				idx, surface_cd, surface_name, surface_summary, surface_version));

			// ダウンロードステータスの処理
			String pt2_str = surface_cd + surfaceLang + "_([0-9]+)";
			// Matches the code and language followed by any version anywhere in DOWNLOADS; a hit
			// only increments iUpdate.
			Pattern pt2 = Pattern.compile(pt2_str);
			Log.d(TAG, String.format("initAreaList pt2_str=%s",
				pt2_str));
			// ファイル一覧抽出文字列検索
			Matcher m2 = pt2.matcher(DOWNLOADS);
			if (m2.find()) {
				Log.d(TAG, String.format("initAreaList existing in downloads str"));
				// アップデートカウント
				iUpdate++;
			}
			// Every row starts as an unselected radio item with an empty icon and update "0"; the
			// data-file check below may set the icon.
			areaMap.put("type", "radio");
			areaMap.put("icon", "");
			areaMap.put("code", "surface_"+idx);
			areaMap.put("label", surface_name);
			areaMap.put("summary", surface_summary);
			areaMap.put("update", "0");
			areaMap.put("class", "unselected");
			
			// データファイル存在確認
            String sExtPattern = (surface_ext != null) ? "\\."+surface_ext : "(\\.("+getResources().getString(R.string.surface_ext)+"))?";
            // For code 12, lang "en", version 3 and extension group null, the pattern is 12en_3,
            // then the optional extension group, then '#'.
            String sPattern2 = surface_cd+surfaceLang+"_"+surface_version+sExtPattern+"#";
    		// The exact version and extension (for an entry without one, any surface_ext or none)
    		// must appear in DATAFILES followed by "#". Otherwise the row gets the download icon.
    		Pattern pt2_2 = Pattern.compile(sPattern2);
    		Log.d(TAG, String.format("initAreaList pt2_str=%s",
    			sPattern2));
    		// ファイル一覧抽出文字列検索
    		Matcher m2_2 = pt2_2.matcher(DATAFILES);
    		// 一致する
    		if (m2_2.find()) {
    			// ファイルが存在する場合、表示
    			Log.d(TAG, String.format("initAreaList existing in data files"));
    		} else {
    			// ファイルが存在しない場合、ダウンロードアイコンを表示
    			areaMap.put("icon", "ic_app_list_download");
    		}
			
			// Adapterにデータをセット
			saArea.addItem(areaMap);

			// 選択インデックス確認
			if (surface_cd.equals(Integer.toString(FC))) {
				// インデックスを設定
				saArea.setSelectedIndex(idx);
				// FC is compared as decimal text: a stored FC of 12 selects the row whose code is
				// "12".
				Log.d(TAG, String.format("initAreaList surface_cd is equal to current surface selected position=%d",
					idx));
			}
			// インデックスを増やす
			idx++;
        }
		// The adapter is refreshed after all rows are added; only then does bListDone let
		// onSelectList proceed.
		Log.d(TAG, String.format("initAreaList iUpdate=%d",
			iUpdate));

		// リスト更新を通知
    	saArea.notifyDataSetChanged();

	    // リスト初期化完了フラグ(trueを設定)
	    bListDone = true;

	}
	
	/**
	 * 会社一覧選択
	 */
	public void onSelectList(int selectedIndex, String tag) {
		// Each call cancels any pending timer and schedules a new one, so only the last tap within
		// 0.5 s reaches the listener; tag is only logged.
		Log.d(TAG, String.format("onSelectList selectedIndex=%d tag=%s",
			selectedIndex, tag));
		
		// 表示完了のチェック
		if (!bListDone) {
	    		// 処理終了
			Log.d(TAG, String.format("onSelectList setting to the area list is not finished"));
			return;
		}

		// Copied into a final local so the anonymous Runnable can capture it.
		final int position = selectedIndex; 
			
		// Handler使用 (メインスレッドで処理した方がよいため)
        clearTimer();
        // Timer(true) runs its thread as a daemon. The task only posts to hdSelect, so the
        // listener runs on the thread that constructed the fragment's Handler.
        tmSelect = new Timer(true);
        tmSelect.schedule(new TimerTask(){ 
        	@Override public void run() { 
        		hdSelect.post(new Runnable(){ 
        			public void run() { 
        				 // Clearing here drops the spent Timer, so a later onPause or tap has
        				 // nothing to cancel.
        				 Log.d(TAG, "onSelectList http timer 0.5s past");
	        				// Handler クリア
	        				clearTimer();
	
	        				// 会社路線選択リスナー呼び出し
		        			mOnSelectSurfaceListListener.onSelectSurfaceList(position);
	        			}
        		});
        	}
			// 0.5秒後
        }, 500);
	}// end function 
	
	/**
	 * Handler クリア
	 */ 
	private void clearTimer() { 
		// Timer クリア
		if(tmSelect!=null){
			// cancel stops the Timer thread and its scheduled task, purge removes cancelled tasks,
			// and nulling the field marks that nothing is pending. The null check makes repeated
			// calls harmless.
			Log.d(TAG, "clearTimer clear http timer");
			tmSelect.cancel(); 
			// 不要の場合は削除（メモリ負荷削減）
			tmSelect.purge(); 
			tmSelect = null; 
		}
	}// end function 

}
