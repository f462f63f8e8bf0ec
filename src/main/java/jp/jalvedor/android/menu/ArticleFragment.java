/*
 * Displays the web page named by the "url" argument in a WebView, while the host activity supplies
 * a loading dialog, the toolbar title, station info and a link filter through four listener
 * interfaces checked in onAttach. loadWebView checks connectivity first. Each page start shows the
 * loading dialog and arms a 15 s Timer; if that Timer expires while the fragment is resumed, a
 * retry dialog appears, and onPageFinished cancels the Timer. Link taps go to the firewall
 * listener, and when it returns false they go to an external ACTION_VIEW activity. A non-empty
 * "stationCd" argument reveals a button that opens station info, and a "pubDate" argument is saved
 * after each page finishes.
 */
package jp.jalvedor.android.menu;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * Railmap
 * 記事表示
 * 
 */
public class ArticleFragment extends Fragment {
	static final String TAG = "ArticleFragment";

	/**
	 * Invoked with the stationCd argument and the screen key "stationInfoByArticleStation" when
	 * the railmap button is tapped.
	 */
	public interface LoadStationInfoListener {
		public void loadStationInfoByStation(String stationCd, String viewScreen);
	}
	private LoadStationInfoListener mLoadStationInfoListener;
	/**
	 * A false return makes shouldOverrideUrlLoading start an external viewer for the link; true
	 * means no activity is started here.
	 */
	public interface OpenBottomSheetFirewallListener {
		public boolean openBottomSheetFirewall(String currentScreen, Uri uri);
	}
	private OpenBottomSheetFirewallListener mOpenBottomSheetFirewallListener;
	public interface SetToolBarTitleListener {
		public void setToolBarTitle(String title, String screen);
	}
	private SetToolBarTitleListener mSetToolBarTitleListener;
	/**
	 * Each page start calls this with false and then true; onPageFinished calls it with false.
	 */
	public interface ToggleDisplayLoadingDialogLister {
		public void toggleDisplayLoadingDialog(boolean bDisplay);
	}
	private ToggleDisplayLoadingDialogLister mToggleDisplayLoadingDialogLister;

	// インスタンス 
	public MainActivity aParent; 
	ConnectivityManager cm; 
	
	// ビュー 
	private View root; 
	public LinearLayout llWebOuter;
	public WebView wvWeb;
	public LinearLayout llActionOuter;
	public Button btActionViewRailmap;
	private CommonSurface common;

	private String sTag;
	/**
	 * Read from the "url" argument in initViews and loaded by every loadWebView call, including
	 * retries.
	 */
	private String sURL;

	// Timerオブジェクト http通信 
	Timer tmUrl = null; 
	// Handlerオブジェクト http通信 
	Handler hdUrl = new Handler(); 
	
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

		// 読込中ダイアログ表示リスナ登録
		if (context instanceof ToggleDisplayLoadingDialogLister) {
			// Each check fails at attach time, so WebView callbacks and click handlers call these
			// listeners without null checks.
			mToggleDisplayLoadingDialogLister = (ToggleDisplayLoadingDialogLister) context;
        } else {
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
        }

		// ツールバーイベント登録
		if (context instanceof SetToolBarTitleListener) {
			mSetToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }

		// 駅情報表示リスナー登録
		if (context instanceof LoadStationInfoListener) {
			mLoadStationInfoListener = (LoadStationInfoListener) context;
        } else {
            throw new ClassCastException("activity が LoadStationInfoListener を実装していません.");
        }

		// Bottom Sheetファイヤーウォール
		if (context instanceof OpenBottomSheetFirewallListener) {
			mOpenBottomSheetFirewallListener = (OpenBottomSheetFirewallListener) context;
        } else {
            throw new ClassCastException("context が OpenBottomSheetFirewallListener を実装していません.");
        }

	} 

	/** 
	 * オブジェクト初期化 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onCreate follows onAttach, so aParent is already set when getSystemService is called
		// below.
		Log.d(TAG, "onCreate");
		
        // ConnectivityManagerインターフェースインスタンス取得
        cm = (ConnectivityManager)aParent.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		// フラグメントのインスタンスを保持
		setRetainInstance(true);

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
        root = inflater.inflate(R.layout.fr_article,container,false); 
        
		return root; 
	}
	
	/** 
	 * ビュー構築 
	 */
	@Override 
	public void onViewCreated(View view, Bundle savedInstanceState) { 

		Log.d(TAG, "onViewCreated");
		
		super.onViewCreated(view, savedInstanceState);

		// initViews must come before the restore below, because it looks up wvWeb and installs its
		// WebViewClient and settings.
		initViews();

	    // A fresh view loads sURL. A restored view replays the WebView state saved in
	    // onSaveInstanceState, or loads again when no page had loaded.
	    if (savedInstanceState == null) {
	    	// 新規作成
	    	loadWebView();
        } else if (wvWeb.restoreState(savedInstanceState) == null) {
        	// 復元するページなし
        	loadWebView();
        }

	}
	
	/**
	 * フラグメントの表示
	 */
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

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
			// Runs only when the func_ga flag resource is true; one screen-view hit named after
			// this class is sent per start.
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
		// Cancels a pending 15 s timeout so it cannot fire while the fragment is paused.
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
	public void onSaveInstanceState(Bundle savedInstanceState){ 
		
		// The WebView state is written into the same bundle that onViewCreated later hands to
		// restoreState.
		Log.d(TAG, "onSaveInstanceState");
		
		super.onSaveInstanceState(savedInstanceState); 
		
        // WebViewの状態を保存 
        wvWeb.saveState(savedInstanceState);

	} 

	/**
	 * View初期化
	 */
	private void initViews() {
		
		Log.d(TAG, String.format("initViews"));
		
		// レイアウトの初期化
		llWebOuter = root.findViewById(R.id.web_outer); 
		wvWeb = root.findViewById(R.id.web); 
		llActionOuter = root.findViewById(R.id.action_outer);
		// The steps below read getArguments(), so the fragment must be created with an arguments
		// Bundle; a missing "url" leaves sURL null.
		btActionViewRailmap = root.findViewById(R.id.action_view_railmap); 


		// 呼び出し元からURI取得
		sURL = this.getArguments().getString("url");
		
		Log.d(TAG, String.format("initViews title=%s sURL=%s",
			"", sURL));

		// ツールバーのタイトルとタグを設定
		String tag = getResources().getString(R.string.fr_article_tag);
		// The title is empty and only the article tag is passed; the page's own title never
		// reaches the toolbar.
		mSetToolBarTitleListener.setToolBarTitle("", tag);
		
		// webviewのjavascriptをtrueで有効化
		wvWeb.getSettings().setJavaScriptEnabled(true);
		// dom storageをtrueで有効化
		wvWeb.getSettings().setDomStorageEnabled(true);
		// Webページ読み込み時処理を登録
	    wvWeb.setWebViewClient(new WebViewClient(){
	        @Override
	        public void onPageStarted(WebView view, String url , Bitmap favicon){
	        	
	    		Log.d(TAG, String.format("wvWeb onPageStarted url=%s",
	    			url));
	    		
	            super.onPageStarted(view, url, favicon);
	            
	            // ローディング画面表示
				mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);
				// The false-then-true pair is sent on every page start, including each redirect
				// within one load.
				mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);

				// Handler クリア
	        	clearTimer();

				// Handler 開始
		        tmUrl = new Timer(true);
		        // Each page start re-arms a single 15 s timeout. It reaches the main thread
		        // through hdUrl unless onPageFinished, onPause, reloadWebView or another page
		        // start cancels it first.
		        tmUrl.schedule(new TimerTask(){
		        	@Override public void run() {
		        		hdUrl.post(new Runnable(){
		        			public void run() {
		
		        				Log.d(TAG, "wvWeb onPageStarted http timer 15s past");
		        				// Handler クリア
		        				clearTimer();
		        				// A page started after the user left offers no retry.
		        				if (!isResumed()) {
		        					return;
		        				}
		        				// ダイアログ表示
		        				String mes = getResources().getString(R.string.mes_load_page_failure);
		        				// Retry in the dialog calls loadWebView, which checks the network
		        				// again before reloading sURL.
		        				reloadWebView(mes);
								
		    	        	}
		        		});
		        	}
					// 15秒後
		        }, 15000);
		        Log.d(TAG, "wvWeb onPageStarted http timer start");
				
	        }// end function 
			// ページの読み込みが完了したら呼び出されます
			@Override
			public void onPageFinished(WebView view, String url) {
				// Cancels the timeout, hides the loading dialog and then runs loadPageOnLoad, in
				// that order.
				Log.d(TAG, String.format("wvWeb onPageFinished url=%s",
				url));
				super.onPageFinished(view, url);

				// Handler クリア
				clearTimer();

	            // ローディング画面非表示
				mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

				// ページ読込完了後処理
				loadPageOnLoad();
			}
	    	
	    // リンク遷移処理
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
				Log.d(TAG, String.format("wvWeb shouldOverrideUrlLoading url=%s",
					strUrl));
	        	try{
	    			// Every link is consumed by returning true, so the WebView never navigates on
	    			// its own. When the firewall listener returns false, the URL is handed to
	    			// another app; if no app can open it, ActivityNotFoundException is caught and
	    			// only printed.
	    			if (!mOpenBottomSheetFirewallListener.openBottomSheetFirewall("article", Uri.parse(strUrl))) {
		                view.getContext().startActivity(
		                new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
	    			}
	        	}catch(ActivityNotFoundException e){
	        		// 対応するアプリがインストールされていない場合
	        		e.printStackTrace();
	        	}
	        	return true;
	        }
	    });

		// Actionボタン非表示の初期化
		llActionOuter.setVisibility(View.GONE);
		
		// 駅CDが設定されている場合
		if (this.getArguments().containsKey("stationCd") && this.getArguments().getString("stationCd") != null && this.getArguments().getString("stationCd").length() > 0) {
			// 駅IDの取得
			final String sStationCd = this.getArguments().getString("stationCd");

			// The button appears only for a present, non-null, non-empty stationCd; the final copy
			// is captured by the click listener.
			Log.d(TAG, String.format("initViews sStationCd=%s",
				sStationCd));
			
			// ボタンアイコン設定
			btActionViewRailmap.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_confirm_train, 0, 0, 0);
			// 表示
			llActionOuter.setVisibility(View.VISIBLE);
			// ボタン
			btActionViewRailmap.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
		        	// 駅情報読み込み
		        	mLoadStationInfoListener.loadStationInfoByStation(sStationCd, "stationInfoByArticleStation");
		        }
		    });
		}// end if
		
	}// end function
	
	/**
	 * webview読み込み
	 */
	private void loadWebView() {

		// getConnectNetwork judges the active NetworkInfo. When it returns false, the retry dialog
		// is shown and nothing is loaded, so no timeout is armed.
		Log.d(TAG, String.format("loadURL"));

		// ネットワーク接続チェック
		if (!common.getConnectNetwork(cm.getActiveNetworkInfo())) {
			
			// 接続できません
			String mes = getResources().getString(R.string.mes_load_page_failure);
			reloadWebView(mes);
			
			// 処理を抜ける
			return;
		}// end if

		// 関連情報のURLを読み込む
		wvWeb.loadUrl(sURL);

		return;
	}// end function
	
	/**
	 * webview再読み込み
	 */
	private void reloadWebView(String mes) {

		// Cancels any pending timeout first, so that same timer cannot raise a second dialog. The
		// dialog cannot be cancelled, which leaves Retry as its only exit, and Retry loops through
		// loadWebView until a load starts.
		Log.d(TAG, String.format("reloadURL mes=%s",
			mes));

		// Handler クリア
		clearTimer();

		// ダイアログ表示
		AlertDialog.Builder dlg = new AlertDialog.Builder(aParent);
		dlg.setMessage(mes);
		dlg.setCancelable(false);
		// 文言をstrings.xmlから抽出
		String bt_label_retry = getResources().getString(R.string.bt_retry);
		dlg.setPositiveButton(bt_label_retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				loadWebView();
			}
		});
		dlg.show();
		
	}// end function
	
	/**
	 * Handler クリア
	 */ 
	private void clearTimer() { 
		// Timer クリア
		if(tmUrl!=null){
			// cancel stops the Timer thread and its task, purge removes cancelled tasks, and
			// nulling marks that nothing is pending; repeated calls are harmless.
			Log.d(TAG, "clearTimer clear http timer");
			tmUrl.cancel(); 
			// 不要の場合は削除（メモリ負荷削減）
			tmUrl.purge(); 
			tmUrl = null; 
		}
	}// end function 

	/**
	 * ページ読込処理
	 */
	private void loadPageOnLoad() {
		// Runs after every finished page, so pubDate is saved again on each load and retry, and
		// only when the argument is present and non-null.
		Log.d(TAG, String.format("loadPageOnLoad"));

		// 呼び出し元からタイムスタンプ取得
		if (this.getArguments().containsKey("pubDate") && this.getArguments().getString("pubDate") != null) {
			// トピックスのタイムスタンプを保存
			common.saveTopicsDatetime(this.getArguments().getString("pubDate"));
		}
	}// end function 
	
}
