/*
 * Shows a station's timetable web page in a WebView. When its view is first created with a
 * "dataset" argument, it asks the host activity to fetch a JSON list and loads the first entry's
 * "url" into the WebView. A 10-second timer replaces the WebView with a retry panel if no reply
 * arrives first. tmUrl is shared by the timeout and the reply handler: whichever runs first
 * cancels it and sets it to null, and the other then does nothing. The host must implement the
 * three listener interfaces, which onAttach checks, and it is told to show or hide its loading
 * dialog as pages start and finish.
 */
package jp.jalvedor.android.timetable;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * 時刻表を表示する
 */
public class TimetableFragment extends Fragment {

	static final String TAG="TimetableFragment";
	
	private View root;
	
    public MainActivity aParent;
	private CommonSurface common;
	private CommonAd commonAd;

	public LinearLayout llTimetableOuter;
	public WebView wvTimetable;
	public FrameLayout flTimetableOverlay;
	public TextView tvMesNotFound;
	public Button btNotFoundRetry;
	
    private ToggleDisplayLoadingDialogLister mToggleDisplayLoadingDialogLister; 
    private LoadHttpJsonListener mLoadHttpJsonListener; 
    private ToastListener mToastListener; 

    /**
     * Non-null only while a request is waiting for its reply or its timeout.
     */
    Timer tmUrl=null;
    /**
     * Bound to the looper of the thread that creates the fragment; the timer posts its timeout
     * work through it so the views are touched on that thread.
     */
    Handler hdUrl = new Handler();

	/**
	 * コンストラクタ
	 */
	public TimetableFragment() {}

    /**
     * 停車駅Hostがこのフラグメントを抱えるactivityに対してイベントを通知するために使用するインタフェース
     */
    public interface ToggleDisplayLoadingDialogLister {
        /** 
         * hostのプログレスダイアログを表示する
         */
        public void toggleDisplayLoadingDialog(boolean bDisplay);
    }
	
    /**
     * 停車駅Hostがこのフラグメントを抱えるactivityに対してイベントを通知するために使用するインタフェース
     * (PHPを呼び出して結果を受け取る)
     */
    public interface LoadHttpJsonListener {
        /** 
         * hostのPHPを呼び出す
         */
        public void loadHttpJson(Bundle args);
    }
	
    /**
     * 停車駅Hostがこのフラグメントを抱えるactivityに対してイベントを通知するために使用するインタフェース
     * (Toastを表示する)
     */
    public interface ToastListener {
        /** 
         * hostのToastを使う
         */
        public void toast(String mes);
    }
    
	/**
	 * The cast to MainActivity comes first, so a host of another class fails there with
	 * ClassCastException before any listener check runs.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
        Log.d(TAG, "onAttach");
        
		// Activity(MainActivity)の取得
        aParent = (MainActivity) context;
        
        // 共通処理オブジェクトの生成
        common = new CommonSurface(context);
        
        if (context instanceof ToggleDisplayLoadingDialogLister) {
        	mToggleDisplayLoadingDialogLister = (ToggleDisplayLoadingDialogLister) context;
        } else {
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
        }
        
        if (context instanceof LoadHttpJsonListener) {
        	mLoadHttpJsonListener = (LoadHttpJsonListener) context;
        } else {
            throw new ClassCastException("context が LoadHttpJsonListener を実装していません.");
        }
        
        if (context instanceof ToastListener) {
        	mToastListener = (ToastListener) context;
        } else {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }
        
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Because the instance is retained, its fields survive activity recreation, and onAttach
		// binds the listeners to the new activity again.
		super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        
        // 保持を指定
        setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        
        root = inflater.inflate(R.layout.fr_timetable, container, false);
        return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		
        // 画面Viewの初期化
        initViews();
        
		// A fresh creation fetches the URL; a recreation restores the WebView's history instead of
		// fetching again.
		if (savedInstanceState == null) {
	        if (getArguments() != null && getArguments().containsKey("dataset")) {
	        	
	        	// 時刻表URLリスト読み込み処理呼び出し
	        	loadTimetableUrl();
            }
		} else {
			
			// WebViewを切断前の状態に復元
			wvTimetable.restoreState(savedInstanceState);
		}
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
        
        // Google Analytics
        if (getResources().getBoolean(R.bool.func_ga)) {
	        Tracker t = ((App)getActivity().getApplication()).getTracker(
	                App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
	        t.enableAdvertisingIdCollection(true);
	        t.setScreenName(getClass().getSimpleName());
	        t.send(new HitBuilders.AppViewBuilder().build());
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
	
    // <ActivityとFragmentのメモリ保持処理>
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        
		// WebViewの状態を退避
		wvTimetable.saveState(outState);
    }
    
    // </ActivityとFragmentのメモリ保持処理>
    
    /**
     * 画面Viewの設定を行う
     */
    private void initViews() {
    	Log.d(TAG, String.format("initViews"));
        
        llTimetableOuter = (LinearLayout)root.findViewById(R.id.timetable_outer);
    	wvTimetable = (WebView)root.findViewById(R.id.timetable);
    	flTimetableOverlay = (FrameLayout)root.findViewById(R.id.timetable_overlay);
    	
		// Webページに対する処理と設定を行う
		WebSettings webSettings = wvTimetable.getSettings();
		// JavaScript and DOM storage are turned on for the loaded timetable page.
		webSettings.setJavaScriptEnabled(true);
        
		
		// HTML5の機能を有効にする
    	webSettings.setDomStorageEnabled(true);
        
		// Setting a client keeps links followed inside this WebView and lets page start and finish
		// drive the host's loading dialog.
		wvTimetable.setWebViewClient(new WebViewClient() {

			String className = "wvWeb";
			
			/**
			 * ページ読み込み開始時の処理
			 * <ol>
			 * <li>ローディングのダイアログを開き直す
			 * </ol>
      		 * @param	view WebView
      		 * @param	url URL String
      		 * @param	favicon favicon
			 */
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	Log.d(TAG, String.format("%s onPageStarted url=%s",className,url));
		    	
		    	super.onPageStarted(view, url, favicon);

		    	// ローディングダイアログを一旦閉じ
	    		mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);
	    		// ローディングダイアログを開き
	    		mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);
	        	
		    }
		    
			/**
			 * ページ表示完了後の処理
			 * <ol>
			 * <li>ローディングのダイアログを閉じる
			 * </ol>
      		 * @param	view WebView
      		 * @param	url URL String
			 */
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	Log.d(TAG, String.format("%s onPageFinished url=%s",className,url));
		    	
				super.onPageFinished(view, url);
				
	    		// ローディングダイアログを閉じる
	    		mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);
		    }
		});
		
        // WebViewの表示を非表示状態にする
        toggleDisplayWebView(false);
		
	}

	/** WebViewを表示する
	 * @param bDisplay true:表示する false:表示しない
	 * <p>
	 * WebViewを覆うオーバーレイの表示・非表示を切り替える。
	 * </p>
	 */
	public void toggleDisplayWebView(boolean bDisplay){
    	Log.d(TAG, String.format("toggleDisplayWebView bDisplay=%s",bDisplay?"Y":"N"));
    	
    	// Showing the WebView means hiding the overlay that covers it, and hiding it means showing
    	// the overlay.
    	if (bDisplay) {
	    	flTimetableOverlay.setVisibility(View.INVISIBLE);
    	} else {
	    	flTimetableOverlay.setVisibility(View.VISIBLE);
    	}
	}

    /**
     * 時刻表URLの読み込み処理を行う
     */
	public void loadTimetableUrl() {
    	Log.d(TAG, String.format("loadTimetableUrl"));
		
		// When this country function is off, nothing is fetched and the overlay stays in place.
		if (common.getCountryFunction("ex_service_ekispert")) {
			try{
				// A retry panel left by an earlier failure is found by its id and removed, so a
				// retry leaves only one panel. Any exception here is ignored.
				View v = (View)llTimetableOuter.findViewById(R.id.not_found_retry);
				if(v != null){
					llTimetableOuter.removeView(v);
				}
				wvTimetable.setVisibility(View.VISIBLE);
			}catch(Exception e){
				
			}
	        
	    	// 画面からのパラメータ取得
	        HashMap<String,String>cs;
	        // Without current country info the fragment leaves by popping the back stack.
	        if ((cs = common.getCurrentCountryInfo()) == null) {
	        	
				getFragmentManager().popBackStack();
	        	return;
	        }
	    	String selCountryCd = cs.get("country_cd");
	    	String stationCd = getArguments().getString("station_cd");

	    	Log.d(TAG, String.format("loadTimetableUrl station_cd=%s",stationCd));
	    	
            // 共有パラメータの取得
	    	String selLangCd=
	    			PreferenceManager.getDefaultSharedPreferences(aParent).getString("lang", getResources().getString(R.string.def_lang_cd));
	    	
            // dataset and script select the server request; exsv, sc, cc and lc are its
            // parameters.
            Bundle baParm = new Bundle();
            baParm.putString("dataset","timetableUrlByStation");
            baParm.putString("script","ex_timetable.php");
            // 引数の設定
    		baParm.putString("exsv", "ekispert");
    		baParm.putString("sc", stationCd);
    		baParm.putString("cc", selCountryCd);
    		baParm.putString("lc", selLangCd);
    		
			
			// The timer is a daemon. After 10000 ms its task posts the failure handling to hdUrl,
			// unless loadTimetableUrlOnLoad has cancelled the timer first.
			tmUrl = new Timer(true);
			tmUrl.schedule(new TimerTask() { public void run() { hdUrl.post(new Runnable() { public void run() {
				Log.d(TAG, "loadTimetableUrl http timer 10s past");
				// Cancelling and setting tmUrl to null marks the request as timed out, so a reply
				// that comes later is dropped by loadTimetableUrlOnLoad.
				if(tmUrl != null){
					tmUrl.cancel(); tmUrl = null;
				}
				// PHP側の呼び出しに10秒たっても返事がなければ、エラー処理
				loadTimetableUrlFailure("timetableUrlByStation");
			}});}}, 10000);
			Log.d(TAG, "loadTimetableUrl http timer start");
			
	        // The request is sent only after the timer is set, so even an immediate reply finds
	        // tmUrl non-null.
	        mLoadHttpJsonListener.loadHttpJson(baParm);
			
			
		}
	
	}
	
    /**
     * 時刻表URLの読み込み処理(エラー：接続失敗)を行う
     * @param dataset
     */
	public void loadTimetableUrlFailure(String dataset) {
    	Log.d(TAG, String.format("loadTimetableUrlFailure dataset=%s",dataset));
    	
    	
    	// レイアウト調整
		try{
			// The WebView is collapsed and a centred retry panel is appended to the outer layout.
			// Any exception is ignored, so a failure here leaves the layout as it is.
			wvTimetable.setVisibility(View.GONE);
			View child = aParent.getLayoutInflater().inflate(R.layout.not_found_retry, null);
			llTimetableOuter.setGravity(Gravity.CENTER_VERTICAL);
			llTimetableOuter.addView(child);
			
			tvMesNotFound = (TextView) llTimetableOuter.findViewById(R.id.mes_failure);
			btNotFoundRetry = (Button) llTimetableOuter.findViewById(R.id.bt_failure_retry);
			btNotFoundRetry.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// PHP側の呼び出しリトライ
					loadTimetableUrl();
				}
			});
			
		}catch(Exception e){
		}
	}
	
	/**
	 * PHP から時刻表Webページ乗換案内JSONを受け取った場合の処理
	 * @param datApiJson
	 * @param dataset
	 */
	public void loadTimetableUrlOnLoad(ArrayList<HashMap<String,String>>datApiJson,String dataset){
    	Log.d(TAG, String.format("loadTimetableUrlOnLoad dataset=%s",dataset));

    	// A reply is used only while its timer is still pending. If the timeout has already fired,
    	// the reply is only logged.
    	if(tmUrl != null){
			Log.d(TAG, "loadTimetableUrlOnLoad http timer cancel");
			tmUrl.cancel();
	    	// purge drops the cancelled task from the timer's queue.
	    	tmUrl.purge();
	    	tmUrl = null;
	    	
	        // Only the first entry's "url" is used. An empty list or an empty url, for example
	        // [{url:""}], falls through to the no-results panel.
	        if (datApiJson.size() > 0) {
	    		String url = datApiJson.get(0).get("url").toString();
	    		Log.d(TAG, String.format("loadTimetableUrlOnLoad url=%s",url));
	        	if (url.length()>0) {
	    			// 結果URLをWebViewに設定
	        		wvTimetable.loadUrl(url);
	        		return;
	        	}
	        } 
	        
	    	// レイアウト調整
			wvTimetable.setVisibility(View.GONE);
			// As in the failure path, the WebView is collapsed and a centred panel is appended,
			// here the no-results layout.
			View child = aParent.getLayoutInflater().inflate(R.layout.no_results, null);
			llTimetableOuter.setGravity(Gravity.CENTER_VERTICAL);
			llTimetableOuter.addView(child);

		}else{
	    	Log.d(TAG, "loadTimetableUrlOnLoad http timer has gone");
		}

	}


}
