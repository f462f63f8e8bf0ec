/*
 * A fragment that shows one railway line's stops together with its traffic information, either
 * side by side or as two swipeable tabs, chosen by a boolean resource. Once the view exists, it
 * builds the two child fragments, sets the toolbar title from the "line_name" argument and sets up
 * ads. It then asks the host activity to load line data by "line_cd". The host answers through
 * loadLineInfoOnLoad, which fills the line header (colour, type icon, number, names), or through
 * loadLineInfoFailure, which shows a retry view whose button repeats the request. The host must be
 * a MainActivity that implements all three nested listener interfaces.
 */
package jp.jalvedor.android.stop;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;
import jp.jalvedor.android.traffic.LineTrafficFragment;

public class StopFragment extends Fragment {
    static final String TAG = "StopFragment";

    /**
     * These three listeners are all the host activity itself, cast in onAttach.
     */
    private SetToolBarTitleListener mSetToolBarTitleListener;
    private LoadLineInfoListener mLoadLineInfoListener;
    private OpenBottomSheetFirewallListener mOpenBottomSheetFirewallListener;
    /**
     * The host activity, used to create the ad helper and to inflate the retry view.
     */
    private MainActivity aParent;
    private CommonSurface common;
    private CommonAd commonAd;
    private String sTrafficUrl;

    public View root;
    public LinearLayout llStopOuter;

    public StopInnerFragment frStopInner;
    public LineTrafficFragment frLineTraffic;

    private boolean bTrafficDisplay = false;
    private boolean bTrafficEnabled = false;
    private boolean bTrafficInline = false;
    /**
     * The page count, used both by the setup loops and by ViewPagerAdapter.getCount, so the two
     * tab index constants must stay below it.
     */
    private int iTabCount = 2;
    private static int TAB_INDEX_STOP = 0;
    private static int TAB_INDEX_TRAFFIC = 1;

    private TabLayout tlStop;
    private ViewPager vpStop;

    public TextView tvMesNotFound;
    public Button btNotFoundRetry;
    /**
     * The retry view currently added to llStopOuter, or null. It lets a repeated failure replace
     * the old view rather than stack a new one, and lets a later success remove it.
     */
    private View vNotFoundRetry;

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
        // This cast runs before the listener checks, so a host that is not a MainActivity fails
        // here with a plain ClassCastException.
        aParent = (MainActivity) context;
        common = new CommonSurface(context);

        // Each check throws at attach time if the host lacks the interface, rather than leaving a
        // null listener to fail later.
        if (context instanceof SetToolBarTitleListener) {
            mSetToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }

        if (context instanceof LoadLineInfoListener) {
            mLoadLineInfoListener = (LoadLineInfoListener) context;
        } else {
            throw new ClassCastException("context が LoadLineInfoListener を実装していません.");
        }

        if (context instanceof OpenBottomSheetFirewallListener) {
            mOpenBottomSheetFirewallListener = (OpenBottomSheetFirewallListener) context;
        } else {
            throw new ClassCastException("context が OpenBottomSheetFirewallListener を実装していません.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes, so fields such as frStopInner
        // persist, but the view is rebuilt and onViewCreated runs again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        root = inflater.inflate(R.layout.fr_stop, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first because it assigns llStopOuter and sets the title, and both
        // load callbacks work on llStopOuter.
        initViews(savedInstanceState);
        loadLineInfo();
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

        // A screen hit is sent only when the func_ga resource is true; the screen name is this
        // class's simple name, "StopFragment".
        if(this.getResources().getBoolean(R.bool.func_ga)) {
            App app = (App)getActivity().getApplication();
            Tracker tracker = app.getTracker(App.TrackerName.APP_TRACKER,this.getResources().getString(R.string.ga_property_id));
            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @SuppressWarnings("deprecation")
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


    /**
     * ビューの初期化
     * @param savedInstanceState
     */
    private void initViews(Bundle savedInstanceState){
        Log.d(TAG, "initViews");
        // In two-pane mode stop_outer is also the container that StopInnerFragment replaces into;
        // in both modes it is where the retry view is added.
        llStopOuter = (LinearLayout)root.findViewById(R.id.stop_outer);

        // A boolean resource chooses the path, so it can differ between device configurations.
        if(this.getResources().getBoolean(R.bool.station_traffic_2_pane)) {
            init2Pane();
        } else {
            initViewPager();
        }

        setToolBarTitle();

        // 広告初期化
        commonAd = new CommonAd(aParent, root);
        commonAd.initAd("main");
    }

    /**
     * 2パネルの場合初期化
     */
    private void init2Pane(){
        Log.d(TAG, "init2Pane");
        // The child manager ties both sub-fragments to this fragment's lifecycle.
        FragmentManager fm = this.getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // 運行情報
        frLineTraffic = new LineTrafficFragment();
        // Both children get this fragment's own arguments bundle, so they see the same line_cd and
        // line_name.
        frLineTraffic.setArguments(this.getArguments());
        // replace removes whatever fragment already sits in the container, so rebuilding the view
        // does not stack duplicates.
        ft.replace(R.id.stop_traffic_outer, frLineTraffic);

        // 駅情報
        frStopInner = new StopInnerFragment();
        frStopInner.setArguments(this.getArguments());
        ft.replace(R.id.stop_outer, frStopInner);

        // commit is asynchronous, so the children are not yet attached when this method returns.
        ft.commit();
    }

    private void initViewPager() {
        Log.d(TAG, "initViewPager");
        // UIコンポーネントの取得
        tlStop = (TabLayout)root.findViewById(R.id.stop_tab);
        vpStop = (ViewPager)root.findViewById(R.id.stop_pager);

        FragmentManager fm = this.getChildFragmentManager();
        for(int iTabIndex=0;iTabIndex<iTabCount;iTabIndex++) {
            // FragmentPagerAdapter が付けるタグで既存のフラグメントを探す
            String tag = "android:switcher:"+R.id.stop_pager+":"+iTabIndex;

            Fragment frTempTab = fm.findFragmentByTag(tag);
            Log.d(TAG, String.format("initViewPager tag(%d)=%s exists=%s", iTabIndex, tag,(frTempTab!=null)?"Y":"N"));
            // フラグメント作成
            if(frTempTab != null) {
                // 駅情報
                if (iTabIndex == TAB_INDEX_STOP) {
                    frStopInner = (StopInnerFragment)frTempTab;

                    // 運行状況
                } else if (iTabIndex == TAB_INDEX_TRAFFIC) {
                    frLineTraffic = (LineTrafficFragment)frTempTab;

                }
            } else {
                // 駅情報
                if (iTabIndex == TAB_INDEX_STOP) {
                    frStopInner = new StopInnerFragment();
                    frStopInner.setArguments(this.getArguments());

                    // 運行状況
                } else if (iTabIndex == TAB_INDEX_TRAFFIC) {
                    frLineTraffic = new LineTrafficFragment();
                    frLineTraffic.setArguments(this.getArguments());
                }
            }
        }

        // ViewPager とアダプターのセットアップ
        ViewPagerAdapter adapter = new ViewPagerAdapter(this.getChildFragmentManager());
        vpStop.setAdapter(adapter);

        // TabLayout に ViewPager を設定
        tlStop.setupWithViewPager(vpStop);
        // The screen location is only logged.
        int[] iTabLocation = new int[2];
        tlStop.getLocationOnScreen(iTabLocation);
        Log.d(TAG, String.format("initViewPager iTabLocation=(%d,%d)", iTabLocation[0], iTabLocation[1]));

        // getTabAt is non-null here because setupWithViewPager has just created iTabCount tabs.
        for(int iTabIndex=0;iTabIndex<iTabCount;iTabIndex++) {
            // 駅タブ設定
            if (iTabIndex == TAB_INDEX_STOP) {
                tlStop.getTabAt(iTabIndex).setIcon(R.drawable.ic_tab_stop);
                tlStop.getTabAt(iTabIndex).setText(R.string.stops);

                // 運行タブ設定
            } else if (iTabIndex == TAB_INDEX_TRAFFIC) {
                tlStop.getTabAt(iTabIndex).setIcon(R.drawable.ic_tab_traffic);
                tlStop.getTabAt(iTabIndex).setText(R.string.traffic);

            }
        }
    }

    /**
     * The adapter hands out the instances prepared in initViewPager instead of creating new ones;
     * a position outside the two tab indexes yields null.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, String.format("getItem position=%s", position));

            Fragment fragment = null;
            // 駅情報
            if(position == TAB_INDEX_STOP) {
                fragment = frStopInner;

                // 運行状況
            } else if(position == TAB_INDEX_TRAFFIC) {
                fragment = frLineTraffic;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return iTabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles come from the tab setup in initViewPager, not from here.
            return null;
        }
    }

    /**
     * ツールバーのタイトル設定
     */
    public void setToolBarTitle() {
        // This needs an arguments bundle. If "line_name" is absent, getString yields null, and
        // that null is passed on as the title.
        String sTitle = this.getArguments().getString("line_name");
        String sSubTitle = this.getResources().getString(R.string.fr_stop_tag);

        mSetToolBarTitleListener.setToolBarTitle(sTitle,sSubTitle);
    }

    /**
     * 路線情報ロード
     */
    public void loadLineInfo() {
        Log.d(TAG, "loadLineInfo");
        // Without arguments or a "line_cd" key nothing is requested and nothing is called back, so
        // the header stays as it was inflated.
        if(this.getArguments() == null || (!this.getArguments().containsKey("line_cd"))) {
            Log.d(TAG, String.format("loadLineInfo not contains line info"));
        } else {
            // The value must have been stored as a String, or this cast throws.
            String line_cd = (String) this.getArguments().get("line_cd");
            mLoadLineInfoListener.loadLineInfoByLine("lineInfoByLine",line_cd);
        }
    }

    /**
     * 路線情報ロード時
     * @param content
     * @param dataset
     */
    public void loadLineInfoOnLoad(ArrayList<HashMap<String, String>> content, String dataset) {
        // content must be non-null, since its size is read here.
        Log.d(TAG, String.format("loadLineInfoOnLoad dataset=%s content.size=%d", dataset, content.size()));
        setStopTitle(content);
    }

    /**
     * 路線情報ロード失敗時
     * @param dataset
     */
    public void loadLineInfoFailure(String dataset) {
        Log.d(TAG, String.format("loadLineInfoFailure dataset=%s", dataset));

        // Any exception while building the retry view is swallowed, so the failure handler never
        // throws to the host.
        try {
            View view = llStopOuter.findViewById(R.id.stop_title);
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            // Inflating again on each failure, together with removing the previous view below,
            // keeps at most one retry view in the layout.
            View viewContent = aParent.getLayoutInflater().inflate(R.layout.not_found_retry, null);
            llStopOuter.setGravity(Gravity.CENTER_VERTICAL);
            if (vNotFoundRetry != null) {
                llStopOuter.removeView(vNotFoundRetry);
            }
            llStopOuter.addView(viewContent);
            vNotFoundRetry = viewContent;

            // These lookups search llStopOuter, which now holds exactly one retry view, so they
            // find the controls of the view just added.
            tvMesNotFound = (TextView) llStopOuter.findViewById(R.id.mes_failure);
            btNotFoundRetry = (Button) llStopOuter.findViewById(R.id.bt_failure_retry);

            btNotFoundRetry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Retry repeats the host request with the same arguments; its result comes
                    // back through the same two callbacks.
                    loadLineInfo();
                }
            });
        } catch(Exception e) {
        }
    }

    /**
     * 路線タイトル表示
     * @param content
     */
    private void setStopTitle(ArrayList<HashMap<String, String>> content) {
        Log.d(TAG, String.format("setStopTitle content.size=%d", content.size()));

        try{
            // Success undoes what a failure did: the title shows again and the retry view is
            // removed.
            View view = llStopOuter.findViewById(R.id.stop_title);
            if(view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if(vNotFoundRetry != null) {
                llStopOuter.removeView(vNotFoundRetry);
                vNotFoundRetry = null;
            }
        } catch(Exception e) {
        }
        // Header views are looked up from root, not from llStopOuter.
        View viewContent = root;
        // 路線情報
        String line_cd = content.get(0).get("line_cd");
        String line_color = content.get(0).get("line_color");
        String line_kind = content.get(0).get("line_kind");
        String line_type = content.get(0).get("line_type");
        String line_name = content.get(0).get("line_name");
        String line_name_a1 = content.get(0).get("line_name_a");
        String line_number = content.get(0).get("line_number");

        Log.d(TAG, String.format("setStopTitle line_cd=%s line_color=%s line_kind=%s line_type=%s line_name=%s line_name_a1=%s line_number=%s",
                line_cd,line_color,line_kind,line_type,line_name,line_name_a1,line_number));

        // 色表示
        int iLineColor = 0;
        // For example, "FF0000" becomes "#FF0000", which parses to opaque red. An empty string
        // falls back to the def_line_color resource.
        if(line_color.length() > 0) {
            iLineColor = Color.parseColor("#"+line_color);
        //  デフォルト設定
        } else {
            iLineColor = getResources().getColor(R.color.def_line_color);
        }

        int iIdLineKind = 0;
        String sIdLineKind = "";
        // line_type wins when it is non-empty and not "0"; otherwise line_kind is tried. For
        // example, line_type "0" with line_kind "2" gives "drawable/tpt_kind_2". getIdentifier
        // returns 0 for a missing name, which triggers the fallback below.
        if(line_type.length()>0 && (!line_type.equals("0"))) {
            sIdLineKind = "drawable/line_type_"+line_type;
            iIdLineKind = getResources().getIdentifier(sIdLineKind, "drawable", getActivity().getPackageName());

        } else if(line_kind.length()>0 && (!line_kind.equals("0"))) {
            sIdLineKind = "drawable/tpt_kind_"+line_kind;
            iIdLineKind = getResources().getIdentifier(sIdLineKind, "drawable", getActivity().getPackageName());
        }
        if(iIdLineKind == 0) {
            // The fallback builds a tpt_kind_ name from the line_kind_default integer resource, so
            // an unknown type or kind still gets an icon.
            sIdLineKind = "drawable/tpt_kind_"+Integer.toString(getResources().getInteger(R.integer.line_kind_default));
            iIdLineKind = getResources().getIdentifier(sIdLineKind, "drawable", getActivity().getPackageName());
        }

        Log.d(TAG, String.format("setStopTitle sId=%s", sIdLineKind));

        ((ImageView)viewContent.findViewById(R.id.stop_line_type)).setImageDrawable(getResources().getDrawable(iIdLineKind));
        TextView tvLineNumber = ((TextView)viewContent.findViewById(R.id.stop_line_number));
        // The colour is applied even when the number is empty. In that case the view's visibility
        // is left as inflated.
        tvLineNumber.setBackgroundColor(iLineColor);
        // ナンバーあり
        if(line_number.length()>0) {
            tvLineNumber.setVisibility(View.VISIBLE);
            tvLineNumber.setText(line_number);
            tvLineNumber.setBackgroundColor(iLineColor);

        }
        // 名前
        ((TextView)viewContent.findViewById(R.id.stop_line_name)).setText(line_name);
        // サブ名前
        TextView tvLineNameA1 = ((TextView)viewContent.findViewById(R.id.stop_line_name_a));
        // サブ名前あり
        if(line_name_a1.length()>0) {
            tvLineNameA1.setVisibility(View.VISIBLE);
            tvLineNameA1.setText(line_name_a1);

            // サブ名前なし
        } else {
            // The view is set to GONE explicitly so that a sub-name from an earlier load does not
            // remain visible.
            tvLineNameA1.setVisibility(View.GONE);
        }
    }

    /**
     * This and the two interfaces below are implemented by the host activity and checked in
     * onAttach.
     */
    public interface SetToolBarTitleListener {
        void setToolBarTitle(String sTitle, String sSubTitle);
    }

    public interface LoadLineInfoListener {
        /**
         * The host is expected to answer through loadLineInfoOnLoad or loadLineInfoFailure.
         */
        void loadLineInfoByLine(String dataSet, String line_cd);
    }

    public interface OpenBottomSheetFirewallListener {
        boolean openBottomSheetFirewall(String key_action, Uri data);
    }
}
