/*
 * Shows a station's photos in a swipeable pager, with the photo's owner or credit text below and
 * left and right arrow overlays. The hosting activity must implement the three listener
 * interfaces: onResume asks it to load the photo list, and it reports back through
 * setPhotoPagerInfo or loadPhotoInfoFailure. initPhotoPager builds the pager at the page index
 * saved in the default SharedPreferences, and each page change saves the index again and updates
 * the credit text. The arrows hide themselves after 2 seconds: a Timer posts back to the main
 * thread through a Handler. The one pending timer in tmArrow is shared by the click handlers, the
 * scroll listener and onDestroy.
 */
package jp.jalvedor.android.photo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.MutableLinkMovementMethod;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * Needs a "station_cd" argument and a host activity that is a MainActivity implementing all three
 * listener interfaces declared at the end of the class.
 */
public class PhotoPagerFragment extends Fragment {
    static final String TAG = "PhotoPagerFragment";

    /**
     * Host activity, set in onAttach; supplies display metrics, the Picasso context, resources and
     * the link colour.
     */
    public MainActivity aParent;
    public View root;
    /**
     * null means the list has not been loaded yet, and onResume then requests it. An empty list
     * means the load finished with no photos. Each map is read for the keys ex_photo_cd,
     * ex_service and ex_photo_attr.
     */
    public ArrayList<HashMap<String, String>> photoInfo = null;
    private ViewPager pager;
    private TextView vPhotoOwner;

    private ImageView ivArrowLeft;
    private ImageView ivArrowRight;

    AlphaAnimation animInAlpha;
    TranslateAnimation animInTrans;
    AlphaAnimation animOutAlpha;
    TranslateAnimation animOutTrans;
    private AnimationSet animIn;
    private AnimationSet animOut;

    /**
     * Holds at most one pending auto-hide task. Every path cancels and nulls it before starting a
     * new one, so non-null means the arrows are showing and a hide is still scheduled.
     */
    Timer tmArrow = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment. Timer
     * callbacks are posted here so they leave the Timer's background thread before they touch any
     * views.
     */
    Handler hdArrow = new Handler();

    public TextView tvMesFailure;
    public Button btFailureRetry;

    private LoadExPhotoInfoByStationListener mLoadExPhotoInfoByStationListener;
    private SetToolBarTitleListener mSetToolBarTitleListener;
    private OpenBottomSheetFirewallListener mOpenBottomSheetFirewallListener;
    private FrameLayout flPhotoPagerOuter;

    public CommonSurface common;
    private CommonAd commonAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps photoInfo across configuration changes, so onResume can
        // rebuild the pager without asking the host to load again.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a MainActivity, even before the
        // listener checks below run.
        aParent = (MainActivity)context;
        common = new CommonSurface(context);
        // 駅フォト情報読み込みリスナー
        if (context instanceof LoadExPhotoInfoByStationListener) {
            // Each of the three interfaces is required; a host missing any one of them fails here
            // at attach time, not at the first callback.
            mLoadExPhotoInfoByStationListener = (LoadExPhotoInfoByStationListener) context;
        } else {
            throw new ClassCastException("context が LoadExPhotoInfoByStationListener を実装していません.");
        }
        // ツールバータイトル設定リスナー
        if (context instanceof SetToolBarTitleListener) {
            mSetToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }
        // ファイヤーウォールボトムシート起動リスナー
        if (context instanceof OpenBottomSheetFirewallListener) {
            mOpenBottomSheetFirewallListener = (OpenBottomSheetFirewallListener) context;
        } else {
            throw new ClassCastException("context が OpenBottomSheetFirewallListener を実装していません.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, String.format("onCreateView") );
        // attachToRoot is false because the fragment manager adds the returned view itself.
        root = inflater.inflate(R.layout.fr_photo_pager, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // initViews reads root from onCreateView and must run before onResume, which uses
        // flPhotoPagerOuter and pager.
        initViews();
    }

    @Override
    public void onResume() {
        Log.d(TAG, String.format("onResume") );

        //----- 構造物ピクチャのロード
        if ( photoInfo != null ) {
            // A non-empty list builds the pager. An empty list shows the not-found layout. A null
            // list triggers a fresh load request.
            if ( photoInfo.size() > 0 ) {
                initPhotoPager();
            } else {
                //----- フォトが存在しない場合の検索画面表示
                View vPhotoNotFind = getActivity().getLayoutInflater().inflate(R.layout.photo_not_found, null );
                // Inflated with a null parent, so its layout parameters come from the outer
                // FrameLayout's addView.
                flPhotoPagerOuter.addView(vPhotoNotFind) ;
            }
        } else {
            // The load is not returned here; its outcome later arrives through the public methods
            // setPhotoPagerInfo or loadPhotoInfoFailure.
            loadPhotoInfo();
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");

        // Analytics are sent only when the func_ga boolean resource is true, and the screen is
        // named by the class's simple name.
        if ( getResources().getBoolean( R.bool.func_ga ) ) {
            Tracker tracker = ((App) getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, String.format("onPause") );
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, String.format("onDestroy") );
        super.onDestroy();

        if ( pager != null ) {
            // With the adapter removed, the arrow handlers and ToggleVisibilityArrow see a null
            // adapter and return early.
            pager.setAdapter(null);
        }

        // Cancelling the pending hide stops a TimerTask from posting ToggleVisibilityArrow after
        // destruction; purge drops the cancelled task from the queue.
        if ( tmArrow != null ) {
            Log.d(TAG, "ToggleVisibilityArrow timer cancel");
            tmArrow.cancel();
            tmArrow.purge();
            tmArrow = null;
        }
    }

    private void initViews() {
        Log.d(TAG, String.format("initViews") );

        flPhotoPagerOuter = root.findViewById(R.id.photo_pager_outer);
        pager = root.findViewById(R.id.pager);
        vPhotoOwner = root.findViewById(R.id.photo_owner);
        MutableLinkMovementMethod method = new MutableLinkMovementMethod();
        method.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView textView, Uri url) {
                // ファイヤーウォールチェック
                if ( !mOpenBottomSheetFirewallListener.openBottomSheetFirewall( "photo", url ) ) {
                    // ファイヤーウォールチェックなしの場合は外部ブラウザ遷移
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    // openBottomSheetFirewall gets first say over every link tapped in the credit
                    // text. Only when it returns false does the fragment open the URL itself with
                    // an ACTION_VIEW intent.
                    startActivity(intent);
                }
            }
        });
        // Without this movement method the links in the HTML credit text would not respond to
        // taps.
        vPhotoOwner.setMovementMethod(method);

        ivArrowLeft = root.findViewById(R.id.photo_pager_arrow_left);
        ivArrowRight = root.findViewById(R.id.photo_pager_arrow_right);

        ivArrowLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = pager.getCurrentItem();
                Log.d(TAG, String.format("ivArrowLeft onClick position=%d", position ) );

                // A tap cancels the auto-hide timer. Both arrows go invisible before the page
                // moves, and the scroll listener shows the correct ones again once the pager
                // settles.
                if ( tmArrow != null ) {
                    Log.d(TAG, "ivArrowLeft onClick timer cancel");
                    tmArrow.cancel();
                    tmArrow.purge();
                    tmArrow = null;
                }
                if ( pager == null ) {
                    Log.d(TAG, String.format("ivArrowLeft  view pager is gone") );
                    return;
                }
                if ( position > 0 ) {
                    ivArrowLeft.setVisibility( View.INVISIBLE );
                    ivArrowRight.setVisibility( View.INVISIBLE );
                    pager.setCurrentItem(position - 1);
                }
            }
        });

        ivArrowRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int position = pager.getCurrentItem();
                Log.d(TAG, String.format("ivArrowRight onClick position=%d", position ) );

                if ( tmArrow != null ) {
                    Log.d(TAG, "ivArrowRight onClick timer cancel");
                    tmArrow.cancel();
                    tmArrow.purge();
                    tmArrow = null;
                }
                if ( pager == null ) {
                    Log.d(TAG, String.format("ivArrowRight  view pager is gone") );
                    return;
                }
                if ( pager.getAdapter() == null ) {
                    Log.d(TAG, String.format("ivArrowRight  view pager adapter is gone") );
                    return;
                }
                // Only moves when a later page exists: with 5 photos, position 3 moves to 4, while
                // position 4 does nothing.
                if ( position < pager.getAdapter().getCount()-1 ) {
                    ivArrowLeft.setVisibility( View.INVISIBLE );
                    ivArrowRight.setVisibility( View.INVISIBLE );
                    pager.setCurrentItem(position + 1);
                }
            }
        });

        // onPageSelected runs for finger swipes and for setCurrentItem calls from the arrow
        // handlers.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, String.format("setOnPageChangeListener position=%d", position ) );

                // Setting Photo Owner & Link
                SetPhotoInfoText( position );

                //----- 画面状態の保存
                //・表示しているフォトポジション
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getActivity() );
                SharedPreferences.Editor editor = pref.edit();
                // A single key, not one per station code; initPhotoPager reads it back and clamps
                // it to the current list.
                editor.putInt("photo_position", position );
                editor.apply();
                Log.d(TAG, String.format("onPageSelected save preferences photo_position=%d",position) );
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, String.format("onPageScrollStateChanged state=%d", state ) );
                // Dragging hides the credit text and both arrows at once and cancels the timer.
                // Settling shows the arrows and starts a new 2-second timer. Idle brings back the
                // credit text, and shows the arrows only when no timer is pending, so a hide
                // already scheduled during settling is not restarted.
                if ( ViewPager.SCROLL_STATE_DRAGGING == state ) {
                    Log.d(TAG, String.format("onPageScrollStateChanged SCROLL_STATE_DRAGGING", state ) );
                    ToggleVisibilityPhotoInfo(false);
                    if ( tmArrow != null ) {
                        Log.d(TAG, "ToggleVisibilityArrow timer cancel");
                        tmArrow.cancel();
                        tmArrow.purge();
                        tmArrow = null;
                    }
                    ivArrowLeft.setVisibility( View.INVISIBLE );
                    ivArrowRight.setVisibility( View.INVISIBLE );
                } else if ( ViewPager.SCROLL_STATE_SETTLING == state ) {
                    Log.d(TAG, String.format("onPageScrollStateChanged SCROLL_STATE_SETTLING", state ) );
                    ToggleVisibilityArrow(true);
                } else if ( ViewPager.SCROLL_STATE_IDLE == state ) {
                    Log.d(TAG, String.format("onPageScrollStateChanged SCROLL_STATE_IDLE", state ) );
                    ToggleVisibilityPhotoInfo(true);
                    if ( tmArrow != null ) {
                        Log.d(TAG, "onPageScrollStateChanged timer is existing");
                    } else {
                        ToggleVisibilityArrow( true );
                    }
                }
            }
        });

        //アニメーションの準備
        animInAlpha =new AlphaAnimation(0,1);
        animInAlpha.setDuration(500);
        // This TranslateAnimation constructor takes absolute pixel deltas: the view moves from 20
        // px above its place down to it.
        animInTrans =new TranslateAnimation(0, 0, -20, 0);
        animInTrans.setDuration(500);
        animOutAlpha =new AlphaAnimation(1,0);
        animOutAlpha.setDuration(500);
        animOutTrans =new TranslateAnimation(0, 0, 0, -20);
        animOutTrans.setDuration(500);
        // animIn fades 0 to 1 while sliding in over 500 ms, and animOut reverses both. false lets
        // each child keep its own interpolator. The credit text uses animIn, while the arrows use
        // only the alpha animations.
        animIn =new AnimationSet(false);
        animIn.addAnimation(animInAlpha);
        animIn.addAnimation(animInTrans);
        animOut =new AnimationSet(false);
        animOut.addAnimation(animOutAlpha);
        animOut.addAnimation(animOutTrans);
    }

    public void loadPhotoInfo() {
        Log.d(TAG, String.format("loadPhotoInfo") );

        // Removes any view with id photo_not_found_retry left by an earlier attempt. Exceptions
        // are ignored so the load request is still sent.
        try {
            // フォトが存在しない場合の検索画面を除去
            View vPhotoNotFindRetry = flPhotoPagerOuter.findViewById( R.id.photo_not_found_retry );
            if (vPhotoNotFindRetry != null) {
                flPhotoPagerOuter.removeView(vPhotoNotFindRetry);
            }
        }
        catch (java.lang.Exception e) {
        }

        // Throws NullPointerException if the fragment has no arguments or no station_cd entry.
        String sStationCd = getArguments().get("station_cd").toString();
        Log.d(TAG, String.format("loadPhotoInfo station_cd=%s", sStationCd) );

        // 構造物ピクチャ読み込みリスナーを呼び出し
        mLoadExPhotoInfoByStationListener.loadExPhotoInfoByStation( sStationCd, "exPhotoPagerByStation" );
    }

    /**
     * dataset is only logged.
     */
    public void loadPhotoInfoFailure(String dataset) {
        Log.d(TAG, String.format("loadPhotoInfoFailure dataset=%s",dataset) );

        try {
            // 読み込み失敗時のリトライ画面表示
            View vPhotoNotFundRetry = getActivity().getLayoutInflater().inflate(R.layout.photo_failure_retry, null);
            flPhotoPagerOuter.addView(vPhotoNotFundRetry) ;
            //----- エラーメッセージ
            tvMesFailure = flPhotoPagerOuter.findViewById(R.id.mes_failure);
            // リトライ再表示ボタン
            btFailureRetry = flPhotoPagerOuter.findViewById(R.id.bt_failure_retry);
            btFailureRetry.setOnClickListener(v -> loadPhotoInfo());
        }
        catch (java.lang.Exception e) {
            Log.d(TAG, String.format("loadPhotoInfoFailure cannot display not_found retry") );
        }
    }

    /**
     * Replaces photoInfo with the loaded list. dataset is only logged, and an empty list shows the
     * not-found layout instead of a pager.
     */
    public void setPhotoPagerInfo( ArrayList<HashMap<String, String>> photoInfo_arg, String dataset) {
        Log.d(TAG, String.format("setPhotoPagerInfo dataset=%s",dataset) );

        photoInfo = photoInfo_arg;

        if ( photoInfo.size() > 0 ) {
            initPhotoPager();
        } else {
            // フォトが存在しない場合の検索画面表示
            View vPhotoNotFind = getActivity().getLayoutInflater().inflate(R.layout.photo_not_found, null);
            flPhotoPagerOuter.addView(vPhotoNotFind);
        }
    }

    private void initPhotoPager() {
        Log.d(TAG, String.format("initPhotoPager") );
        try {
            // フォトが存在しない場合の検索画面を消す
            View vPhotoNotFundRetry = flPhotoPagerOuter.findViewById(R.id.photo_not_found_retry);
            if (vPhotoNotFundRetry != null) {
                flPhotoPagerOuter.removeView(vPhotoNotFundRetry);
            }
        }
        catch (java.lang.Exception e) { }

        //----- 保存された画面状態の読み込み
        //・写真表示ページ位置
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        int iPosition = pref.getInt("photo_position",0);
        // Clamps a saved index that a shorter list cannot reach: a saved 7 with 3 photos becomes
        // 2. The list is non-empty on every call path, so the result is at least 0.
        if ( iPosition >= photoInfo.size() ) {
            iPosition = photoInfo.size() - 1;
        }
        Log.d(TAG, String.format("initPhotoPager load preferences photo_position=%d", iPosition) );

        // The adapter reads the photoInfo field on every call rather than taking its own copy of
        // the list.
        ImageAdapter ImageAdapter = new ImageAdapter();

        pager.setAdapter(ImageAdapter);
        pager.setCurrentItem( iPosition );
        // The credit text and arrows are set directly, so they are right without waiting for a
        // page-change callback.
        SetPhotoInfoText( iPosition );
        ToggleVisibilityPhotoInfo(true);
        ToggleVisibilityArrow(true);
    }

    /**
     * Each page is an inflated item_pager_image view, and that view is also the page's key object.
     * saveState returns null, so no adapter state is restored.
     */
    private class ImageAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        ImageAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view that instantiateItem returned, so it is removed directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return photoInfo.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Not attached while inflating, because addView below places it at index 0 of the
            // container.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
            ImageView imageView = imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = imageLayout.findViewById(R.id.loading);

            // シングルタップリスナーを登録
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a photo shows the arrows that fit the current page and restarts the
                    // 2-second hide timer.
                    ToggleVisibilityArrow( true );
                }
            });

            String sUrl = null;

            DisplayMetrics outMetrics = new DisplayMetrics();
            aParent.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            double lgPhotoWidth = outMetrics.widthPixels;
            double lgPhotoHeight = outMetrics.heightPixels;
            String sPhotoMaxKey = "";
            int iPhotoMaxValue = 0;
            // Asks the server to scale by the screen's shorter side. Portrait 1080×1920 sends
            // maxwidth=1080, landscape 1920×1080 sends maxheight=1080, and a square screen sends
            // maxheight.
            if ( lgPhotoWidth < lgPhotoHeight ) {
                sPhotoMaxKey = "maxwidth";
                iPhotoMaxValue = (int)lgPhotoWidth;
            }
            else {
                sPhotoMaxKey = "maxheight";
                iPhotoMaxValue = (int)lgPhotoHeight;
            }
            Log.d(TAG, String.format("ImageAdapter instantiateItem fPhotoWidth=%d fPhotoHeight=%d sPhotoMaxKey=%s iPhotoMaxValue=%d",
                                        (int)lgPhotoWidth,
                                        (int)lgPhotoHeight,
                                        sPhotoMaxKey,
                                        iPhotoMaxValue ));

            // The URL is the photo_url resource plus load_ex_photo.php and the query keys type,
            // pc, exsv and then maxwidth or maxheight. Values are concatenated without URL
            // encoding, and a missing map key becomes the text "null".
            sUrl = aParent.getResources().getString(R.string.photo_url);
            sUrl +=  "load_ex_photo.php?";
            sUrl += "type=" + getResources().getString( R.string.web_api_type ) + "&";
            sUrl += "pc=" + photoInfo.get(position).get("ex_photo_cd") + "&";
            sUrl += "exsv=" + photoInfo.get(position).get("ex_service") + "&";
            sUrl += sPhotoMaxKey + "=" + iPhotoMaxValue;
            Log.d(TAG, String.format("ImageAdapter instantiateItem sUrl=%s",sUrl));

            // ロード中はプログレスバーを表示
            if ( spinner != null ) {
                spinner.setVisibility(View.VISIBLE);
            }

            // 画像をダウンロード
            Picasso
                    .with(aParent)
                    .load(sUrl)
                    .error(R.drawable.ic_photo_error)
                    .into(imageView, new Callback() {
                        //ロード成功
                        @Override
                        public void onSuccess() {
                            // プログレスバーを非表示
                            if ( spinner != null ) {
                                spinner.setVisibility(View.GONE);
                            }
                        }
                        //ロード失敗
                        @Override
                        public void onError() {
                        }
                    });

            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Page keys are the page views themselves, so identity comparison is enough.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returns no state, so restoreState has nothing to read and stays empty.
            return null;
        }
    }

    /**
     * Showing animates the credit text in; hiding makes it invisible at once, with no animation.
     */
    private void ToggleVisibilityPhotoInfo( boolean bVisibility ) {
        if ( bVisibility ) {
            Log.d(TAG, "ToggleVisibilityPhotoInfo on");
            vPhotoOwner.startAnimation(animIn);
            vPhotoOwner.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "ToggleVisibilityPhotoInfo off");
            vPhotoOwner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing until the pager has an adapter. Showing makes the left arrow visible unless on
     * the first page and the right arrow visible unless on the last, then schedules the hide 2
     * seconds later. Hiding fades only the arrows that showing would have made visible. With 3
     * photos at position 2, showing gives left visible and right invisible, and hiding fades only
     * the left.
     */
    private void ToggleVisibilityArrow( boolean bVisibility ) {

        if ( pager == null ) {
            Log.d(TAG, String.format("ToggleVisibilityArrow  view pager is gone") );
            return;
        }
        if ( pager.getAdapter() == null ) {
            Log.d(TAG, String.format("ToggleVisibilityArrow  view pager adapter is gone") );
            return;
        }
        int position = pager.getCurrentItem();
        Log.d(TAG, String.format("ToggleVisibilityArrow position=%d bVisibility=%s", position, (bVisibility==true?"Y":"N") ) );
        // 既存のタイマーを無効にする
        if ( tmArrow != null ) {
            Log.d(TAG, "ToggleVisibilityArrow timer cancel");
            tmArrow.cancel();
            tmArrow.purge();
            tmArrow = null;
        }
        if ( bVisibility ) {
            if ( position > 0 ) {
                ivArrowLeft.startAnimation(animInAlpha);
                ivArrowLeft.setVisibility(View.VISIBLE);
            } else {
                ivArrowLeft.setVisibility(View.INVISIBLE);
            }
            if ( photoInfo != null ) {
                if ( position < pager.getAdapter().getCount()-1 ) {
                    ivArrowRight.startAnimation(animInAlpha);
                    ivArrowRight.setVisibility(View.VISIBLE);
                } else {
                    ivArrowRight.setVisibility(View.INVISIBLE);
                }
            } else {
                ivArrowRight.setVisibility(View.INVISIBLE);
            }
            // 一定秒数経過でアローを非表示
            tmArrow = new Timer(true);
            TimerTask tmArrowtask = new TimerTask() {
                @Override
                public void run() {
                    // run executes on the Timer's thread, so the hide is posted to hdArrow to
                    // change views on the main thread.
                    hdArrow.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "ToggleVisibilityArrow timer 2s past");
                            ToggleVisibilityArrow( false );
                        }
                    });
                }
            };
            // タイマースタート 2秒後
            tmArrow.schedule(tmArrowtask, 2000 );
        } else {
            if ( position > 0 ) {
                ivArrowLeft.startAnimation(animOutAlpha);
                ivArrowLeft.setVisibility(View.INVISIBLE);
            }
            if ( photoInfo != null ) {
                if (position < pager.getAdapter().getCount() - 1) {
                    ivArrowRight.startAnimation(animOutAlpha);
                    ivArrowRight.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Renders the ex_photo_attr HTML of entry iPos; iPos must be a valid index into photoInfo.
     * Links in it become tappable through the movement method set in initViews.
     */
    private void SetPhotoInfoText( int iPos ) {
        Log.d(TAG, String.format("SetPhotoInfoText position=%d", iPos ) );

        // Setting Photo Owner & Link
        String sHtml = photoInfo.get(iPos).get("ex_photo_attr");
        vPhotoOwner.setText(Html.fromHtml( sHtml ));
        vPhotoOwner.setLinkTextColor(ContextCompat.getColor(aParent, R.color.link_text));
    }

    public interface SetToolBarTitleListener {
        // Toolbar タイトル設定
        void setToolBarTitle(String appTitle, String toolBarTitle );
    }
    /**
     * The fragment passes "photo" as dataset. A false return makes it open the URL in an external
     * app itself.
     */
    public interface OpenBottomSheetFirewallListener {
        // ボトムシートファイヤーウォール起動
        boolean openBottomSheetFirewall(String dataset, Uri url);
    }
    /**
     * Called with sCalledFr set to "exPhotoPagerByStation" from loadPhotoInfo.
     */
    public interface LoadExPhotoInfoByStationListener {
        // 駅フォト情報読み込み呼び出し
        void loadExPhotoInfoByStation(String sStationCd, String sCalledFr);
    }
}
