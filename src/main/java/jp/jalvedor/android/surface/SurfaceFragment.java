/*
 * Shows a zoomable railway map image and keeps its position, zoom and station pin in default
 * SharedPreferences so the map can be rebuilt on every resume. displaySurfaceView matches the
 * requested surface (TMP_FC) against the FILES list and the app's local files, then either asks
 * the host activity to download it or joins a bundled base asset with the local file and loads the
 * result into SurfaceImageView. When the view reports ready, onReadySurfaceView commits TMP_FC as
 * the shown surface (FC) and moves to the stored point. Pans are clamped back inside the image
 * after a 200 ms pause, and a large overshoot asks the activity for the neighbouring map. Every
 * outside action goes through listener interfaces that the hosting activity must implement.
 */
package jp.jalvedor.android.surface;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.station.StationHandleFragment;

/**
 * 路線図フラグメントクラス
 * <p>
 * 路線図を表示、駅情報を開くフラグメントクラス
 */
public class SurfaceFragment extends Fragment implements View.OnClickListener {

    /** Activity */
    private MainActivity aParent;

    /** ログ用タグ識別子 */
    static final String TAG = "SurfaceFragment";

    /** フラグメントビュー */
    public View root;

    /** 広告バナーの高さ */
    public int adHeight = 0;

    /** ビューページャ用ADバナーレイアウト */
    public LinearLayout llAdBannerMain;

    /** ズーム可能View */
    public SurfaceImageView ssivSurface;

    /** 位置情報取得用のFloatingActionButton */
    public FloatingActionButton fabLocation;

    /** ズーム可能Viewのレイアウト */
    public FrameLayout flSurfaceOuter;

    /** Not Foundメッセージレイアウト */
    public LinearLayout llNotFoundRetry;

    /** Not Foundメッセージ */
    public TextView tvMesNotFound;

    /** Not Foundメッセージリトライボタン */
    public Button btNotFoundRetry;

    /** 各種共通処理オブジェクト */
    private CommonSurface common;

    /** 広告共通オブジェクト */
    private CommonAd commonAd;

    /** ズーム可能Viewのビューサイズ */
    private PointF viewSize;

    /** 表示ビットマップのビューサイズ */
    private PointF bitmapSize;

    /** タイマー起動：0.2秒後に中心位置調整処理を開始 */
    Timer tmCenter = null;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment; the Timer thread in adjustCenter posts here so that view calls run on
     * that thread.
     */
    Handler hdCenter = new Handler();

    // アクティビティ実装インターフェース

    /** 現在位置取得リスナ */
    private CurrentLocationListener mCurrentLocationListener;

    /** 路線図画像取得リスナ */
    private LoadMapInfoListener mLoadMapInfoListener;

    /** テキスト表示リスナ */
    private ToastListener mToastListener;

    /** インストール画面表示リスナ */
    private OpenInstallFragmentListener mOpenInstallFragmentListener;

    /** タイトルバーアイテム表示/非表示リスナ */
    private ToggleToolbarItemsVisibilityListener mToggleToolbarItemsVisibilityListener;

    /** タイトルバー設定リスナ */
    private SetToolBarTitleListener mSetToolBarTitleListener;

    /** チュートリアル表示リスナ */
    private DisplayTutorialListener mDisplayTutorialListener;

    /** ダウンロード状態確認リスナ */
    private CheckDownloadStatusListener mCheckDownloadStatusListener;

    /** 国リスト開きリスナ */
    private OpenCountryFragmentListener mOpenCountryFragmentListener;

    /** 国リストロードリスナ */
    private LoadCountryListListener mLoadCountryListListener;

    /** ルート用アセットファイルコピーインターフェース */
    private CopyFileUsingBufferedInputStreamByBufferListener mCopyFileUsingBufferedInputStreamByBufferListener;

    /** 駅情報取得リスナ */
    private LoadStationInfoListener mLoadStationInfoListener;

    /** 次画像情報取得リスナ */
    private LoadNextSurfaceInfoListener mLoadNextSurfaceInfoListener;

    /** レイアウトフロートリスナ */
    private ToggleLayoutFloatListener mToggleLayoutFloatListener;

    /** リストドロワー初期化リスナ */
    private InitDrawerListListener mInitDrawerListListener;

    /** 課金確認リスナ */
    private CheckProductPaidListener mCheckProductPaidListener;

    /** 路線図ファイル名マッチングパターン */
    private static final Pattern SURFACE_FILE_PATTERN = Pattern.compile("^([0-9]+)([-A-Za-z]+)_([0-9]+)");

    /** 駅データ情報HashMap */
    public HashMap<String,String> hmStationData;

    /** 最小/最大スケール */
    private float minScale;
    /**
     * Only adjustScale reads these bounds, clamping the zoom to [minScale, maxScale]; no shown
     * code assigns them, so they keep the float default of 0 unless set elsewhere.
     */
    private float maxScale;

    /*==================================================*
     * ライフサイクルメソッド
     *==================================================*/
    @Override
    public void onAttach(Context context) {
        // Runs before onCreateView, so common and every listener are ready before initViews calls
        // setToolBarTitle and toggleToolbarItemsVisibility. A host missing any one interface makes
        // attach fail at once instead of failing later at the first callback.
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        // This cast throws ClassCastException before any of the instanceof checks below when the
        // host is not a MainActivity.
        aParent = (MainActivity)context;
        // CommonSurface is built from the attaching context, so it is rebuilt on every attach
        // while the retained fragment instance lives on.
        common = new CommonSurface(context);

        // コンテキストでのCallBack処理実装を確認
        if (context instanceof CurrentLocationListener) {
            mCurrentLocationListener = (CurrentLocationListener)context;
        } else {
            throw new ClassCastException("context が CurrentLocationListener を実装していません.");
        }
        if (context instanceof LoadMapInfoListener) {
            mLoadMapInfoListener = (LoadMapInfoListener)context;
        } else {
            throw new ClassCastException("context が LoadMapInfoListener を実装していません.");
        }
        if (context instanceof ToastListener) {
            mToastListener = (ToastListener)context;
        } else {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }
        if (context instanceof OpenInstallFragmentListener) {
            mOpenInstallFragmentListener = (OpenInstallFragmentListener)context;
        } else {
            throw new ClassCastException("context が OpenInstallFragmentListener を実装していません.");
        }
        if (context instanceof SetToolBarTitleListener) {
            mSetToolBarTitleListener = (SetToolBarTitleListener)context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }
        if (context instanceof DisplayTutorialListener) {
            mDisplayTutorialListener = (DisplayTutorialListener)context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }
        if (context instanceof CheckDownloadStatusListener) {
            mCheckDownloadStatusListener = (CheckDownloadStatusListener)context;
        } else {
            throw new ClassCastException("activity が CheckDownloadStatusListener を実装していません.");
        }
        if (context instanceof LoadCountryListListener) {
            mLoadCountryListListener = (LoadCountryListListener)context;
        } else {
            throw new ClassCastException("activity が LoadCountryListListener を実装していません.");
        }
        if (context instanceof CopyFileUsingBufferedInputStreamByBufferListener) {
            mCopyFileUsingBufferedInputStreamByBufferListener = (CopyFileUsingBufferedInputStreamByBufferListener)context;
        } else {
            throw new ClassCastException("activity が CopyFileUsingBufferedInputStreamByBufferListener を実装していません.");
        }
        if (context instanceof LoadStationInfoListener) {
            mLoadStationInfoListener = (LoadStationInfoListener)context;
        } else {
            throw new ClassCastException("context が LoadStationInfoListener を実装していません.");
        }
        if (context instanceof LoadNextSurfaceInfoListener) {
            mLoadNextSurfaceInfoListener = (LoadNextSurfaceInfoListener)context;
        } else {
            throw new ClassCastException("context が LoadNextSurfaceInfoListener を実装していません.");
        }
        if (context instanceof ToggleLayoutFloatListener) {
            mToggleLayoutFloatListener = (ToggleLayoutFloatListener)context;
        } else {
            throw new ClassCastException("context が ToggleLayoutFloatListener を実装していません.");
        }
        if (context instanceof InitDrawerListListener) {
            mInitDrawerListListener = (InitDrawerListListener)context;
        } else {
            throw new ClassCastException("context が InitDrawerListListener を実装していません.");
        }
        if (context instanceof ToggleToolbarItemsVisibilityListener) {
            mToggleToolbarItemsVisibilityListener = (ToggleToolbarItemsVisibilityListener)context;
        } else {
            throw new ClassCastException("context が ToggleToolbarItemsVisibilityListener を実装していません.");
        }
        if (context instanceof OpenCountryFragmentListener) {
            mOpenCountryFragmentListener = (OpenCountryFragmentListener)context;
        } else {
            throw new ClassCastException("context が OpenCountryFragmentListener を実装していません.");
        }
        if (context instanceof CheckProductPaidListener) {
            mCheckProductPaidListener = (CheckProductPaidListener)context;
        } else {
            throw new ClassCastException("activity が CheckProductPaidListener を実装していません.");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, and so fields such as hmStationData and the listener
        // references, across configuration changes; onAttach then refreshes the listeners against
        // the new activity.
        setRetainInstance(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The root is kept in a field because initViews and the CommonAd setup in
        // displaySurfaceView look up child views through it.
        root = inflater.inflate(R.layout.fr_surface, container, false);
        return root;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // initViews must run after onCreateView has set root, since every findViewById call in it
        // goes through root.
        initViews();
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
        // The analytics screen hit is sent only when the build enables it through the func_ga
        // boolean resource, once per onStart.
        if (getResources().getBoolean(R.bool.func_ga)) {
            // Google Analytics
            App app = (App)aParent.getApplication();
            Tracker t = app.getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            // Uses the fragment's simple class name as the screen name, so each start of this
            // fragment is reported under one fixed screen.
            t.enableAdvertisingIdCollection(true);
            t.setScreenName(this.getClass().getSimpleName());
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Each resume rebuilds the map from preferences, because onPause recycles the image;
        // "resumeSurface" is the dataset tag passed on to the download-status check if loading
        // fails.
        displaySurfaceView("resumeSurface");

        // アップグレード機能が有効な場合は購入状態を確認
        if (common.getFunction("upgrade")) {
            // The purchase check runs after displaySurfaceView has started, and only when the
            // "upgrade" function is switched on in CommonSurface.
            mCheckProductPaidListener.checkProductPaid();
        }
    }
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Saving comes first because it reads the view's center and scale, which are still valid
        // before recycle() discards the loaded image and its state below.
        saveSurfacePreferences();

        // イメージキャッシュをクリア
        if (ssivSurface != null) {
            // Releases the image memory while paused; onResume then sets the image again through
            // displaySurfaceView.
            ssivSurface.destroyDrawingCache();
            ssivSurface.recycle();
        }

        // 中心位置決定タイマークリア
        clearCenterTimer();

        // Cancelling the timer before the superclass pause stops a queued 200 ms snap from calling
        // setScaleAndCenter on the recycled view.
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

    /*==================================================*
     * イベントハンドラーメソッド
     *==================================================*/
    @Override
    public void onClick(View view) {
        // Views are matched by reference against the stored fields, so any other view that uses
        // this fragment as its click listener is ignored.
        if (view == fabLocation) {
            Log.d(TAG,"onClick fabLocation");
            // 現在地取得メソッド呼び出し
            mCurrentLocationListener.getCurrentLocation("stationInfoByCurrentLocation");
        } else if (view == btNotFoundRetry) {
            Log.d(TAG,"onClick btNotFoundRetry");
            // Hides the retry message before asking the activity to check the download again, so a
            // new failure can show it anew.
            llNotFoundRetry.setVisibility(View.INVISIBLE);
            // Passes "resumeSurface", the same dataset tag that onResume uses for
            // displaySurfaceView.
            mCheckDownloadStatusListener.checkDownloadStatus("resumeSurface");
        }
    }

    /*==================================================*
     * 初期化メソッド
     *==================================================*/
    /**
     * 各種Viewの初期化処理
     */
    private void initViews() {
        // Wires the image view, its gesture, state and image-load listeners, and the FAB and retry
        // button. Ends by setting the toolbar title and toolbar items, which need the listeners
        // set in onAttach.
        Log.d(TAG,"initViews");

        // サーフェスフレームレイアウトのレイアウトチェンジリスナを設定
        flSurfaceOuter = (FrameLayout)root.findViewById(R.id.surface_outer);
        // A change in layout size (rotation, ad banner, multi-window) changes how far the image
        // can pan, so the sizes are re-read and the center re-clamped.
        flSurfaceOuter.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.d(TAG, String.format("onLayoutChange old=(%d,%d)->(%d,%d) new=(%d,%d)->(%d,%d)",
                        oldLeft, oldTop, oldRight, oldBottom, left, top, right, bottom));

                // サーフェスサイズをセット
                if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                    // All-zero bounds mean the frame has no real layout yet, so there is nothing
                    // to measure.
                    return;
                }
                // Returns false and leaves the old sizes when the image is not ready; adjustCenter
                // then works with whatever sizes were stored before.
                setSurfaceSize();
                // Passes false so that a resize only clamps the view and never requests the next
                // map.
                adjustCenter(false);    // 一度戻しておく
            }
        });
        // The layout must declare this id as a SurfaceImageView, or the cast throws.
        ssivSurface = (SurfaceImageView)root.findViewById(R.id.surface);
        // パン可能範囲を画像が画面外に出るまでに制限
        ssivSurface.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_OUTSIDE);
        // A double-tap zooms around the tapped point without moving that point on screen.
        ssivSurface.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_FIXED);
        // With the custom minimum scale type, the zoom-out limit comes from the view's own
        // minimum-scale setting rather than from fitting the image to the view.
        ssivSurface.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
        // Devices below API 18 use the low-spec tile density resource; a lower minimum tile DPI
        // means tiles are decoded at lower resolution.
        int minTileDpi = aParent.getResources().getInteger(R.integer.min_tile_dpi);
        if (Build.VERSION.SDK_INT < 18) {
            minTileDpi = aParent.getResources().getInteger(R.integer.min_tile_dpi_low_spec);
        }
        Log.d(TAG,String.format("initViews API_LEVEL=%d dpi=%d", Build.VERSION.SDK_INT, minTileDpi));
        ssivSurface.setMinimumTileDpi(minTileDpi);

        // ジェスチャーリスナを設定
        final GestureDetector gestureDetector = new GestureDetector(aParent, new GestureDetector.SimpleOnGestureListener() {
            // Only confirmed single taps are handled, so the first tap of a double-tap zoom does
            // not drop a pin.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // シングルタップ処理
                if (ssivSurface.isReady()) {
                    // Converts the tap from screen pixels to image pixels, for example a tap at
                    // (540,960) on a view centred at image (2000,1500) at scale 2 maps to
                    // (2000,1500). Pin and station lookup both use these image coordinates.
                    PointF sCenter = ssivSurface.viewToSourceCoord(e.getX(), e.getY());
                    Log.d(TAG,String.format("onSingleTapConfirmed Single tap point=(%d,%d)", (int)sCenter.x, (int)sCenter.y));

                    // ピンを表示
                    displayPlot((int)sCenter.x, (int)sCenter.y);

                    // 駅情報を取得
                    mLoadStationInfoListener.loadStationInfoByPosition((int)sCenter.x, (int)sCenter.y, getCurrentScale());
                } else {
                    Log.d(TAG,"onSingleTapConfirmed Single tap: Image not ready");
                }
                // Returns true even when the image is not ready, so the tap counts as handled
                // either way.
                return true;
            }
        });

        // タッチリスナ(onTouch)を設定
        ssivSurface.setOnTouchListener(new View.OnTouchListener() {
            // When the detector reports the event as handled, the view's own touch handling is
            // skipped for it; otherwise the view pans and zooms as usual.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 各種タッチイベントリスナ呼び出し
                return gestureDetector.onTouchEvent(event);
            }
        });

        // ScaleAndCenterを変更した場合のリスナを設定
        ssivSurface.setOnStateChangedListener(new SubsamplingScaleImageView.OnStateChangedListener() {
            // Scale changes are only logged; re-clamping after a zoom depends on the center-change
            // callback below.
            @Override
            public void onScaleChanged(float newScale, int origin) {
                // スケールが変更された場合のリスナ
                Log.d(TAG, String.format("onScaleChanged newScale=%.2f origin=%d", newScale, origin));
            }

            @Override
            public void onCenterChanged(PointF newCenter, int origin) {
                // 中心位置が変更された場合のリスナ
                Log.d(TAG, String.format("onCenterChanged center=(%d,%d) origin=%d", (int)newCenter.x, (int)newCenter.y, origin));
                // Passes true so that a user pan overshooting an edge by at least a sixth of the
                // shorter view side can load the neighbouring map.
                adjustCenter(true);
            }
        });

        // 画像のロードに関するリスナを設定
        ssivSurface.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
                // The view is ready to draw and knows its source size; this is where the pending
                // surface (TMP_FC) becomes the shown one.
                Log.d(TAG,"onReady");
                // サーフェス状態設定メソッド呼び出し
                onReadySurfaceView();
            }

            @Override
            public void onImageLoaded() {
                // フルサイズ画像のロード完了した場合のリスナ
                Log.d(TAG,"onImageLoaded");
                // The full image load also re-clamps the center without asking for the next map.
                adjustCenter(false);    // 一度戻しておく
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                Log.d(TAG, String.format("onPreviewLoadError error=%s", e.getMessage()));
            }

            @Override
            public void onImageLoadError(Exception e) {
                Log.d(TAG, String.format("onImageLoadError error=%s", e.getMessage()));
            }

            @Override
            public void onTileLoadError(Exception e) {
                Log.d(TAG, String.format("onTileLoadError error=%s", e.getMessage()));
            }

            @Override
            public void onPreviewReleased() {
                Log.d(TAG,"onPreviewReleased");
            }
        });

        // Ad用Linearレイアウト
        llAdBannerMain = (LinearLayout)root.findViewById(R.id.layout_ad_banner_main);

        // 現在地取得FloatingActionButton
        fabLocation = (FloatingActionButton)root.findViewById(R.id.surface_location);
        // Both this button and the retry button route to onClick, which tells them apart by
        // reference.
        fabLocation.setOnClickListener(this);

        // Not Foundメッセージレイアウト
        llNotFoundRetry = (LinearLayout)root.findViewById(R.id.not_found_retry);

        // Not Foundメッセージ
        tvMesNotFound = (TextView)root.findViewById(R.id.mes_failure);

        // Not Foundメッセージリトライボタン
        btNotFoundRetry = (Button)root.findViewById(R.id.bt_failure_retry);
        btNotFoundRetry.setOnClickListener(this);

        // ツールバータイトルを設定
        setToolBarTitle();
        // ツールバー項目の表示/非表示
        mToggleToolbarItemsVisibilityListener.toggleToolbarItemsVisibility();
    }

    /**
     * ツールバータイトルを設定するメソッド
     */
    public void setToolBarTitle() {
        // Safe to call before attach: it returns without a title while aParent is null. The title
        // is the name CommonSurface gives for TMP_FC, falling back to the short app name when that
        // name is empty.
        Log.d(TAG,"setToolBarTitle");

        // 設定読み込み
        if (aParent == null) {
            Log.d(TAG,"setToolBarTitle aParent is null");
            return;
        }
        String title;
        String subTitle;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);
        // Uses TMP_FC, the surface requested for display, not FC, so the title shows the target
        // surface even before its image is ready.
        int tmpFc = sp.getInt("TMP_FC", 0);
        Log.d(TAG,String.format("setToolBarTitle load preference TMP_FC=%d", tmpFc));
        String surfaceName = common.getSurfaceName(tmpFc);
        if (surfaceName.length() == 0) {
            title = getResources().getString(R.string.app_name_short);
        } else {
            title = surfaceName;
        }
        // The subtitle is always the fixed surface tag string.
        subTitle = getResources().getString(R.string.fr_surface_tag);

        // アクティビティメソッド呼び出し
        mSetToolBarTitleListener.setToolBarTitle(title, subTitle);
    }

    /*==================================================*
     * ユーティリティメソッド
     *==================================================*/
    /**
     * 路線図表示処理
     * <p>
     * 設定ファイルの値を読み込み、ファイル情報、表示領域、駅ピン有無をセットする
     * @param dataset
     */
    public void displaySurfaceView(String dataset) {
        // Decides in order: no country info, no FILES, no TMP_FC, or a country change each stop
        // early; otherwise the FILES entry for TMP_FC is found, the local file is checked, and the
        // map is either downloaded, only moved, or reloaded from disk. The dataset tag is passed
        // through to the download and status callbacks.
        Log.d(TAG,String.format("displaySurfaceView dataset=%s", dataset));

        // Without current country information no file list can be matched, so nothing is shown.
        HashMap<String,String> hmCountryInfo = common.getCurrentCountryInfo();
        if (hmCountryInfo == null) {
            Log.d(TAG,String.format("displaySurfaceView country info is null"));
            return;
        }

        // 設定読み込み
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);
        // FC/FV are the surface code and version now shown, X/Y/Z its last position and zoom,
        // TMP_* the surface and position waiting to be shown, and FX/FY the image size recorded at
        // the last ready.
        int fc = sp.getInt("FC", 0);
        int fv = sp.getInt("FV", 0);
        int x = sp.getInt("X", 0);
        int y = sp.getInt("Y", 0);
        float z = sp.getFloat("Z", 0.0f);
        int tmpFc = sp.getInt("TMP_FC", 0);
        int tmpX = sp.getInt("TMP_X", 0);
        int tmpY = sp.getInt("TMP_Y", 0);
        float tmpZ = sp.getFloat("TMP_Z", 0.0f);
        int fx = sp.getInt("FX", 0);
        int fy = sp.getInt("FY", 0);
        boolean pl = sp.getBoolean("PLOT", false);
        // FILES holds "#"-terminated records of the form
        // code+lang_version[.ext]|name|attr|x|y|size, and lang defaults to "en".
        String files = sp.getString("FILES", "");
        String lc = sp.getString("lang", "en");
        Log.d(TAG,String.format("displaySurfaceView load preference FC=%d FV=%d X=%d Y=%d Z=%.2f TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f FX=%d FY=%d PLOT=%s FILES=%s LC=%s",
                fc, fv, x, y, z, tmpFc, tmpX, tmpY, tmpZ, fx, fy, pl ? "Y" : "N", files, lc));

        // Files(路線図データ最新リスト)がない場合は処理中断
        if (files.length() == 0) {
            // An empty list means no catalogue has been fetched yet, so there is no record to
            // match.
            Log.d(TAG,String.format("displaySurfaceView surface list is null"));
            return;
        // 表示予約路線図が無い場合は処理中断
        } else if (tmpFc == 0) {
            // TMP_FC 0 is the default when nothing was ever requested.
            Log.d(TAG,String.format("displaySurfaceView tmp_fc = 0"));
            return;
        // 国が変更された場合、国一覧更新
        } else if (common.isDisplayingDifferentCountry()) {
            // Hashマップに値をセット
            HashMap<String,String> hmGetParameters = new HashMap<>();
            // The parameters carry the requested surface and position so the country list can move
            // on to that map after the country change.
            hmGetParameters.put("country_cd", hmCountryInfo.get("country_cd"));
            hmGetParameters.put("surface_cd", Integer.toString(tmpFc));
            hmGetParameters.put("posx", Integer.toString(tmpX));
            hmGetParameters.put("posy", Integer.toString(tmpY));
            hmGetParameters.put("zm", Float.toString(tmpZ));

            // TMP_FC=FC, TMP_X=X, TMP_Y=Y, TMP_Z=Zに現在の値をセット
            SharedPreferences.Editor editor = sp.edit();
            // TMP_* is reset to the shown surface and PLOT is cleared before leaving, so a later
            // resume does not reopen the country list for the same request.
            editor.putInt("TMP_FC", fc);
            editor.putInt("TMP_X", x);
            editor.putInt("TMP_Y", y);
            editor.putFloat("TMP_Z", z);
            editor.putBoolean("PLOT", false);
            editor.apply();
            Log.d(TAG,String.format("closeConfirm save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f PLOT=false", fc, x, y, z));

            // Returns right after opening the country list; the map is not reloaded in this call.
            mOpenCountryFragmentListener.openCountryFragment("openCountryList", hmGetParameters);
            return;
        }

        // 路線図情報を表す正規表現パターン
        String patternOfFileList = tmpFc + lc + "_([0-9]+)(\\.(" + aParent.getResources().getString(R.string.surface_ext) + "))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)\\#";
        // The code and language prefix the pattern, for example TMP_FC 12 and lang "en" finds
        // "12en_3.png|Central|a|100|200|34567#". That gives version "3", extension "png", name
        // "Central", attr "a", x "100", y "200" and size 34567, where the allowed extensions come
        // from the surface_ext resource.
        Pattern p = Pattern.compile(patternOfFileList);
        Log.d(TAG,String.format("displaySurfaceView sPattern=%s", patternOfFileList));
        Matcher m = p.matcher(files);

        // ファイルリストに同じ路線図情報があるか確認
        String surface_version = "";
        String file_ext = "";
        String surface_name = "";
        String surface_attr = "";
        String data_x_str = "";
        String data_y_str = "";
        String b_file_size_str = "";
        long b_file_size = 0;
        // Only the first matching record is used, since find() is called once.
        if (m.find()) {
            surface_version = m.group(1);
            file_ext = m.group(3);
            surface_name = m.group(4);
            surface_attr = m.group(5);
            data_x_str = m.group(6);
            data_y_str = m.group(7);
            b_file_size_str = m.group(8);
            // The regex already limits these groups to digits; b_file_size is the expected byte
            // size of the local file.
            Integer.parseInt(data_x_str);
            Integer.parseInt(data_y_str);
            b_file_size = Long.parseLong(b_file_size_str);
        } else {
            // No record for the requested surface and language means nothing can be loaded, and
            // the method stops without further callbacks.
            Log.d(TAG,String.format("displaySurfaceView tmp_fc = 0"));
            return;
        }

        // 既存ファイルリストの取得
        String data_files_str = "";
        // Joins the names of the app's private files with "#" after each name, so the next pattern
        // can require the whole name followed by "#".
        String[] listFiles = aParent.fileList();
        for (int i=0; i < listFiles.length; i++) {
            data_files_str += listFiles[i] + "#";
        }
        Log.d(TAG,String.format("displaySurfaceView data_files_str=%s", data_files_str));

        // 既存ファイルに同じ路線図情報があるか確認
        String fPatternOfFileList = tmpFc + lc + "_" + surface_version + "\\.(" + aParent.getResources().getString(R.string.surface_ext) + ")#";
        // Needs the exact code, language and version with an allowed extension, for example
        // "12en_3.png#"; a file with an older version number does not match.
        p = Pattern.compile(fPatternOfFileList);
        Log.d(TAG,String.format("displaySurfaceView sPattern=%s", fPatternOfFileList));
        m = p.matcher(data_files_str);

        // base.<ext> is a bundled asset whose bytes are placed before the downloaded file's bytes
        // when the image is built.
        final String baseImgFile = "base." + file_ext;
        // Rebuilds the local file name from the matched record, for example "12en_3.png".
        final String targetImgFile = tmpFc + lc + "_" + surface_version + "." + file_ext;
        // Takes the FILES record fields and appends the requested TMP_X, TMP_Y and TMP_Z, so the
        // download side knows the file, its expected size and where to show it afterwards.
        final String downloadsStr = targetImgFile + "|" + surface_name + "|" + surface_attr + "|" + data_x_str + "|" + data_y_str + "|" + b_file_size_str + "|" + Integer.toString(tmpX) + "|" + Integer.toString(tmpY) + "|" + Float.toString(tmpZ) + "#";

        // 既存ファイルにファイルが存在しない場合、既存ファイルをダウンロードする
        if (!m.find()) {
            // A missing local file sends the request to downloadSurfaceFile, which points TMP_*
            // back at the shown surface while the download is pending.
            downloadSurfaceFile(dataset, downloadsStr);
            return;
        } else {
            // 同じFC、バージョンであれば、位置及びピン表示のみ変更して処理中断
            if (fc == tmpFc) {
                // The same surface is already committed as FC, so a full reload may not be needed.
                Log.d(TAG,String.format("displaySurfaceView FC == TMP_FC"));
                // バージョンが異なる場合
                if (fv != 0 && fv != Integer.parseInt(surface_version)) {
                    // FV 0 means no version was recorded yet, so the notice is shown only when a
                    // known version differs from the listed one; the method then continues and
                    // reloads the newer file.
                    Log.d(TAG,String.format("displaySurfaceView surface_version is different"));
                    // トーストメッセージ呼び出し
                    mToastListener.toast(getResources().getString(R.string.mes_surface_refreshed));
                // バージョンが一致する場合、かつ表示済みの場合はここで処理中断
                } else {
                    Log.d(TAG,String.format("displaySurfaceView surface_version is the same"));
                    // When the same version is already drawn, only the position and pin change,
                    // which skips the file copy and image reload.
                    if (isExistingBitmap()) {
                        // moveSurfaceView also saves the position to X/Y/Z.
                        moveSurfaceView(tmpX, tmpY, tmpZ, pl);
                        // 駅ピン表示
                        if (pl) {
                            displayPlot(tmpX, tmpY);
                            openStationHandleFragment();
                        }
                        return;
                    }
                }
            }
        }

        // 既存ファイルが存在する場合、ファイルサイズをチェック
        long f_file_size = 0;
        // A matching name is not enough: a local file with a different byte count, such as 1000
        // against a listed 34567, is fetched again.
        f_file_size = common.getFileSize(targetImgFile);
        Log.d(TAG, String.format("displaySurfaceView surface_version=%s surface_name=%s file_name=%s(%d bytes)", surface_version, surface_name, targetImgFile, f_file_size));

        // ファイルサイズが0、又は既存ファイルのサイズがファイルリスト記載サイズと異なる場合、ダウンロードしてから処理
        if (f_file_size != b_file_size) {
            Log.d(TAG, String.format("displaySurfaceView file(%s; %d bytes) should have size %d bytes", targetImgFile, f_file_size, b_file_size));
            // As with a missing file, the download request replaces the display here; the image is
            // loaded on a later displaySurfaceView call.
            downloadSurfaceFile(dataset, downloadsStr);
            return;
        }

        // 広告表示処理
        commonAd = new CommonAd(aParent, root);
        // Ads are set up only on the path that loads the image from disk, after both download
        // checks have passed.
        CommonAd.initAd("main");

        // 広告領域が表示状態の場合
        if (CommonAd.llAdBanner != null) {
            // 開始時Adの縦幅を補正して停止
            CommonAd.llAdBanner.post(new Runnable() {
                @Override
                public void run() {
                    // 広告領域の高さを補正
                    measureAdHeight();
                }
            });
        }

        // Both streams are declared outside the try so the catch block can close whichever one was
        // opened.
        InputStream is = null;
        InputStream isBase = null;
        try {
            Log.d(TAG,String.format("displaySurfaceView open surface file(%s)", targetImgFile));
            is = aParent.openFileInput(targetImgFile);
            Log.d(TAG,String.format("displaySurfaceView open PNG-base file(%s)", baseImgFile));
            // Opens the base asset whose extension matches the surface file's extension.
            isBase = aParent.getAssets().open(baseImgFile);

            // The SequenceInputStream yields every byte of the base asset and then every byte of
            // the local file. The activity copies that stream to tmpSurface.<ext> in internal
            // storage, and its file URI is handed to the image view, which loads it asynchronously
            // and calls onReady when done.
            Log.d(TAG,String.format("displaySurfaceView setting input stream"));

            // ベースイメージと取得したイメージを連結
            SequenceInputStream surfaceIS = new SequenceInputStream(isBase, is);

            // InputStreamの内容をファイルに書き出し
            mCopyFileUsingBufferedInputStreamByBufferListener.copyFileUsingBufferedInputStreamByBuffer(surfaceIS, "tmpSurface." + file_ext);
            // ファイルを開き、Uriを取得
            Uri surfaceUri = Uri.fromFile(aParent.getFileStreamPath("tmpSurface." + file_ext));

            // Not Foundレイアウト非表示
            llNotFoundRetry.setVisibility(View.INVISIBLE);
            // ローカルバイトマップを表示
            ssivSurface.setImage(ImageSource.uri(surfaceUri));
        } catch (IOException ioe) {
            // Any IOException from opening, joining or copying lands here, including one thrown by
            // the copy listener.
            Log.d(TAG,String.format("displaySurfaceView failed setting input stream"));
            Log.e(TAG, ioe.getMessage());
            // Close failures are only logged, so the status check below still runs.
            try {
                if (is != null) {
                    is.close();
                }
                if (isBase != null) {
                    isBase.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            // ファイル存在確認メソッド呼び出し
            mCheckDownloadStatusListener.checkDownloadStatus(dataset);
            // Nothing after the failure point runs, so the title, country list and layout are left
            // unchanged.
            return;
        }

        // Right after setImage the view is normally not ready yet; onReadySurfaceView finishes the
        // display once it is.
        Log.d(TAG,String.format("displaySurfaceView isReady=%s", ssivSurface.isReady() ? "Y" : "N"));

        // ツールバータイトルを設定
        setToolBarTitle();
        // 国リスト更新
        mLoadCountryListListener.loadCountryList("updateCountryList");

        // ドロワーレイアウトの再設定 (フロートレイアウト用スペースの補正付き)
        mToggleLayoutFloatListener.toggleLayoutFloat();
    }

    /**
     * サーフェスのサイズを取得するメソッド
     * <p>
     * ビューサイズ及びビットマップサイズを取得し、変数にセットする
     * @return boolean true/false ゲット成功有無
     */
    public boolean setSurfaceSize() {
        // サーフェス状態判定
        if (!ssivSurface.isReady()) {
            // Before the image is ready the source size is unknown, so both stored sizes keep
            // their previous values (null before the first success).
            Log.d(TAG, "setSurfaceSize surface view is not ready");
            return false;
        }

        // サーフェス及びサーフェスイメージのサイズ取得
        viewSize = new PointF(ssivSurface.getMeasuredWidth(), ssivSurface.getMeasuredHeight());
        // Records the view size in screen pixels and the image size in source pixels; adjustCenter
        // divides the one by the scale to compare it with the other.
        bitmapSize = new PointF(ssivSurface.getSWidth(), ssivSurface.getSHeight());
        Log.d(TAG, String.format("setSurfaceSize viewSize=(%d,%d) bitmapSize=(%d,%d)",
                (int)viewSize.x, (int)viewSize.y, (int)bitmapSize.x, (int)bitmapSize.y));

        // onReadySurfaceView saves nothing when this returns false.
        return true;
    }

    /**
     * 路線図セット済み状態処理メソッド
     * <p>
     * 表示メソッドにより路線図ファイルがセットされた状態で呼び出し
     * サーフェスのサイズを設定データに保存し、設定された中心座標、ピンの値に移動する
     */
    private void onReadySurfaceView() {
        // 設定読み込み
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);
        // FC and FX/FY are read before the editor below overwrites them, so the comparisons
        // further down see the previously shown surface.
        int fc = sp.getInt("FC", 0);
        int tmpFc = sp.getInt("TMP_FC", 0);
        int tmpX = sp.getInt("TMP_X", 0);
        int tmpY = sp.getInt("TMP_Y", 0);
        float tmpZ = sp.getFloat("TMP_Z", 0.0f);
        int fx = sp.getInt("FX", 0);
        int fy = sp.getInt("FY", 0);
        boolean pl = sp.getBoolean("PLOT", false);
        Log.d(TAG,String.format("onReadySurfaceView load preference FC=%d TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f FX=%d FY=%d PLOT=%s", fc, tmpFc, tmpX, tmpY, tmpZ, fx, fy, pl ? "Y" : "N"));

        // 国現在表示路線図リストの取得
        ArrayList<HashMap<String, String>> alSurfaceInfo = common.getSurfaceInfos("");
        // Takes this surface's catalogue entry, which supplies the version, extension and default
        // center saved below.
        HashMap<String, String> hmSurfaceInfo = common.getSingleSurfaceInfo(tmpFc, alSurfaceInfo);

        // サーフェスのサイズ取得
        if (!setSurfaceSize()) {
            // Without sizes the position cannot be clamped, so TMP_FC is not committed as FC and
            // no move happens.
            return;
        }

        // 位置、ズーム情報の保存
        SharedPreferences.Editor editor = sp.edit();
        // From here the requested surface counts as the shown one: FC, its version, its extension
        // and its image size are committed together.
        editor.putInt("FC", tmpFc);
        editor.putInt("FV", Integer.parseInt(hmSurfaceInfo.get("surface_version")));
        editor.putString("FE", hmSurfaceInfo.get("file_ext"));
        editor.putInt("FX", (int)bitmapSize.x);
        editor.putInt("FY", (int)bitmapSize.y);
        editor.apply();
        Log.d(TAG,String.format("onReadySurfaceView save preference FC=%d FV=%d FE=%s FX=%d FY=%d", tmpFc, Integer.parseInt(hmSurfaceInfo.get("surface_version")), hmSurfaceInfo.get("file_ext"), (int)bitmapSize.x, (int)bitmapSize.y));

        // 同じ路線で路線図サイズが前回セットと異なった場合、中心位置を変更
        if (tmpFc == fc && fx > 0 && fy > 0 && ((int)bitmapSize.x != fx || (int)bitmapSize.y != fy)) {
            // A different image size for the same surface code means stored coordinates may point
            // elsewhere, for example 4000x3000 becoming 5000x3750, so the catalogue's pos_x/pos_y
            // are used instead. FX or FY of 0 means no size was recorded yet, and then the stored
            // point is kept.
            Log.d(TAG, String.format("onReadySurfaceView different surface size (%d,%d)->(%d,%d) so point moved to center (%d,%d)->(%d,%d)",
                    fx, fy, (int)bitmapSize.x, (int)bitmapSize.y, tmpX, tmpY, Integer.parseInt(hmSurfaceInfo.get("pos_x")), Integer.parseInt(hmSurfaceInfo.get("pos_y"))));
            tmpX = Integer.parseInt(hmSurfaceInfo.get("pos_x"));
            tmpY = Integer.parseInt(hmSurfaceInfo.get("pos_y"));
        }

        // サーフェスを移動
        moveSurfaceView(tmpX, tmpY, tmpZ, pl);
        // PLOT is a one-shot request: displayPlot clears it, so the pin and station popup appear
        // only once per request.
        if (pl) {
            displayPlot(tmpX, tmpY);
            openStationHandleFragment();
        } else {
            removePlot();
        }

        // チュートリアルメソッド呼び出し
        mDisplayTutorialListener.displayTutorial("surface", 0);

        // ドロワーリスト更新
        mInitDrawerListListener.initDrawerList();
    }

    /**
     * 路線図ファイルダウンロード処理
     */
    private void downloadSurfaceFile(String dataset, String downloadsStr) {
        // Stores the download request and, when a surface is already shown, points TMP_* back at
        // it, so the requested surface stays recorded only in DOWNLOADS. It then hands off to the
        // activity's country-list load with the "downloadCountryList" tag.
        Log.d(TAG,String.format("downloadSurfaceFile dataset=%s downloads_str=%s", dataset, downloadsStr));

        // DOWNLOADS設定をファイルリストチェック情報で更新
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);
        SharedPreferences.Editor editor = sp.edit();
        // Written through the same editor as the TMP_* values, so all of them are applied together
        // at the apply() below.
        editor.putString("DOWNLOADS", downloadsStr);
        Log.d(TAG,String.format("downloadSurfaceFile save preferences DOWNLOADS=%s", downloadsStr));

        // 既存路線図FCが存在する場合、表示予約路線図FC=現在路線図FC
        int tmpFc = sp.getInt("TMP_FC", 0);
        // These reads return the values stored before this call, since the editor has not been
        // applied yet.
        int fc = sp.getInt("FC", 0);
        int x = sp.getInt("X", 0);
        int y = sp.getInt("Y", 0);
        // When Z was never saved, the default surface zoom is used instead of 0.
        float z = sp.getFloat("Z", common.getSurfaceZoomDefault(aParent));
        Log.d(TAG,String.format("downloadSurfaceFile load preferences TMP_FC=%d FC=%d X=%d Y=%d Z=%.2f", tmpFc, fc, x, y, z));
        // With no shown surface (FC 0) the TMP_* values keep the requested surface.
        if (fc > 0) {
            editor.putInt("TMP_FC", fc);
            editor.putInt("TMP_X", x);
            editor.putInt("TMP_Y", y);
            editor.putFloat("TMP_Z", z);
            Log.d(TAG,String.format("downloadSurfaceFile save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f", fc, x, y, z));
        }
        editor.apply();

        // ダウンロード処理呼び出し
        mLoadCountryListListener.loadCountryList("downloadCountryList");
    }

    /**
     * サーフェス表示済み判定処理
     * @return bRtn true/false 表示済み有無
     */
    public boolean isExistingBitmap() {
        // Returns whether the view is ready, which displaySurfaceView uses to skip reloading an
        // already drawn image.
        boolean bRtn = false;
        // 表示済みであれば正常リターン
        if (ssivSurface.isReady()) {
            bRtn = true;
        }
        return bRtn;
    }

    /**
     * サーフェス移動処理メソッド
     * <p>
     * 引数の位置、ズーム値を元にサーフェスの移動を行う
     * 移動後は新しい値を共有設定に保存する
     * @param x
     * @param y
     * @param z   ズームレベル
     * @param bPlot   駅ピン表示有無 (ログ出力のみ)
     */
    public void moveSurfaceView(int x, int y, float z, boolean bPlot) {
        // x and y are source-image pixels; the move is immediate, and any later clamping comes
        // from the center-change callback calling adjustCenter.
        Log.d(TAG,String.format("moveSurfaceView x=%d y=%d z=%.2f bPlot=%s", x, y, z, bPlot ? "Y" : "N"));

        // 位置、ズーム調整
        if (z == 0) {
            // A zoom of 0 means no stored zoom, so the surface default is applied and that default
            // is what gets saved.
            z = common.getSurfaceZoomDefault(aParent);
        }
        ssivSurface.setScaleAndCenter(z, new PointF(x, y));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);
        SharedPreferences.Editor editor = sp.edit();

        // 位置、ズーム情報の保存
        editor.putInt("X", x);
        // The saved values are the requested center and zoom, not the ones the view may end up at
        // after its own pan limits.
        editor.putInt("Y", y);
        editor.putFloat("Z", z);
        editor.apply();
        Log.d(TAG,String.format("moveSurfaceView save preference X=%d Y=%d Z=%.2f", x, y, z));
    }

    /**
     * スケール調整メソッド
     * <p>
     * 指定スケールが拡大縮小上限範囲内であればセットする
     * 上限範囲外であれば上限値を指定する
     * @param scale
     */
    private void adjustScale(float scale) {
        // Keeps the current center and replaces only an out-of-range scale with the nearer bound;
        // a scale already inside [minScale, maxScale] leaves the view unchanged.
        Log.d(TAG, String.format("adjustScale scale=%.2f", scale));
        PointF center = ssivSurface.getCenter();
        Log.d(TAG, String.format("adjustScale center=(%d,%d)", (int)center.x, (int)center.y));

        if (scale < minScale) {
            Log.d(TAG, String.format("adjustScale adjustScale=%.2f", minScale));
            ssivSurface.setScaleAndCenter(minScale, center);
        } else if (scale > maxScale) {
            Log.d(TAG, String.format("adjustScale adjustScale=%.2f", maxScale));
            ssivSurface.setScaleAndCenter(maxScale, center);
        }
    }

    /**
     * 中心位置調整
     * <p>
     * 中心位置及び画像スケールから４方向のオーバーを計算し、オーバーしていれば画面内に調整する
     * 調整後にタイマーをセットし、次の画像ダウンロード処理を起動
     * イベントハンドラーから起動
     * @param bNext
     */
    public void adjustCenter(boolean bNext) {
        // Each call cancels any pending snap first, so during a fling that fires many center
        // changes only the last one snaps, 200 ms after the motion settles. It needs viewSize and
        // bitmapSize from setSurfaceSize and returns early while the view has no center.
        Log.d(TAG, String.format("adjustCenter bNext=%s", bNext ? "Y" : "N"));

        // 既存のタイマーを一度クリアする
        clearCenterTimer();

        PointF center = ssivSurface.getCenter();
        // The view has no center before it is ready.
        if (center == null) {
            Log.d(TAG, String.format("adjustCenter center is null"));
            return;
        }
        Log.d(TAG, String.format("adjustCenter center=(%d,%d)", (int)center.x, (int)center.y));

        // 4方向のオーバーサイズを計算
        float scale = getCurrentScale();
        // 最小:ビュー幅の1/2÷スケール
        PointF min = new PointF(viewSize.x / (float)2 / scale, viewSize.y / (float)2 / scale);
        // 最大:ビットマップ幅-(ビュー幅の1/2÷スケール)
        PointF max = new PointF(bitmapSize.x - (viewSize.x / (float)2 / scale), bitmapSize.y - (viewSize.y / (float)2 / scale));
        // The allowed center range keeps the image edge from moving inside the view. For example,
        // a 1080x1920 view at scale 2 on a 4000x3000 image gives min (270,480) and max
        // (3730,2520).
        Log.d(TAG, String.format("adjustCenter center=(%d,%d) viewSize=(%d,%d) bitmapSize=(%d,%d) min=(%d,%d) max=(%d,%d) scale=%.2f",
                (int)center.x, (int)center.y, (int)viewSize.x, (int)viewSize.y, (int)bitmapSize.x, (int)bitmapSize.y,
                (int)min.x, (int)min.y, (int)max.x, (int)max.y, scale));

        // Each axis is clamped on its own, so a corner overshoot is corrected on both axes.
        PointF adjustCenter = new PointF(center.x, center.y);
        // 中心位置が最小以下になっている場合は最小値を、最大以上になっている場合は最大値を指定しておく
        if (center.x < min.x) {
            adjustCenter.x = min.x;
        }
        if (center.x > max.x) {
            adjustCenter.x = max.x;
        }
        if (center.y < min.y) {
            adjustCenter.y = min.y;
        }
        if (center.y > max.y) {
            adjustCenter.y = max.y;
        }
        Log.d(TAG, String.format("adjustCenter adjustCenter=(%d,%d)", (int)adjustCenter.x, (int)adjustCenter.y));

        // 範囲内の場合は終了
        if (adjustCenter.x == center.x && adjustCenter.y == center.y) {
            Log.d(TAG, "adjustCenter center is inside");
            return;
        }

        // オーバー判定のための最小値を計算
        float overDistMin = (viewSize.y > viewSize.x) ? viewSize.x : viewSize.y;
        // The next-map trigger is a sixth of the shorter view side, for example 1080/6 = 180
        // pixels. Overshoots are measured in source pixels, as min and max are.
        overDistMin /= 6;
        Log.d(TAG, String.format("adjustCenter overDistMin=%d", (int)overDistMin));

        // どの方向にどのくらいオーバーしているかを求める
        PointF overDist = new PointF(0, 0);
        // The overshoot is negative past the top or left limit and positive past the bottom or
        // right limit. A center x of 50 with min.x 270 gives -220.
        if (center.x < min.x) {
            overDist.x = center.x - min.x;
        } else if (center.x > max.x) {
            overDist.x = center.x - max.x;
        }
        if (center.y < min.y) {
            overDist.y = center.y - min.y;
        } else if (center.y > max.y) {
            overDist.y = center.y - max.y;
        }
        boolean bLoadNext = false;
        // Only user-driven calls (bNext true) may load the next map; with -220 against 180 this
        // condition holds.
        if (bNext && (Math.abs(overDist.x) >= overDistMin || Math.abs(overDist.y) >= overDistMin)) {
            bLoadNext = true;
        }

        // オーバーの大きい方をオーバーの方向とする
        PointF nextCenter;
        // Only the larger overshoot sets the direction, and on equal size the horizontal one wins.
        // The next-map point lies on that image edge at the current center's other coordinate, for
        // example (0, center.y) when moving left.
        if (Math.abs(overDist.y) > Math.abs(overDist.x)) {
            if (overDist.y < 0) {
                Log.d(TAG, "adjustCenter OverDirection:top");
                nextCenter = new PointF(center.x, 0);
            } else {
                Log.d(TAG, "adjustCenter OverDirection:bottom");
                nextCenter = new PointF(center.x, bitmapSize.y);
            }
        } else {
            if (overDist.x < 0) {
                Log.d(TAG, "adjustCenter OverDirection:left");
                nextCenter = new PointF(0, center.y);
            } else {
                Log.d(TAG, "adjustCenter OverDirection:right");
                nextCenter = new PointF(bitmapSize.x, center.y);
            }
        }
        Log.d(TAG, String.format("adjustCenter overDist=(%d,%d) bLoadNext=%s nextCenter=(%d,%d)",
                (int)overDist.x, (int)overDist.y, bLoadNext ? "Y" : "N", (int)nextCenter.x, (int)nextCenter.y));

        // 最終的に落ち着く中心位置における指定スケール
        final float scaleF = scale;
        // These final copies freeze the values so the timer callback uses the values from this
        // call, even if the fields change before it runs.
        final PointF adjustCenterF = adjustCenter;
        final boolean bLoadNextF = bLoadNext;
        final PointF nextCenterF = nextCenter;

        // タイマー起動：0.2秒後に中心位置調整処理を開始
        tmCenter = new Timer(true);
        // The daemon Timer does not keep the process alive, and its thread only posts to hdCenter,
        // so the view is touched on the handler's thread.
        tmCenter.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer clears itself first so a later adjustCenter does not try to cancel a
                // finished timer. The snap itself changes the center, which calls adjustCenter
                // again, and that call finds the center inside and stops.
                hdCenter.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,"adjustCenter center timer 0.2s past");
                        // タイマークリア
                        clearCenterTimer();

                        // 計算した位置にセット
                        ssivSurface.setScaleAndCenter(scaleF, adjustCenterF);

                        // 次画像読み込み
                        if (bLoadNextF) {
                            // The next-map request uses the scale from before the snap and the
                            // edge point chosen above.
                            mLoadNextSurfaceInfoListener.loadNextSurfaceInfoByPosition((int) nextCenterF.x, (int) nextCenterF.y, scaleF);
                        }
                    }
                });
            }
        }, 200);
    }

    /**
     * 駅ピン表示メソッド
     * <p>
     * 引数のX、Y座標が0以上であれば駅ピンを表示し、駅ピン表示設定をOFFにする
     * @param x
     * @param y
     */
    public void displayPlot(int x, int y) {
        // Coordinates are source-image pixels; a negative value skips the pin but still clears
        // PLOT, so calling it with (-1,-1) just consumes the pin request.
        Log.d(TAG, String.format("displayPlot x=%d y=%d", x, y));

        // Zero is a valid coordinate, so only negative values skip the pin.
        if (x >= 0 && y >= 0) {
            // 駅ピン表示
            ssivSurface.setPin(new PointF(x, y));
        }

        // 駅ピン表示状態をOFFに設定
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);
        // Resets the one-shot pin flag set elsewhere, so a later resume does not show the pin
        // again.
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("PLOT", false);
        editor.apply();
        Log.d(TAG,String.format("displayPlot save preference PLOT=N"));
    }

    /**
     * 駅ピン削除メソッド
     */
    public void removePlot() {
        Log.d(TAG, "removePlot");

        // 駅ピン削除
        ssivSurface.removePin();
    }

    /**
     * 現在のスケールを返すメソッド
     * <p>
     * 現在のズーム画像のスケールを返す
     * @return z スケール
     */
    public float getCurrentScale() {
        // Returns 0 before initViews has set the view; adjustCenter divides by this value.
        float z = 0.0f;
        if (ssivSurface != null) {
            z = ssivSurface.getScale();
        }
        Log.d(TAG, String.format("getCurrentScale z=%.2f", z));
        return z;
    }

    /**
     * 路線図設定保存メソッド
     * <p>
     * 路線図の現在地情報をセットして保存
     * 保存後は表示予約路線図FC=現路線図FC、表示予約位置=現在位置として同時保存
     */
    public void saveSurfacePreferences() {
        // Copies the live center and scale into both X/Y/Z and TMP_*, with TMP_FC set to the shown
        // FC. The next displaySurfaceView therefore restores the current view instead of a pending
        // request.
        Log.d(TAG, String.format("saveSurfacePreferences"));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);
        int fc = sp.getInt("FC", 0);
        int tmpFc = sp.getInt("TMP_FC", 0);
        Log.d(TAG, String.format("saveSurfacePreferences load preferences FC=%d TMP_FC=%d", fc, tmpFc));

        // getCenter can return null while the image is not ready; reading its fields then throws,
        // and the catch below skips saving altogether.
        PointF center = ssivSurface.getCenter();
        // The editor is applied only after every put succeeds, so a failure saves nothing instead
        // of a partial state.
        try {
            int x = (int)center.x;
            int y = (int)center.y;
            float z = ssivSurface.getScale();
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("X", x);
            editor.putInt("Y", y);
            editor.putFloat("Z", z);
            Log.d(TAG, String.format("saveSurfacePreferences save preferences X=%d Y=%d Z=%.2f", x, y, z));
            // Overwrites any pending request in TMP_* with the surface that is actually on screen.
            editor.putInt("TMP_FC", fc);
            editor.putInt("TMP_X", x);
            editor.putInt("TMP_Y", y);
            editor.putFloat("TMP_Z", z);
            Log.d(TAG, String.format("saveSurfacePreferences save preferences TMP_FC=%d TMP_X=%d TMP_Y=%d TMP_Z=%.2f", fc, x, y, z));
            editor.apply();
        } catch (Exception e) {
            // Covers the case where the view has no center yet, so pausing during a load still
            // completes.
            Log.d(TAG, String.format("saveSurfacePreferences cannot save preferences e=%s", e.getMessage()));
        }
    }

    /**
     * 位置調整イメージ保存メソッド (処理なし)
     * @param x
     * @param y
     */
    public void savePreferences(int x, int y) {
    }

    /**
     * センタータイマークリアメソッド
     */
    private void clearCenterTimer() {
        // cancel stops the pending task and the timer thread, purge drops cancelled tasks from its
        // queue, and clearing the field marks that no snap is pending.
        if (tmCenter != null) {
            Log.d(TAG, "clearCenterTimer clear center timer");
            tmCenter.cancel();
            // A task already posted to hdCenter is not covered by cancelling the timer and still
            // runs.
            tmCenter.purge();
            tmCenter = null;
        }
    }

    /**
     * 駅操作フラグメントを開くメソッド
     */
    public void openStationHandleFragment() {
        // Opens the popup for hmStationData and then clears it, so each set of station data opens
        // once. Nothing opens in multi-window mode on API 24 and above, or when there is no data.
        Log.d(TAG,"openStationHandleFragment");

        // マルチウインドウモードではポップアップを開かない
        if (Build.VERSION.SDK_INT >= 24 && aParent.isInMultiWindowMode()) {
            // isInMultiWindowMode exists only from API 24, which the version check guards.
            Log.d(TAG,"openStationHandleFragment cannot open station handle in multi window mode");
            return;
        }

        // FragmentManager 及び FragmentTransaction インスタンスを取得
        FragmentManager fm = aParent.getSupportFragmentManager();

        // 駅操作フラグメントを削除
        closeStationHandle();

        // 操作ポップアップを開く
        if (hmStationData == null || hmStationData.size() == 0) {
            // Any earlier popup has already been closed at this point, even when nothing new
            // opens.
            Log.d(TAG,"openStationHandleFragment station data is null");
            return;
        }
        Log.d(TAG,String.format("openStationHandleFragment data_type=%s", hmStationData.get("data_type")));
        // The "stationInfoByPlot" tag goes into the bundle built by CommonSurface for the popup.
        Bundle args = common.getStationInfoBundle(hmStationData, "stationInfoByPlot");

        // The popup replaces whatever is in layout_float and is added to the back stack under its
        // tag, so Back or closeStationHandle can remove it.
        final FragmentTransaction transaction = fm.beginTransaction();
        String frStationHandleTag = getResources().getString(R.string.fr_station_handle_tag);
        StationHandleFragment fragment = new StationHandleFragment();
        fragment.setArguments(args);
        transaction.addToBackStack(frStationHandleTag);
        transaction.replace(R.id.layout_float, fragment, frStationHandleTag);
        transaction.commit();

        // 駅データをクリア
        hmStationData = null;
    }
    /**
     * 駅操作フラグメントを閉じるメソッド
     */
    public void closeStationHandle() {
        // FragmentManager インスタンスを取得
        FragmentManager fm = aParent.getSupportFragmentManager();

        // 駅操作フラグメント削除
        Log.d(TAG, "closeStationHandle remove frStationHandle");
        // The inclusive pop removes the tagged entry and every entry above it; this pop is
        // asynchronous, and nothing happens when no such entry exists.
        fm.popBackStack(getResources().getString(R.string.fr_station_handle_tag), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * 広告バナー領域の高さ取得, 上下広告領域高さの差分を補正
     */
    public void measureAdHeight() {
        Log.d(TAG, "measureAdHeight");

        // Reads the shown height of the main banner, then asks the activity to re-lay out the
        // float area, which may use adHeight.
        adHeight = CommonAd.getDisplayedAdHeight("main");
        Log.d(TAG,String.format("measureAdHeight adHeight=%d", adHeight));

        // ドロワーレイアウトの再設定 (フロートレイアウト用スペースの補正付き)
        mToggleLayoutFloatListener.toggleLayoutFloat();
    }

    /*==================================================*
     * リスナーインターフェース
     *==================================================*/

    /** 現在位置取得インターフェース */
    public interface CurrentLocationListener {
        /**
         * The dataset string names the action to take once a location is found, for example
         * "stationInfoByCurrentLocation" from the FAB.
         */
        void getCurrentLocation(String dataset);
    }

    /** 路線図画像取得インターフェース */
    public interface LoadMapInfoListener {
        void loadMapInfoByPosition(int x, int y, float z);
    }

    /** テキスト表示インターフェース */
    public interface ToastListener {
        void toast(String mess);
    }

    /** インストール画面表示インターフェース */
    public interface OpenInstallFragmentListener {
        void openInstallFragment();
    }

    /** タイトルバー設定インターフェース */
    public interface SetToolBarTitleListener {
        void setToolBarTitle(String title, String subTitle);
    }

    /** タイトルバーアイテム表示/非表示インターフェース */
    public interface ToggleToolbarItemsVisibilityListener {
        void toggleToolbarItemsVisibility();
    }

    /** チュートリアル表示インターフェース */
    public interface DisplayTutorialListener {
        void displayTutorial(String mode, int position);
    }

    /** ダウンロード状態確認インターフェース */
    public interface CheckDownloadStatusListener {
        /**
         * Called with the dataset tag of the failed display so the activity can retry with it.
         */
        void checkDownloadStatus(String dataset);
    }

    /** 国リスト開きインターフェース */
    public interface OpenCountryFragmentListener {
        /**
         * hmParams holds country_cd, surface_cd, posx, posy and zm for the surface to show after
         * the country change.
         */
        void openCountryFragment(String mode, HashMap<String,String> hmParams);
    }

    /** 国リストロードインターフェース */
    public interface LoadCountryListListener {
        void loadCountryList(String dataset);
    }

    /** ルート用アセットファイルコピーインターフェース */
    public interface CopyFileUsingBufferedInputStreamByBufferListener {
        /**
         * The IOException it declares is caught in displaySurfaceView, which then runs the
         * download-status check.
         */
        void copyFileUsingBufferedInputStreamByBuffer(InputStream isData, String outFileName) throws IOException;
    }

    /** 駅情報取得インターフェース */
    public interface LoadStationInfoListener {
        /**
         * x and y are source-image pixels of a tap, and z is the view scale at that time.
         */
        void loadStationInfoByPosition(int x, int y, float z);
    }

    /** 次画像情報取得インターフェース */
    public interface LoadNextSurfaceInfoListener {
        /**
         * The point lies on the edge of the current image in the direction of the overshoot, for
         * example (0, y) to the left or (width, y) to the right.
         */
        void loadNextSurfaceInfoByPosition(int pos_x, int pos_y, float z);
    }

    /** レイアウトフロートインターフェース */
    public interface ToggleLayoutFloatListener {
        void toggleLayoutFloat();
    }

    /** リストドロワー初期化インターフェース */
    public interface InitDrawerListListener {
        void initDrawerList();
    }

    /** 課金確認インターフェース */
    public interface CheckProductPaidListener {
        void checkProductPaid();
    }
}
