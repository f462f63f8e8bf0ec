/*
 * Shows route search results as swipeable pages, with one tab per route. The result list comes
 * from the "transit" argument. onViewCreated either shows a no-results toast and pops the back
 * stack when the list is null or empty, or sets up the views and then the pager. Each page is a
 * TransitDetailFragment given its index and the whole list, and the tab named by the "index"
 * argument is selected first. Toolbar titles, resizing, the resizer icon and toasts go to the host
 * activity through four listener interfaces that onAttach checks. Screen views are sent to Google
 * Analytics when the func_ga flag is on.
 */
package jp.jalvedor.android.route;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class TransitContentFragment extends Fragment {
	static final String TAG = "TransitContentFragment";
	public MainActivity aParent;
	private View root;

	private TabLayout tabLayout;
	private ViewPager viewPager;
	public ImageButton ibRouteResizer;
	/**
	 * Starts as an empty list, so it is never null until the argument replaces it; getCount and
	 * the page arguments read this same list.
	 */
	public ArrayList<HashMap<String, String>> alTransit = new ArrayList<HashMap<String, String>>();
	
	private CommonSurface common;
	private CommonAd commonAd;

	Timer tmUrl = null;
	Handler hdUrl = new Handler();
	
	private SetToolBarTitleListener mSetToolBarTitleListener;
	public interface SetToolBarTitleListener {
		void setToolBarTitle(String title, String subtitle);
	}
	
	private ToastListener mToastListener;
	public interface ToastListener {
		void toast(String message);
	}
	
	private ToggleRouteLayoutSizeListener mToggleRouteLayoutSizeListener;
	public interface ToggleRouteLayoutSizeListener {
		void toggleRouteLayoutSize();
	}
	
	private SetRouteResizerIconListener mSetRouteResizerIconListener;
	public interface SetRouteResizerIconListener {
		void setRouteResizerIcon();
	}
	
	/**
	 * コンストラクタ
	 */
	public TransitContentFragment() {}

	/** Called when a fragment is first attached to its activity. */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		Log.d(TAG, "onAttach");
		
		aParent = (MainActivity) context;
		// Used by setToolBarTitle to turn the stored code into a company name.
		common = new CommonSurface(context);
		
		// 親画面に interface が実装されているか
		if(context instanceof SetToolBarTitleListener) {
			mSetToolBarTitleListener = (SetToolBarTitleListener)context;
		} else {
			throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
		}
		
		// 親画面に interface が実装されているか
		if(context instanceof ToastListener) {
			mToastListener = (ToastListener)context;
		} else {
			throw new ClassCastException("context が ToastListener を実装していません.");
		}
		
		// 親画面に interface が実装されているか
		if(context instanceof ToggleRouteLayoutSizeListener) {
			mToggleRouteLayoutSizeListener = (ToggleRouteLayoutSizeListener)context;
		} else {
			throw new ClassCastException("context が ToggleRouteLayoutSizeListener を実装していません.");
		}
		
		// 親画面に interface が実装されているか
		if(context instanceof SetRouteResizerIconListener) {
			mSetRouteResizerIconListener = (SetRouteResizerIconListener)context;
		} else {
			throw new ClassCastException("context が SetRouteResizerIconListener を実装していません.");
		}
	}
	
	/** Called to do initial creation of a fragment. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Because the instance is retained, alTransit survives a configuration change, and
		// onAttach runs again on the new activity to refresh aParent, common and the listeners.
		Log.d(TAG, "onCreate");

		// configuration change でインスタンス保持
		this.setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "onActivityCreated");
	}
	
	/** Creates and returns the view hierarchy associated */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		root = inflater.inflate(R.layout.fr_transit_content, container, false);
		
		return root;
	}

	/** Called immediately after onCreateView() */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d(TAG, "onViewCreated");
		
        super.onViewCreated(view, savedInstanceState);

        // Without a "transit" argument the field keeps its current value, either the initial empty
        // list or the retained one.
        if(getArguments() != null && getArguments().containsKey("transit")) {
        	alTransit = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("transit");
        }
		
		// An empty result leaves the pager unbuilt and pops the top back-stack entry instead.
		if(alTransit == null || alTransit.size() == 0) {
			String sMessage = aParent.getResources().getString(R.string.mes_no_results);
			mToastListener.toast(sMessage);
			getActivity().getSupportFragmentManager().popBackStack();
		} else {	
			// initViews must run first because it looks up the tab layout and view pager that
			// initViewPager uses.
			initViews();
			initViewPager();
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
		
		// Analytics is sent only when the func_ga boolean resource is true, and the screen name is
		// this class's simple name.
		if(getResources().getBoolean(R.bool.func_ga)) {
			// GA START
	        App application = (App) getActivity().getApplication();
	        // Tracker の取得
	        Tracker tracker = application.getTracker(App.TrackerName.APP_TRACKER,getResources().getString(R.string.ga_property_id));
	        tracker.enableAdvertisingIdCollection(true);
	        // スクリーン名のセット
	        tracker.setScreenName(getClass().getSimpleName());
	        // スクリーン表示のための HitBuilder 構築&送信
	        tracker.send(new HitBuilders.AppViewBuilder().build());
	        // GA END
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
	public void onSaveInstanceState(Bundle bundle) {
		Log.d(TAG, "onSaveInstanceState");
		
		super.onSaveInstanceState(bundle);
		// 経路を保存
		bundle.putSerializable("TRANSIT",alTransit);
	}
	
	private void initViews() {
		Log.d(TAG, String.format("initViews"));
		
		tabLayout = (TabLayout) root.findViewById(R.id.station_tab);
		viewPager = (ViewPager) root.findViewById(R.id.station_pager);
		ibRouteResizer = (ImageButton) root.findViewById(R.id.route_resizer);
		
		// 最大化・最小化アイコンを設定
		mSetRouteResizerIconListener.setRouteResizerIcon();
        
        // 最大化・最小化
        ibRouteResizer.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		// 最大化・最小化 クリックイベント
        		mToggleRouteLayoutSizeListener.toggleRouteLayoutSize();
        	}
        });
		
		setToolBarTitle();
	}
	
	/**
	 * Reads the company code TMP_FC (0 if it is absent) and resolves its name through common. An
	 * empty name falls back to app_name_short, and the subtitle is always this screen's fixed
	 * string.
	 */
	public void setToolBarTitle() {
		Log.d(TAG, "setToolBarTitle");
		
		// 現在の鉄道会社コードを読込
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);
		int iSurfaceCode = sp.getInt("TMP_FC", 0);
		Log.d(TAG, String.format("setToolBarTitle load preference TMP_FC=%d", iSurfaceCode));
		
		// 選択中の鉄道会社名
		String sCompany = common.getSurfaceName(iSurfaceCode);
		
		String sTitle = sCompany;
		if(sCompany.length() == 0) {
			sTitle = getResources().getString(R.string.app_name_short);
		}
		String sSubtitle = getResources().getString(R.string.fr_transit_content_tag);
		mSetToolBarTitleListener.setToolBarTitle(sTitle, sSubtitle);
	}
	
	private void initViewPager() {		
		Log.d(TAG, String.format("initViewPager"));
		
		ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
		
		// Set up the ViewPager with the sections adapter.
		viewPager.setAdapter(pagerAdapter);
		
		tabLayout.setupWithViewPager(viewPager);
		
		// setupWithViewPager creates one tab per page from getCount, which is alTransit.size(), so
		// getTabAt(i) exists for every route. The tabs are labelled "route 1", "route 2" and so on
		// here because getPageTitle returns null; the "index" argument then picks the starting tab
		// and defaults to 0 if it is absent.
		for(int i = 0; i < alTransit.size(); i++) {
			tabLayout.getTabAt(i).setText(aParent.getResources().getString(R.string.route) + " " + Integer.toString(i+1));
		}
		
		// 現在選択中の経路へ
		tabLayout.getTabAt(getArguments().getInt("index")).select();
	}
	
	// ViewPager Adapter
	public class ViewPagerAdapter extends FragmentPagerAdapter {
		/**
		 * FragmentPagerAdapter calls getItem only when it has no fragment yet for a position; each
		 * page gets its position under "index" and the full list under "transit".
		 */
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, String.format("getItem position=%s",position));
			Fragment fragment = new TransitDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("index", position);
			bundle.putSerializable("transit",alTransit);
			fragment.setArguments(bundle);
			return fragment;
		}		 
		@Override
		public int getCount() {
			return alTransit.size();
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}
	}
}
