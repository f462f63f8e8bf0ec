/*
 * Shows one web page in a WebView. The URL, title and tag come from the fragment arguments.
 * Progress goes to the host activity through three listener interfaces, and onAttach requires the
 * host to implement all of them. On each page start the loading dialog is shown and a 15-second
 * timer is armed. A finished page cancels the timer, hides the dialog and runs tag-specific work.
 * If the timer fires first, or no network is reported, a retry dialog appears and calls
 * loadWebView again. The tmUrl field is shared by the client callbacks, onPause and clearTimer,
 * and the old timer is cleared before each new one is created.
 */
package jp.jalvedor.android.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

public class WebFragment extends Fragment {
	// tag
	static final String TAG = "WebFragment";

    private CommonSurface common;

	private View root;
	public MainActivity aParent;
	public WebView wvWeb;
	public LinearLayout llWebOuter;
	ConnectivityManager cm;
	private String sURL;
	private String sTag;
	/**
	 * The timer for the page load in progress. It is null when none is armed, and clearTimer sets
	 * it back to null.
	 */
	Timer tmUrl = null;
	/**
	 * Created with the fragment, so it is bound to the looper of the thread that built the
	 * instance. The timeout task posts here so that its dialog and view work leaves the Timer's
	 * own thread.
	 */
	Handler hdUrl = new Handler();

	// 依存関係にあるActivityが実装すべきリスナーのインターフェース
	public interface ToggleDisplayLoadingDialogLister {
		public void toggleDisplayLoadingDialog(boolean b);
	}

	// 依存関係にあるActivityの参照を保持
	private ToggleDisplayLoadingDialogLister mToggleDisplayLoadingDialogLister;

	// 依存関係にあるActivityが実装すべきリスナーのインターフェース
	public interface SetToolBarTitleListener {
		public void setToolBarTitle(String sTitle, String sSubtitle);
	}

	// 依存関係にあるActivityの参照を保持
	private SetToolBarTitleListener mSetToolBarTitleListener;

	// 依存関係にあるActivityが実装すべきリスナーのインターフェース
	public interface ToastListener {
		public void toast(String str);
	}

	// 依存関係にあるActivityの参照を保持
	private ToastListener mToastListener;

	// fragment に引数を渡すときは、必ずこれを使用すること
	public WebFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d(TAG, "onAttach");
		// Throws ClassCastException if the host is not a MainActivity. aParent is used later for
		// the connectivity service, the retry dialog and the default preferences.
		aParent = (MainActivity) context;

        common = new CommonSurface(context);

		// 依存関係にあるActivityがリスナーインターフェース実装しているかチェック
		try {
			mToggleDisplayLoadingDialogLister = (ToggleDisplayLoadingDialogLister) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
		}

		// 依存関係にあるActivityがリスナーインターフェース実装しているかチェック
		try {
			mSetToolBarTitleListener = (SetToolBarTitleListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
		}

		// 依存関係にあるActivityがリスナーインターフェース実装しているかチェック
		try {
			mToastListener = (ToastListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("context が ToastListener を実装していません.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		// 接続オブジェクト生成
		cm = (ConnectivityManager) aParent.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Fragment 再生成のときに再利用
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

		// 画面作成 対応するレイアウトファイルを選択
		root = inflater.inflate(R.layout.fr_web, container, false);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		// 画面の設定を行う
		initViews();

		// 画面遷移前に表示していた画面を表示
		if (savedInstanceState == null) {
			// The first creation loads the URL. A recreation restores the history that
			// onSaveInstanceState wrote into the same Bundle, or loads again when no page had
			// loaded (the retry dialog went with the old activity).
			loadWebView();
		} else if (wvWeb.restoreState(savedInstanceState) == null) {
			loadWebView();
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

        // A screen view is sent only when the func_ga boolean resource is true. The screen name is
        // the simple class name, "WebFragment".
        if(getResources().getBoolean(R.bool.func_ga) == true) {
            Tracker tracker = ((App)getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(this.getClass().getSimpleName());
            // Send a screen view.
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();

		// Cancelling here stops a pending timeout once the page leaves the foreground. A task
		// already posted to hdUrl is stopped instead by its isResumed check.
		clearTimer();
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

	// make sure you do not call saveState(Bundle) from onPause()
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);

		// 状態保持
		wvWeb.saveState(outState);
	}

	private void initViews() {
		Log.d(TAG, String.format("initViews"));
		// 部品取得
		llWebOuter = (LinearLayout) root.findViewById(R.id.web_outer);
		wvWeb = (WebView) root.findViewById(R.id.web);

		// 呼び出し元からの引数取得
		sURL = getArguments().getString("url");
		// The "url", "title" and "tag" arguments are read on every view creation. getArguments()
		// returning null would throw a NullPointerException here.
		String sTitle = getArguments().getString("title");
		sTag = getArguments().getString("tag");

		Log.d(TAG, String.format("initViews sTag=%s title=%s sURL=%s", sTag, sTitle, sURL));

		// toolbar 設定
		String sSubtitle = getResources().getString(R.string.fr_web_tag);
		mSetToolBarTitleListener.setToolBarTitle(sTitle, sSubtitle);

		// web初期設定
		wvWeb.getSettings().setJavaScriptEnabled(true); // JavaScript を有効にする
		wvWeb.getSettings().setDomStorageEnabled(true); // localStorage を有効にする
		// Both callbacks run for every navigation in this WebView, including links tapped inside a
		// page. So each new page shows the dialog again and restarts the timeout.
		wvWeb.setWebViewClient(new WebViewClient() { // リンクをタップしたときにブラウザ起動しないようにする
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, String.format("wvWeb onPageStarted url=%s", url));
				super.onPageStarted(view, url, favicon);

				// 古いのがもしあれば消す
				mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

				// loading dialog 表示
				mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);

				//古いのがもしあればクリア
				clearTimer();

				//タイムアウトタイマー
				tmUrl = new Timer(true);
				// Timer(true) runs on a daemon thread. The delay is 15 * 1000 = 15000 ms; if
				// onPageFinished has not cleared the timer by then, the task posts the retry logic
				// to hdUrl.
				tmUrl.schedule(new TimerTask() {
					public void run() {
						hdUrl.post(new Runnable() {
							public void run() {
								Log.d(TAG, "wvWeb onPageStarted http timer 15s past");
								// タイマーも消去
								clearTimer();

								// A page started after the user left offers no retry.
								if (!isResumed()) {
									return;
								}

								// ダイアログで再読み込みを促す
								reloadWebView(getResources().getString(R.string.mes_load_page_failure));
							}
						});
					}
				}, 15 * 1000);
				Log.d(TAG, "wvWeb onPageStarted http timer start");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, String.format("wvWeb onPageFinished url=%s", url));
				super.onPageFinished(view, url);

				// タイマーも消去
				clearTimer();

				// loading dialog 非表示
				mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

				// タグごとの処理
				loadPageOnLoad();
			}
		});
	}

	/**
	 * Loads sURL only when CommonSurface reports a connection for the active network info.
	 * Otherwise the WebView is left untouched and the retry dialog appears, so every retry checks
	 * the network again before loading.
	 */
	private void loadWebView() {
		Log.d(TAG, String.format("loadURL"));

		// ネットワーク接続チェック
		if (!common.getConnectNetwork(cm.getActiveNetworkInfo())) {
            // ダイアログで再読み込みを促す
            reloadWebView(getResources().getString(R.string.mes_load_page_failure));
		} else {
			wvWeb.loadUrl(sURL);
		}
	}

	/**
	 * Clears the timer first, so a pending timeout cannot open a second dialog over this one. The
	 * dialog is built on aParent with one button and setCancelable(false), so back does not
	 * dismiss it. Its only exit is retry, which calls loadWebView, and that may show this dialog
	 * again.
	 */
	private void reloadWebView(String mes) {
		Log.d(TAG, String.format("reloadURL mes=%s", mes));

		// タイマーも消去
		clearTimer();

		new AlertDialog.Builder(aParent)
			.setMessage(mes)
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.bt_retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss(); // ダイアログなくす
					loadWebView();
				}
			})
			.show(); // ダイアログ表示
	}

	/**
	 * cancel stops any future run and purge drops the cancelled task from the queue. Nulling the
	 * field makes later calls do nothing, so the page callbacks, onPause and reloadWebView can all
	 * call it freely.
	 */
	private void clearTimer() {
		if(tmUrl != null) {
			// タイマーも消去
			Log.d(TAG, "clearTimer clear http timer");
			tmUrl.cancel();
			tmUrl.purge();
			tmUrl = null;
		}
	}

	/**
	 * Runs after every finished page. With tag "topics" it stores the current Unix time in seconds
	 * under TOPICS_DATETIME, e.g. 1700000000123 ms / 1000 = 1700000000. Other tags match no case
	 * and do nothing. A null sTag makes the switch throw NullPointerException, which the catch
	 * turns into a log line.
	 */
	private void loadPageOnLoad() {
		Log.d(TAG, String.format("loadPageOnLoad sTag=%s", sTag));

		try {
			switch(sTag) {
				case "topics":
					// アクセス時刻保存
					int intDatetime = (int) (System.currentTimeMillis() / 1000L);
					SharedPreferences ssharedPreferences = PreferenceManager.getDefaultSharedPreferences(aParent);
					SharedPreferences.Editor ssharedPrefEditor = ssharedPreferences.edit();
					ssharedPrefEditor.putInt("TOPICS_DATETIME", intDatetime);
					ssharedPrefEditor.apply();
					Log.d(TAG, String.format("loadPageOnLoad save preferences TOPICS_DATETIME=%s", intDatetime));
					break;
			}
		} catch (Exception e) {
			Log.d(TAG, "loadPageOnLoad tag is null");
		}
	}

}
