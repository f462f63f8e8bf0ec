/*
 * Hosts the tabbed station screen: a ViewPager with a TabLayout whose pages are child fragments
 * for the line or stop, map, timetable, photos and weather, chosen from the fragment arguments and
 * per-country feature switches. initTabIndex counts the pages and writes each page's position into
 * static indices, which initViewsStation, the adapter, initTabLayout, setViewPagerPosition and the
 * page listener all read, so a count must come before any of them. After the view is created,
 * initViews sets up the ad, reuses or builds the child pages, then wires pager, tabs and listener
 * and sends the first toolbar title. The host must be a MainActivity implementing the three
 * listener interfaces at the end, which receive the title and the bottom sheet open and close
 * requests.
 */
package jp.jalvedor.android.station;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.map.StationMapFragment;
import jp.jalvedor.android.photo.PhotoPagerFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;
import jp.jalvedor.android.timetable.TimetableFragment;
import jp.jalvedor.android.traffic.StationTrafficFragment;
import jp.jalvedor.android.weather.WeatherFragment;

/**
 * Retained across configuration changes (see onCreate), so the fields outlive the view, while
 * root, vpStation, tlStation and mOnPageChangeListener are replaced each time the view is rebuilt.
 */
public class StationContentFragment extends Fragment {

    // Views
    public View root;

    /**
     * Child pages. initViewsStation either takes the instance the child FragmentManager already
     * holds for a position or creates one, and ViewPagerAdapter.getItem and the page listener read
     * them; a field whose tab is not counted is never assigned there.
     */
    public  StationMapFragment          frStationMap;
    public  StationTrafficFragment      frStationTraffic;
    public  PhotoPagerFragment          frPhotoPager;
    public  WeatherFragment             frWeather;
    public  TimetableFragment           frTimetable;
    static final String                 TAG = "StationContentFragment";

    /**
     * Found in root by initViewsStation each time the view is created.
     */
    public ViewPager vpStation;
    public TabLayout tlStation;

    /**
     * Page position of each tab, static and so shared by every instance; initTabIndex writes only
     * the indices of the tabs it counts, so the others keep 0 or a value from an earlier count,
     * and TAB_INDEX_SPOT is never written in this class. Where two hold the same number, each
     * if-chain below takes its first match, so the order of the checks decides which tab a
     * position gets.
     */
    public static int TAB_INDEX_STATION_MAP = 0;
    public static int TAB_INDEX_STOP        = 0;
    public static int TAB_INDEX_SPOT        = 0;
    public static int TAB_INDEX_PHOTO       = 0;
    public static int TAB_INDEX_WEATHER     = 0;
    public static int TAB_INDEX_TIMETABLE   = 0;

    /**
     * Number of pages. It is increased in initTabIndex, reset to 0 in initViewsStation before each
     * recount, and getCount returns it.
     */
    public int iTabCount = 0;

    /**
     * Set in onAttach by casting the context; a context that is not a MainActivity throws
     * ClassCastException there, before the listener checks run.
     */
    private MainActivity aParent;       // メインのActivity

    /**
     * Null until initViewPager runs; getViewPagerPosition returns -1 while it is null.
     */
    private OnPageChangeListener mOnPageChangeListener;     // ViewPagerのリスナー

    /**
     * Created in initViews against the current root view.
     */
    private CommonAd      commonAd;             // 広告
    /**
     * Created in onAttach; initTabIndex and setToolBarTitle use it, so neither may run before
     * onAttach.
     */
    private CommonSurface common;               // 共通部品

    @Override
    public void onAttach(Context context) {
        // Keeps the host and checks that it implements all three listener interfaces, throwing
        // ClassCastException at attach time instead of at the first callback.
        Log.d(TAG, "onAttach");

        super.onAttach(context);

        // コンテキストを保持
        aParent = (MainActivity) context;

        common = new CommonSurface(context);

        if (context instanceof SetToolBarTitleListener) {
            mSetToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }

        if (context instanceof OpenBottomSheetFirewallListener) {
            mOpenBottomSheetFirewallListener = (OpenBottomSheetFirewallListener) context;
        } else {
            throw new ClassCastException("context が OpenBottomSheetFirewallListener を実装していません.");
        }

        if (context instanceof CloseBottomSheetFirewallListener) {
            mCloseBottomSheetFirewallListener = (CloseBottomSheetFirewallListener) context;
        } else {
            throw new ClassCastException("context が CloseBottomSheetFirewallListener を実装していません.");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // 構成変更時もインスタンスを保持する。
        setRetainInstance(true);

        // With setRetainInstance(true), onCreate runs once per instance. The shared tab indices
        // are assigned again in initViewsStation each time the view is created.
        initTabIndex();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // data_type must be in the arguments, or toString on the missing value throws. "st"
        // selects the station layout and any other value the spot layout; both must contain
        // station_tab and station_pager, which initViewsStation looks up.
        String sType = getArguments().get("data_type").toString();

        Log.d(TAG, String.format("onCreateView data_type=%s", sType));

        if (sType.equals("st")) {                      // 駅情報であれば
            root = inflater.inflate(R.layout.fr_station_content, container, false);
        } else {
            root = inflater.inflate(R.layout.fr_station_content_spot, container, false);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        initViews();        // Viewの初期化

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

        // Google Analytics
        if (getResources().getBoolean(R.bool.func_ga)) {
            // Only when the func_ga flag is true: each start sends one screen-view hit named after
            // this class, with advertising ID collection enabled.
            Tracker t = ((App) aParent.getApplication()).getTracker(
                    App.TrackerName.APP_TRACKER,
                    getResources().getString(R.string.ga_property_id));
            t.enableAdvertisingIdCollection(true);
            t.setScreenName(getClass().getSimpleName());
            t.send(new HitBuilders.AppViewBuilder().build());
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

    // -------------------------------------------------------------------------------
    // onViewCreated内で初期化を実行
    // -------------------------------------------------------------------------------
    private void initViews() {
        Log.d(TAG, "initViews");

        String sType = getArguments().get("data_type").toString();

        // 広告の初期化
        commonAd = new CommonAd(aParent, root);
        // Uses root, so this must follow onCreateView.
        commonAd.initAd("main");

        initViewsStation();

    }

    private void initViewsStation() {
        Log.d(TAG, "initViewsStation");

        // The same child manager ViewPagerAdapter gets in initViewPager, so the tags found here
        // are the ones that adapter added.
        FragmentManager fm = getChildFragmentManager();

        // The static indices may have been overwritten by another instance, so assign them again
        // for this instance before they are used.
        iTabCount = 0;
        // Without the reset above, the early return in initTabIndex would skip this count, since
        // onCreate already left iTabCount at 2 or more.
        initTabIndex();

        // TAB_INDEX
        for (int ii=0;ii<iTabCount;ii++) {

            // 既存フラグメントのtag
            String tag = "android:switcher:" + R.id.station_pager + ":" + ii;
            Log.d(TAG, String.format("initViewsStation tag(%d)=%s", ii, tag));

            // The tag follows the name FragmentPagerAdapter gives pages it adds,
            // "android:switcher:", the pager's view id, then the item id, by default the position.
            // After the view is rebuilt the retained child manager still holds those pages;
            // reusing them keeps the fields pointing at the fragments the adapter will show, since
            // getItem is not asked for a position already present.
            Fragment fragment = fm.findFragmentByTag(tag);

            if (fragment != null)       // 既存フラグメント
            {
                Log.d(TAG, String.format("initViewsStation fragment(%d) is already existing", ii));

                // Each cast assumes the fragment stored at this position is the type of the tab
                // the freshly counted index now names.
                if (ii == TAB_INDEX_STATION_MAP) {
                    frStationMap = (StationMapFragment) fragment;
                } else if (ii == TAB_INDEX_STOP) {
                    frStationTraffic = (StationTrafficFragment) fragment;
                } else if (ii == TAB_INDEX_SPOT) {

                } else if (ii == TAB_INDEX_PHOTO) {
                    frPhotoPager = (PhotoPagerFragment) fragment;
                } else if (ii == TAB_INDEX_WEATHER) {
                    frWeather = (WeatherFragment) fragment;
                } else if (ii == TAB_INDEX_TIMETABLE) {
                    frTimetable = (TimetableFragment) fragment;
                }

            } else                      // 新規フラグメント
            {
                Log.d(TAG, String.format("initViewsStation fragment(%d) is not existing", ii));

                // New pages receive this fragment's own arguments Bundle, so they read the same
                // station keys.
                if (ii == TAB_INDEX_STATION_MAP) {
                    frStationMap = new StationMapFragment();
                    frStationMap.setArguments(this.getArguments());
                } else if (ii == TAB_INDEX_STOP) {
                    frStationTraffic = new StationTrafficFragment();
                    frStationTraffic.setArguments(this.getArguments());
                } else if (ii == TAB_INDEX_SPOT) {

                } else if (ii == TAB_INDEX_PHOTO) {
                    frPhotoPager = new PhotoPagerFragment();
                    frPhotoPager.setArguments(this.getArguments());
                } else if (ii == TAB_INDEX_WEATHER) {
                    frWeather = new WeatherFragment();
                    frWeather.setArguments(this.getArguments());
                } else if (ii == TAB_INDEX_TIMETABLE) {
                    frTimetable = new TimetableFragment();
                    frTimetable.setArguments(this.getArguments());
                }
            }
        }

        tlStation = (TabLayout) root.findViewById(R.id.station_tab);

        // ViewPager初期化
        vpStation = (ViewPager) root.findViewById(R.id.station_pager);

        // Must follow the lookups above: the adapter reads the page fields, and tlStation and
        // vpStation must already be set.
        initViewPager();        // 各タブ画面のアダプタを生成

    }

    // -------------------------------------------------------------------------------
    // ViewPagerのタブインデックスの初期化
    // -------------------------------------------------------------------------------
    private void initTabIndex() {
        Log.d(TAG, "initTabIndex");

        // Counts once: after a count iTabCount is at least 2, so a later call returns here unless
        // the caller reset it to 0 first.
        if (this.iTabCount >= 1) {            // 初期化済
            Log.d(TAG, String.format("initTabIndex iTabCount=%d", this.iTabCount));
            return;
        }

        // station_kind must be an integer string; parseInt throws NumberFormatException otherwise,
        // and a missing key throws on toString.
        int iStationKind = Integer.parseInt(getArguments().get("station_kind").toString());     // 駅種別

        Log.d(TAG, String.format("initTabIndex station_kind=%d", iStationKind));

        // 鉄道路線・バスか否かでタブ切り替え
        if ((iStationKind >= aParent.getResources().getInteger(R.integer.line_kind_train_start) && iStationKind <= aParent.getResources().getInteger(R.integer.line_kind_train_end)) ||
                iStationKind == aParent.getResources().getInteger(R.integer.line_kind_bus)) {
            // Page order: the line tab first only for kinds in the line_kind_train range or the
            // bus kind, then the map, the timetable only for train kinds with the timetable
            // function on, photo when that function is on, weather last, so iTabCount ends between
            // 2 and 5. Example: a train station with both functions gives STOP 0, MAP 1, TIMETABLE
            // 2, PHOTO 3, WEATHER 4 and five pages; any other kind with only photo on gives MAP 0,
            // PHOTO 1, WEATHER 2 and three pages.
            TAB_INDEX_STOP = this.iTabCount;   // 路線
            Log.d(TAG, String.format("initTabIndex TAB_INDEX_STOP=%d", TAB_INDEX_STOP));
            this.iTabCount++;
        }

        // The map is always counted, so after any count either TAB_INDEX_STOP (train or bus) or
        // TAB_INDEX_STATION_MAP holds 0.
        TAB_INDEX_STATION_MAP = this.iTabCount;  // 地図

        Log.d(TAG, String.format("initTabIndex TAB_INDEX_STATION_MAP=%d", TAB_INDEX_STATION_MAP));

        this.iTabCount++;

        // 鉄道路線か否かで 時刻表タブの追加を切り替え
        if (common.getCountryFunction("timetable") &&
                iStationKind >= aParent.getResources().getInteger(R.integer.line_kind_train_start) && iStationKind <= aParent.getResources().getInteger(R.integer.line_kind_train_end)) {
            TAB_INDEX_TIMETABLE = this.iTabCount;    // 時刻表

            Log.d(TAG, String.format("initTabIndex TAB_INDEX_TIMETABLE=%d", TAB_INDEX_TIMETABLE));

            this.iTabCount++;
        }

        if (common.getCountryFunction("photo")) {
            TAB_INDEX_PHOTO = this.iTabCount;       // フォト

            Log.d(TAG, String.format("initTabIndex TAB_INDEX_PHOTO=%d", TAB_INDEX_PHOTO));

            this.iTabCount++;
        }

        // Weather is always counted and always last, so TAB_INDEX_WEATHER equals iTabCount - 1
        // after a count.
        TAB_INDEX_WEATHER = this.iTabCount;      // 天気

        Log.d(TAG, String.format("initTabIndex TAB_INDEX_WEATHER=%d", TAB_INDEX_WEATHER));

        this.iTabCount++;

        Log.d(TAG, String.format("initTabIndex iTabCount=%d", this.iTabCount));


    }


    // -------------------------------------------------------------------------------
    // TabLayoutの初期化
    // -------------------------------------------------------------------------------
    private void initTabLayout() {
        // Must run after setupWithViewPager, which creates one tab per adapter page; getTabAt
        // returns null for a position with no tab.
        Log.d(TAG, "initTabLayout");

        // TabIcon
        for (int ii =0;ii<this.iTabCount;ii++) {
            // Text comes from here because the adapter's getPageTitle returns null. The chain
            // order matters where indices share a number: at position 0 the map check comes before
            // the stop check.
            if (ii == TAB_INDEX_STATION_MAP)  {
                tlStation.getTabAt(ii).setIcon(R.drawable.ic_tab_map);
                tlStation.getTabAt(ii).setText(R.string.st_content_tab_map);
            } else if (ii == TAB_INDEX_STOP)  {
                tlStation.getTabAt(ii).setIcon(R.drawable.ic_tab_line);
                tlStation.getTabAt(ii).setText(R.string.st_content_tab_line);
            } else if (ii == TAB_INDEX_SPOT)  {
                tlStation.getTabAt(ii).setIcon(R.drawable.ic_tab_sightseeing);
                tlStation.getTabAt(ii).setText(R.string.st_content_tab_sightseeing);
            } else if (ii == TAB_INDEX_PHOTO)  {
                tlStation.getTabAt(ii).setIcon(R.drawable.ic_tab_photo);
                tlStation.getTabAt(ii).setText(R.string.st_content_tab_photo);
            } else if (ii == TAB_INDEX_WEATHER)  {
                tlStation.getTabAt(ii).setIcon(R.drawable.ic_tab_weather);
                tlStation.getTabAt(ii).setText(R.string.st_content_tab_weather);
            } else if (ii == TAB_INDEX_TIMETABLE) {
                tlStation.getTabAt(ii).setIcon(R.drawable.ic_tab_timetable);
                tlStation.getTabAt(ii).setText(R.string.st_content_tab_timetable);
            }
        }

        ColorStateList iconColorState;

        // From API 23 the theme-aware overload resolves color_ic_tab against the activity theme;
        // older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            iconColorState = getResources().getColorStateList(R.color.color_ic_tab, aParent.getTheme());        // アイコンのTint設定
        } else
        {
            iconColorState = getResources().getColorStateList(R.color.color_ic_tab);        // アイコンのTint設定
        }

        // Walks the tabs the TabLayout actually has, not iTabCount, and skips tabs without an
        // icon.
        for (int ii=0;ii< tlStation.getTabCount();ii++) {
            Drawable icon = tlStation.getTabAt(ii).getIcon();
            if (icon != null) {
                DrawableCompat.setTintList(DrawableCompat.wrap(icon), iconColorState);
            }
        }

    }

    // -------------------------------------------------------------------------------
    // ViewPagerの初期化
    // -------------------------------------------------------------------------------
    private void initViewPager() {
        Log.d(TAG, "initViewPager");

        ViewPagerAdapter vpAdapter = new ViewPagerAdapter(getChildFragmentManager());
        // Each view creation builds a new adapter on the child manager; pages already held there
        // are found by tag instead of through getItem.
        vpStation.setAdapter(vpAdapter);

        // Creates the tabs from the adapter, so it must precede initTabLayout.
        tlStation.setupWithViewPager(vpStation);

        initTabLayout();

        int[] iLocation = new int[2];
        this.tlStation.getLocationOnScreen(iLocation);

        Log.d(TAG, String.format("initViewPager iTabLocation=(%d,%d)", iLocation[0], iLocation[1]));

        mOnPageChangeListener = new StationContentFragment.OnPageChangeListener();
        vpStation.addOnPageChangeListener(mOnPageChangeListener);

        // The new listener's currentPage starts at 0 and changes only in onPageSelected;
        // setToolBarTitle uses the position just for logging, so this sends the station title once
        // the pager is ready.
        setToolBarTitle(mOnPageChangeListener.getCurrentPage());

    }

    /**
     * Returns -1 before initViewPager, otherwise the last page reported by onPageSelected, or 0 if
     * none has been.
     */
    public int getViewPagerPosition() {
        int position = -1;
        if (mOnPageChangeListener != null) {
            position = mOnPageChangeListener.getCurrentPage();
        }
        Log.d(TAG, String.format("getViewPagerIndex position=%d", position));
        return position;
    }

    public void setViewPagerPosition(String sItem) {
        Log.d(TAG, String.format("setViewPagerPosition sItem=%s", sItem));

        // Maps a tab name to a code 0 to 4, then the code to the current static index; an unknown
        // name leaves -1 and falls through to position 0. Example: on the five-page train station
        // "weather" gives code 3, then TAB_INDEX_WEATHER, 4. For a tab this station does not
        // count, the static holds 0 or an earlier value.
        int iIndex = -1;
        switch (sItem) {
            case "station_map":
                iIndex = 0;
                break;
            case "station_traffic":
                iIndex = 1;
                break;
            case "photo":
                iIndex = 2;
                break;
            case "weather":
                iIndex = 3;
                break;
            case "timetable":
                iIndex = 4;
                break;
        }

        int position = 0;
        switch (iIndex) {
            case 0:
                position = TAB_INDEX_STATION_MAP;
                break;
            case 1:
                position = TAB_INDEX_STOP;
            break;
            case 2:
                position = TAB_INDEX_PHOTO;
                break;
            case 3:
                position = TAB_INDEX_WEATHER;
                break;
            case 4:
                position = TAB_INDEX_TIMETABLE;
                break;
        }

        // Needs vpStation, so only after the view exists. When the page changes the ViewPager
        // calls onPageSelected, which updates currentPage, the title and the bottom sheet.
        vpStation.setCurrentItem(position);

    }

    // ---------------------------------------------------------------------
    // ViewPagerのアダプタ定義
    // ---------------------------------------------------------------------
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * FragmentPagerAdapter adds each page to fm under the "android:switcher:" tag that
         * initViewsStation searches for, and calls getItem only for positions it cannot find
         * there.
         */
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, String.format("getItem position=%s", position));

            Fragment fr;

            // Returns the field initViewsStation set for the index matching position, so that
            // method must run before the pager asks for pages; a position matching none of these
            // indices gets null.
            if (position == TAB_INDEX_STATION_MAP) {
                fr = frStationMap;
            } else if (position == TAB_INDEX_STOP) { //路線
                fr = frStationTraffic;
            } else if (position == TAB_INDEX_PHOTO) {
                fr = frPhotoPager;
            } else if (position == TAB_INDEX_WEATHER) {
                fr = frWeather;
            } else if (position == TAB_INDEX_TIMETABLE) {
                fr = frTimetable;
            } else {
                fr = null;
            }


            return fr;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No title here; initTabLayout sets each tab's text after setupWithViewPager.
            return null;
        }

        @Override
        public int getCount() {
            return iTabCount;
        }
    }

    // ---------------------------------------------------------------------
    // ViewPagerのスワイプ時イベント定義
    // ---------------------------------------------------------------------
    public class OnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        /**
         * Last selected position; 0 until the first onPageSelected.
         */
        private int currentPage;

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, String.format("onPageSelected position=%d", position));

            currentPage = position;

            setToolBarTitle(position);

            // Every page except the timetable asks the activity to close the bottom sheet; the
            // timetable page asks it to open one instead.
            if (position == TAB_INDEX_PHOTO) {
                mCloseBottomSheetFirewallListener.closeBottomSheetFirewall();
            } else if (position == TAB_INDEX_WEATHER) {
                // Weather loads lazily: when the tab is selected, the page exists and weatherInfo
                // is still null.
                if (frWeather != null) {
                    if (frWeather.weatherInfo == null) {
                        frWeather.loadWeatherInfo();
                    }
                }
                mCloseBottomSheetFirewallListener.closeBottomSheetFirewall();
            } else if (position == TAB_INDEX_TIMETABLE) {
                // Requests the sheet under "timetable"; when the activity returns false, the
                // timetable page shows its web view instead.
                boolean bOk = mOpenBottomSheetFirewallListener.openBottomSheetFirewall("timetable", null);
                if (!bOk) {
                    if (frTimetable != null) {
                        frTimetable.toggleDisplayWebView(true);
                    }
                }
            } else {
                mCloseBottomSheetFirewallListener.closeBottomSheetFirewall();
            }
        }

        public final int getCurrentPage() {
            return currentPage;
        }
    }

    // ***************************************************************************
    // コンテナActivityへの通知
    // ***************************************************************************

    // -------------------------------------------------------------------------------
    // ToolBarのタイトルセット(Activityに通知)
    // -------------------------------------------------------------------------------
    public void setToolBarTitle(int position) {
        Log.d(TAG, String.format("setToolBarTitle position=%d", position));

        // All four keys must be in the arguments; a missing one throws on toString.
        String sStationName     = getArguments().get("station_name").toString();     // 駅名称
        String sStationUnique   = getArguments().get("station_unique").toString();   // ID
        String sStationKind     = getArguments().get("station_kind").toString();     // 駅種別
        String sPrefName        = getArguments().get("pref_name").toString();        // 都道府県名称

        // The unique value goes with pref_name through getStationUniqueWithoutPrefName, and the
        // result, with the name and kind, through getStationUniqueName to make the title.
        // stationName, "name (unique)" or the bare name when unique is empty, is used only in the
        // log.
        sStationUnique = common.getStationUniqueWithoutPrefName(sStationUnique, sPrefName);
        String sTitle = common.getStationUniqueName(sStationName, sStationUnique, sStationKind);

        String stationName = "";

        if (sStationUnique.length() > 0) {
            stationName = String.format("%s (%s)", sStationName, sStationUnique);
        } else {
            stationName = sStationName;
        }

        Log.d(TAG, String.format("setToolBarTitle station_name=%s station_unique=%s station_title=%s",
                stationName,
                sStationUnique,
                sTitle));

        Log.d(TAG, String.format("setToolBarTitle title=%s", sTitle));

        // Passed with the title as this screen's tag.
        String tag = this.getResources().getString(R.string.fr_station_content_tag);

        mSetToolBarTitleListener.setToolBarTitle(sTitle, tag);

    }

    /**
     * Set in onAttach from the host; non-null once onAttach returns, since it throws otherwise.
     */
    private SetToolBarTitleListener             mSetToolBarTitleListener;               // ToolBarのタイトルの設定
    private OpenBottomSheetFirewallListener     mOpenBottomSheetFirewallListener;       // ボトムシートを開くシステムファイアウォール
    private CloseBottomSheetFirewallListener    mCloseBottomSheetFirewallListener;      // ボトムシートを閉じるシステムファイアウォール

    // ToolBarのタイトルの設定
    public interface SetToolBarTitleListener {
        /**
         * Receives the title built in setToolBarTitle and the fr_station_content_tag string.
         */
        void setToolBarTitle(String title, String tag);
    }

    // ボトムシートを開くシステムファイアウォール
    public interface OpenBottomSheetFirewallListener {
        /**
         * Called with "timetable" and a null Uri; a false result makes the timetable page show its
         * web view.
         */
        boolean openBottomSheetFirewall(String title, Uri uri);
    }

    // ボトムシートを閉じるシステムファイアウォール
    public interface CloseBottomSheetFirewallListener {
        /**
         * Called on every page selection except the timetable.
         */
        void closeBottomSheetFirewall();
    }
}
