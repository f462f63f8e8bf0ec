/*
 * Shows a Google map in a fragment of MainActivity, keeps its camera in the default
 * SharedPreferences (MX longitude, MY latitude, MZ zoom), and plots station and spot markers
 * around the map centre. The flow runs initViews → initMapView → getMapAsync → onMapReady →
 * initMap, which restores the camera and installs listeners. When the camera settles far enough
 * from where markers were last requested, loadMarker("st") asks the host activity for rows.
 * setMarker takes rows plus a dataset name and plots them. Tapping a marker either opens a dialog
 * of overlapping markers or opens StationHandleFragment in the float layout. The marker lists, the
 * overlap list, the 3 s click flag and the one-shot navigation arguments are state shared across
 * these steps.
 */
package jp.jalvedor.android.map;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.http.CommonDialogFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.station.StationHandleFragment;
import jp.jalvedor.android.surface.MainActivity;

/**
 * The host context must be a MainActivity that implements all seven nested listener interfaces.
 * Every method that touches mMap needs onMapReady to have run first.
 */
public class MapFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {

    static final String TAG = "MapFragment";

    // Google Map
    private GoogleMap mMap = null;
    /**
     * Camera position at which markers were last requested. initMapView seeds it at (0,0) with
     * zoom 0, and every camera-idle event compares the new camera against it.
     */
    private CameraPosition centerPosition = null;
    /**
     * Key of the nested Bundle that holds MapView's own state inside the fragment's saved state.
     */
    private static final String KEY_MAP_SAVED_STATE = "mapState";
    /**
     * Minimum value returned by common.getDistance between centerPosition and the new camera
     * target that causes a reload. It is in whatever unit getDistance returns.
     */
    private float distMoveMin = 0.2f;
    /**
     * True for about 3 s after a marker tap. loadMarker returns at once while it is set.
     */
    private boolean isMarkerClicked = false;

    // Ad
    public LinearLayout llAdBannerMain;
    /**
     * Stays 0 until measureAdHeight runs after the banner is laid out. It is public so code
     * reached through toggleLayoutFloat can read it.
     */
    public int adHeight = 0;
    private CommonAd commonAd;

    // Surface type listener
    private JudgeSurfaceDrawableListener mJudgeSurfaceDrawableListener;
    private LoadStationListListener mLoadStationListListener;
    private LoadSpotListListener mLoadSpotListListener;
    private ToastListener mToastListener;
    private SetToolBarTitleListener mSetToolBarTitleListener;
    private ToggleLayoutFloatListener mToggleLayoutFloatListener;
    private ToggleToolbarItemsVisibilityListener mToggleToolbarItemsVisibilityListener;

    // Layout
    public View root;
    public FrameLayout flMapOuter;
    private MapView mMapView;

    // ArrayList(HashMap)
    private ArrayList<HashMap<String, String>> hmMarkerInfo = new ArrayList<HashMap<String, String>>();
    private ArrayList<Marker> mMarkerList = new ArrayList<Marker>();
    /**
     * Rows lying near the most recently tapped marker, rebuilt by isExistsOverlapMarker.
     * selectOverlapMarker indexes into this list.
     */
    public ArrayList<HashMap<String, String>> hmOverlayMarkerInfo = new ArrayList<HashMap<String, String>>();

    // Zoom
    private float zoomLevel;

    // Activity
    private MainActivity aParent;

    // Common
    private CommonSurface common;

    // Timer
    Timer tmMap = null;
    /**
     * Created when the fragment object is constructed. Timer callbacks post through it, so the
     * click flag is reset on this handler's looper thread and not on the Timer's own thread.
     */
    Handler hdMap = new Handler();


    /**
     * The context is cast to MainActivity first, so any other host fails here. After that, each
     * listener interface is checked in turn and a ClassCastException names the first one missing.
     * initViews calls two of these listeners, so all seven must be set before the view is built.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");

        // parent activity
        aParent = (MainActivity) context;

        // set common object
        common = new CommonSurface(context);

        // LoadStationList Listener
        if(context instanceof LoadStationListListener) {
            mLoadStationListListener = (LoadStationListListener) context;
        } else {
            throw new ClassCastException("context が LoadStationListListener を実装していません.");
        }

        // LoadSpotList Listener
        if(context instanceof LoadSpotListListener) {
            mLoadSpotListListener = (LoadSpotListListener) context;
        } else {
            throw new ClassCastException("context が LoadSpotListListener を実装していません.");
        }

        // JudgeSurfaceDrawable Listener
        if(context instanceof JudgeSurfaceDrawableListener) {
            mJudgeSurfaceDrawableListener = (JudgeSurfaceDrawableListener) context;
        } else {
            throw new ClassCastException("context が JudgeSurfaceDrawableListener を実装していません.");
        }

        // Toast Listener
        if(context instanceof ToastListener) {
            mToastListener = (ToastListener) context;
        } else {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }

        // SetToolBarTitle Listener
        if(context instanceof SetToolBarTitleListener) {
            mSetToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }

        // ToggleLayoutFloat Listener
        if(context instanceof ToggleLayoutFloatListener) {
            mToggleLayoutFloatListener = (ToggleLayoutFloatListener) context;
        } else {
            throw new ClassCastException("context が ToggleLayoutFloatListener を実装していません.");
        }

        // ToggleToolbarItemsVisibility Listener
        if(context instanceof ToggleToolbarItemsVisibilityListener) {
            mToggleToolbarItemsVisibilityListener = (ToggleToolbarItemsVisibilityListener) context;
        } else {
            throw new ClassCastException("context が ToggleToolbarItemsVisibilityListener を実装していません.");
        }

    }


    /**
     * Navigation arguments carrying lat, lon and zm become the starting camera. Arguments without
     * all three keys are left untouched.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Arguments check
        if (getArguments() != null && getArguments().containsKey("lat") && getArguments().containsKey("lon") && getArguments().containsKey("zm")) {
            // Values are parsed from toString(), so both String and numeric entries in the Bundle
            // work. A non-numeric string throws NumberFormatException.
            double lat = Double.parseDouble(getArguments().get("lat").toString());
            double lon = Double.parseDouble(getArguments().get("lon").toString());
            float zm = Float.parseFloat(getArguments().get("zm").toString());
            Log.d(TAG, String.format("onCreate get arguments lon=%.10f lat=%.10f zoom=%.2f", lon, lat, zm));
            // Preferences are seeded only on a fresh creation. On re-creation the values written
            // by saveMapPreferences in onPause win, because initMap reads MX/MY/MZ back from
            // preferences.
            if (savedInstanceState == null) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);
                SharedPreferences.Editor editor = sp.edit();
                // Longitude goes to MX and latitude to MY, both narrowed from double to float.
                editor.putFloat("MX", (float) lon);
                editor.putFloat("MY", (float) lat);
                editor.putFloat("MZ", zm);
                editor.apply();
                Log.d(TAG, String.format("onCreate save preferences MX=%.10f MY=%.10f MZ=%.2f", lon, lat, zm));
            }

            // argument data_type check
            if(getArguments().containsKey("data_type")){
                Log.d(TAG, String.format("onCreate get arguments data_type=%s", getArguments().get("data_type").toString()));
            } else {

                // 引数を以降の処理で使用しないように初期化
                getArguments().clear();
                Log.d(TAG, String.format("onCreate clear arguments"));

            }
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        root = inflater.inflate(R.layout.fr_map, container, false);
        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // initViews looks views up through root, which onCreateView has just set.
        initViews(savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // GoogleAnalytics tracker
        if(getResources().getBoolean(R.bool.func_ga)) {
            Tracker t = ((App) getActivity().getApplication()).getTracker(
                    App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            t.enableAdvertisingIdCollection(true);
            t.setScreenName(getClass().getSimpleName());
            t.send(new HitBuilders.AppViewBuilder().build());
        }

    }


    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // mMapView stays null if initMapView threw before assigning it. The catch lets the
        // fragment lifecycle continue in that case, and the same guard repeats in the other
        // forwarding methods.
        try {
            mMapView.onResume();
        } catch(Exception e) {
            Log.d(TAG, "onResume cannot access to mMapView");
        }

        // Ad resume
        commonAd.resumeAd();

    }


    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        // 現在値を preferences に保存
        saveMapPreferences();

        // Dialog close
        String sDialogTag = getResources().getString(R.string.overlay_marker_dialog_tag);
        Fragment frDialog = getActivity().getSupportFragmentManager().findFragmentByTag(sDialogTag);
        if(frDialog != null){
            Log.d(TAG, "onPause dismiss " + sDialogTag);
            CommonDialogFragment df = (CommonDialogFragment) frDialog;
            df.dismiss();
        }

        super.onPause();
        try {
            mMapView.onPause();
        } catch(Exception e) {
            Log.d(TAG, "onPause cannot access to mMapView");
        }

    }


    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        try {
            mMapView.onLowMemory();
        } catch(Exception e) {
            Log.d(TAG, "onLowMemory cannot access to mMapView");
        }
        super.onLowMemory();
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            mMapView.onDestroy();
        } catch(Exception e) {
            Log.d(TAG, "onDestroy cannot access to mMapView");
        }
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        // MapView's state is nested under KEY_MAP_SAVED_STATE. initMapView reads that bundle back
        // and passes it to mMapView.onCreate.
        try {
            Bundle mapState = new Bundle();
            mMapView.onSaveInstanceState(mapState);
            outState.putBundle(KEY_MAP_SAVED_STATE, mapState);
        } catch(Exception e) {
            Log.d(TAG, "onSaveInstanceState cannot access to mMapView");
        }

        super.onSaveInstanceState(outState);
    }


    @Override
    public void onClick(View v) {
    }


    /* MapFragment Listener */
    public interface JudgeSurfaceDrawableListener {
        /**
         * Asks the host to choose a view for the given data type. onAttach requires it, although
         * nothing in this fragment calls it.
         */
        void displaySurfaceView(String dataType);
    }

    public interface LoadStationListListener {
        /**
         * Called by loadMarker for "st" with the dataset name "stationListByMapLocation", the
         * centre of the last load and the zoom level.
         */
        void loadStationListByMapLocation(String dataset, Location location, float zoomLevel);
    }

    public interface LoadSpotListListener {
        /**
         * Called by loadMarker for any other data type, with the dataset name
         * "spotListByMapLocation".
         */
        void loadSpotListByMapLocation(String dataset, Location location, float zoomLevel);
    }

    public interface SetToolBarTitleListener {
        /**
         * Receives the map title and subtitle strings from setToolBarTitle.
         */
        void setToolBarTitle(String mode, String tag);
    }

    public interface ToggleLayoutFloatListener {
        /**
         * Called once from initViews and again from measureAdHeight, after adHeight has been
         * updated.
         */
        void toggleLayoutFloat();
    }

    public interface ToggleToolbarItemsVisibilityListener {
        /**
         * Called once from initViews, once the map view has been initialised.
         */
        void toggleToolbarItemsVisibility();
    }

    public interface ToastListener {
        /**
         * Used to show the multi-window message when a marker cannot be opened.
         */
        void toast(String message);
    }


    /**
     * Show Marker
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        // mMap is null until this callback runs. toggleZoom checks for null, and
        // saveMapPreferences catches the resulting failure.
        mMap = googleMap;
        initMap();
    }


    /**
     * Builds the ad banner, the map view and the toolbar state, in that order, for the inflated
     * root.
     */
    private void initViews(Bundle savedInstanceState) {
        Log.d(TAG, "initViews");

        flMapOuter = (FrameLayout)root.findViewById(R.id.map_outer);
        llAdBannerMain = (LinearLayout)root.findViewById(R.id.layout_ad_banner_main);

        // Ad
        commonAd = new CommonAd(aParent, root);
        commonAd.initAd("main");

        // Measure adHeight
        if(commonAd.llAdBanner != null){
            // The measurement is posted to the banner's message queue so it runs after the banner
            // is attached and laid out, when its displayed height can be read.
            commonAd.llAdBanner.post(new Runnable() {
                @Override
                public void run() {
                    measureAdHeight();
                }
            });
        }

        initMapView(savedInstanceState);

        // ToolBarTitle
        setToolBarTitle();

        // LayoutFloat
        mToggleLayoutFloatListener.toggleLayoutFloat();

        // ToolBarItems visibility
        mToggleToolbarItemsVisibilityListener.toggleToolbarItemsVisibility();

    }


    /**
     * Sets the fixed map title and subtitle from resources through the host.
     */
    public void setToolBarTitle(){
        Log.d(TAG, "setToolBarTitle");
        String sTitle = getResources().getString(R.string.map);
        String sSubTitle = getResources().getString(R.string.fr_map_tag);
        mSetToolBarTitleListener.setToolBarTitle(sTitle, sSubTitle);
    }


    /**
     * Any exception here is swallowed. The map then never becomes ready, and mMapView may stay
     * null, which is why the lifecycle forwarders catch exceptions.
     */
    private void initMapView(Bundle savedInstanceState){
        Log.d(TAG, "initMap");

        try {

            // get map resource
            MapsInitializer.initialize(getActivity());

            mMapView = (MapView)root.findViewById(R.id.map);

            // mapview state
            Bundle mapState = null;
            if (savedInstanceState != null) {
                mapState = savedInstanceState.getBundle(KEY_MAP_SAVED_STATE);
            }
            // MapView needs onCreate forwarded before use. The bundle is the restored state, or
            // null on a fresh start.
            mMapView.onCreate(mapState);

            Log.d(TAG, "initViews set google map");

            // set zoom level
            zoomLevel = 0f;
            centerPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(zoomLevel).build();

            // set map callback
            mMapView.getMapAsync(this);

        } catch (Exception e) {
            // do nothing
        }

    }


    private double calcDistance(CameraPosition old, CameraPosition now) {
        double rad = 6378.137d;

        double old_lat = Math.toRadians(old.target.latitude);
        double old_lng = Math.toRadians(old.target.longitude);
        double now_lat = Math.toRadians(now.target.latitude);
        double now_lng = Math.toRadians(now.target.longitude);
        double ds = Math.acos(
                        Math.sin(old_lat) * Math.sin(now_lat)
                        +
                        Math.cos(old_lat) * Math.cos(now_lat) * Math.cos(now_lng - old_lng)
                ) * rad;

        Log.d(TAG, String.format("calcDistance ds=%.7f", ds));

        return ds;

    }


    /**
     * Configures map type and gestures, restores the saved camera, and installs the click,
     * camera-idle and marker listeners that drive all marker loading.
     */
    private void initMap() {
        Log.d(TAG, "initMap");

        // map setting
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // UI setting
        UiSettings ui = mMap.getUiSettings();
        ui.setCompassEnabled(true);
        ui.setRotateGesturesEnabled(true);
        ui.setScrollGesturesEnabled(true);
        ui.setTiltGesturesEnabled(true);
        ui.setZoomGesturesEnabled(true);

        // overlay user location
        initMapViewLocation();


        // set saved position and zoom level
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);
        // Defaults are longitude 0, latitude 0 and zoom 10 when nothing has been saved. The stored
        // floats are widened back to double.
        double mx = sp.getFloat("MX", (float)0);
        double my = sp.getFloat("MY", (float)0);
        float mz = sp.getFloat("MZ", (float)10);
        Log.d(TAG, String.format("initMap load preferences MX=%.10f MY=%.10f MZ=%.2f", mx, my, mz));

        // moveCamera takes longitude before latitude.
        moveCamera(mx, my, mz);


        // on map click listener
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Log.d(TAG, String.format("onMapClick"));

                // station handle close
                closeStationHandle();

            }
        });


        // on camera idle listener (move or zoom)
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                CameraPosition newPosition = mMap.getCameraPosition();

                Log.d(TAG, String.format("onCameraChange centerPosition=(%.10f,%.10f) cameraPosition=(%.10f,%.10f) cameraPosition.zoom=%.2f",
                        centerPosition.target.longitude, centerPosition.target.latitude,
                        newPosition.target.latitude, newPosition.target.longitude, newPosition.zoom));
                // Distance between the centre of the last load and the settled camera target. The
                // final argument 10 is passed through to common.getDistance unchanged.
                double dist = common.getDistance(centerPosition.target.longitude, centerPosition.target.latitude, newPosition.target.longitude, newPosition.target.latitude, 10);
                // A reload happens when the distance exceeds 0.2 or the zoom changed. A result of
                // 0.5 reloads, but 0.1 at the same zoom does not and leaves centerPosition at the
                // old centre. Small pans therefore add up against that centre until their total
                // passes 0.2.
                Log.d(TAG, String.format("onCameraChange dist=%.10f", dist));

                // 一定以上地図移動したか、ズームしたかを判断
                if(distMoveMin < dist || newPosition.zoom != zoomLevel){

                    // set new center position and zoom level
                    centerPosition = newPosition;
                    // zoomLevel is updated before loading so later idle events compare against the
                    // zoom of this load, and the listener receives it.
                    zoomLevel = centerPosition.zoom;
                    Log.d(TAG, String.format("onCameraChange centerPosition=(%.10f,%.10f) zoomLevel=%.2f",
                            centerPosition.target.latitude, centerPosition.target.longitude, zoomLevel));

                    // centerPosition is already updated here even when loadMarker skips because of
                    // isMarkerClicked. An area passed over during the 3 s window is then not
                    // reloaded until the camera moves past the threshold again.
                    loadMarker("st");

                }

            }
        });


        // on marker click listener
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Timerでマーカー連続クリックを抑止(3s)
                isMarkerClicked = true;
                // Each tap starts its own daemon Timer, which clears the flag 3000 ms later
                // through hdMap. With several quick taps, the earliest pending timer clears the
                // flag, less than 3 s after the latest tap.
                tmMap = new Timer(true);
                tmMap.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        hdMap.post(new Runnable() {
                            @Override
                            public void run() {

                                // マーカー連続クリックを許可
                                Log.d(TAG, "onItemClick Map timer 3s past");
                                isMarkerClicked = false;

                            }
                        });
                    }
                }, 3000);

                // Returning true consumes the tap, so the map skips its default handling of
                // centring the camera and opening the info window. openStationHandleByMarker shows
                // the info window itself.
                String marker_id = marker.getId();
                // With two or more markers close to the tapped one, a selection dialog is shown
                // and nothing opens yet. Otherwise the marker's handle opens directly.
                Log.d(TAG, String.format("onMarkerClick  marker_id=%s", marker_id));

                // 重なっているかどうかを判断
                if(isExistsOverlapMarker(marker_id)){

                    // 重なっているピンがあった場合は処理を終了

                }else{

                    // 重なっているピンがなかった場合はピン選択処理
                    openStationHandleByMarker(marker_id);

                }

                // always return true
                return true;
            }
        });


        // on info window click listener
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            // Info window taps have no effect.
            @Override
            public void onInfoWindowClick(Marker marker) {
            }
        });

    }


    /**
     * Permission is requested only when both fine and coarse location are denied, since either one
     * is enough. On that path, request code 1002 is passed to common and this method does not
     * enable the my-location layer.
     */
    public void initMapViewLocation(){
        Log.d(TAG, String.format("initMapViewLocation"));

        // 位置情報の権限チェック(accessFineLocation と accessCoarseLocationが許可されているか)
        if (ActivityCompat.checkSelfPermission(aParent, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(aParent, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){

            common.requestLocationPermission(aParent, 1002);

        } else {

            mMap.setMyLocationEnabled(true);

        }
    }


    /**
     * Jumps without animation to the given longitude and latitude, in that order, at zoom zm.
     */
    public void moveCamera(double lon, double lat, float zm){

        // cameraposition
        CameraPosition pos = new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(zm).build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));

        Log.d(TAG, String.format("moveCamera camerapos=(%.10f,%.10f) zoom=%.2f", pos.target.latitude, pos.target.longitude, zm));
    }


    /**
     * Does nothing until the map is ready.
     */
    public void toggleZoom(float zm){
        if(mMap == null){
            Log.d(TAG, String.format("toggleZoom map object is null"));
            return;
        }
        CameraPosition cp = mMap.getCameraPosition();
        float zoom = cp.zoom;
        // zoomBy is relative: from zoom 12, zm = -1 moves to 11 and zm = 1 to 13.
        CameraUpdate as = CameraUpdateFactory.zoomBy(zm);
        mMap.moveCamera(as);
        float zoom_new = cp.zoom;
        Log.d(TAG, String.format("toggleZoom zoom=%.2f zoom_by=%.2f zoom_new=%.2f", zoom, zm, zoom_new));
    }


    /**
     * 現在の地図の中心座標にあるマーカーを読み込む
     * 引数：data_typeに読み込みを指定
     */
    public void loadMarker(String data_type){
        // Requests rows for centerPosition and zoomLevel, the values of the last accepted camera
        // change, not the live camera. Any data_type other than "st" goes to the spot listener.
        Log.d(TAG, String.format("loadMarker data_type=%s lat=%.10f lon=%.10f", data_type, centerPosition.target.latitude, centerPosition.target.longitude));
        if(isMarkerClicked){
            Log.d(TAG, String.format("loadMarker marker is clicked"));
            return;
        }

        // A Location with an empty provider serves only as a holder for latitude and longitude.
        Location loc = new Location("");
        loc.setLatitude(centerPosition.target.latitude);
        loc.setLongitude(centerPosition.target.longitude);

        // dataset, location, zoomlevel
        if(data_type.equals("st")){
            mLoadStationListListener.loadStationListByMapLocation("stationListByMapLocation", loc, zoomLevel);
        } else {
            mLoadSpotListListener.loadSpotListByMapLocation("spotListByMapLocation", loc, zoomLevel);
        }

    }


    /**
     * マーカーをセット
     */
    public void setMarker(ArrayList<HashMap<String, String>> content, String sDataset) {
        // Plots rows and records them in mMarkerList and hmMarkerInfo. It also performs the
        // one-shot auto-selection from the navigation arguments and, after stations, chains a spot
        // load.
        Log.d(TAG, String.format("setMarker  dataset=%s content_size=%d", sDataset, content.size()));

        // 駅の再取得の場合はマーカーを消去して再度セット
        if(sDataset.equals("stationListByMapLocation")){
            // The station dataset replaces everything. mMap.clear() removes every marker, so both
            // lists are reset with it to stay aligned.
            mMap.clear();
            mMarkerList.clear();
            hmMarkerInfo.clear();
        } else {

            // 地図地点からの駅取得以外の場合、スポットのマーカーが既にあれば処理しない
            for(int i = 0; i < hmMarkerInfo.size(); i++){
                // For any other dataset, rows are appended only if no spot row is present yet.
                // Only the first spot batch after each station reload is plotted, and later
                // batches are ignored until stations clear the map again.
                String data_type_check = hmMarkerInfo.get(i).get("data_type");
                if(data_type_check.equals("sp")){
                    Log.d(TAG, String.format("setMarker  spot marker is already set"));
                    return;
                }
            }
        }

        for(int i = 0; i < content.size(); i++){
            try {

                // data_type, lat and lon are required. A missing key or a non-numeric coordinate
                // throws and is caught below, which skips the row.
                String data_type = content.get(i).get("data_type").toString();
                double lat = Double.parseDouble(content.get(i).get("lat").toString());
                double lon = Double.parseDouble(content.get(i).get("lon").toString());
                String title = "";

                // タイトルセット
                if(data_type.equals("st")){

                    title = content.get(i).get("station_name").toString();
                    String station_unique = content.get(i).get("station_unique").toString();
                    String pref_name = content.get(i).get("pref_name").toString();
                    // A non-empty result is appended to the station name in parentheses, giving
                    // titles of the form "name (extra)".
                    String station_unique_without_pref_name = common.getStationUniqueWithoutPrefName(station_unique, pref_name);

                    if(station_unique_without_pref_name.length() > 0){
                        title += " (" + station_unique_without_pref_name + ")";
                    }

                } else {
                    title = content.get(i).get("spot_name").toString();
                }


                // タイトルアイコン
                int resId = common.getMarkerIconResource(content, i, aParent);
                BitmapDescriptor marker_icon = BitmapDescriptorFactory.fromResource(resId);

                // log
                Log.d(TAG, String.format("setMarker  i=%d data_type=%s title=%s lon=%.7f lat=%.7f", i, data_type, title, lon, lat));

                // set marker
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(lat, lon));
                options.title(title);

                options.icon(marker_icon);
                // The 0.5/0.5 anchor centres the icon on the coordinate instead of its default
                // bottom-centre point.
                options.anchor(0.5f, 0.5f);
                Marker marker = mMap.addMarker(options);

                // マーカー情報を保持
                mMarkerList.add(marker);

                String marker_id = marker.getId();
                // The caller's row map itself is extended and stored, so rows in the caller's list
                // gain the marker_id, title and icon keys.
                HashMap<String, String> part = content.get(i);
                part.put("marker_id", marker_id);
                part.put("title", title);
                part.put("icon", Integer.toString(resId));
                hmMarkerInfo.add(part);


                // 遷移時の駅情報の表示制御
                if(getArguments().containsKey("data_type")){
                    // Auto-selection applies only when the arguments kept data_type, their dataset
                    // is not "mapInfoByPosition" and the row's type matches. Stations match on
                    // station_cd. Spots match on spot_cd, or on spot_name when spot_cd is empty. A
                    // successful open clears the arguments, so later rows and later loads no
                    // longer match.
                    String sFirstDataset = getArguments().get("dataset").toString();
                    Log.d(TAG, String.format("setMarker  sFirstDataset=%s", sFirstDataset));
                    if(!sFirstDataset.equals("mapInfoByPosition")){

                        if(getArguments().get("data_type").toString().equals(data_type)){

                            // 次画面遷移時に渡した駅情報からの動作
                            if(data_type.equals("st")){

                                if(getArguments().get("station_cd").toString().equals(content.get(i).get("station_cd").toString())){

                                    openStationHandleByMarker(marker_id);

                                }

                            } else {

                                if(getArguments().get("spot_cd").toString().length() > 0) {

                                    // spot_cd が一致するスポットを処理
                                    if(getArguments().get("spot_cd").toString().equals(content.get(i).get("spot_cd").toString())){

                                        openStationHandleByMarker(marker_id);

                                    }

                                } else {

                                    // spot_cd がない場合は spot_name が一致するスポットを処理
                                    if(getArguments().get("spot_name").toString().equals(content.get(i).get("spot_name").toString())){

                                        openStationHandleByMarker(marker_id);

                                    }

                                }

                            }


                        }

                    }

                }



            } catch(Exception e) {
                // A failure skips only the rest of that row. A marker added before the failure
                // stays in both lists.
                Log.d(TAG, String.format("setMarker  cannot set marker information by an error"));
            }

        }


        // 駅情報の場合はスポット情報も取得
        if(sDataset.equals("stationListByMapLocation") && common.getCountryFunction("spot")){

            // Spots are fetched only after a station load and only when common reports the "spot"
            // function for the country. This load is also skipped while isMarkerClicked is set.
            loadMarker("sp");

        }

    }


    /**
     * 重なりあっているマーカーを検出する
     */
    public boolean isExistsOverlapMarker(String marker_id){
        // Besides answering whether the tapped marker has close neighbours, this shows the
        // selection dialog when it does.
        Log.d(TAG, String.format("displayOverlapMarkerList "));

        // 引数のマーカー情報を取得
        Log.d(TAG, String.format("displayOverlapMarkerList  hmMarkerInfo.size=%d", hmMarkerInfo.size()));
        // If several rows match, the last one wins. If none matches, longitude and latitude stay 0
        // and the method returns false, which also happens for a marker lying exactly at (0,0).
        int clicked_icon = 0;
        double lon_org = 0;
        double lat_org = 0;
        String title_org = "";
        for(int i = 0; i < hmMarkerInfo.size(); i++){
            String id_check = hmMarkerInfo.get(i).get("marker_id");
            if(id_check.equals(marker_id)){
                title_org = hmMarkerInfo.get(i).get("title");
                clicked_icon = Integer.parseInt(hmMarkerInfo.get(i).get("icon"));
                lon_org = Double.parseDouble(hmMarkerInfo.get(i).get("lon"));
                lat_org = Double.parseDouble(hmMarkerInfo.get(i).get("lat"));
            }
        }
        if(lon_org == 0 && lat_org == 0){
            return false;
        }
        Log.d(TAG, String.format("displayOverlapMarkerList  clicked marker(%s)=%s lat=%.10f lon=%.10f", marker_id, title_org, lat_org, lon_org));

        // クリック座標からズームレベルに応じた距離以内のマーカー情報を配列に追加
        float zoom = mMap.getCameraPosition().zoom;
        // The threshold halves with each zoom level. At zoom 10 it is 1220/2^9 ≈ 2.38, and at zoom
        // 15 it is 1220/2^14 ≈ 0.0745. It is compared with common.getDistance output.
        double dist_min = (double)1220 / (Math.pow(2,(double)(zoom-1)));
        Log.d(TAG, String.format("displayOverlapMarkerList zoom=%.2f dist_min=%.2f", zoom, dist_min));

        // 最初に初期化
        hmOverlayMarkerInfo.clear();

        ArrayList<String> l_check_array = new ArrayList<>();
        ArrayList<String> s_check_array = new ArrayList<>();
        for(int i = 0; i < hmMarkerInfo.size(); i++){

            double dist;
            // The tapped marker itself is always added with distance 0, so a size of two or more
            // means at least one neighbour.
            String id_check = hmMarkerInfo.get(i).get("marker_id");
            if(id_check.equals(marker_id)){

                // クリックされたマーカー自身
                dist = 0;

            } else {

                double lon_check = Double.parseDouble(hmMarkerInfo.get(i).get("lon"));
                double lat_check = Double.parseDouble(hmMarkerInfo.get(i).get("lat"));

                dist = common.getDistance(lon_org, lat_org, lon_check, lat_check, 10);
                Log.d(TAG, String.format("displayOverlapMarkerList  i=%d marker(%s)=%s dist=%.4f", i, hmMarkerInfo.get(i).get("marker_id"), hmMarkerInfo.get(i).get("title"), dist));
                // Only distances strictly below the threshold count as overlapping.
                if(dist >= dist_min){
                    continue;
                }

            }

            hmOverlayMarkerInfo.add(hmMarkerInfo.get(i));
            Log.d(TAG, String.format("displayOverlapMarkerList  overlay marker(%s)=%s dist=%.4f", hmMarkerInfo.get(i).get("marker_id"), hmMarkerInfo.get(i).get("title"), dist));

        }
        Log.d(TAG, String.format("displayOverlapMarkerList  %d overlay marker is exists", hmOverlayMarkerInfo.size()));

        // The title and icon arrays follow the order of hmOverlayMarkerInfo, so an index chosen
        // from them can be passed to selectOverlapMarker.
        if(hmOverlayMarkerInfo.size() >= 2){

            /// show select dialog

            // make array
            String[] list_items_string = new String[hmOverlayMarkerInfo.size()];
            int[] list_items_icon = new int[hmOverlayMarkerInfo.size()];
            for(int i = 0; i < hmOverlayMarkerInfo.size(); i++){
                list_items_string[i] = hmOverlayMarkerInfo.get(i).get("title");
                list_items_icon[i] = Integer.parseInt(hmOverlayMarkerInfo.get(i).get("icon"));
            }

            // base arguments
            Bundle args = new Bundle();
            args.putStringArray("list_items_string", list_items_string);
            args.putIntArray("list_items_icon", list_items_icon);

            // display number upper 2
            String sDialogTag = getResources().getString(R.string.overlay_marker_dialog_tag);
            Fragment frDialog = getActivity().getSupportFragmentManager().findFragmentByTag(sDialogTag);
            // An existing dialog is not replaced, but the method still returns true, so the tap
            // opens nothing.
            if(frDialog != null) {

                Log.d(TAG, String.format("displayOverlapMarkerList  dialog fragment is already existing"));

            } else {

                CommonDialogFragment df = new CommonDialogFragment();
                df.setArguments(args);
                df.show(getActivity().getSupportFragmentManager(), sDialogTag);

            }

            return true;

        } else {
            // With only the tapped marker in range, the caller opens it directly.
            return false;
        }

    }


    /**
     * 重なっているマーカーを選択時の動作
     */
    public void selectOverlapMarker(int index) {

        // The index refers to the list built by the latest isExistsOverlapMarker. An index outside
        // it throws IndexOutOfBoundsException, and an empty marker_id is ignored.
        String marker_id = hmOverlayMarkerInfo.get(index).get("marker_id");
        if(marker_id.length() > 0){
            openStationHandleByMarker(marker_id);
        }
    }


    /**
     * 駅マーカークリック時、駅処理開始メソッド
     */
    public void openStationHandleByMarker(String marker_id){
        // Highlights the tapped marker and opens its detail fragment.
        Log.d(TAG, String.format("openStationHandleByMarker  marker_id=%s", marker_id));

        // マーカー情報ウィンドウの表示と非表示の切り替え
        for(int i = 0; i < mMarkerList.size(); i++){
            // Leaves at most one info window open: the tapped marker's is shown and any other
            // shown window is hidden.
            if(mMarkerList.get(i).getId().equals(marker_id)){
                mMarkerList.get(i).showInfoWindow();
                Log.d(TAG, String.format("openStationHandleByMarker  show info window marker_id=%s", mMarkerList.get(i).getId()));
            } else {
                if(mMarkerList.get(i).isInfoWindowShown()) {
                    mMarkerList.get(i).hideInfoWindow();
                    Log.d(TAG, String.format("openStationHandleByMarker  hide info window marker_id=%s", mMarkerList.get(i).getId()));
                }
            }
        }

        // マルチウィンドウモードのときはトーストを表示して終了
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && aParent.isInMultiWindowMode()) {
            // On API 24 and later in multi-window mode, only a toast is shown. The arguments are
            // not cleared on this path, so a later setMarker can auto-select again.
            mToastListener.toast(getString(R.string.mes_in_multi_window));
            return;
        }

        // The first row with this marker_id is opened, and rows without data_type are skipped.
        // After the loop the arguments are cleared whether or not a row matched, which ends
        // setMarker's auto-selection.
        for(int i = 0; i < hmMarkerInfo.size(); i++){
            String id_check = hmMarkerInfo.get(i).get("marker_id");
            if(id_check.equals(marker_id)){

                String data_type = hmMarkerInfo.get(i).get("data_type");
                Log.d(TAG, String.format("onMarkerClick  data_type=%s", data_type));
                if(data_type != null){

                    String sFirstDataset = "";
                    if(getArguments().containsKey("data_type")){
                        sFirstDataset = getArguments().get("dataset").toString();
                    } else if(data_type.equals("st")){
                        // 駅の場合
                    }
                    HashMap<String, String> hmFirstContent = new HashMap<String, String>();

                    // 駅情報表示フラグメントを開く
                    openStationHandleFragment(hmMarkerInfo.get(i));
                }

                break;
            }
        }

        // 遷移引数をクリア
        getArguments().clear();
        Log.d(TAG, String.format("openStationHandleByMarker clear arguments"));
    }


    /**
     * 表示の状態を保存
     */
    public void saveMapPreferences(){
        // Stores the live camera in MX/MY/MZ for initMap to restore.
        Log.d(TAG, String.format("saveMapPreferences"));

        try {

            CameraPosition cp = mMap.getCameraPosition();
            float zoom = cp.zoom;
            Log.d(TAG, String.format("saveMapPreferences pos=(%.10f,%.10f) zoom=%.2f", cp.target.latitude, cp.target.longitude, zoom));

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aParent);
            SharedPreferences.Editor editor = sp.edit();
            // Coordinates are narrowed to float, which keeps about seven significant digits. For
            // example, 139.7671234 is stored as about 139.76712.
            editor.putFloat("MX", (float)cp.target.longitude);
            editor.putFloat("MY", (float)cp.target.latitude);
            editor.putFloat("MZ", zoom);
            editor.apply();
            Log.d(TAG, String.format("saveMapPreferences save preferences MX=%.10f MY=%.10f MZ=%.2f", cp.target.latitude, cp.target.longitude, zoom));

        } catch(Exception e) {

            // Before onMapReady, mMap is null, so nothing is saved and the previous preferences
            // remain.
            Log.d(TAG, "saveMapPreferences cannot access to mMap");

        }

    }


    /**
     * 駅処理フラグメントを追加
     */
    public void openStationHandleFragment(HashMap<String, String> content){
        // Opens StationHandleFragment for one marker row. Nothing happens in multi-window mode.
        Log.d(TAG, "openStationHandleFragment");

        // マルチウィンドウモードでは駅フラグメントを開けない
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && aParent.isInMultiWindowMode()) {
            Log.d(TAG, "openStationHandleFragment cannot open station handle in multi window mode");
            return;
        }

        // Any handle already open is popped first, so the back stack holds a single station-handle
        // entry.
        FragmentManager fm = aParent.getSupportFragmentManager();

        // 既に駅情報フラグメントが開いているかも知れないので、一旦閉じる
        closeStationHandle();

        // A null or empty row is only logged.
        if(content != null && content.size() != 0){

            // 駅情報引数セット
            String data_type = content.get("data_type");
            Log.d(TAG, String.format("openStationHandleFragment data_type=%s", data_type));
            Bundle args;
            // data_type must be present here. "st" builds a station bundle and any other value a
            // spot bundle, both with the dataset name "stationInfoByPlot".
            if(data_type.equals("st")){
                args = common.getStationInfoBundle(content, "stationInfoByPlot");
            }else{
                args = common.getSpotInfoBundle(content, "stationInfoByPlot");
            }

            FragmentTransaction ft = fm.beginTransaction();
            String sFrTag = getResources().getString(R.string.fr_station_handle_tag);

            StationHandleFragment fragment = new StationHandleFragment();
            fragment.setArguments(args);

            // The back-stack entry is named with the same tag that closeStationHandle pops by.
            ft.addToBackStack(sFrTag);
            // The container id is resolved by the activity's fragment manager, so the float layout
            // must be in the activity's view hierarchy.
            ft.replace(R.id.layout_float, fragment, sFrTag);
            ft.commit();

        } else {

            Log.d(TAG, "openStationHandleFragment station data is null");

        }

    }


    public void closeStationHandle(){
        // Pops every entry up to and including the newest one named with the station-handle tag.
        // It does nothing when no such entry exists. The pop is queued asynchronously, so it runs
        // before a transaction committed afterwards.
        FragmentManager fm = aParent.getSupportFragmentManager();
        Log.d(TAG, "closeStationHandle remove frStationHandle");
        String sFrTagStationHandle = getResources().getString(R.string.fr_station_handle_tag);
        fm.popBackStack(sFrTagStationHandle, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }


    /**
     * Runs after the banner is laid out. It records the ad's displayed height and then has the
     * host resize the float layout.
     */
    public void measureAdHeight(){
        Log.d(TAG, "measureAdHeight");

        // Uses the same "main" slot that initViews set up.
        adHeight = commonAd.getDisplayedAdHeight("main");
        Log.d(TAG, String.format("measureAdHeight adHeight=%d", adHeight));

        // ad height を変数に入れてから float_layout　の高さを変えるためにリスナーをコール
        mToggleLayoutFloatListener.toggleLayoutFloat();

    }


}
