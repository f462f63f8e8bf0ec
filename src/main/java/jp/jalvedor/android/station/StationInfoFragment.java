/*
 * Shows the detail screen for one station or one spot: a header handled by a child fragment, a
 * fixed map preview with nearby markers, and the lines serving a station split into train, bus,
 * international air and domestic air sections. Nearby spot lists and spot detail text are also
 * shown here. All loading is handed to the host activity through the listener interfaces bound in
 * onAttach, and the public disp, add and set methods take the results to display. For a station,
 * onResume asks for the first line section, each shown section asks for the next one, and when
 * none is left station markers load, then spot markers and spot lists. Every step reads its keys
 * (data_type, station_cd or spot_cd, lat, lon, zm) from the fragment arguments.
 */
package jp.jalvedor.android.station;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.MeasuredListView;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.route.Route;
import jp.jalvedor.android.surface.MainActivity;

public class StationInfoFragment extends Fragment implements OnMapReadyCallback,
		StationHandleFragment.AddRouteListener {
	
	static final String TAG = "StationInfoFragment";
	/**
	 * Key under which the MapView's own state bundle is nested inside the fragment's saved state;
	 * onSaveInstanceState writes it and initViews reads it back before calling
	 * mvStInfoMap.onCreate.
	 */
	private static final String KEY_MAP_SAVED_STATE = "mapState";
	
	/**
	 * Host activity, set in onAttach; resources, inflaters and image loader context all come from
	 * it, so nothing else here may run before the fragment is attached.
	 */
	private MainActivity aParent;
    /**
     * Helper built in onAttach; it supplies the per-country function switches and the station name
     * formatting used for rows, markers and the info window.
     */
    private CommonSurface common;
    /**
     * Created only inside the global layout callback set up by dispStationInfoAd, once the body
     * has been laid out.
     */
    private CommonAd commonAd;

	public View root;
	public LinearLayout llStHandleOuter;
	public LinearLayout llStInfoBodyOuter;
	public TextView tvStHandlePrefName;
	public TextView tvStHandleStationNameA1;
	public TextView tvStHandleStationNameU;
	public ImageView ivStHandleStationKindIc;
	
	private FloatingActionButton fabStHandleRoute;
	
	/**
	 * Stays null when func_map is off or the layout has no map view; every lifecycle forward and
	 * marker method checks it before use.
	 */
	public MapView mvStInfoMap;
	/**
	 * Set only in onMapReady; the camera, marker and info window methods return early while it is
	 * null, so results that come in before the map is ready are not drawn.
	 */
	public GoogleMap mMap = null;
	Timer tmHttp = null;
	Handler hdHttp = new Handler();

    /**
     * Train section: the main list holds rows that lead to a next station (station_n_name set),
     * the other list holds rows for other stations at the same place. The lists and adapters are
     * recreated by initStationInfoLine, the views are looked up again each time the section layout
     * is inflated.
     */
    public MeasuredListView lvStInfoLineTrainList;
    public ArrayList<HashMap<String, String>> hmStInfoLineTrainList;
    public TextView tvStInfoLineTrainTitle;
    public TextView tvStInfoLineTrainMesNotFound;
    public Button btStInfoLineTrainLoadMore;
    public MeasuredListView lvStInfoLineTrainOtherList;
    public ArrayList<HashMap<String, String>> hmStInfoLineTrainOtherList;
    public LineTrainListSimpleAdapter saStInfoLineTrainList;
    public LineOtherListSimpleAdapter saStInfoLineTrainOtherList;
	
    /**
     * Bus section, same structure as the train section and drawn with the same row layout and
     * adapter class.
     */
    public MeasuredListView lvStInfoLineBusList;
    public ArrayList<HashMap<String, String>> hmStInfoLineBusList;
    public TextView tvStInfoLineBusTitle;
    public TextView tvStInfoLineBusMesNotFound;
    public Button btStInfoLineBusLoadMore;
    public MeasuredListView lvStInfoLineBusOtherList;
    public ArrayList<HashMap<String, String>> hmStInfoLineBusOtherList;
    public LineTrainListSimpleAdapter saStInfoLineBusList;
    public LineOtherListSimpleAdapter saStInfoLineBusOtherList;
    
    /**
     * International air section; addStationInfoLineListMap adds no rows to the main air lists, so
     * only the other list of an air section is filled from results.
     */
    public MeasuredListView lvStInfoLineAirIntList;
    public ArrayList<HashMap<String, String>> hmStInfoLineAirIntList;
    public TextView tvStInfoLineAirIntTitle;
    public TextView tvStInfoLineAirIntMesNotFound;
    public Button btStInfoLineAirIntLoadMore;
    public MeasuredListView lvStInfoLineAirIntOtherList;
    public ArrayList<HashMap<String, String>> hmStInfoLineAirIntOtherList;
    public LineAirListSimpleAdapter saStInfoLineAirIntList;
    public LineOtherListSimpleAdapter saStInfoLineAirIntOtherList;
    
    /**
     * Domestic air section, built and filled the same way as the international air section.
     */
    public MeasuredListView lvStInfoLineAirDomList;
    public ArrayList<HashMap<String, String>> hmStInfoLineAirDomList;
    public TextView tvStInfoLineAirDomTitle;
    public TextView tvStInfoLineAirDomMesNotFound;
    public Button btStInfoLineAirDomLoadMore;
    public MeasuredListView lvStInfoLineAirDomOtherList;
    public ArrayList<HashMap<String, String>> hmStInfoLineAirDomOtherList;
    public LineAirListSimpleAdapter saStInfoLineAirDomList;
    public LineOtherListSimpleAdapter saStInfoLineAirDomOtherList;

    /**
     * Rows of the spot group being built; setStationInfoSpotList replaces this list and
     * saStInfoSpotList for each new spot type, so after it finishes both refer to the last group.
     */
    public ArrayList<HashMap<String, String>> hmStInfoSpotList;
    public MeasuredListView lvStInfoSpotList;
    public SpotListSimpleAdapter saStInfoSpotList;
    
    public LinearLayout llStInfoWeather;
    /**
     * Entry animation for the weather panel, built once in initViews; the weather views above are
     * declared here and given no values in this class.
     */
    public  AnimationSet animWeatherIn;
    public TextView tvStInfoWeatherSiteName;
    public ImageView tvStInfoWeatherIcon;
    public TextView tvStInfoWeatherTemp;
    public TextView tvStInfoWeatherUnitTemp;
    
    /**
     * Retry panel views, assigned each time loadStationInfoFailure adds the panel.
     */
    public TextView tvMesNotFound;
    public Button btNotFoundRetry;
	
	public ImageView ivStInfoPhoto;
	/**
	 * Thumbnail delivered by the image loader; openMarkerInfoWindow opens the photo window only
	 * once this is non-null.
	 */
	private Bitmap bmPhotoThumb;
	/**
	 * Thumbnail photo code from the first result row; set to null when loading fails or is
	 * cancelled so openMarkerInfoWindow shows the plain title window instead of waiting.
	 */
	private String sPhotoThumbCd;
	/**
	 * Marker of the station or spot this screen is about, picked in setStationInfoMapMarker by
	 * matching codes against the arguments; the info window opens on it.
	 */
	private Marker mkCurrent;
	/**
	 * Loader used for the thumbnail; onPause destroys it and dispStationInfoStation gets and
	 * initialises it again on the next load.
	 */
	private ImageLoader imgLoader;
	public ImageView ivStInfoPhotoLogo;
	
	/**
	 * Host callbacks, one per interface declared below, all cast from the same context in onAttach
	 * and used for every request that leaves this fragment.
	 */
	private LoadStationListListener mLoadStationListListener;
	private LoadSpotListListener mLoadSpotListListener;
	private LoadWeatherInfoListener mLoadWeatherInfoListener;
	private LoadStationInfoListener mLoadStationInfoListener;
	private LoadLineInfoListener mLoadLineInfoListener;
	private LoadSpotInfoListener mLoadSpotInfoListener;
	private DispStopFragmentListener mDispStopFragmentListener;
	private OpenMapFragmentListener mOpenMapFragmentListener;
	private AddRouteListener mAddRouteListener;
	private ToastListener mToastListener;
	private SetStationContentViewPagerPositionListener mSetStationContentViewPagerPositionListener;
	private LoadHttpJsonListener mLoadHttpJsonListener;

    /**
     * Callback interfaces the host activity must implement; onAttach refuses a context missing any
     * of them. Each method receives a dataset tag naming which request of this fragment it
     * answers.
     */
    public interface LoadStationListListener {
    	void loadStationListByMapLocation(String dataset, Location loc, float zoom);
    }
    public interface LoadSpotListListener {
    	void loadSpotListByMapLocation(String dataset, Location loc, float zoom);
    }
	public interface LoadWeatherInfoListener {
		void loadWeatherInfoByLocation(double lat, double lon, String dataset);
	}
    public interface LoadStationInfoListener {
    	void loadStationInfoByStation(String take_over_station_cd, String data_type);
    }
    public interface LoadLineInfoListener {
		/**
		 * line_kind 0 with row_start 0 asks for the first page of the first section; for load-more
		 * requests row_start is the number of rows already shown in that section and row_num the
		 * page size.
		 */
		void loadLineInfoByStation(String dataset, String station_cd, int line_kind, int row_start, int row_num);
	}
	public interface LoadSpotInfoListener {
		/**
		 * Receives, in this order, the spot_cd, spot_name and pref_name fragment arguments read in
		 * loadStationInfoSpot.
		 */
		void loadSpotInfoBySpot(String dataset, String photo_cd, String photo_cd_origin, String photo_cd_small);
	}
	public interface DispStopFragmentListener {
		/**
		 * Receives the line group code (under line_cd), station, direction and display fields from
		 * a stop button tapped in a train or bus row.
		 */
		void openStopFragment(Bundle args);
	}
	public interface OpenMapFragmentListener {
		/**
		 * Receives the bundle for the full map screen and a dataset tag naming whether it came
		 * from the station, the spot or a spot list row.
		 */
		void openMapFragment(Bundle args, String dataset);
	}
    /**
     * Host side of adding a route; this fragment's own addRoute, called by the handle fragment,
     * relays to it.
     */
    public interface AddRouteListener {
        void addRoute(Route route, boolean bOpen);
    }
	public interface ToastListener {
		void toast(String sMemo);
	}
	public interface SetStationContentViewPagerPositionListener {
		/**
		 * Called with "photo" when the thumbnail info window on the map is tapped.
		 */
		void setStationContentViewPagerPosition(String data);
	}
	public interface LoadHttpJsonListener {
		void loadHttpJson(Bundle data);
	}

    @Override
    public void onAttach(Context context) {
    	Log.d(TAG, "onAttach");
        super.onAttach(context);
        // The cast to MainActivity runs before the interface checks, so a context of another class
        // fails here with a ClassCastException; the checks below then give a named error for each
        // interface the host lacks.
        aParent = (MainActivity) context;
        common = new CommonSurface(context);

        if (!(context instanceof LoadStationListListener)) {
            throw new ClassCastException("context が LoadStationListListener を実装していません.");
        }
        mLoadStationListListener = (LoadStationListListener) context;
        if (!(context instanceof LoadSpotListListener)) {
            throw new ClassCastException("context が LoadSpotListListener を実装していません.");
        }
        mLoadSpotListListener = (LoadSpotListListener) context;
		if (!(context instanceof LoadWeatherInfoListener)) {
			throw new ClassCastException("context が LoadWeatherInfoListener を実装していません.");
		}
		mLoadWeatherInfoListener = (LoadWeatherInfoListener) context;
		if (!(context instanceof LoadStationInfoListener)) {
			throw new ClassCastException("activity が LoadStationInfoListener を実装していません.");
		}
		mLoadStationInfoListener = (LoadStationInfoListener) context;
		if (!(context instanceof LoadLineInfoListener)) {
			throw new ClassCastException("context が LoadStationTrafficListListener を実装していません.");
		}
		mLoadLineInfoListener = (LoadLineInfoListener) context;
		if (!(context instanceof LoadSpotInfoListener)) {
			throw new ClassCastException("context が LoadSpotInfoListener を実装していません.");
		}
		mLoadSpotInfoListener = (LoadSpotInfoListener) context;
		if (!(context instanceof DispStopFragmentListener)) {
			throw new ClassCastException("context が OpenStopFragmentListener を実装していません.");
		}
		mDispStopFragmentListener = (DispStopFragmentListener) context;
		if (!(context instanceof OpenMapFragmentListener)) {
			throw new ClassCastException("context が OpenMapFragmentListener を実装していません.");
		}
		mOpenMapFragmentListener = (OpenMapFragmentListener) context;
		if (!(context instanceof AddRouteListener)) {
			throw new ClassCastException("context が AddRouteListener を実装していません.");
		}
		mAddRouteListener = (AddRouteListener) context;
		if (!(context instanceof ToastListener)) {
			throw new ClassCastException("context が ToastListener を実装していません.");
		}
		mToastListener = (ToastListener) context;
		if (!(context instanceof SetStationContentViewPagerPositionListener)) {
			throw new ClassCastException("context が SetStationContentViewPagerPositionListener を実装していません.");
		}
		mSetStationContentViewPagerPositionListener = (SetStationContentViewPagerPositionListener) context;
		if (!(context instanceof LoadHttpJsonListener)) {
			throw new ClassCastException("activity が LoadHttpJsonListener を実装していません.");
		}
		mLoadHttpJsonListener = (LoadHttpJsonListener) context;
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
    	
        super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes: fields such as mMap, adapters and
		// row lists survive, while onCreateView and initViews build new views for it.
		setRetainInstance(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		// func_map picks the layout with a map view or the one without; initViews looks up the map
		// view only under the same flag.
		if (getResources().getBoolean(R.bool.func_map)) {
			root = inflater.inflate(R.layout.fr_station_info,
					container, false);
		}
		else {
			root = inflater.inflate(R.layout.fr_station_info_no_map,
					container, false);
		}
		
		return root;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	Log.d(TAG, "onViewCreated");
    	super.onViewCreated(view, savedInstanceState);
    	
    	// initViews uses root, which onCreateView has just set.
    	initViews(savedInstanceState);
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
		
		// Analytics runs only when func_ga is set; the screen is reported under this class's
		// simple name with advertising id collection on.
		if (getResources().getBoolean(R.bool.func_ga)) {
			// Get tracker.
			Tracker t = ((App) aParent.getApplication()).getTracker(
					App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));

			t.enableAdvertisingIdCollection(true);

			// Set screen name.
			t.setScreenName(getClass().getSimpleName());

			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}

    @Override
   	public void onResume() {
    	Log.d(TAG, "onResume");
    	
      	super.onResume();

       	// Map
    	if (mvStInfoMap != null) {
    		try {
    			// A MapView needs each lifecycle event forwarded to it; any error is logged and
    			// ignored so the fragment still resumes.
    			mvStInfoMap.onResume();
    		}
    		catch (Exception ex) {
    	   		Log.d(TAG, "onResume cannot access to mvStInfoMap");
    		}
    	}

      	//
      	// Preference
      	PreferenceManager.getDefaultSharedPreferences(aParent);

        // Arguments without a dataset key leave nothing to show, so the fragment takes itself off
        // the back stack. Otherwise the whole content is requested again on every resume,
        // including a return from another screen.
        if (getArguments() != null && getArguments().containsKey("dataset")) {
        	int iStHandleLocation[] = new int[2];
            // The handle's on-screen position is read only for the log line.
            llStHandleOuter.getLocationOnScreen(iStHandleLocation);
        	Log.d(TAG, String.format("onResume iStHandleLocation=(%d,%d)", iStHandleLocation[0], iStHandleLocation[1]));
        	
			loadStationInfo();
        }
        else {
    		Log.d(TAG, "onResume arguments are nothing");
    		getActivity().getSupportFragmentManager().popBackStack();
    	}
   	}
    
    @Override
	public void onPause() {
    	Log.d(TAG, "onPause");

    	// Map
    	if (mvStInfoMap != null) {
    		try {
    			mvStInfoMap.onPause();
    		}
    		catch (Exception ex) {
    			Log.d(TAG, "onPause cannot access to mvStInfoMap");
    		}
    	}
    	
    	// Destroying the loader stops its work while paused; dispStationInfoStation sets it up
    	// again when onResume reloads the station.
    	if (imgLoader != null) {
    		try {
		    	imgLoader.destroy();
    		}
    		catch (Exception ex) {
    			Log.d(TAG, "onPause cannot destroy imgLoader");
    		}
	    }

    	super.onPause();
 	}

    @Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");

    	// Map
    	if (mvStInfoMap != null) {
    		try {
    			mvStInfoMap.onLowMemory();
    		}
    		catch (Exception ex) {
    			Log.d(TAG, "onLowMemory cannot access to mvStInfoMap");
    		}
    	}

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

    	// Map
    	if (mvStInfoMap != null) {
    		try {
    			mvStInfoMap.onDestroy();
    		}
    		catch (Exception ex) {
    			Log.d(TAG, "onDestroy cannot access to mvStInfoMap");
    		}
    	}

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

    	// Only the map's state is saved, nested under KEY_MAP_SAVED_STATE so initViews can pass it
    	// back to mvStInfoMap.onCreate.
    	if (mvStInfoMap != null) {
    		try {
	    		Bundle mapState = new Bundle();
	            mvStInfoMap.onSaveInstanceState(mapState);
	            outState.putBundle(KEY_MAP_SAVED_STATE, mapState);
    		}
    		catch (Exception ex) {
    			Log.d(TAG, "onSaveInstanceState cannot access to mvStInfoMap");
    		}
    	}

    	super.onSaveInstanceState(outState);
    }

	@Override
	public void onMapReady(GoogleMap gMap) {
        Log.d(TAG, "onMapReady");

		mMap = gMap;
	   	// Camera and tap handlers are set as soon as the map arrives; markers come later through
	   	// setStationInfoMapMarker, which needs mMap set first.
	   	dispStationInfoMap();
	}

	private void initViews(Bundle savedInstanceState) {

    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(aParent);

    	// FC is read only to be logged; nothing below depends on it.
    	int iProcBase = pref.getInt("FC", 0);
		Log.d(TAG, String.format("initViews load preference FC=%s", iProcBase));
		
		llStHandleOuter = (LinearLayout) root.findViewById(R.id.st_handle_outer);
		llStInfoBodyOuter = (LinearLayout) root.findViewById(R.id.st_line_body_outer);
		
		// Transition name for shared-element transitions of the header, which exist from API 21.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			llStHandleOuter.setTransitionName("stHandle");
		}

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        String subFragmentTag = getResources().getString(R.string.fr_station_info_handle_tag);
        // After recreation the child fragment manager can already hold the handle fragment, so a
        // new one is added only when none is found under the tag; it gets this fragment's own
        // arguments.
        StationHandleFragment frStationHandle = (StationHandleFragment) fragmentManager.findFragmentByTag(subFragmentTag);
        if (frStationHandle != null) {
    		Log.d(TAG, String.format("initViews frStationHandle is already existing"));
        }
        else {
    		Log.d(TAG, String.format("initViews frStationHandle is not existing"));

	        frStationHandle = new StationHandleFragment();
	        frStationHandle.setArguments(getArguments());
	        fragmentTransaction.replace(R.id.st_handle_outer, frStationHandle, subFragmentTag);
	        fragmentTransaction.commit();
        }
    	
		//
    	// AdMob
    	dispStationInfoAd();
    	
        //
        // init ImageLoader
    	CommonSurface.initImageLoader(aParent.getApplicationContext());
		
		//
		// Map
		if (getResources().getBoolean(R.bool.func_map)) {
			// The map view starts invisible and getMapAsync calls onMapReady later;
			// dispStationInfoMap makes it visible after placing the camera. Any error during setup
			// is swallowed and the map stays hidden.
			mvStInfoMap = (MapView) root.findViewById(R.id.st_info_map);

			if (mvStInfoMap != null) {
				try {
					MapsInitializer.initialize(aParent);
					mvStInfoMap.setVisibility(View.INVISIBLE);
					Bundle mapState = null;
					if (savedInstanceState != null) {
						mapState = savedInstanceState.getBundle(KEY_MAP_SAVED_STATE);
					}
					// Must come before any other MapView call; mapState is null on a first start
					// and holds the saved map state after recreation.
					mvStInfoMap.onCreate(mapState);

					Log.d(TAG, "initViews set google map");
					mvStInfoMap.getMapAsync(this);

				} catch (Exception ex) {
				}
			}
		}
		
        // Weather entry: fade from 0 to 1 while sliding up from 100 pixels below to rest, both
        // over 500 ms; AnimationSet(false) lets each keep its own interpolator.
        AlphaAnimation animAlpha = new AlphaAnimation(0, 1);
        animAlpha.setDuration(500);
        TranslateAnimation animTrans = new TranslateAnimation(0, 0, 100, 0);
        animTrans.setDuration(500);
        animWeatherIn = new AnimationSet(false);
        animWeatherIn.addAnimation(animAlpha);
        animWeatherIn.addAnimation(animTrans);
	}

    public void loadStationInfo() {
    	// Dispatches on data_type: "st" loads line data for a station, any other non-empty value
    	// loads spot detail but only in map builds, and an empty type does nothing.
    	String sDataType = getArguments().get("data_type").toString();
    	Log.d(TAG, String.format("loadStationTrafficList data_type=%s", sDataType));
    	
    	if (sDataType.length() == 0) {
    		return;
    	}

    	if (sDataType.equals("st")) {
		    loadStationInfoStation();
    	}
    	else if (getResources().getBoolean(R.bool.func_map)) {
        	loadStationInfoSpot();
    	}
    }

    public void loadStationInfoStation() {
    	String station_cd = getArguments().get("station_cd").toString();
    	Log.d(TAG, String.format("loadStationTrafficList station_cd=%s", station_cd));

    	// An empty station code takes the screen off the back stack.
    	if (station_cd.length() == 0) {
    	    getActivity().getSupportFragmentManager().popBackStack();
    	}

    	try {
	    	// Drops a retry panel left by an earlier failure so it does not stay above the new
	    	// results.
	    	View v = llStInfoBodyOuter.findViewById(R.id.not_found_retry);
	    	if (v != null) {
	    		llStInfoBodyOuter.removeView(v);
	    	}
    	} catch (Exception ex) {}
    		
        // The first page asks for line kind 0 from row 0 with st_info_line_row_num rows. The photo
        // dataset is used when the country has the photo function; dispStationInfoStation then
        // reads ex_photo_cd from the first row.
        int count = aParent.getResources().getInteger(R.integer.st_info_line_row_num);
		String dataset;
        if (common.getCountryFunction("photo")) {
        	dataset = "lineInfoByStationFirstWithExPhotoThumb";
        }
        else {
        	dataset = "lineInfoByStationFirst";
        }
		mLoadLineInfoListener.loadLineInfoByStation(dataset, station_cd, 0, 0, count);
    }
	
	public void loadStationInfoSpot() {
		// The three spot arguments go into variables named for photo codes and are passed on in
		// this order.
		String photo_cd = getArguments().get("spot_cd").toString();
		String photo_cd_origin = getArguments().get("spot_name").toString();
		String photo_cd_small = getArguments().get("pref_name").toString();
		Log.d(TAG, String.format("loadStationInfoSpot spot_cd=%s", photo_cd));
		
    	// The screen is left when there is no spot code and also no full name and prefecture pair
    	// to look the spot up by.
    	if (photo_cd.length() <= 0 && (photo_cd_origin.length() <= 0 || photo_cd_small.length() <= 0)) {
    	    getActivity().getSupportFragmentManager().popBackStack();
    	}

    	try {
	    	View v = llStInfoBodyOuter.findViewById(R.id.not_found_retry);
	    	if (v != null) {
	    		llStInfoBodyOuter.removeView(v);
	    	}
    	} catch (Exception ex) {}

		String dataset = "spotInfoBySpot";
		mLoadSpotInfoListener.loadSpotInfoBySpot(dataset, photo_cd, photo_cd_origin, photo_cd_small);
    }

    public void loadStationInfoFailure(String dataset) {
		Log.d(TAG, String.format("loadStationTrafficListFailure dataset=%s", dataset));
		
		try {
	    	LayoutInflater li = aParent.getLayoutInflater();
	    	// Adds a retry panel under the body content; every load and display method removes a
	    	// view with id not_found_retry before showing content. Retry reruns loadStationInfo
	    	// with the same arguments.
	    	View v = li.inflate(R.layout.not_found_retry, null);
	    	llStInfoBodyOuter.addView(v);
			  
	    	tvMesNotFound = (TextView) llStInfoBodyOuter.findViewById(R.id.mes_failure);
			btNotFoundRetry = (Button) llStInfoBodyOuter.findViewById(R.id.bt_failure_retry);
			btNotFoundRetry.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					loadStationInfo();
				}
			});
		}
		catch (Exception ex) {
			Log.d(TAG, String.format("loadStationTrafficListFailure cannot display not_found retry"));
		}
   	}
	
	public void dispStationInfoStation(ArrayList<HashMap<String, String>> alTransit, int row_total, int row_start, int row_num) {
		Log.d(TAG, String.format("dispStationInfoStation alTransit.size=%d", alTransit.size()));
		
		try {
	    	View v = llStInfoBodyOuter.findViewById(R.id.not_found_retry);
	    	if (v != null) {
	    		llStInfoBodyOuter.removeView(v);
	    	}
    	} catch (Exception ex) {}

  		// Taken from the first row, so alTransit must hold at least one row.
  		sPhotoThumbCd = alTransit.get(0).get("ex_photo_cd").toString();
  		Log.d(TAG, String.format("dispStationInfoStation sPhotoThumbCd=%s", sPhotoThumbCd));
   	   	if (getResources().getBoolean(R.bool.func_map)) {
			// A thumbnail is fetched only in map builds with the photo function and a non-empty
			// code; the request is the photo_url string resource plus the code and a thumbnail
			// flag.
			if (common.getCountryFunction("photo") && (sPhotoThumbCd != null && sPhotoThumbCd.length() > 0)) {
		    	String sUrl = aParent.getResources().getString(R.string.photo_url) + "load_ex_photo.php?pc=" + sPhotoThumbCd + "&exsv=gplaces&thumb=1";
		    	Log.d(TAG, String.format("dispStationInfoStation sUrl=%s", sUrl));
		    	// Loading runs asynchronously, so the thumbnail and the current marker can arrive
		    	// in either order. Both these callbacks and setStationInfoMapMarker call
		    	// openMarkerInfoWindow, and whichever comes second opens the window.
		    	imgLoader = ImageLoader.getInstance();
		    	imgLoader.init(ImageLoaderConfiguration.createDefault(aParent));
		    	imgLoader.loadImage(sUrl, new SimpleImageLoadingListener() {
			    	@Override
			 		public void onLoadingStarted(String imageUri, View view) {
			 			Log.d(TAG, String.format("dispStationInfoStation onLoadingStarted imageUri=%s", imageUri));
			 	 	}

				 	@Override
				 	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				 		Log.d(TAG, String.format("dispStationInfoStation onLoadingFailed imageUri=%s", imageUri));
				    	try {
				    		// With the code cleared, openMarkerInfoWindow shows the plain title
				    		// window instead of waiting for a bitmap.
				    		sPhotoThumbCd = null;
			    			openMarkerInfoWindow();
				    	}
				    	catch (Exception ex) {
				    		Log.d(TAG, String.format("dispStationInfoStation onLoadingFailed an error occurred on image loading"));
				    	}
				 	}

				 	@Override
				 	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				 		Log.d(TAG, String.format("dispStationInfoStation onLoadingComplete imageUri=%s", imageUri));
				    	try {
				    		// The bitmap is kept for the info window adapter, which reads it each
				    		// time the window is drawn.
				    		bmPhotoThumb = loadedImage;
			    			openMarkerInfoWindow();
				    	}
				    	catch (Exception ex) {
				    		Log.d(TAG, String.format("dispStationInfoStation onLoadingComplete an error occurred on image loading"));
				    	}
				 	}

				 	@Override
				 	public void onLoadingCancelled(String imageUri, View view) {
				 		Log.d(TAG, String.format("dispStationInfoStation onLoadingCancelled imageUri=%s", imageUri));
				    	try {
				    		sPhotoThumbCd = null;
			    			openMarkerInfoWindow();
				    	}
				    	catch (Exception ex) {
				    		Log.d(TAG, String.format("dispStationInfoStation onLoadingCancelled an error occurred on image loading"));
				    	}
				 	}
		    	});
			}
   	   	}
   	   	
    	// Line sections are shown whether or not a thumbnail was requested.
    	dispStationInfoLine(alTransit, row_total, row_start, row_num);
    }

	public void dispStationInfoSpot(ArrayList<HashMap<String, String>> alTransit) {
		Log.d(TAG, String.format("dispStationInfoSpot alTransit.size=%d", alTransit.size()));
		
		try {
	    	View v = llStInfoBodyOuter.findViewById(R.id.not_found_retry);
	    	if (v != null) {
	    		llStInfoBodyOuter.removeView(v);
	    	}
    	} catch (Exception ex) {}

		try {
	    	LayoutInflater li = aParent.getLayoutInflater();
	    	// Adds the spot detail layout to the body; dispStationInfoSpotDetail then finds its
	    	// text views through root.
	    	View v = li.inflate(R.layout.st_info_spot, null);
	    	llStInfoBodyOuter.addView(v);
		}
		catch (Exception ex) {
		}
		
		dispStationInfoSpotDetail(alTransit);

        //
		// Load Map Marker
        // Marker読み込み
    	if (getResources().getBoolean(R.bool.func_map)) {
    		// Station markers load first; setStationInfoMapMarker then goes on to spot markers
    		// when the spot function is on.
    		loadStationInfoMapMarker("st");
    	}
    }
	
    public void dispStationInfoMap() {
    	if (mMap == null) {
    		Log.d(TAG, "initMap mMap has gone");
    		return;
    	}
    	
       	// Centre and zoom come from the lat, lon and zm arguments; a missing key or a non-numeric
       	// value throws here before anything is drawn.
       	double lon = Double.parseDouble(getArguments().get("lon").toString());
       	double lat = Double.parseDouble(getArguments().get("lat").toString());
       	float zoom = Float.parseFloat(getArguments().get("zm").toString());
		Log.d(TAG, String.format("initMap lon=%.10f lat=%.10f zoom=%.2f", lon, lat, zoom));
			
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		UiSettings umUi = mMap.getUiSettings();
		umUi.setCompassEnabled(false);
		umUi.setMyLocationButtonEnabled(false);
		umUi.setZoomControlsEnabled(false);

		// Every control and gesture is switched off so the map is a fixed preview; taps are
		// handled by the listeners below instead.
		umUi.setAllGesturesEnabled(false);
		umUi.setRotateGesturesEnabled(false);
		umUi.setScrollGesturesEnabled(false);
		umUi.setTiltGesturesEnabled(false);
		umUi.setZoomGesturesEnabled(false);
		
		LatLng llPos = new LatLng(lat, lon);
		CameraPosition cPos =
		    new CameraPosition.Builder().target(llPos).zoom(zoom).build();
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cPos));
		
		Log.d(TAG, String.format("initMap camerapos=(%.7f,%.7f) zoom=%.2f", cPos.target.latitude, cPos.target.longitude, zoom));

        //
		// click listener
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				Log.d(TAG, "onMapClick open google map");
				
				// Any tap on the preview opens the full map screen.
				openMapFragment();
			}
		});
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				
				openMapFragment();
				
				// Returning true consumes the marker tap, so the map's own marker handling,
				// centring and opening the info window, does not run and only the full map opens.
				return true;
			}
        });

        // Shown only now, after the camera is in place, so the preview never appears at its
        // default position.
        mvStInfoMap.setVisibility(View.VISIBLE);
    }

    public void loadStationInfoMapMarker(String data_type) {
		// Location 設定
		Location loc = new Location("");
       	// A Location with an empty provider name only carries the coordinates read from the
       	// arguments.
       	double lat = Double.parseDouble(getArguments().get("lat").toString());
       	double lon = Double.parseDouble(getArguments().get("lon").toString());
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		Log.d(TAG, String.format("loadMarker data_type=%s lat=%.10f lon=%.10f", data_type, lat, lon));
		
		// Zoom設定
       	float zoom = Float.parseFloat(getArguments().get("zm").toString());
        
		String dataset;
    	// data_type "st" asks for stations around the point, anything else for spots; both use the
    	// zoom from the zm argument.
    	if (data_type.equals("st")) {
			dataset = "stationListByStationInfoMapLocation";
			mLoadStationListListener.loadStationListByMapLocation(dataset, loc, zoom);
    	}
    	else {
			dataset = "spotListByStationInfoMapLocation";
			mLoadSpotListListener.loadSpotListByMapLocation(dataset, loc, zoom);
    	}
    }
    
    public void setStationInfoMapMarker(ArrayList<HashMap<String, String>> content, String dataset) {
    	if (mMap == null) {
    		Log.d(TAG, "setMarker map view has gone");
    		return;
    	}
    	
		Log.d(TAG, String.format("setMarker  dataset=%s content_size=%d", dataset, content.size()));
		if (mvStInfoMap == null) {
			Log.d(TAG, "setMarker  map view is not existing");
			return;
		}

		// Only station results clear the map, so spot markers loaded afterwards are added on top
		// of the station markers rather than replacing them.
		if (dataset.equals("stationListByStationInfoMapLocation")) {
			mMap.clear();
		}

       	// Each row becomes a marker; a row missing a key or holding a bad coordinate throws inside
       	// the try and is skipped with a log line, leaving the others.
       	for (int mi = 0; mi < content.size(); mi++) {
       		try {
       			Marker mk;
                
       			String data_type = content.get(mi).get("data_type").toString();
           		double lat = Double.parseDouble(content.get(mi).get("lat").toString());
           		double lon = Double.parseDouble(content.get(mi).get("lon").toString());
           		String spotname;

       			if (data_type.equals("st")) {
       				String name = content.get(mi).get("station_name").toString();
       				String name_ex = content.get(mi).get("station_unique").toString();
       				String pref_name = content.get(mi).get("pref_name").toString();
       				// The prefecture is removed from the unique name and the rest goes in
       				// brackets: name A with remaining part B gives "A (B)", an empty remainder
       				// gives just A.
       				name_ex = common.getStationUniqueWithoutPrefName(name_ex, pref_name);
                    if (name_ex.length() > 0) {
                    	spotname = name + " (" + name_ex + ")";
                    }
                    else {
                    	spotname = name;
                    }
       			}
       			else {
       				spotname = content.get(mi).get("spot_name").toString();
       			}

       			// Icon resource chosen by the common helper from this row of content.
       			BitmapDescriptor bdMkMarker = BitmapDescriptorFactory.fromResource(CommonSurface.getMarkerIconResource(content, mi, aParent));

        		MarkerOptions opt = new MarkerOptions();
        		opt.position(new LatLng(lat, lon));
        		opt.title(spotname);
        		opt.icon(bdMkMarker);
        		// The anchor 0.5, 0.5 centres the icon on the coordinate instead of hanging it
        		// from its bottom centre.
        		opt.anchor(0.5f, 0.5f);

        		mk = mMap.addMarker(opt);
        		mk.getId();

       			// The current marker is the one whose type matches the data_type argument and
       			// whose code matches: station_cd for stations, spot_cd for spots, or spot_name
       			// when spot_cd is empty. mkCurrent is only ever assigned here, so without a match
       			// it keeps its earlier value.
       			if (getArguments().containsKey("data_type") && getArguments().get("data_type").toString().equals(data_type)) {
       				if (data_type.equals("st")) {
       					String station_cd = getArguments().get("station_cd").toString();
       					String station_cd_new = content.get(mi).get("station_cd").toString();
       					
       					// station_cd
       					if (station_cd.equals(station_cd_new)) {
	       					mkCurrent = mk;
       					}
       				}
       				else {
       					String spot_cd = getArguments().get("spot_cd").toString();
       					if (spot_cd.length() > 0) {
       						String spot_cd_new = content.get(mi).get("spot_cd").toString();
       						
	       					if (spot_cd.equals(spot_cd_new)) {
		       					mkCurrent = mk;
	       					}
       					}
       					else {
       						String spot_name = getArguments().get("spot_name").toString();
       						String spot_name_new = content.get(mi).get("spot_name").toString();
       						
	       					if (spot_name.equals(spot_name_new)) {
		       					mkCurrent = mk;
	       					}
       					}
       				}
       			}
       			
       		}
       		catch (Exception ex){
        		Log.d(TAG, String.format("setMarker  cannot set marker information by an error"));
           	}
    	}

		// After station markers, spot markers are requested when the spot function is on. The spot
		// result, or the station result when spots are off, ends the chain by opening the info
		// window and, for a station screen with spots, building the spot lists.
		if (common.getCountryFunction("spot") && dataset.equals("stationListByStationInfoMapLocation")) {
	   		loadStationInfoMapMarker("sp");
	   	}
	   	else {
		   	openMarkerInfoWindow();
		   	
	   		// When spots are on this content is the spot result, so the lists are built from the
	   		// spots near the station.
	   		if (getArguments().get("data_type").equals("st") && common.getCountryFunction("spot")) {
	   			setStationInfoSpotList(content);
	   		}
	   	}
    }
    
	private void openMarkerInfoWindow() {
        if (mMap == null) {
			Log.d(TAG, String.format("openMarkerInfoWindow  map view has gone"));
			return;
        }
		
		// Nothing opens until the current marker has been found.
		if (mkCurrent != null) {
			Log.d(TAG, String.format("openMarkerInfoWindow  mkCurrent is existing"));
			Log.d(TAG, String.format("openMarkerInfoWindow sPhotoThumbCd=%s", sPhotoThumbCd));
			// The photo window needs func_photo, a non-empty code and a loaded bitmap. With a code
			// but no bitmap yet nothing opens here, and the loader callback calls this method
			// again.
			if (getResources().getBoolean(R.bool.func_photo) && (sPhotoThumbCd != null && sPhotoThumbCd.length() > 0)) {
	  			if (bmPhotoThumb != null) {
	  				Log.d(TAG, String.format("openMarkerInfoWindow  thumbail has been loaded"));

	  				//
		    		// info window with the thumbnail
	  				mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

	  			        @Override
	  			        public View getInfoContents(Marker marker) {
	  			        	LayoutInflater li = aParent.getLayoutInflater();
	  			        	View v = li.inflate(R.layout.map_info_window, null);
	  			        	
	  			    		// The title comes from the arguments rather than the marker, with the
	  			    		// same bracket rule used for station marker titles.
	  			    		String name = getArguments().get("station_name").toString();
	      					String name_ex = getArguments().get("station_unique").toString();
	      					String pref_name = getArguments().get("pref_name").toString();
	      					name_ex = common.getStationUniqueWithoutPrefName(name_ex, pref_name);
	  			        	String spotname;
	                        if (name_ex.length() > 0) {
	                        	spotname = name + " (" + name_ex + ")";
	                        }
	                        else {
	                        	spotname = name;
	                        }

	  		    			TextView tvInfoTitle = ((TextView) v.findViewById(R.id.map_info_title));
	  		    			tvInfoTitle.setText(spotname);
	  		    			
	  		    			ImageView ivInfoPhoto = ((ImageView) v.findViewById(R.id.map_info_photo));
	  		    			ivInfoPhoto.setImageBitmap(bmPhotoThumb);
	  		    			
	  			            return v;
	  			        }

	  			        // Returning null keeps the map's default window frame, so only the inside
	  			        // is replaced by getInfoContents.
	  			        @Override
	  			        public View getInfoWindow(Marker marker) {
	  			            return null;
	  			        }
	  				});

	  				// Tapping the photo window moves the host's content pager to its photo page.
	  				mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
	  					@Override
	  					public void onInfoWindowClick(Marker marker) {
	  						mSetStationContentViewPagerPositionListener.setStationContentViewPagerPosition("photo");
	  					}
	  				});

	  				mkCurrent.showInfoWindow();
	  			}
	  			else {
	  				Log.d(TAG, String.format("openMarkerInfoWindow  thumbail has not been loaded"));
	  			}
			}
			else {
  				Log.d(TAG, String.format("openMarkerInfoWindow  thumbnail is not existing"));
  				// Plain window showing the marker title set in setStationInfoMapMarker.
  				mkCurrent.showInfoWindow();
			}
		}
		else {
  			Log.d(TAG, String.format("openMarkerInfoWindow  mkCurrent is not existing"));
		}
	}
	
	private void openMapFragment() {
		String data_type = getArguments().get("data_type").toString();
		Log.d(TAG, String.format("openMapFragment data_type=%s", data_type));

		// args is this fragment's own arguments bundle, so the dataset and zm written below stay
		// in it; later reads of zm by dispStationInfoMap and loadStationInfoMapMarker get this
		// default zoom.
		Bundle args = getArguments();

		float defUserZoom;
		String dataset;
		// Default zoom and dataset depend on whether the screen shows a station or a spot.
		if (data_type.equals("st")) {
			defUserZoom = (float) (getResources().getInteger(R.integer.st_content_map_zoom_station));
			dataset = "dispMapByStationInfo";
		}
		else {
			defUserZoom = (float) (getResources().getInteger(R.integer.st_content_map_zoom_spot));
			dataset = "dispMapBySpotInfo";
		}
		Log.d(TAG, String.format("openMapFragment dataset=%s zm=%.2f", dataset, defUserZoom));
		
		args.putString("dataset", dataset);
		args.putString("zm", Float.toString(defUserZoom));
		
		mOpenMapFragmentListener.openMapFragment(args, dataset);
	}
	
    public void dispStationInfoAd() {
		// The ad is created inside the first global layout callback of the body, after its views
		// have been measured and placed.
		Log.d(TAG, String.format("dispStationInfoAd"));
		
        // init the ad once the layout is ready
		llStInfoBodyOuter.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        // removeOnGlobalLayoutListener exists from API 16; on older versions the listener
		        // stays and the ad set-up runs again on later layout passes.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		            llStInfoBodyOuter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        }
		        
		        // CommonAd gets the root view; initAd and resumeAd are then called on the class.
		        commonAd = new CommonAd(aParent, root);
		        CommonAd.initAd("sub");
		        CommonAd.resumeAd();
		    }
		});
    }

    public void dispStationInfoLine(ArrayList<HashMap<String, String>> alTransit, int row_total, int row_start, int row_num) {
		Log.d(TAG, String.format("dispTransitList row_total=%d row_start=%d row_num=%d", row_total, row_start, row_num));
		
		// initTransitList
		int line_kind = 0;
		// Replaces the lists and adapters of all four kinds with empty ones; sections already on
		// screen keep the adapters they were bound to earlier.
		initStationInfoLine();                 

    	// The section kind comes from the first row's line_kind.
    	line_kind = getStationInfoLineKind(alTransit);
		initStationInfoLineList(alTransit, line_kind, row_total, row_start, row_num);
		
		// Rows split three ways: a next-station name puts the row in the main list, otherwise an
		// other-station unique name puts it in the other list, otherwise it is a placeholder and
		// the not-found message may show.
		for (int cnt = 0; cnt < alTransit.size(); cnt++) {
       		
			if (alTransit.get(cnt).get("station_n_name").toString().length() > 0) {
	    		// 経由
	        	addStationInfoLineListMap(alTransit, cnt, line_kind);
			}
			else if (alTransit.get(cnt).get("line_station_name_u").toString().length() > 0) {
	    		// 他線
	        	addStationInfoLineOtherListMap(alTransit, cnt, line_kind);
			}
			else {
				dispStationInfoLineListNoMessage(alTransit, line_kind);
			}
		}
		
		// Reveals the title, the filled lists and the load-more button now that the rows are
		// sorted.
		toggleStationInfoLineListVisibility(line_kind, row_total, row_start, row_num);

		// next line kind
		loadStationInfoNextLineList(alTransit, line_kind, row_total, row_start, row_num);
   	}
    
	public void initStationInfoLine() {
		
		// not found retry
	    try {
	    	View v = llStInfoBodyOuter.findViewById(R.id.not_found_retry);
	    	if (v != null) {
	    		llStInfoBodyOuter.removeView(v);
	    	}
	    } catch (Exception ex) {}
	    
		// new adapter
		hmStInfoLineTrainList = new ArrayList<HashMap<String, String>>();
		// Train and bus rows bind seven keys to text views in the train row layout; the adapter's
		// getView then sets icons, colours and visibility.
		saStInfoLineTrainList = new LineTrainListSimpleAdapter(aParent, hmStInfoLineTrainList, R.layout.st_info_line_train_list_row,
				new String[] {"line_station_name", "line_name", "line_number", "line_station_number", "station_f_name", "station_n_name", "station_n_number"},
				new int[] {R.id.st_info_line_train_list_station_name, R.id.st_info_line_train_list_line_name, R.id.st_info_line_train_list_line_number,
	    			 R.id.st_info_line_train_list_line_station_number, R.id.st_info_line_train_list_station_f_name,
	    		     R.id.st_info_line_train_list_station_n_name, R.id.st_info_line_train_list_station_n_number});

		hmStInfoLineBusList = new ArrayList<HashMap<String, String>>();
		saStInfoLineBusList = new LineTrainListSimpleAdapter(aParent, hmStInfoLineBusList, R.layout.st_info_line_train_list_row,
				new String[] {"line_station_name", "line_name", "line_number", "line_station_number", "station_f_name", "station_n_name", "station_n_number"},
				new int[] {R.id.st_info_line_train_list_station_name, R.id.st_info_line_train_list_line_name, R.id.st_info_line_train_list_line_number,
	    			 R.id.st_info_line_train_list_line_station_number, R.id.st_info_line_train_list_station_f_name,
	    		     R.id.st_info_line_train_list_station_n_name, R.id.st_info_line_train_list_station_n_number});

		hmStInfoLineAirIntList = new ArrayList<HashMap<String, String>>();
		// Air rows bind six keys, with the first forward station name alone in place of the joined
		// forward names.
		saStInfoLineAirIntList = new LineAirListSimpleAdapter(aParent, hmStInfoLineAirIntList, R.layout.st_info_line_air_list_row,
				new String[] {"line_station_name", "line_name", "line_number", "station_f_name_1", "station_n_name", "station_n_number"},
				new int[] {R.id.st_info_line_air_list_station_name, R.id.st_info_line_air_list_line_name, R.id.st_info_line_air_list_line_number,
	    			 R.id.st_info_line_air_list_station_f_name_1,
	    		     R.id.st_info_line_air_list_station_n_name, R.id.st_info_line_air_list_station_n_number});

		hmStInfoLineAirDomList = new ArrayList<HashMap<String, String>>();
		saStInfoLineAirDomList = new LineAirListSimpleAdapter(aParent, hmStInfoLineAirDomList, R.layout.st_info_line_air_list_row,
				new String[] {"line_station_name", "line_name", "line_number", "station_f_name_1", "station_n_name", "station_n_number"},
				new int[] {R.id.st_info_line_air_list_station_name, R.id.st_info_line_air_list_line_name, R.id.st_info_line_air_list_line_number,
	    			 R.id.st_info_line_air_list_station_f_name_1,
	    		     R.id.st_info_line_air_list_station_n_name, R.id.st_info_line_air_list_station_n_number});

		hmStInfoLineTrainOtherList = new ArrayList<HashMap<String, String>>();
		// Other lists show only the station name; their icon and arrow come from
		// LineOtherListSimpleAdapter.
		saStInfoLineTrainOtherList = new LineOtherListSimpleAdapter(aParent, hmStInfoLineTrainOtherList, R.layout.st_info_line_other_list_row,
				new String[] {"line_station_name"}, new int[] {R.id.st_info_line_other_list_station_name});

		hmStInfoLineBusOtherList = new ArrayList<HashMap<String, String>>();
		saStInfoLineBusOtherList = new LineOtherListSimpleAdapter(aParent, hmStInfoLineBusOtherList, R.layout.st_info_line_other_list_row,
				new String[] {"line_station_name"}, new int[] {R.id.st_info_line_other_list_station_name});

		hmStInfoLineAirIntOtherList = new ArrayList<HashMap<String, String>>();
		saStInfoLineAirIntOtherList = new LineOtherListSimpleAdapter(aParent, hmStInfoLineAirIntOtherList, R.layout.st_info_line_other_list_row,
				new String[] {"line_station_name"}, new int[] {R.id.st_info_line_other_list_station_name});

		hmStInfoLineAirDomOtherList = new ArrayList<HashMap<String, String>>();
		saStInfoLineAirDomOtherList = new LineOtherListSimpleAdapter(aParent, hmStInfoLineAirDomOtherList, R.layout.st_info_line_other_list_row,
				new String[] {"line_station_name"}, new int[] {R.id.st_info_line_other_list_station_name});
	}
	
	public void addStationInfoLineList(ArrayList<HashMap<String, String>> alTransit, int row_total, int row_start, int row_num) {
		Log.d(TAG, String.format("addToTransitResultList row_total=%d row_start=%d row_num=%d", row_total, row_start, row_num));
		
		int line_kind = 0;
		
		// 乗換候補リスト
		line_kind = getStationInfoLineKind(alTransit);
		// With row_start above 0 and the section already on screen, initStationInfoLineList
		// returns at once, so the lists keep their rows and the new page is appended.
		initStationInfoLineList(alTransit, line_kind, row_total, row_start, row_num);

		for (int cnt = 0; cnt < alTransit.size(); cnt++) {

			if (alTransit.get(cnt).get("station_n_name").toString().length() > 0) {
	    		// 経由
        		addStationInfoLineListMap(alTransit, cnt, line_kind);
			}
			else if (alTransit.get(cnt).get("line_station_name_u").toString().length() > 0) {
	    		// 他線
	        	addStationInfoLineOtherListMap(alTransit, cnt, line_kind);
			}
			else {
				dispStationInfoLineListNoMessage(alTransit, line_kind);
			}
		}
		
		// Only the main list's adapter is notified; other-list rows appear when
		// toggleStationInfoLineListVisibility binds that adapter again.
		if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_train)) {
	       	// 更新
        	if (hmStInfoLineTrainList.size() > 0) {
               	saStInfoLineTrainList.notifyDataSetChanged();
        	}
		}
		else if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_bus)) {
	       	// 更新
        	if (hmStInfoLineBusList.size() > 0) {
               	saStInfoLineBusList.notifyDataSetChanged();
        	}
		}
		else if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_air_int)) {
	       	// 更新
        	if (hmStInfoLineAirIntList.size() > 0) {
               	saStInfoLineAirIntList.notifyDataSetChanged();
        	}
		}
		else if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_air_dom)) {
	       	// 更新
        	if (hmStInfoLineAirDomList.size() > 0) {
               	saStInfoLineAirDomList.notifyDataSetChanged();
        	}
		}
		
		// loadStationInfoNextLineList returns at once for load-more pages, so no further section
		// is requested.
		toggleStationInfoLineListVisibility(line_kind, row_total, row_start, row_num);

		// next line kind
		loadStationInfoNextLineList(alTransit, line_kind, row_total, row_start, row_num);
   	}
	
	private void initStationInfoLineList(ArrayList<HashMap<String, String>> alTransit, int line_kind, int row_total, int row_start, int row_num) {
		Log.d(TAG, String.format("initStationInfoLineList line_kind=%d", line_kind));
		
		LinearLayout lStInfoLine = null;
		// Code of the queried station from the first row; the load-more handlers below keep it for
		// their requests.
		String station_cd = alTransit.get(0).get("station_cd").toString();

		LayoutInflater li = aParent.getLayoutInflater();
		
		if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_train)) {
			// A section already on screen is kept for later pages and rebuilt from scratch for a
			// first page.
			if (llStInfoBodyOuter.findViewById(R.id.st_info_line_train) != null) {
				if (row_start != 0) {
					return;
				}
				llStInfoBodyOuter.removeView(llStInfoBodyOuter.findViewById(R.id.st_info_line_train));
			}
			
	    	// Inflated with a null parent and then added, so the section goes after whatever the
	    	// body already holds.
	    	lStInfoLine = (LinearLayout) li.inflate(R.layout.st_info_line_train, null);
			llStInfoBodyOuter.addView(lStInfoLine);

            tvStInfoLineTrainTitle = (TextView) llStInfoBodyOuter.findViewById(R.id.st_info_line_train_title);
			tvStInfoLineTrainMesNotFound = (TextView) llStInfoBodyOuter.findViewById(R.id.st_info_line_train_mes_not_found);
			btStInfoLineTrainLoadMore = (Button) llStInfoBodyOuter.findViewById(R.id.st_info_line_train_load_more);
			lvStInfoLineTrainList = (MeasuredListView) llStInfoBodyOuter.findViewById(R.id.st_info_line_train_list);
			lvStInfoLineTrainOtherList = (MeasuredListView) llStInfoBodyOuter.findViewById(R.id.st_info_line_train_other_list);

			// Everything starts hidden; toggleStationInfoLineListVisibility and
			// dispStationInfoLineListNoMessage reveal parts once rows are sorted.
			tvStInfoLineTrainTitle.setVisibility(View.GONE);
			lvStInfoLineTrainList.setVisibility(View.GONE);
			btStInfoLineTrainLoadMore.setVisibility(View.GONE);
			tvStInfoLineTrainMesNotFound.setVisibility(View.GONE);
			lvStInfoLineTrainOtherList.setVisibility(View.GONE);
            
            lvStInfoLineTrainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    
                    // Main rows open the next station named in the row; onClickLineListItem
                    // ignores the tap when station_n_exists is empty or "0".
                    String station_cd = hmStInfoLineTrainList.get(position).get("station_n_cd");
                    String station_exists = hmStInfoLineTrainList.get(position).get("station_n_exists");
                    
                    onClickLineListItem(station_cd, station_exists, "stationInfoByNextStation");
                }
            });

            btStInfoLineTrainLoadMore.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                	
					int line_kind = aParent.getResources().getInteger(R.integer.line_kind_train);
                	// The next page starts after every row shown in both lists: 10 main rows and 5
                	// other rows give row_start 15.
                	int row_start = hmStInfoLineTrainList.size() + hmStInfoLineTrainOtherList.size();
                	int row_num = aParent.getResources().getInteger(R.integer.st_info_line_row_num);

					mLoadLineInfoListener.loadLineInfoByStation("addLineInfoByStation", station_cd, line_kind, row_start, row_num);
                }
            });

			lvStInfoLineTrainOtherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    
                    // Other rows open the line station itself by its line_station_cd.
                    String station_cd = hmStInfoLineTrainOtherList.get(position).get("line_station_cd");
                    String station_exists = hmStInfoLineTrainOtherList.get(position).get("station_n_exists");
                    
                    onClickLineListItem(station_cd, station_exists, "stationInfoByOtherStation");
                }
            });
			
			// The section layout is new, so rows left in the lists from before are dropped and the
			// adapters told.
			if (hmStInfoLineTrainList.size() > 0) {
	    		hmStInfoLineTrainList.clear();
	    		saStInfoLineTrainList.notifyDataSetChanged();
	       	}
			if (hmStInfoLineTrainOtherList.size() > 0) {
	    		hmStInfoLineTrainOtherList.clear();
				saStInfoLineTrainOtherList.notifyDataSetChanged();
	       	}
		}
		else if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_bus)) {
	    	// Same steps as the train section, for the bus layout, views and lists.
	    	if (llStInfoBodyOuter.findViewById(R.id.st_info_line_bus) != null) {
				if (row_start != 0) {
					return;
				}
				llStInfoBodyOuter.removeView(llStInfoBodyOuter.findViewById(R.id.st_info_line_bus));
			}
			
	    	lStInfoLine = (LinearLayout) li.inflate(R.layout.st_info_line_bus, null);
			llStInfoBodyOuter.addView(lStInfoLine);

            tvStInfoLineBusTitle = (TextView) llStInfoBodyOuter.findViewById(R.id.st_info_line_bus_title);
			tvStInfoLineBusMesNotFound = (TextView) llStInfoBodyOuter.findViewById(R.id.st_info_line_bus_mes_not_found);
			btStInfoLineBusLoadMore = (Button) llStInfoBodyOuter.findViewById(R.id.st_info_line_bus_load_more);
			lvStInfoLineBusList = (MeasuredListView) llStInfoBodyOuter.findViewById(R.id.st_info_line_bus_list);
			lvStInfoLineBusOtherList = (MeasuredListView) llStInfoBodyOuter.findViewById(R.id.st_info_line_bus_other_list);

			tvStInfoLineBusTitle.setVisibility(View.GONE);
			lvStInfoLineBusList.setVisibility(View.GONE);
			btStInfoLineBusLoadMore.setVisibility(View.GONE);
			tvStInfoLineBusMesNotFound.setVisibility(View.GONE);
			lvStInfoLineBusOtherList.setVisibility(View.GONE);
            
            lvStInfoLineBusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    
                    String station_cd = hmStInfoLineBusList.get(position).get("station_n_cd");
                    String station_exists = hmStInfoLineBusList.get(position).get("station_n_exists");
                    
                    onClickLineListItem(station_cd, station_exists, "stationInfoByNextStation");
                }
            });

            btStInfoLineBusLoadMore.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                	
					int line_kind = aParent.getResources().getInteger(R.integer.line_kind_bus);
                	int row_start = hmStInfoLineBusList.size() + hmStInfoLineBusOtherList.size();
                	int row_num = aParent.getResources().getInteger(R.integer.st_info_line_row_num);
                	
					mLoadLineInfoListener.loadLineInfoByStation("addLineInfoByStation", station_cd, line_kind, row_start, row_num);
                }
            });

			lvStInfoLineBusOtherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    
                    String station_cd = hmStInfoLineBusOtherList.get(position).get("line_station_cd");
                    String station_exists = hmStInfoLineBusOtherList.get(position).get("station_n_exists");
                    
                    onClickLineListItem(station_cd, station_exists, "stationInfoByOtherStation");
                }
            });

			if (hmStInfoLineBusList.size() > 0) {
	    		hmStInfoLineBusList.clear();
	    		saStInfoLineBusList.notifyDataSetChanged();
	       	}
			if (hmStInfoLineBusOtherList.size() > 0) {
	    		hmStInfoLineBusOtherList.clear();
				saStInfoLineBusOtherList.notifyDataSetChanged();
	       	}
		}
		else if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_air_int)) {
	    	// Same steps as the train section, for the international air layout, views and lists.
	    	if (llStInfoBodyOuter.findViewById(R.id.st_info_line_air_int) != null) {
				if (row_start != 0) {
					return;
				}
				llStInfoBodyOuter.removeView(llStInfoBodyOuter.findViewById(R.id.st_info_line_air_int));
			}
			
	    	lStInfoLine = (LinearLayout) li.inflate(R.layout.st_info_line_air_int, null);
			llStInfoBodyOuter.addView(lStInfoLine);

            tvStInfoLineAirIntTitle = (TextView) llStInfoBodyOuter.findViewById(R.id.st_info_line_air_int_title);
			tvStInfoLineAirIntMesNotFound = (TextView) llStInfoBodyOuter.findViewById(R.id.st_info_line_air_int_mes_not_found);
			btStInfoLineAirIntLoadMore = (Button) llStInfoBodyOuter.findViewById(R.id.st_info_line_air_int_load_more);
			lvStInfoLineAirIntList = (MeasuredListView) llStInfoBodyOuter.findViewById(R.id.st_info_line_air_int_list);
			lvStInfoLineAirIntOtherList = (MeasuredListView) llStInfoBodyOuter.findViewById(R.id.st_info_line_air_int_other_list);

			tvStInfoLineAirIntTitle.setVisibility(View.GONE);
			lvStInfoLineAirIntList.setVisibility(View.GONE);
			btStInfoLineAirIntLoadMore.setVisibility(View.GONE);
			tvStInfoLineAirIntMesNotFound.setVisibility(View.GONE);
			lvStInfoLineAirIntOtherList.setVisibility(View.GONE);
            
            lvStInfoLineAirIntList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    
                    String station_cd = hmStInfoLineAirIntList.get(position).get("station_n_cd");
                    String station_exists = hmStInfoLineAirIntList.get(position).get("station_n_exists");
                    
                    onClickLineListItem(station_cd, station_exists, "stationInfoByNextStation");
                }
            });

            btStInfoLineAirIntLoadMore.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                	
					int line_kind = aParent.getResources().getInteger(R.integer.line_kind_air_int);
                	int row_start = hmStInfoLineAirIntList.size() + hmStInfoLineAirIntOtherList.size();
                	int row_num = aParent.getResources().getInteger(R.integer.st_info_line_row_num);
                	
					mLoadLineInfoListener.loadLineInfoByStation("addLineInfoByStation", station_cd, line_kind, row_start, row_num);
                }
            });

			lvStInfoLineAirIntOtherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    
                    String station_cd = hmStInfoLineAirIntOtherList.get(position).get("line_station_cd");
                    String station_exists = hmStInfoLineAirIntOtherList.get(position).get("station_n_exists");
                    
                    onClickLineListItem(station_cd, station_exists, "stationInfoByOtherStation");
                }
            });

			if (hmStInfoLineAirIntList.size() > 0) {
	    		hmStInfoLineAirIntList.clear();
	    		saStInfoLineAirIntList.notifyDataSetChanged();
	       	}
			if (hmStInfoLineAirIntOtherList.size() > 0) {
	    		hmStInfoLineAirIntOtherList.clear();
				saStInfoLineAirIntOtherList.notifyDataSetChanged();
	       	}
		}
		else if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_air_dom)) {
	    	// Same steps as the train section, for the domestic air layout, views and lists.
	    	if (llStInfoBodyOuter.findViewById(R.id.st_info_line_air_dom) != null) {
				if (row_start != 0) {
					return;
				}
				llStInfoBodyOuter.removeView(llStInfoBodyOuter.findViewById(R.id.st_info_line_air_dom));
			}
			
	    	lStInfoLine = (LinearLayout) li.inflate(R.layout.st_info_line_air_dom, null);
			llStInfoBodyOuter.addView(lStInfoLine);

            tvStInfoLineAirDomTitle = (TextView) llStInfoBodyOuter.findViewById(R.id.st_info_line_air_dom_title);
			tvStInfoLineAirDomMesNotFound = (TextView) llStInfoBodyOuter.findViewById(R.id.st_info_line_air_dom_mes_not_found);
			btStInfoLineAirDomLoadMore = (Button) llStInfoBodyOuter.findViewById(R.id.st_info_line_air_dom_load_more);
			lvStInfoLineAirDomList = (MeasuredListView) llStInfoBodyOuter.findViewById(R.id.st_info_line_air_dom_list);
			lvStInfoLineAirDomOtherList = (MeasuredListView) llStInfoBodyOuter.findViewById(R.id.st_info_line_air_dom_other_list);

			tvStInfoLineAirDomTitle.setVisibility(View.GONE);
			lvStInfoLineAirDomList.setVisibility(View.GONE);
			btStInfoLineAirDomLoadMore.setVisibility(View.GONE);
			tvStInfoLineAirDomMesNotFound.setVisibility(View.GONE);
			lvStInfoLineAirDomOtherList.setVisibility(View.GONE);
            
            lvStInfoLineAirDomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    
                    String station_cd = hmStInfoLineAirDomList.get(position).get("station_n_cd");
                    String station_exists = hmStInfoLineAirDomList.get(position).get("station_n_exists");
                    
                    onClickLineListItem(station_cd, station_exists, "stationInfoByNextStation");
                }
            });

            btStInfoLineAirDomLoadMore.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                	
					int line_kind = aParent.getResources().getInteger(R.integer.line_kind_air_dom);
                	int row_start = hmStInfoLineAirDomList.size() + hmStInfoLineAirDomOtherList.size();
                	int row_num = aParent.getResources().getInteger(R.integer.st_info_line_row_num);
                	
					mLoadLineInfoListener.loadLineInfoByStation("addLineInfoByStation", station_cd, line_kind, row_start, row_num);
                }
            });

			lvStInfoLineAirDomOtherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    
                    String station_cd = hmStInfoLineAirDomOtherList.get(position).get("line_station_cd");
                    String station_exists = hmStInfoLineAirDomOtherList.get(position).get("station_n_exists");
                    
                    onClickLineListItem(station_cd, station_exists, "stationInfoByOtherStation");
                }
            });

			if (hmStInfoLineAirDomList.size() > 0) {
	    		hmStInfoLineAirDomList.clear();
	    		saStInfoLineAirDomList.notifyDataSetChanged();
	       	}
			if (hmStInfoLineAirDomOtherList.size() > 0) {
	    		hmStInfoLineAirDomOtherList.clear();
				saStInfoLineAirDomOtherList.notifyDataSetChanged();
	       	}
		}
	}
	
	private void toggleStationInfoLineListVisibility(int line_kind, int row_total, int row_start, int row_num) {
		Log.d(TAG, String.format("toggleStationInfoLineListVisibility line_kind=%d", line_kind));
		
		int list_row = 0;

		if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_train)) {
			// list_row counts both lists; with none the section stays hidden. Load more shows
			// while list_row is below row_total: 15 of 40 shows it, 40 of 40 hides it.
			list_row = hmStInfoLineTrainList.size() + hmStInfoLineTrainOtherList.size();
			
			if (list_row > 0) {
				tvStInfoLineTrainTitle.setVisibility(View.VISIBLE);
				tvStInfoLineTrainMesNotFound.setVisibility(View.GONE);

				// List View
				if (hmStInfoLineTrainList.size() > 0) {
					lvStInfoLineTrainList.setVisibility(View.VISIBLE);
					// The adapter is bound here rather than at inflation, so a list is attached
					// only once it has rows.
					lvStInfoLineTrainList.setAdapter(saStInfoLineTrainList);
				}
				if (hmStInfoLineTrainOtherList.size() > 0) {
					lvStInfoLineTrainOtherList.setVisibility(View.VISIBLE);
					lvStInfoLineTrainOtherList.setAdapter(saStInfoLineTrainOtherList);
				}

				// Load More
				if (list_row < row_total) {
					btStInfoLineTrainLoadMore.setVisibility(View.VISIBLE);
				}
				else {
					btStInfoLineTrainLoadMore.setVisibility(View.GONE);
				}
			}
		}
		else if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_bus)) {
			list_row = hmStInfoLineBusList.size() + hmStInfoLineBusOtherList.size();
			
			if (list_row > 0) {
				tvStInfoLineBusTitle.setVisibility(View.VISIBLE);
				tvStInfoLineBusMesNotFound.setVisibility(View.GONE);

				// List View
				if (hmStInfoLineBusList.size() > 0) {
					lvStInfoLineBusList.setVisibility(View.VISIBLE);
					lvStInfoLineBusList.setAdapter(saStInfoLineBusList);
				}
				if (hmStInfoLineBusOtherList.size() > 0) {
					lvStInfoLineBusOtherList.setVisibility(View.VISIBLE);
					lvStInfoLineBusOtherList.setAdapter(saStInfoLineBusOtherList);
				}

				// Load More
				if (list_row < row_total) {
					btStInfoLineBusLoadMore.setVisibility(View.VISIBLE);
				}
				else {
					btStInfoLineBusLoadMore.setVisibility(View.GONE);
				}
			}
		}
		else if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_air_int)) {
			list_row = hmStInfoLineAirIntList.size() + hmStInfoLineAirIntOtherList.size();
			
			if (list_row > 0) {
				tvStInfoLineAirIntTitle.setVisibility(View.VISIBLE);
				tvStInfoLineAirIntMesNotFound.setVisibility(View.GONE);

				// List View
				if (hmStInfoLineAirIntList.size() > 0) {
					lvStInfoLineAirIntList.setVisibility(View.VISIBLE);
					lvStInfoLineAirIntList.setAdapter(saStInfoLineAirIntList);
				}
				if (hmStInfoLineAirIntOtherList.size() > 0) {
					lvStInfoLineAirIntOtherList.setVisibility(View.VISIBLE);
					lvStInfoLineAirIntOtherList.setAdapter(saStInfoLineAirIntOtherList);
				}

				// Load More
				if (list_row >= row_total) {
					btStInfoLineAirIntLoadMore.setVisibility(View.GONE);
				}
			}
		}
		else if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_air_dom)) {
			list_row = hmStInfoLineAirDomList.size() + hmStInfoLineAirDomOtherList.size();
			
			if (list_row > 0) {
				tvStInfoLineAirDomTitle.setVisibility(View.VISIBLE);
				tvStInfoLineAirDomMesNotFound.setVisibility(View.GONE);

				// List View
				if (hmStInfoLineAirDomList.size() > 0) {
					lvStInfoLineAirDomList.setVisibility(View.VISIBLE);
					lvStInfoLineAirDomList.setAdapter(saStInfoLineAirDomList);
				}
				if (hmStInfoLineAirDomOtherList.size() > 0) {
					lvStInfoLineAirDomOtherList.setVisibility(View.VISIBLE);
					lvStInfoLineAirDomOtherList.setAdapter(saStInfoLineAirDomOtherList);
				}

				// Load More
				if (list_row >= row_total) {
					btStInfoLineAirDomLoadMore.setVisibility(View.GONE);
				}
			}
		}

		Log.d(TAG, String.format("toggleStationInfoLineListVisibility line_kind=%d list_row=%d row_total=%d", line_kind, list_row, row_total));
	}
	
	private void loadStationInfoNextLineList(ArrayList<HashMap<String, String>> alTransit, int line_kind_now, int row_total, int row_start, int row_num) {
		
		String station_cd = alTransit.get(0).get("station_cd").toString();
		// The station's own kind and group kind decide which section follows; both must parse as
		// integers.
		int station_kind_now = Integer.parseInt(alTransit.get(0).get("station_kind").toString());
		int station_g_kind_now = Integer.parseInt(alTransit.get(0).get("station_g_kind").toString());
		
		Log.d(TAG, String.format("loadStationInfoNextLineList station_cd=%s station_kind=%d station_g_kind=%d line_kind=%d", station_cd, station_kind_now, station_g_kind_now, line_kind_now));
		
		// Only first pages chain on to another section; load-more pages stop here.
		if (row_start != 0) {
			return;
		}
		
		int line_kind_new = 0;

		// After train: bus when station_kind lies outside the bus range, else international air
		// when station_g_kind lies from the international air start to the domestic air end.
		if (line_kind_now == aParent.getResources().getInteger(R.integer.line_kind_train)) {
			if (station_kind_now < aParent.getResources().getInteger(R.integer.line_kind_bus_start) || station_kind_now > aParent.getResources().getInteger(R.integer.line_kind_bus_end)) {
				line_kind_new = aParent.getResources().getInteger(R.integer.line_kind_bus);
			}
			else if (station_g_kind_now >= aParent.getResources().getInteger(R.integer.line_kind_air_int_start) && station_g_kind_now <= aParent.getResources().getInteger(R.integer.line_kind_air_dom_end)) {
				line_kind_new = aParent.getResources().getInteger(R.integer.line_kind_air_int);
			}
		}
		else if (line_kind_now == aParent.getResources().getInteger(R.integer.line_kind_bus)) {
			// After bus: train when the station itself is in the bus range, else international air
			// for a station in the train range whose group kind is in the air range.
			if (station_kind_now >= aParent.getResources().getInteger(R.integer.line_kind_bus_start) && station_kind_now <= aParent.getResources().getInteger(R.integer.line_kind_bus_end)) {
				line_kind_new = aParent.getResources().getInteger(R.integer.line_kind_train);
			}
			else if (station_kind_now >= aParent.getResources().getInteger(R.integer.line_kind_train_start) && station_kind_now <= aParent.getResources().getInteger(R.integer.line_kind_train_end) && station_g_kind_now >= aParent.getResources().getInteger(R.integer.line_kind_air_int_start) && station_g_kind_now <= aParent.getResources().getInteger(R.integer.line_kind_air_dom_end)) {
				line_kind_new = aParent.getResources().getInteger(R.integer.line_kind_air_int);
			}
		}
		else if (line_kind_now == aParent.getResources().getInteger(R.integer.line_kind_air_int)) {
			// International air is always followed by domestic air.
			line_kind_new = aParent.getResources().getInteger(R.integer.line_kind_air_dom);
		}
		else if (line_kind_now == aParent.getResources().getInteger(R.integer.line_kind_air_dom)) {
			// After domestic air: train for a station whose kind is in the air range; otherwise
			// the chain ends.
			if (station_kind_now >= aParent.getResources().getInteger(R.integer.line_kind_air_int_start) && station_kind_now <= aParent.getResources().getInteger(R.integer.line_kind_air_dom_end)) {
				line_kind_new = aParent.getResources().getInteger(R.integer.line_kind_train);
			}
		}
		
		Log.d(TAG, String.format("loadStationInfoNextLineList line_kind_new=%d", line_kind_new));
		// 0 means no next kind; the chain ends by loading the map markers, which in map builds
		// goes on to spots and the info window.
		if (line_kind_new > 0) {
			mLoadLineInfoListener.loadLineInfoByStation("lineInfoByStation", station_cd, line_kind_new, row_start, row_num);
		}
		else {
			if (getResources().getBoolean(R.bool.func_map)) {
	        	loadStationInfoMapMarker("st");
	    	}
		}
	}
	
	private void addStationInfoLineListMap(ArrayList<HashMap<String, String>> alTransit, int pos, int line_kind_id) {
		HashMap<String, String> hmContentRow = new HashMap<String, String>();

		Log.d(TAG, String.format("addStationInfoLineListMap i=%d line_kind_id=%d", pos, line_kind_id));
		
		// air lines are not added to these lists
		if (line_kind_id == aParent.getResources().getInteger(R.integer.line_kind_train)) {
			hmContentRow = setStationInfoLineTrainListRow(alTransit, pos);
			hmStInfoLineTrainList.add(hmContentRow);
		}
		else if (line_kind_id == aParent.getResources().getInteger(R.integer.line_kind_bus)) {
			// Bus rows use the same row builder and key set as train rows.
			hmContentRow = setStationInfoLineTrainListRow(alTransit, pos);
			hmStInfoLineBusList.add(hmContentRow);
		}
	}
	
	private void addStationInfoLineOtherListMap(ArrayList<HashMap<String, String>> alTransit, int pos, int line_kind_id) {
		HashMap<String, String> hmContentRow = new HashMap<String, String>();

		Log.d(TAG, String.format("addStationInfoLineOtherListMap i=%d line_kind_id=%d", pos, line_kind_id));
		
		// The row is built before the kind check, so every kind's other list gets rows of the same
		// shape.
		hmContentRow = setStationInfoLineOtherListRow(alTransit, pos);
		
		if (line_kind_id == aParent.getResources().getInteger(R.integer.line_kind_train)) {
			hmStInfoLineTrainOtherList.add(hmContentRow);
		}
		else if (line_kind_id == aParent.getResources().getInteger(R.integer.line_kind_bus)) {
			hmStInfoLineBusOtherList.add(hmContentRow);
		}
		else if (line_kind_id == aParent.getResources().getInteger(R.integer.line_kind_air_int)) {
			hmStInfoLineAirIntOtherList.add(hmContentRow);
		}
		else if (line_kind_id == aParent.getResources().getInteger(R.integer.line_kind_air_dom)) {
			hmStInfoLineAirDomOtherList.add(hmContentRow);
		}
	}
	
	private void dispStationInfoLineListNoMessage(ArrayList<HashMap<String, String>> alTransit, int line_kind) {
		int station_kind = Integer.parseInt(alTransit.get(0).get("station_kind").toString());
		
		Log.d(TAG, String.format("dispStationInfoLineListNoMessage line_kind=%d station_kind=%d", line_kind, station_kind));
		
		// The not-found message appears only in a section matching the station's own kind: a
		// station in the bus range shows it in the bus section, while an empty train section for
		// it stays hidden.
		if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_train)) {
			if (station_kind >= aParent.getResources().getInteger(R.integer.line_kind_train_start) && station_kind <= aParent.getResources().getInteger(R.integer.line_kind_train_end)) {
				Log.d(TAG, "dispStationInfoLineListNoMessage not found");
				
				tvStInfoLineTrainTitle.setVisibility(View.VISIBLE);
				lvStInfoLineTrainList.setVisibility(View.GONE);
				tvStInfoLineTrainMesNotFound.setVisibility(View.VISIBLE);
			}
		}
		else if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_bus)) {
			if (station_kind >= aParent.getResources().getInteger(R.integer.line_kind_bus_start) && station_kind <= aParent.getResources().getInteger(R.integer.line_kind_bus_end)) {
				tvStInfoLineBusTitle.setVisibility(View.VISIBLE);
				lvStInfoLineBusList.setVisibility(View.GONE);
				tvStInfoLineBusMesNotFound.setVisibility(View.VISIBLE);
			}
		}
		else if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_air_int)) {
			if (station_kind >= aParent.getResources().getInteger(R.integer.line_kind_air_int_start) && station_kind <= aParent.getResources().getInteger(R.integer.line_kind_air_int_end)) {
				tvStInfoLineAirIntTitle.setVisibility(View.VISIBLE);
				lvStInfoLineAirIntList.setVisibility(View.GONE);
				tvStInfoLineAirIntMesNotFound.setVisibility(View.VISIBLE);
			}
		}
		else if (line_kind == aParent.getResources().getInteger(R.integer.line_kind_air_dom)) {
			if (station_kind >= aParent.getResources().getInteger(R.integer.line_kind_air_dom_start) && station_kind <= aParent.getResources().getInteger(R.integer.line_kind_air_dom_end)) {
				tvStInfoLineAirDomTitle.setVisibility(View.VISIBLE);
				lvStInfoLineAirDomList.setVisibility(View.GONE);
				tvStInfoLineAirDomMesNotFound.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private int getStationInfoLineKind(ArrayList<HashMap<String, String>> alTransit) {
		int org_line_kind = 0;
		
		// An empty line_kind falls back to line_kind_default before the range mapping.
		if (alTransit.get(0).get("line_kind").toString().length() > 0) {
			org_line_kind = Integer.parseInt(alTransit.get(0).get("line_kind").toString());
		}
		else {
			org_line_kind = aParent.getResources().getInteger(R.integer.line_kind_default);
		}

		// Stays 0 when the raw kind is in none of the four ranges; the section methods then match
		// no branch and loadStationInfoNextLineList goes straight to the markers.
		int line_kind = 0;

		// 乗換候補リスト
		if (org_line_kind >= aParent.getResources().getInteger(R.integer.line_kind_train_start) && org_line_kind <= aParent.getResources().getInteger(R.integer.line_kind_train_end)) {
			line_kind = aParent.getResources().getInteger(R.integer.line_kind_train);
		}
		else if (org_line_kind >= aParent.getResources().getInteger(R.integer.line_kind_bus_start) && org_line_kind <= aParent.getResources().getInteger(R.integer.line_kind_bus_end)) {
			line_kind = aParent.getResources().getInteger(R.integer.line_kind_bus);
		}
		else if (org_line_kind >= aParent.getResources().getInteger(R.integer.line_kind_air_int_start) && org_line_kind <= aParent.getResources().getInteger(R.integer.line_kind_air_int_end)) {
			line_kind = aParent.getResources().getInteger(R.integer.line_kind_air_int);
		}
		else if (org_line_kind >= aParent.getResources().getInteger(R.integer.line_kind_air_dom_start) && org_line_kind <= aParent.getResources().getInteger(R.integer.line_kind_air_dom_end)) {
			line_kind = aParent.getResources().getInteger(R.integer.line_kind_air_dom);
		}
		
		Log.d(TAG, String.format("getStationInfoLineKind line_kind=%d (org=%s)", line_kind, org_line_kind));
		
		return line_kind;
	}
	
	private HashMap<String, String> setStationInfoLineTrainListRow(ArrayList<HashMap<String, String>> alTransit, int i) {
		HashMap<String, String> hmContentRow = new HashMap<String, String>();
		
		String line_station_name = "";
		
		// The line station name stays empty when the row's line station is the queried station
		// itself, and the adapter then hides that text view.
		if (!alTransit.get(i).get("line_station_cd").toString().equals(alTransit.get(i).get("station_cd").toString())) {
   			String station_name = alTransit.get(i).get("line_station_name").toString();
       		String station_unique = alTransit.get(i).get("line_station_unique").toString();
       		String station_kind = alTransit.get(i).get("line_station_kind").toString();
   			String pref_name = alTransit.get(i).get("pref_name").toString();
			station_unique = common.getStationUniqueWithoutPrefName(station_unique, pref_name);

       		line_station_name = common.getStationUniqueName(station_name, station_unique, station_kind);
       	}
		
		hmContentRow.put("line_station_name", line_station_name);
       	hmContentRow.put("line_name", alTransit.get(i).get("line_name").toString());
       	// The three forward station names are joined by the common helper into one station_f_name
       	// value.
       	hmContentRow.put("station_f_name", common.getStationForwardName(alTransit.get(i).get("station_f_name_1").toString(), alTransit.get(i).get("station_f_name_2").toString(), alTransit.get(i).get("station_f_name_3").toString()));
       	
       	hmContentRow.put("line_name_a1", alTransit.get(i).get("line_name_a1").toString());
       	hmContentRow.put("station_cd", alTransit.get(i).get("station_cd").toString());
       	hmContentRow.put("line_cd", alTransit.get(i).get("line_cd").toString());
       	hmContentRow.put("line_g_cd", alTransit.get(i).get("line_g_cd").toString());
       	hmContentRow.put("line_kind", alTransit.get(i).get("line_kind").toString());
       	hmContentRow.put("line_number", alTransit.get(i).get("line_number").toString());
       	hmContentRow.put("line_type", alTransit.get(i).get("line_type").toString());
       	hmContentRow.put("line_color", alTransit.get(i).get("line_color").toString());
       	hmContentRow.put("line_station_number", alTransit.get(i).get("line_station_number").toString());
       	hmContentRow.put("line_dir", alTransit.get(i).get("line_dir").toString());
       	hmContentRow.put("station_n_cd", alTransit.get(i).get("station_n_cd").toString());
       	hmContentRow.put("station_n_name", alTransit.get(i).get("station_n_name").toString());
       	hmContentRow.put("station_n_number", alTransit.get(i).get("station_n_number").toString());
       	hmContentRow.put("station_n_exists", alTransit.get(i).get("station_n_exists").toString());
       	
		Log.d(TAG, String.format("setStationInfoLineTrainListRow i=%d line_station_name=%s line_name=%s line_station_number=%s line_cd=%s line_g_cd=%s line_kind=%s line_number=%s line_type=%s line_color=%s station_n_cd=%s station_n_name=%s station_n_number=%s station_n_exists=%s", 
				i, hmContentRow.get("line_station_name"), hmContentRow.get("line_name"), hmContentRow.get("line_station_number"), hmContentRow.get("line_cd"), hmContentRow.get("line_g_cd"), hmContentRow.get("line_kind"), hmContentRow.get("line_number"), hmContentRow.get("line_type"), hmContentRow.get("line_color"), hmContentRow.get("station_f_name"), hmContentRow.get("station_n_cd"), hmContentRow.get("station_n_name"), hmContentRow.get("station_n_number"), hmContentRow.get("station_n_exists")));
		
		return hmContentRow;
	}
	
	private HashMap<String, String> setStationInfoLineAirListRow(ArrayList<HashMap<String, String>> alTransit, int i) {
		HashMap<String, String> hmContentRow = new HashMap<String, String>();
		
       	String line_station_name = "";
		
		// Same self-station rule as the train row, using the unique name as given.
		if (!alTransit.get(i).get("line_station_cd").toString().equals(alTransit.get(i).get("station_cd").toString())) {
           	line_station_name = alTransit.get(i).get("line_station_name_u").toString();
       	}
		
		hmContentRow.put("line_station_name", line_station_name);
       	hmContentRow.put("line_name", alTransit.get(i).get("line_name").toString());
       	
       	hmContentRow.put("line_name_a1", alTransit.get(i).get("line_name_a1").toString());
       	hmContentRow.put("station_cd", alTransit.get(i).get("station_cd").toString());
       	hmContentRow.put("line_kind", alTransit.get(i).get("line_kind").toString());
       	hmContentRow.put("line_number", alTransit.get(i).get("line_number").toString());
       	hmContentRow.put("line_type", alTransit.get(i).get("line_type").toString());
       	hmContentRow.put("line_color", alTransit.get(i).get("line_color").toString());
       	hmContentRow.put("station_f_name_1", alTransit.get(i).get("station_f_name_1").toString());
       	hmContentRow.put("station_n_cd", alTransit.get(i).get("station_n_cd").toString());
       	hmContentRow.put("station_n_name", alTransit.get(i).get("station_n_name").toString());
       	hmContentRow.put("station_n_number", alTransit.get(i).get("station_n_number").toString());
       	hmContentRow.put("station_n_exists", alTransit.get(i).get("station_n_exists").toString());
       	
		Log.d(TAG, String.format("setStationInfoLineAirListRow i=%d line_station_name=%s line_name=%s line_kind=%s line_number=%s"
				+ " line_type=%s line_color=%s "
				+ " station_f_name_1=%s station_n_cd=%s station_n_name=%s station_n_number=%s station_n_exists=%s",
				i, hmContentRow.get("line_station_name"), hmContentRow.get("line_name"), hmContentRow.get("line_kind"), hmContentRow.get("line_number"),
		    	hmContentRow.get("line_type"), hmContentRow.get("line_color"),
		    	hmContentRow.get("station_f_name_1"), hmContentRow.get("station_n_cd"), hmContentRow.get("station_n_name"),
		    	hmContentRow.get("station_n_number"), hmContentRow.get("station_n_exists")));

        return hmContentRow;
	}
	
	private HashMap<String, String> setStationInfoLineOtherListRow(ArrayList<HashMap<String, String>> alTransit, int i) {
		HashMap<String, String> hmContentRow = new HashMap<String, String>();

		String station_name = alTransit.get(i).get("line_station_name").toString();
		String station_unique = alTransit.get(i).get("line_station_unique").toString();
		String station_kind = alTransit.get(i).get("line_station_kind").toString();
		String pref_name = alTransit.get(i).get("pref_name").toString();
		// The prefecture is removed from the unique name before name, unique part and kind are
		// composed into the display name.
		station_unique = common.getStationUniqueWithoutPrefName(station_unique, pref_name);

		hmContentRow.put("line_station_name",  common.getStationUniqueName(station_name, station_unique, station_kind));
		hmContentRow.put("station_cd", alTransit.get(i).get("station_cd").toString());
		hmContentRow.put("line_station_cd", alTransit.get(i).get("line_station_cd").toString());
		hmContentRow.put("line_station_kind", alTransit.get(i).get("line_station_kind").toString());
		hmContentRow.put("line_station_number", alTransit.get(i).get("line_station_number").toString());
		hmContentRow.put("station_n_exists", alTransit.get(i).get("station_n_exists").toString());
		
		Log.d(TAG, String.format("setStationInfoLineTrainListRow i=%d line_station_name=%s line_station_cd=%s line_station_kind=%s line_station_number=%s station_n_exists=%s", 
				i, hmContentRow.get("line_station_name"), hmContentRow.get("line_station_cd"), hmContentRow.get("line_station_kind"), hmContentRow.get("line_station_number"), hmContentRow.get("station_n_exists")));
		
       	return hmContentRow;
	}

	public void clearLineTrainList() {
		// Does nothing until initStationInfoLine has created the adapter.
		if (saStInfoLineTrainList != null) {
			Log.d(TAG, "clearLineTrainList clear Adapter");
			hmStInfoLineTrainList.clear(); //データの消去
	   		saStInfoLineTrainList.notifyDataSetChanged();
			}
	}
	
	public void clearLineBusList() {
		if (saStInfoLineBusList != null) {
			Log.d(TAG, "clearLineBusList clear Adapter");
			hmStInfoLineBusList.clear(); //データの消去
	   		saStInfoLineBusList.notifyDataSetChanged();
			}
	}
	
	public void clearLineAirIntList() {
		if (saStInfoLineAirIntList != null) {
			Log.d(TAG, "clearLineAirIntList clear Adapter");
			hmStInfoLineAirIntList.clear(); //データの消去
	   		saStInfoLineAirIntList.notifyDataSetChanged();
			}
	}
	
	public void clearLineAirDomList() {
		if (saStInfoLineAirDomList != null) {
			Log.d(TAG, "clearLineAirDomList clear Adapter");
			hmStInfoLineAirDomList.clear(); //データの消去
	   		saStInfoLineAirDomList.notifyDataSetChanged();
			}
	}

    private void onClickLineListItem(String station_cd, String station_exists, String type) {
		Log.d(TAG, String.format("onClickLineListItem station_cd=%s station_exists=%s", station_cd, station_exists));
		
        // A tap does nothing when station_exists is empty or "0"; otherwise the host loads that
        // station, with type naming which kind of list was tapped.
        if (station_exists.length() > 0 && !station_exists.equals("0")) {
        	mLoadStationInfoListener.loadStationInfoByStation(station_cd, type);
        }
    }

    /**
     * Row adapter for train and bus main lists: SimpleAdapter binds the text fields and getView
     * adds icons, colours, visibility and the stop button. It holds the list it was built with,
     * the one the fragment appends to.
     */
    public class LineTrainListSimpleAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> list_data;

        public LineTrainListSimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.list_data = data;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so every view touched below has its shown or hidden state
            // set on each call.
            View v = super.getView(position, convertView, parent);
            
    		final String station_cd = list_data.get(position).get("station_cd");
            String line_station_name = list_data.get(position).get("line_station_name");
            final String line_g_cd = list_data.get(position).get("line_g_cd");
            final String line_kind = list_data.get(position).get("line_kind");
            final String line_type = list_data.get(position).get("line_type");
            final String line_number = list_data.get(position).get("line_number");
            final String line_color = list_data.get(position).get("line_color");
            String line_station_number = list_data.get(position).get("line_station_number");
            final String line_name = list_data.get(position).get("line_name");
            final String line_name_a1 = list_data.get(position).get("line_name_a1");
            final String line_dir = list_data.get(position).get("line_dir");
            String station_n_number = list_data.get(position).get("station_n_number");
            String station_n_exists = list_data.get(position).get("station_n_exists");
    		
        	// 取得
        	String sId = "";
        	int resId = 0;
			Log.d(TAG, String.format("getView position=%d line_type=%s line_number=%s line_color=%s", position, line_type, line_number, line_color));

	    	TextView v1 = (TextView) v.findViewById(R.id.st_info_line_train_list_station_name);
	    	if (line_station_name.length() > 0) {
				v1.setVisibility(View.VISIBLE);
	    	}
	    	else {
				v1.setVisibility(View.GONE);
	    	}
	    	
        	// Icon lookup by name: a non-zero line_type gives line_type_ plus the type, else a
        	// non-zero line_kind gives tpt_kind_ plus the kind; getIdentifier returns 0 for a
        	// missing drawable, which falls through to tpt_kind_ with line_kind_default.
        	if (line_type.length() > 0 && !line_type.equals("0")) {
                sId = "drawable/line_type_" + line_type;
                resId = aParent.getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
        	}
        	else if (line_kind.length() > 0 && !line_kind.equals("0")) {
                sId = "drawable/tpt_kind_" + line_kind;
                resId = aParent.getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
            }
        	
			// デフォルト
			if (resId == 0) {
                sId = "drawable/tpt_kind_" + Integer.toString(getResources().getInteger(R.integer.line_kind_default));
                resId = aParent.getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
			}
	        
    		Log.d(TAG, String.format("getView position=%d sId=%s", position, sId));

    		ImageView ivLineType = (ImageView) v.findViewById(R.id.st_info_line_train_list_line_type);
    		ivLineType.setImageDrawable(getResources().getDrawable(resId));

    		int iColor;
    		// Only a six-character value is taken as hex RGB: "FF0000" becomes "#FF0000"; any
    		// other length uses def_line_color.
    		if (line_color.length() == 6) {
    			iColor = Color.parseColor("#" + line_color);
    		}
    		else {
    			iColor = aParent.getResources().getColor(R.color.def_line_color);
    		}
    		
	    	TextView v3 = (TextView) v.findViewById(R.id.st_info_line_train_list_line_color);
    		v3.setBackgroundColor(iColor);
			
	    	TextView v4 = (TextView) v.findViewById(R.id.st_info_line_train_list_line_station_number);
	    	if (line_station_number.length() > 0) {
	    		v4.setBackgroundColor(iColor);
				v4.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		// INVISIBLE keeps the station number's space in the layout, unlike the GONE used
	    		// for the other badges.
	    		v4.setVisibility(View.INVISIBLE);
	    	}

	    	TextView v5 = (TextView) v.findViewById(R.id.st_info_line_train_list_line_number);
	    	if (line_number.length() > 0) {
	    		v5.setBackgroundColor(iColor);
				v5.setVisibility(View.VISIBLE);
	    	}
	    	else {
				v5.setVisibility(View.GONE);
	    	}
	    	
	    	TextView v8 = (TextView) v.findViewById(R.id.st_info_line_train_list_station_n_number);
	    	if (station_n_number.length() > 0) {
	    		v8.setBackgroundColor(iColor);
				v8.setVisibility(View.VISIBLE);
	    	}
	    	else {
				v8.setVisibility(View.GONE);
	    	}
	    	
	    	ImageView v9 = (ImageView) v.findViewById(R.id.st_info_line_train_list_station_n_arrow);
	    	// The arrow shows only when the next station has a screen of its own.
	    	if (station_n_exists.length() > 0 && !station_n_exists.equals("0")) {
	    		v9.setVisibility(View.VISIBLE);
	    	}
	    	else {
				v9.setVisibility(View.GONE);
	    	}
	    	
			Button bt = (Button) v.findViewById(R.id.st_info_line_train_list_bt_stop);
			// The stop button sends the row's line group code under the key line_cd, together with
			// the row's station, direction and display fields, to open the stop screen.
			bt.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// station_cd list
					Bundle args = new Bundle();
					args.putString("line_cd", line_g_cd);
					args.putString("station_cd", station_cd);
					args.putString("line_dir", line_dir);
					args.putString("line_color", line_color);
					args.putString("line_kind", line_kind);
					args.putString("line_type", line_type);
					args.putString("line_name", line_name);
					args.putString("line_name_a1", line_name_a1);
					args.putString("line_number", line_number);

					Log.d(TAG, String.format("onClick line_cd=%s station_cd=%s line_dir=%s line_color=%s line_kind=%s line_type=%s line_name=%s line_name_a1=%s line_number=%s",
							args.get("line_cd"), args.get("station_cd"), args.get("line_dir"), args.get("line_color"),
							args.get("line_kind"), args.get("line_type"), args.get("line_name"), args.get("line_name_a1"), args.get("line_number")));

					//
		    		// 運行時刻画面表示
					mDispStopFragmentListener.openStopFragment(args);
				}
			});
        	
            return v;
        }
    }
    
    /**
     * Row adapter for air main lists: same icon lookup as the train adapter, no stop button, and
     * no line colour on the number badges.
     */
    public class LineAirListSimpleAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> list_data;

        public LineAirListSimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.list_data = data;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            
            String line_station_name = list_data.get(position).get("line_station_name");
            String line_kind = list_data.get(position).get("line_kind");
            String line_type = list_data.get(position).get("line_type");
            String line_number = list_data.get(position).get("line_number");
            String line_color = list_data.get(position).get("line_color");
            String station_f_name_1 = list_data.get(position).get("station_f_name_1");
            String station_n_exists = list_data.get(position).get("station_n_exists");
            String station_n_number = list_data.get(position).get("station_n_number");
    		
        	// 取得
        	String sId = "";
        	int resId = 0;
			Log.d(TAG, String.format("getView position=%d line_color=%s", position, line_color));

	    	TextView v1 = (TextView) v.findViewById(R.id.st_info_line_air_list_station_name);
	    	if (line_station_name.length() > 0) {
				v1.setVisibility(View.VISIBLE);
	    	}
	    	else {
				v1.setVisibility(View.GONE);
	    	}
	    	
        	if (line_type.length() > 0 && !line_type.equals("0")) {
                sId = "drawable/line_type_" + line_type;
                resId = aParent.getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
        	}
        	else if (line_kind.length() > 0 && !line_kind.equals("0")) {
                sId = "drawable/tpt_kind_" + line_kind;
                resId = aParent.getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
            }
        	
			// デフォルト
			if (resId == 0) {
                sId = "drawable/tpt_kind_" + Integer.toString(getResources().getInteger(R.integer.line_kind_default));
                resId = aParent.getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
			}
	        
    		Log.d(TAG, String.format("getView position=%d sId=%s", position, sId));
    		
    		ImageView ivLineType = (ImageView) v.findViewById(R.id.st_info_line_air_list_line_type);
    		ivLineType.setImageDrawable(getResources().getDrawable(resId));

    		int iColor;
    		// Any non-empty colour goes to Color.parseColor after a "#", unlike the train
    		// adapter's six-character rule.
    		if (line_color.length() > 0) {
    			iColor = Color.parseColor("#" + line_color);
    		}
    		else {
    			iColor = aParent.getResources().getColor(R.color.def_line_color);
    		}
    		
	    	TextView v3 = (TextView) v.findViewById(R.id.st_info_line_air_list_line_color);
    		v3.setBackgroundColor(iColor);
			
	    	TextView v4 = (TextView) v.findViewById(R.id.st_info_line_air_list_station_f_name_1);
	    	if (station_f_name_1.length() > 0) {
				v4.setVisibility(View.VISIBLE);
	    	}
	    	else {
				v4.setVisibility(View.GONE);
	    	}

	    	TextView v5 = (TextView) v.findViewById(R.id.st_info_line_air_list_line_number);
	    	if (line_number.length() > 0) {
				v5.setVisibility(View.VISIBLE);
	    	}
	    	else {
				v5.setVisibility(View.GONE);
	    	}

	    	TextView V8 = (TextView) v.findViewById(R.id.st_info_line_air_list_station_n_number);
	    	if (station_n_number.length() > 0) {
				V8.setVisibility(View.VISIBLE);
	    	}
	    	else {
				V8.setVisibility(View.GONE);
	    	}

	    	ImageView v9 = (ImageView) v.findViewById(R.id.st_info_line_air_list_station_n_arrow);
	    	if (station_n_exists.length() > 0 && !station_n_exists.equals("0")) {
	    		v9.setVisibility(View.VISIBLE);
	    	}
	    	else {
				// The arrow is kept INVISIBLE, holding its space, when there is no next station.
				v9.setVisibility(View.INVISIBLE);
	    	}

            return v;
        }
    }

    /**
     * Other-list rows: icon by the line station's kind, falling back to the default kind, and an
     * arrow when the station exists.
     */
    public class LineOtherListSimpleAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> list_data;

        public LineOtherListSimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.list_data = data;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            
    		String station_cd = list_data.get(position).get("line_station_name");
    		String line_station_kind = list_data.get(position).get("line_station_kind");
            String station_n_exists = list_data.get(position).get("station_n_exists");
    		
        	// 取得
        	String sId = "";
        	int resId = 0;
			Log.d(TAG, String.format("getView position=%d line_station_name=%s line_station_kind=%s", position, station_cd, line_station_kind));
			
        	// A non-zero line_station_kind names tpt_kind_ plus the kind; a missing drawable
        	// leaves resId 0 and the default below.
        	if (line_station_kind.length() > 0 && !line_station_kind.equals("0")) {
                sId = "drawable/tpt_kind_" + line_station_kind;
                resId = aParent.getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
        	}
        	
			// デフォルト
			if (resId == 0) {
                sId = "drawable/tpt_kind_" + Integer.toString(getResources().getInteger(R.integer.line_kind_default));
                resId = aParent.getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
			}
	        
    		Log.d(TAG, String.format("getView position=%d sId=%s", position, sId));

    		ImageView ivLineType = (ImageView) v.findViewById(R.id.st_info_line_other_list_station_kind);
    		ivLineType.setImageDrawable(getResources().getDrawable(resId));

	    	ImageView v4 = (ImageView) v.findViewById(R.id.st_info_line_other_list_station_n_arrow);
	    	if (station_n_exists.length() > 0 && !station_n_exists.equals("0")) {
	    		v4.setVisibility(View.VISIBLE);
	    	}
	    	else {
				v4.setVisibility(View.GONE);
	    	}
        	
            return v;
        }
    }
    
	public void setStationInfoSpotList(ArrayList<HashMap<String, String>> alTransit) {
		Resources res = aParent.getResources();
		// Row cap for each spot group.
		int max_row_num = res.getInteger(R.integer.st_info_spot_row_num);
		
		hmStInfoSpotList = new ArrayList<HashMap<String, String>>();
		
		Log.d(TAG, String.format("setStationInfoSpotList alTransit.size()=%d", alTransit.size()));
		
		String spot_type_name_saved = "";

		// Only rows with data_type "sp" count. Groups are runs of consecutive rows with the same
		// spot_type_name, so a type that shows up again later starts another section.
		for (int mi = 0; mi < alTransit.size(); mi++) {
    		if (alTransit.get(mi).get("data_type").toString().equals("sp")) {
    			if (!alTransit.get(mi).get("spot_type_name").toString().equals(spot_type_name_saved)) {
    				
    				// A type change displays the group just finished; the first group has nothing
    				// before it.
    				if (spot_type_name_saved.length() > 0) {
   	    				dispStationInfoSpotList();
    				}
    				
    				spot_type_name_saved = alTransit.get(mi).get("spot_type_name").toString();
    				Log.d(TAG, String.format("setStationInfoSpotList spot_type_name=%s", spot_type_name_saved));
    				
    				hmStInfoSpotList = new ArrayList<HashMap<String, String>>();
    				saStInfoSpotList = new SpotListSimpleAdapter(aParent, hmStInfoSpotList, R.layout.st_info_spot_list_row,
        	    			new String[] {"spot_name", "spot_kind_name"},
        	    			new int[] {R.id.st_info_spot_list_spot_name, R.id.st_info_spot_list_spot_kind_name});
    			}

    			String spot_kind = alTransit.get(mi).get("spot_kind").toString();
       			float spot_distance = Float.parseFloat(alTransit.get(mi).get("dist").toString());
       			// A per-kind distance resource is looked up by the first character of spot_kind,
       			// with st_info_spot_distance as the fallback.
       			int f_resource_id = res.getIdentifier("st_info_spot_distance_" + spot_kind.substring(0, 1), "integer", aParent.getPackageName());
				if (f_resource_id == 0) {
					f_resource_id = res.getIdentifier("st_info_spot_distance", "integer", aParent.getPackageName());
				}
       			float spot_distance_max = (float)res.getInteger(f_resource_id);
				Log.d(TAG, String.format("setStationInfoSpotList alTransit(%d) spot_kind=%s spot_name=%s dist=%.3f dist_max=%.3f", mi, spot_kind, alTransit.get(mi).get("spot_name").toString(), spot_distance, spot_distance_max));
       			// A row is kept when its distance is not above st_info_spot_distance and the group
       			// has fewer than max_row_num rows; with a cap of 5 the sixth near spot of a type
       			// is dropped.
       			if (!(spot_distance > (float) res.getInteger(R.integer.st_info_spot_distance)) && hmStInfoSpotList.size() != max_row_num) {
    				hmStInfoSpotList.add(alTransit.get(mi));
    				Log.d(TAG, String.format("setStationInfoSpotList size=%d", hmStInfoSpotList.size()));
    			}
    		}
		}
		
		// Displays the last group; with no spot rows the list is the empty one from the start and
		// nothing is added.
		dispStationInfoSpotList();
	}
	
	public void dispStationInfoSpotList() {
		// Each call adds one section below whatever the body already holds.
		if (hmStInfoSpotList.size() > 0) {
			Resources res = aParent.getResources();

			try {
			LayoutInflater li = aParent.getLayoutInflater();
	    	View v = li.inflate(R.layout.st_info_spot_list, null);
	    	llStInfoBodyOuter.addView(v);
			
			lvStInfoSpotList = (MeasuredListView) v.findViewById(R.id.st_info_spot_list);
            // Taps pass the position to openSpotMapFragment, which reads hmStInfoSpotList as it
            // stands when tapped.
            lvStInfoSpotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        			openSpotMapFragment(position);
                }
            });
			
            String spot_type_name = hmStInfoSpotList.get(0).get("spot_type_name").toString();
            String spot_kind = hmStInfoSpotList.get(0).get("spot_kind").toString();
            Log.d(TAG, String.format("dispStationInfoSpotList set list view spot_type_name=%s hmStInfoSpotList.size()=%d", spot_type_name, hmStInfoSpotList.size()));

			// Header colour resource chosen by the first character of the first row's spot_kind.
			String sId = "st_info_spot_field_text_" + spot_kind.substring(0, 1);
			int resId = res.getIdentifier(sId, "color", aParent.getPackageName());
			Log.d(TAG, String.format("dispStationInfoSpotList sId=%s resId=%d", sId, resId));
			
			TextView tvSpotTypeName = (TextView) v.findViewById(R.id.st_info_spot_type_name);
			tvSpotTypeName.setTextColor(res.getColor(resId));
			tvSpotTypeName.setText(spot_type_name);
			tvSpotTypeName.setTextColor(res.getColor(resId));
       		
       		lvStInfoSpotList.setAdapter(saStInfoSpotList);
       		
			Log.d(TAG, String.format("dispStationInfoSpotList set list view spot_type_name=%s hmStInfoSpotList.size()=%d", spot_type_name, hmStInfoSpotList.size()));
			} catch (Exception ex) {}
		}
	}

	private void openSpotMapFragment(int pos) {
		Log.d(TAG, String.format("openSpotMapFragment pos=%d", pos));
		
		// The tapped row is turned into map arguments by the common helper, then the spot default
		// zoom is added.
		Bundle args = common.getSpotInfoBundle(hmStInfoSpotList.get(pos), "dispMapByStationInfoSpotList");
		
		float defUserZoom = (float) (getResources().getInteger(R.integer.st_content_map_zoom_spot));
		Log.d(TAG, String.format("openSpotMapFragment zm=%.2f", defUserZoom));
		
		args.putString("zm", Float.toString(defUserZoom));
		
		String dataset = "dispMapByStationInfoSpotList";
		mOpenMapFragmentListener.openMapFragment(args, dataset);
	}

	public class SpotListSimpleAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String, String>> list_data;

        public SpotListSimpleAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.list_data = data;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            
    		String spot_name = list_data.get(position).get("spot_name");
            String spot_kind = list_data.get(position).get("spot_kind");
    		
        	// 取得
        	String sId = "";
        	int resId = 0;
			Log.d(TAG, String.format("getView position=%d spot_name=%s spot_kind=%s", position, spot_name, spot_kind));
			
        	// Icon named sp_kind_ plus the first two characters of spot_kind; an empty or "0"
        	// kind, or a missing drawable, uses spot_kind_default.
        	if (spot_kind.length() > 0 && !spot_kind.equals("0")) {
                sId = "drawable/sp_kind_" + spot_kind.substring(0, 2);
                resId = aParent.getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
        	}
        	
			// デフォルト
			if (resId == 0) {
                sId = "drawable/sp_kind_" + Integer.toString(getResources().getInteger(R.integer.spot_kind_default));
                resId = aParent.getResources().getIdentifier(sId, "drawable", aParent.getPackageName());
			}
	        
    		Log.d(TAG, String.format("getView position=%d sId=%s", position, sId));

    		ImageView ivSpotKind = (ImageView) v.findViewById(R.id.st_info_spot_list_spot_kind);
    		ivSpotKind.setImageDrawable(getResources().getDrawable(resId));
        	
            return v;
        }
    }
    
    public void dispStationInfoSpotDetail(ArrayList<HashMap<String, String>> alTransit) {
		String package_name = getActivity().getPackageName();
		Resources res = aParent.getResources();
		// The colour key uses the first character of the first row's spot_kind for every field.
		String spot_kind = alTransit.get(0).get("spot_kind").substring(0, 1);
		
		String fieldText = "";
		// Each row with non-empty field_text adds a heading with field_name and a paragraph with
		// the text, each inside a font colour; rows with empty text add nothing.
		for (int i = 0; i < alTransit.size(); i++) {
			if (alTransit.get(i).get("field_text").length() != 0) {
				String sId = "st_info_spot_field_text_" + spot_kind;
				int resId = res.getIdentifier(sId, "color", aParent.getPackageName());
				Log.d(TAG, String.format("dispStationInfoSpotDetail sId=%s resId=%d", sId, resId));
				
				if (resId == 0) {
					resId = res.getIdentifier("st_info_spot_field_text", "color", aParent.getPackageName());
				}
				fieldText += "<h3>";
				fieldText += "<font color=\"" + res.getColor(resId) + "\">";
				fieldText += alTransit.get(i).get("field_name");
				fieldText += "</font>";
				fieldText += "</h3>";
				
				resId = res.getIdentifier("st_info_spot_text", "color", aParent.getPackageName());
				fieldText += "<p>";
				fieldText += "<font color=\"" + res.getColor(resId) + "\">";
				fieldText += alTransit.get(i).get("field_text");
				fieldText += "</font>";
				fieldText += "</p>";
			}
		}

    	// The detail views are found by name through getIdentifier in this package and filled from
    	// the HTML built above.
    	TextView v = (TextView) root.findViewById(res.getIdentifier("st_info_spot_body", "id", package_name));
        v.setText(Html.fromHtml(fieldText));
        
        Log.d(TAG, String.format("dispStationInfoSpotDetail resource_name=%s date_start=%s", alTransit.get(0).get("resource_name"), alTransit.get(0).get("date_start")));
        // The source line appears only when resource_name is set; it becomes a link when
        // resource_url is also set, and LinkMovementMethod makes the link tappable.
        if (alTransit.get(0).get("resource_name").length() > 0) {
			String sTmp = "";
			if (alTransit.get(0).get("resource_url").length() > 0) {
				String sUrl = "<a href=\"" + alTransit.get(0).get("resource_url") + "\">";
				sUrl += alTransit.get(0).get("resource_name");
				sUrl += "</a>";
				sTmp = sUrl;
			}
			else {
				sTmp = alTransit.get(0).get("resource_name");
			}
			
			sTmp = String.format(res.getString(R.string.st_info_spot_resource), sTmp);

	        v = (TextView) root.findViewById(res.getIdentifier("st_info_spot_resource", "id", package_name));
	        v.setText(Html.fromHtml(sTmp));
	        v.setMovementMethod(LinkMovementMethod.getInstance());
        }
        
        if (alTransit.get(0).get("date_start").length() > 0) {
        	String date_start =  alTransit.get(0).get("date_start");
			// date_start is read by position: year from characters 0 to 3, month from 5 to 6, day
			// from 8 to 9, so it needs a four-digit year and two-digit month and day with one
			// separator character between them.
			int year = Integer.parseInt(date_start.substring(0, 4));
			int month = Integer.parseInt(date_start.substring(5, 7));
			int date = Integer.parseInt(date_start.substring(8, 10));
			Log.d(TAG, String.format("dispStationInfoSpotDetail date_start=%04d-%02d-%02d", year, month, date));

			Calendar calendar = Calendar.getInstance();
			// Calendar months are zero-based
			calendar.set(year, month - 1, date);

			String sTmp;
			// Formatted with the device's date format and put into the st_info_spot_date_start
			// string.
			java.text.DateFormat dateFormat = DateFormat.getDateFormat(aParent.getApplicationContext());
			String formattedDate = dateFormat.format(calendar.getTime());
			Log.d(TAG, String.format("dispStationInfoSpotDetail date_formatted=%s", formattedDate));
			sTmp = String.format(res.getString(R.string.st_info_spot_date_start), formattedDate);

	        v = (TextView) root.findViewById(res.getIdentifier("st_info_spot_date_start", "id", package_name));
	        v.setText(Html.fromHtml(sTmp));
        }
	}
	
    @Override
    public void addRoute(Route route, boolean bOpen) {
		Log.d(TAG, String.format("addRoute sRouteCd=%s sRouteName=%s bResume=%s", route.sRouteCd, route.sRouteName, bOpen ? "Y" : "N"));
        
        // Relays to the host with bOpen always false, whatever the handle fragment passed.
        mAddRouteListener.addRoute(route, false);
    }
}
