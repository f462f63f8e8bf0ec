/*
 * Shows a Google map of stations and, when the country's "hotel" function is on, hotel spots,
 * together with a small hotel search form whose dates and guest counts are kept in the default
 * SharedPreferences. The fragment arguments give the starting centre and zoom and identify the
 * item whose marker should open first. Once the map is ready, camera-idle events past a distance
 * threshold ask the host activity for a station list, and setMarker draws each returned list,
 * chains a spot request after stations, then opens the current marker's info window. hmMarkerDatas
 * ties each drawn marker id to its data row and is what clicks, overlap detection and hotel checks
 * read, while mkCurrent holds the selected marker and a three-second bMarkerClicked window after
 * taps stops reloads from clearing the markers just tapped. The host must implement the nested
 * listener interfaces, checked in onAttach, and results enter through the public setMarker,
 * loadExSpotHotelInfoOnLoad and selectOverlapMarker.
 */
package jp.jalvedor.android.map;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.ImageViewHighlighter;
import jp.jalvedor.android.http.CommonDialogFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.route.Route;
import jp.jalvedor.android.station.StationHandleFragment;
import jp.jalvedor.android.surface.MainActivity;

/**
 * Registers itself as the map's click, camera-idle, marker and info-window listener in initMap, as
 * the click listener of the hotel form views in initHotelForm, and relays route additions to the
 * host activity.
 */
public class StationMapFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnInfoWindowCloseListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener,
        StationHandleFragment.AddRouteListener,
        View.OnClickListener {
    final static String TAG = "StationMapFragment";

    /**
     * Key of the nested Bundle that onSaveInstanceState fills from the MapView and initViews hands
     * back to MapView.onCreate; both sides must use the same key for the map's own state to
     * survive recreation.
     */
    private static final String KEY_MAP_SAVED_STATE = "mapState";

    // Parent Activity
    private MainActivity aParent;

    // Common Functions
    private CommonSurface common;

    // display components
    public View root;
    // map
    public MapView mvStInfoMap = null;
    public GoogleMap mMap = null;
    /**
     * Centre used for the last marker load, compared with each new camera position in
     * onCameraIdle. It starts at (0,0) with zoom 0, so the first idle event at a starting position
     * farther than fDistanceMin from (0,0) triggers a station load.
     */
    private CameraPosition cpCenter = new CameraPosition.Builder().target(
            new LatLng(0, 0)).zoom(0f).build();
    /**
     * Minimum distance, in the units CommonSurface.getDistance returns, that the camera centre
     * must move before markers are reloaded; smaller pans keep the markers already drawn.
     */
    private float fDistanceMin = 500f;
    /**
     * Marker whose info window was last rendered by an adapter's getInfoContents; cleared in
     * onInfoWindowClose and used to hide that window before the calendars or guest panel open, and
     * to tell a hotel window's first render from its re-render.
     */
    private Marker mkInfoWindow;
    /**
     * Selected marker whose info window openMarkerInfoWindow shows; set from a tap, from an
     * overlap-list choice, or in setMarker when a drawn row matches the item named in the fragment
     * arguments.
     */
    private Marker mkCurrent;

    // Handler, Timer
    private boolean bMarkerClicked = false;
    /**
     * Each marker tap, info-window tap or station info-window opening sets bMarkerClicked and
     * schedules a new daemon Timer here that clears it three seconds later; while it is set,
     * loadMarker and setMarker return early, so a camera-idle event right after a tap cannot clear
     * the map and the tapped marker.
     */
    Timer tmMap = null;
    /**
     * Created with the fragment and bound to the constructing thread's looper, so the Timer thread
     * posts the flag reset here instead of changing bMarkerClicked on its own thread.
     */
    Handler hdMap = new Handler();

    // Other Map Marker Data
    private ArrayList<HashMap<String, String>> hmMarkerDatas = new ArrayList<HashMap<String, String>>();
    /**
     * Filled in step by setMarker: each Marker added to the map goes into mkMarkers and its data
     * row, extended with "marker_id", "title" and "icon", into hmMarkerDatas. A station dataset
     * empties both together with mMap.clear().
     */
    private ArrayList<Marker> mkMarkers = new ArrayList<Marker>();
    /**
     * Rows of the tapped marker and its near neighbours, rebuilt by displayOverlapMarkerList; its
     * order matches the dialog's items, so selectOverlapMarker reads a dialog position as an index
     * into this list.
     */
    private ArrayList<HashMap<String, String>> hmOverlayMarkerDatas = new ArrayList<HashMap<String, String>>();

    // marker infowindow clicked
    private String sMarkerLinkURL = null;

    // spot_kind (spot.type)
    private int SPOT_KIND_HOTEL = 820;

    // check in
    private LinearLayout llHotelCheckInOuter;
    /**
     * Day-month and weekday labels for the check-in and check-out dates, both refreshed by
     * setHotelFormDateValue.
     */
    private TextView tvHotelCheckInDM;
    private TextView tvHotelCheckInW;
    // check out
    private LinearLayout llHotelCheckOutOuter;
    private TextView tvHotelCheckOutDM;
    private TextView tvHotelCheckOutW;
    // person num
    private LinearLayout llHotelPersonNumOuter;
    private TextView tvHotelAdultPrefix;
    private TextView tvHotelAdultPersonNum;
    private TextView tvHotelAdultPostfix;
    private TextView tvHotelChildPrefix;
    private TextView tvHotelChildPersonNum;
    private TextView tvHotelChildPostfix;
    /**
     * Pop-up guest-count panel shown and hidden by openHotelInputPersonNum and
     * closeHotelInputPersonNum; onClick reads its visibility to toggle it.
     */
    private LinearLayout llHotelInputPersonNumOuter;
    private TextView tvHotelPersonNumAdultPrefix, tvHotelPersonNumAdultValue,
            tvHotelPersonNumAdultPostfix;
    private TextView tvHotelPersonNumChildPrefix, tvHotelPersonNumChildValue,
            tvHotelPersonNumChildPostfix;
    /**
     * Plus and minus buttons for adults and children; onClick sends their clicks to
     * saveHotelInputPersonNum, and setHotelFormPersonNumberValue enables or dims them at the count
     * limits.
     */
    private ImageButton ibHotelPersonNumAdultMinus, ibHotelPersonNumAdultPlus,ibHotelPersonNumChildMinus, ibHotelPersonNumChildPlus;

    // Ad
    private CommonAd commonAd;

    // Call Back Interface
    private LoadStationInfoListener mLoadStationInfoListener;
    private LoadStationListListener mLoadStationListListener;
    private LoadSpotListListener mLoadSpotListListener;
    private AddRouteListener mAddRouteListener;
    private ToastListener mToastListener;
    private LoadHttpJsonListener mLoadHttpJsonListener;
    private SetStationContentViewPagerPositionListener mSetStationContentViewPagerPositionListener;
    private LoadExSpotHotelInfoListener mLoadExSpotHotelInfoListener;
    private OpenBottomSheetFirewallListener mOpenBottomSheetFirewallListener;

    /**
     * Called from onInfoWindowClick with a station's "station_cd" and the dataset name
     * "stationInfoByOtherStation".
     */
    public static interface LoadStationInfoListener {
        public void loadStationInfoByStation(String sStationCd,
                                             String sDatasetName);
    }

    /**
     * Called from loadMarker with the dataset name "stationListByStationInfoMapLocation", the same
     * name setMarker checks to decide whether to clear the map.
     */
    public static interface LoadStationListListener {
        public void loadStationListByMapLocation(String sDatasetName,
                                                 Location loc, float fCameraPositionZoom);
    }

    /**
     * Called from loadMarker for the spot request with the dataset name
     * "spotListByStationInfoMapLocation", only when the "hotel" country function is on.
     */
    public static interface LoadSpotListListener {
        public void loadSpotListByMapLocation(String sDatasetName, Location loc,
                                              float fCameraPositionZoom);
    }

    public static interface AddRouteListener {
        public void addRoute(Route route, boolean bResume);
    }

    public static interface ToastListener {
        public void toast(String sArg);
    }

    public static interface LoadHttpJsonListener {
        public void loadHttpJson(Bundle bArgs);
    }

    public static interface SetStationContentViewPagerPositionListener {
        public void setStationContentViewPagerPosition(String sArg);
    }

    /**
     * Called from loadExSpotHotelInfo with "exSpotHotelInfoBySpot" and the hotel marker's
     * "spot_cd"; the fetched details are rendered through loadExSpotHotelInfoOnLoad.
     */
    public static interface LoadExSpotHotelInfoListener {
        public void loadExSpotHotelInfo(String sDatasetname,
                                        String sHotelSpotCd);
    }

    /**
     * Returns true when the host handled the URI itself; onInfoWindowClick opens an ACTION_VIEW
     * intent only when this returns false.
     */
    public static interface OpenBottomSheetFirewallListener {
        public boolean openBottomSheetFirewall(String sKind, Uri uri);
    }

    @Override
    public void onAttach(Context activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);

        // The host must be a MainActivity; the cast throws ClassCastException before any of the
        // interface checks below if it is not.
        aParent = (MainActivity) activity;

        common = new CommonSurface(activity);

        // Each listener interface is required of the host; a missing one throws ClassCastException
        // and stops the attach, so later calls through these fields need no null check.
        if (activity instanceof LoadStationInfoListener) {
            mLoadStationInfoListener = (LoadStationInfoListener) activity;
        } else {
            throw new ClassCastException(
                    "activity が LoadStationInfoListener を実装していません.");
        }

        if (activity instanceof LoadStationListListener) {
            mLoadStationListListener = (LoadStationListListener) activity;
        } else {
            throw new ClassCastException(
                    "context が LoadStationListListener を実装していません.");
        }

        if (activity instanceof LoadSpotListListener) {
            mLoadSpotListListener = (LoadSpotListListener) activity;
        } else {
            throw new ClassCastException(
                    "context が LoadSpotListListener を実装していません.");
        }

        if (activity instanceof AddRouteListener) {
            mAddRouteListener = (AddRouteListener) activity;
        } else {
            throw new ClassCastException(
                    "context が AddRouteListener を実装していません.");
        }

        if (activity instanceof ToastListener) {
            mToastListener = (ToastListener) activity;
        } else {
            throw new ClassCastException(
                    "context が ToastListener を実装していません.");
        }

        if (activity instanceof LoadHttpJsonListener) {
            mLoadHttpJsonListener = (LoadHttpJsonListener) activity;
        } else {
            throw new ClassCastException(
                    "activity が LoadHttpJsonListener を実装していません.");
        }

        if (activity instanceof SetStationContentViewPagerPositionListener) {
            mSetStationContentViewPagerPositionListener = (SetStationContentViewPagerPositionListener) activity;
        } else {
            throw new ClassCastException(
                    "context が SetStationContentViewPagerPositionListener を実装していません.");
        }

        if (activity instanceof LoadExSpotHotelInfoListener) {
            mLoadExSpotHotelInfoListener = (LoadExSpotHotelInfoListener) activity;
        } else {
            throw new ClassCastException(
                    "activity が LoadExSpotHotelInfoListener を実装していません.");
        }

        if (activity instanceof OpenBottomSheetFirewallListener) {
            mOpenBottomSheetFirewallListener = (OpenBottomSheetFirewallListener) activity;
        } else {
            throw new ClassCastException(
                    "context が OpenBottomSheetFirewallListener を実装していません.");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        Log.d(TAG, "onCreate");
        super.onCreate(bundle);

        // スクリーンの向きが変わった時にフラグメントを再生成しない
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Kept in root because initViews and initHotelForm look up all their child views from it
        // after onViewCreated.
        root = inflater.inflate(R.layout.fr_station_map, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView so root is inflated; it starts the asynchronous map setup and
        // builds the hotel form.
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

        // Screen views are reported to the analytics tracker only when the func_ga boolean
        // resource is true.
        if (getResources().getBoolean(R.bool.func_ga)) {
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

        // MapView needs its host's lifecycle events forwarded; each call is wrapped so a map that
        // failed to initialise does not break the fragment's own lifecycle.
        if (mvStInfoMap != null) {
            try {
                mvStInfoMap.onResume();
            } catch (Exception e) {
                Log.d(TAG, "onResume cannot access to mvStInfoMap");
            }
        }

        PreferenceManager.getDefaultSharedPreferences(aParent);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        if (mvStInfoMap != null) {
            try {
                mvStInfoMap.onPause();
            } catch (Exception e) {
                Log.d(TAG, "onPause cannot access to mvStInfoMap");
            }
        }
        // The map is paused before the fragment's own onPause runs.
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");

        if (mvStInfoMap != null) {
            try {
                mvStInfoMap.onLowMemory();
            } catch (Exception e) {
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

        // The MapView belongs to the view hierarchy, so it is destroyed with the views.
        if (mvStInfoMap != null) {
            try {
                mvStInfoMap.onDestroy();
            } catch (Exception e) {
                Log.d(TAG, "onDestroyView cannot access to mvStInfoMap");
            }
            // Nulling both lets setMarker, initMap, openMarkerInfoWindow and
            // loadExSpotHotelInfoOnLoad detect a dead map by their null checks and return.
            mvStInfoMap = null;
            mMap = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Only acts when a MapView is still held, which onDestroyView normally prevents by nulling
        // it first.
        if (mvStInfoMap != null) {
            try {
                mvStInfoMap.onDestroy();
            } catch (Exception e) {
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

        // The MapView writes into its own Bundle, nested under KEY_MAP_SAVED_STATE so its keys
        // cannot clash with the fragment's.
        if (mvStInfoMap != null) {
            try {
                Bundle mapState = new Bundle();
                mvStInfoMap.onSaveInstanceState(mapState);
                outState.putBundle(KEY_MAP_SAVED_STATE, mapState);
            } catch (Exception e) {
                Log.d(TAG, "onSaveInstanceState cannot access to mvStInfoMap");
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by identity; the three form rows have their own actions and every
        // other registered view, namely the four plus/minus buttons, falls through to the else
        // branch.
        if (v == llHotelCheckInOuter) {
            Log.d(TAG, "onClick llHotelCheckInOuter");
            openHotelCheckInCalendar();
        } else if (v == llHotelCheckOutOuter) {
            Log.d(TAG, "onClick llHotelCheckOutOuter");
            openHotelCheckOutCalendar();
        } else if (v == llHotelPersonNumOuter) {
            Log.d(TAG, "onClick llHotelPersonNumOuter");
            if (llHotelInputPersonNumOuter.getVisibility() == View.VISIBLE) {
                closeHotelInputPersonNum();
            } else {
                openHotelInputPersonNum();
            }
        } else {
            // Clicks here come from the guest-count buttons; saveHotelInputPersonNum decides which
            // count changes by comparing the view with each button.
            Log.d(TAG, "onClick");
            saveHotelInputPersonNum(v);
        }
    }

    // 地図表示機能関連
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        // The map becomes usable only from this point; callers of mMap elsewhere check it for null
        // because results can arrive before the map is ready or after the views are gone.
        mMap = googleMap;

        // 地図表示設定
        initMap();
    }

    @Override
    public void onMapClick(LatLng latlng) {
        Log.d(TAG, "onMapClick");
        // Any tap on the map closes the guest-count panel.
        closeHotelInputPersonNum();
    }

    @Override
    public void onCameraIdle() {
        Log.d(TAG, "onCameraIdle");
        closeHotelInputPersonNum();

        // The idle position is compared with cpCenter, the centre of the last load, not with the
        // previous idle position, so several small pans that add up past the threshold still
        // trigger a reload.
        CameraPosition cameraPosition = mMap.getCameraPosition();
        Log.d(TAG, String.format(
                "onCameraChange cpCenter=(%.10f,%.10f) cameraPosition=(%.10f,%.10f) cameraPosition.zoom=%.2f",
                cpCenter.target.longitude, cpCenter.target.latitude,
                cameraPosition.target.longitude, cameraPosition.target.latitude,
                cameraPosition.zoom));
        // Arguments are passed longitude first, then latitude, for both points.
        double dCenterDist = CommonSurface.getDistance(cpCenter.target.longitude,
                cpCenter.target.latitude, cameraPosition.target.longitude,
                cameraPosition.target.latitude, 10);
        Log.d(TAG, String.format("onCameraChange distance=%.10f", dCenterDist));

        // Only moves larger than fDistanceMin reload; cpCenter is advanced before loadMarker
        // because loadMarker builds its request location from cpCenter.
        if (fDistanceMin < dCenterDist) {
            // 中心地移動距離が最小移動距離以上の場合
            cpCenter = cameraPosition;
            Log.d(TAG, String.format(
                    "onCameraChange cpCenter=(%.10f,%.10f) fZoom=%.2f",
                    cpCenter.target.latitude, cpCenter.target.longitude,
                    cpCenter.zoom));
            // マーカー描画処理へ
            loadMarker("st");
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d(TAG, "onMarkerClick");

        // The panel is closed before handling the tap so it does not cover the info window or
        // overlap dialog that follows.
        closeHotelInputPersonNum();

        // マーカーのONクリック
        bMarkerClicked = true;
        // Starts the three-second window during which loadMarker and setMarker ignore reloads.
        tmMap = new Timer(true);
        tmMap.schedule(new TimerTask() {
            @Override
            public void run() {
                hdMap.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onItemClick Map timer 3s past");
                        bMarkerClicked = false;
                    }
                });
            }
        }, 3 * 1000);

        // クリックされたマーカー: 重複して他の駅が存在しないか確認
        String sMarkerKey = marker.getId();
        // The marker id is the key into hmMarkerDatas; displayOverlapMarkerList uses it to find
        // the tapped row and its neighbours.
        Log.d(TAG, String.format("onMarkerClick  marker_id=%s", sMarkerKey));

        // 複数マーカー重複あり(true)/なし(false)
        if (!displayOverlapMarkerList(sMarkerKey)) {
            // 重複マーカーなし(false)場合は、単一マーカーの吹き出し
            mkCurrent = marker;
            openMarkerInfoWindow();
        }

        // true を返して既定の動作 ( 中心への移動・吹き出し表示 ) を行わない
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Log.d(TAG, "onInfoWindowClick");
        closeHotelInputPersonNum();

        // マーカーのONクリック
        bMarkerClicked = true;
        // Tapping an info window also starts the three-second reload suppression.
        tmMap = new Timer(true);
        tmMap.schedule(new TimerTask() {
            @Override
            public void run() {
                hdMap.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onInfoWindowClick " + "Map timer 3s past");
                        bMarkerClicked = false;
                    }
                });
            }
        }, 3 * 1000);

        // クリックされたマーカー 判定
        String sMarkerKey = marker.getId();
        Log.d(TAG, String.format("onInfoWindowClick marker_id=%s", sMarkerKey));
        // Data row for the marker whose window was tapped, or null when getMarkerData finds no
        // matching row; a null row only matters for the station branch below.
        HashMap<String, String> hmTemp = getMarkerData(marker);

        // Hotel markers open their booking link; any other marker with data is treated as a
        // station.
        if (getMarkerIsForHotel(mkCurrent)) {
            // ホテルの場合: リンク先を開く
            if (sMarkerLinkURL != null) {
                Log.d(TAG,
                        String.format("onInfoWindowClick sMarkerLinkURL=%s",
                                sMarkerLinkURL));
                Uri uri = Uri.parse(sMarkerLinkURL);
                // sMarkerLinkURL is set only by showSpotHotelMarkerInfoWindow and reset on window
                // close, so a hotel window shown without details has no link and the tap does
                // nothing.
                if (!mOpenBottomSheetFirewallListener
                        .openBottomSheetFirewall("hotel", uri)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            uri);
                    startActivity(intent);
                }
            }

        } else if (hmTemp != null) {
            // 鉄道マーカーの場合
            if (hmTemp.containsKey("station_cd")) {
                String sStationCd = hmTemp.get("station_cd");
                Log.d(TAG, String
                        .format("onInfoWindowClick station_cd=%s", sStationCd));

                // An empty code or "0" is skipped, so no station-info request goes out for such
                // rows.
                if (sStationCd.length() > 0 && !sStationCd.equals("0")) {
                    mLoadStationInfoListener.loadStationInfoByStation(
                            sStationCd, "stationInfoByOtherStation");
                }
            }
        }
    }

    @Override
    public void onInfoWindowClose(Marker marker) {
        Log.d(TAG, "onInfoWindowClose");
        Log.d(TAG,
                String.format("onInfoWindowClose marker_id=%s", marker.getId()));

        // Clearing both makes the next hotel window render as a first opening and keeps a closed
        // window's link from being opened later.
        mkInfoWindow = null;
        sMarkerLinkURL = null;
    }

    // ////////////////////////////////////////////////////////////////////////
    // マップ関連
    // ////////////////////////////////////////////////////////////////////////
    private void initViews(Bundle savedInstanceState) {
        // 画像ローダー初期化
        CommonSurface.initImageLoader(aParent.getApplicationContext());

        // MapView生成
        mvStInfoMap = (MapView) root.findViewById(R.id.st_info_map);

        if (mvStInfoMap != null) {
            try {
                // Maps is initialised before the MapView is used; any exception here is swallowed
                // and the map stays invisible while the hotel form is still built.
                MapsInitializer.initialize(aParent);
                // ロード中に一度隠す
                mvStInfoMap.setVisibility(View.INVISIBLE);

                // On a fresh start there is no saved state and MapView.onCreate receives null.
                Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState
                        .getBundle(KEY_MAP_SAVED_STATE) : null;
                mvStInfoMap.onCreate(mapViewSavedInstanceState);

                // Map取得
                Log.d(TAG, "initViews set google map");
                // onMapReady receives the map later on the main thread, and initMap makes the view
                // visible again.
                mvStInfoMap.getMapAsync(this);

            } catch (Exception e) {
                // 地図を初期化できない場合は地図なしで続行
            }
        }

        // Google Map にホテル予約フォーム作成
        initHotelForm();
    }

    /**
     * Does nothing until onMapReady has stored mMap; the listeners are registered only after the
     * camera is placed, and the view is shown last.
     */
    public void initMap() {
        if (mMap == null) {
            Log.d(TAG, "initMap mMap has gone");
            return;
        }

        // Map定義
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Map Setting
        UiSettings umSettings = mMap.getUiSettings();
        // Compass, my-location button and all gestures are on; the on-screen zoom buttons are off.
        umSettings.setCompassEnabled(true);
        umSettings.setMyLocationButtonEnabled(true);
        umSettings.setZoomControlsEnabled(false);
        umSettings.setAllGesturesEnabled(true);
        umSettings.setRotateGesturesEnabled(true);
        umSettings.setScrollGesturesEnabled(true);
        umSettings.setTiltGesturesEnabled(true);
        umSettings.setZoomGesturesEnabled(true);

        // 現在位置表示
        initMapViewLocation();

        // 初期位置・リスナー設定
        initMapViewPosition();
        // From here on, camera idle events may start marker loads and taps reach this fragment.
        mMap.setOnMapClickListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnInfoWindowCloseListener(this);

        // Reverses the INVISIBLE set in initViews, so the map appears only once configured.
        mvStInfoMap.setVisibility(View.VISIBLE);
    }

    // MapView位置カメラ位置・ズーム 初期化
    private void initMapViewPosition() {
        // Arguments "lon", "lat" and "zm" must be present; each is converted through toString, so
        // any stored type works as long as its text parses, and a missing or unparsable value
        // throws.
        double dLongitude = Double.parseDouble(getArguments().get("lon")
                .toString()); // 経度
        double dLatitude = Double.parseDouble(getArguments().get("lat")
                .toString()); // 緯度
        float fZoom = Float.parseFloat(getArguments().get("zm").toString()); // ズーム率

        Log.d(TAG, String.format(
                "initMapViewPosition lon=%.10f lat=%.10f zoom=%.2f",
                dLongitude, dLatitude, fZoom));

        // カメラの位置定義
        CameraPosition cmPos = new CameraPosition.Builder()
                .target(new LatLng(dLatitude, dLongitude)) // Location（緯度 経度）
                .zoom(fZoom) // ズームの大きさ
                .build();
        // LatLng takes latitude first, hence the swapped order relative to the arguments read
        // above.
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cmPos));
        Log.d(TAG, String.format(
                "initMapViewPosition cmPos=(%.7f,%.7f) zoom=%.2f",
                cmPos.target.latitude, cmPos.target.longitude, fZoom));
    }

    // MapView位置情報(現在位置) 初期化
    public void initMapViewLocation() {
        Log.d(TAG, "initMapViewLocation");

        // The my-location layer needs either fine or coarse permission; with neither, a permission
        // request with request code 1002 is made through CommonSurface and the layer is left off.
        if (ActivityCompat.checkSelfPermission(aParent, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(aParent, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 位置情報の権限がない場合は要求する
            common.requestLocationPermission(aParent, 1002);
            return;
        }
        // Reached only when at least one location permission is granted.
        mMap.setMyLocationEnabled(true);

    }

    /**
     * All lookups use root, so this must run after onCreateView; it ends by filling the form from
     * the values CommonSurface returns.
     */
    private void initHotelForm() {
        Log.d(TAG, "initHotelForm");

        // Check in
        llHotelCheckInOuter = (LinearLayout) root
                .findViewById(R.id.hotel_check_in_outer);
        tvHotelCheckInDM = (TextView) root.findViewById(R.id.hotel_check_in_dm);
        tvHotelCheckInW = (TextView) root.findViewById(R.id.hotel_check_in_w);

        // Check out
        llHotelCheckOutOuter = (LinearLayout) root
                .findViewById(R.id.hotel_check_out_outer);
        tvHotelCheckOutDM = (TextView) root.findViewById(R.id.hotel_check_out_dm);
        tvHotelCheckOutW = (TextView) root.findViewById(R.id.hotel_check_out_w);

        // Input person num
        llHotelPersonNumOuter = (LinearLayout) root
                .findViewById(R.id.hotel_person_num_outer);
        tvHotelAdultPrefix = (TextView) root
                .findViewById(R.id.hotel_adult_prefix);
        tvHotelAdultPersonNum = (TextView) root
                .findViewById(R.id.hotel_adult_person_num);
        tvHotelAdultPostfix = (TextView) root
                .findViewById(R.id.hotel_adult_postfix);
        tvHotelChildPrefix = (TextView) root
                .findViewById(R.id.hotel_child_prefix);
        tvHotelChildPersonNum = (TextView) root
                .findViewById(R.id.hotel_child_person_num);
        tvHotelChildPostfix = (TextView) root
                .findViewById(R.id.hotel_child_postfix);

        // Input person num dialogue
        llHotelInputPersonNumOuter = (LinearLayout) root
                .findViewById(R.id.hotel_input_person_num_outer);
        tvHotelPersonNumAdultPrefix = (TextView) root
                .findViewById(R.id.hotel_input_person_num_adult_prefix);
        tvHotelPersonNumAdultValue = (TextView) root
                .findViewById(R.id.hotel_input_person_num_adult_value);
        tvHotelPersonNumAdultPostfix = (TextView) root
                .findViewById(R.id.hotel_input_person_num_adult_postfix);
        tvHotelPersonNumChildPrefix = (TextView) root
                .findViewById(R.id.hotel_input_person_num_child_prefix);
        tvHotelPersonNumChildValue = (TextView) root
                .findViewById(R.id.hotel_input_person_num_child_value);
        tvHotelPersonNumChildPostfix = (TextView) root
                .findViewById(R.id.hotel_input_person_num_child_postfix);

        ibHotelPersonNumAdultMinus = (ImageButton) root
                .findViewById(R.id.hotel_input_person_num_adult_minus);
        ibHotelPersonNumAdultPlus = (ImageButton) root
                .findViewById(R.id.hotel_input_person_num_adult_plus);
        ibHotelPersonNumChildMinus = (ImageButton) root
                .findViewById(R.id.hotel_input_person_num_child_minus);
        ibHotelPersonNumChildPlus = (ImageButton) root
                .findViewById(R.id.hotel_input_person_num_child_plus);

        // クリック・タッチ設定
        llHotelCheckInOuter.setOnClickListener(this);
        llHotelCheckOutOuter.setOnClickListener(this);
        llHotelPersonNumOuter.setOnClickListener(this);

        ibHotelPersonNumAdultMinus.setOnTouchListener(new ImageViewHighlighter());
        ibHotelPersonNumAdultMinus.setOnClickListener(this);
        ibHotelPersonNumAdultPlus.setOnTouchListener(new ImageViewHighlighter());
        ibHotelPersonNumAdultPlus.setOnClickListener(this);
        ibHotelPersonNumChildMinus.setOnTouchListener(new ImageViewHighlighter());
        ibHotelPersonNumChildMinus.setOnClickListener(this);
        ibHotelPersonNumChildPlus.setOnTouchListener(new ImageViewHighlighter());
        ibHotelPersonNumChildPlus.setOnClickListener(this);

        // 入力欄へのタッチを下の地図へ通さない
        llHotelInputPersonNumOuter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "llHotelInputPersonNumOuter onTouch");
                return true;
            }
        });

        // Labels and button states are taken from the stored values, so the form shows the saved
        // dates and counts when the view is created.
        setHotelFormDateValue();
        setHotelFormPersonNumberValue();
    }

    /**
     * Both dates come from CommonSurface; the day-month text uses its year-less date format and
     * the weekday a separate formatter.
     */
    private void setHotelFormDateValue() {
        Log.d(TAG, "setHotelFormDateValue");
        Date dateCheckIn = common.getHotelCheckIn();
        Date dateCheckOut = common.getHotelCheckOut();
        DateFormat sdfDateFormatDm = CommonSurface
                .getDateFormatWithoutYear();
        // "EEEE" gives the full weekday name in the default locale.
        SimpleDateFormat sdfDateFormatW = new SimpleDateFormat("EEEE");

        tvHotelCheckInDM.setText(sdfDateFormatDm.format(dateCheckIn));
        tvHotelCheckInW.setText(sdfDateFormatW.format(dateCheckIn));
        tvHotelCheckOutDM.setText(sdfDateFormatDm.format(dateCheckOut));
        tvHotelCheckOutW.setText(sdfDateFormatW.format(dateCheckOut));
    }

    /**
     * Writes the same counts into the form summary and the pop-up panel, picks singular or plural
     * wording, and enables each button only while a step in its direction stays within range.
     */
    private void setHotelFormPersonNumberValue() {
        Log.d(TAG, "setHotelFormPersonNumberValue");
        int iHotelPersonNumAdult = common.getHotelAdultPersonNum();
        int iHotelPersonNumChild = common.getHotelChildPersonNum();

        tvHotelAdultPersonNum.setText(Integer.toString(iHotelPersonNumAdult));
        tvHotelChildPersonNum.setText(Integer.toString(iHotelPersonNumChild));
        tvHotelPersonNumAdultValue.setText(Integer.toString(iHotelPersonNumAdult));
        tvHotelPersonNumChildValue.setText(Integer.toString(iHotelPersonNumChild));

        // Exactly one uses the singular strings; any other count, including zero children, uses
        // the plural ones.
        if (iHotelPersonNumAdult == 1) {
            tvHotelAdultPrefix.setText(R.string.adult_prefix);
            tvHotelAdultPostfix.setText(R.string.adult_postfix);
            tvHotelPersonNumAdultPrefix.setText(R.string.adult_prefix);
            tvHotelPersonNumAdultPostfix.setText(R.string.adult_postfix);
        } else {
            tvHotelAdultPrefix.setText(R.string.adults_prefix);
            tvHotelAdultPostfix.setText(R.string.adults_postfix);
            tvHotelPersonNumAdultPrefix.setText(R.string.adults_prefix);
            tvHotelPersonNumAdultPostfix.setText(R.string.adults_postfix);
        }

        if (iHotelPersonNumChild == 1) {
            tvHotelChildPrefix.setText(R.string.child_prefix);
            tvHotelChildPostfix.setText(R.string.child_postfix);
            tvHotelPersonNumChildPrefix.setText(R.string.child_prefix);
            tvHotelPersonNumChildPostfix.setText(R.string.child_postfix);
        } else {
            tvHotelChildPrefix.setText(R.string.children_prefix);
            tvHotelChildPostfix.setText(R.string.children_postfix);
            tvHotelPersonNumChildPrefix.setText(R.string.children_prefix);
            tvHotelPersonNumChildPostfix.setText(R.string.children_postfix);
        }

        // Adults cannot drop below 1: with 1 adult the minus button is disabled and dimmed to
        // alpha 0.3.
        if (iHotelPersonNumAdult > 1) {
            ibHotelPersonNumAdultMinus.setEnabled(true);
            ibHotelPersonNumAdultMinus.setAlpha(1.0f);
        } else {
            ibHotelPersonNumAdultMinus.setEnabled(false);
            ibHotelPersonNumAdultMinus.setAlpha(0.3f);
        }

        // The upper limit comes from an integer resource; at the maximum the plus button is
        // disabled, matching the bound saveHotelInputPersonNum enforces.
        if (iHotelPersonNumAdult < aParent.getResources().getInteger(
                R.integer.hotel_person_num_adult_max)) {
            ibHotelPersonNumAdultPlus.setEnabled(true);
            ibHotelPersonNumAdultPlus.setAlpha(1.0f);
        } else {
            ibHotelPersonNumAdultPlus.setEnabled(false);
            ibHotelPersonNumAdultPlus.setAlpha(0.3f);
        }

        // Children may go down to 0, so minus is enabled only for a count of 1 or more.
        if (iHotelPersonNumChild > 0) {
            ibHotelPersonNumChildMinus.setEnabled(true);
            ibHotelPersonNumChildMinus.setAlpha(1.0f);
        } else {
            ibHotelPersonNumChildMinus.setEnabled(false);
            ibHotelPersonNumChildMinus.setAlpha(0.3f);
        }

        if (iHotelPersonNumChild < aParent.getResources().getInteger(
                R.integer.hotel_person_num_child_max)) {
            ibHotelPersonNumChildPlus.setEnabled(true);
            ibHotelPersonNumChildPlus.setAlpha(1.0f);
        } else {
            ibHotelPersonNumChildPlus.setEnabled(false);
            ibHotelPersonNumChildPlus.setAlpha(0.3f);
        }
    }

    // マーカー読み込み
    public void loadMarker(String sDataType) {
        // Builds the request from cpCenter and hands it to the host: "st" asks for stations, any
        // other type asks for spots when the "hotel" function is on. Nothing is requested during
        // the three-second tap window.
        Log.d(TAG, String.format("loadMarker data_type=%s lat=%.10f lon=%.10f",
                sDataType, cpCenter.target.latitude, cpCenter.target.longitude));

        // マーカークリック中は先読みしない
        if (bMarkerClicked) {
            Log.d(TAG, String.format("loadMarker marker is clicked"));
            return;
        }

        // MapView中心移動したときの新しい座標・ズーム
        Location loc = new Location("");
        loc.setLatitude(cpCenter.target.latitude); // 緯度
        loc.setLongitude(cpCenter.target.longitude); // 経度
        // The zoom sent with the request is the fragment argument "zm", parsed on each call, not
        // the camera's current zoom.
        float fZoom = Float.parseFloat(getArguments().get("zm").toString());

        // 指定データ種類のデータ取得
        if (sDataType.equals("st")) {
            // 駅マーカー取得
            mLoadStationListListener.loadStationListByMapLocation(
                    "stationListByStationInfoMapLocation", loc, fZoom);
        } else {
            // With the "hotel" function off, spot requests are dropped and setMarker opens the
            // info window straight after stations instead.
            if (common.getCountryFunction("hotel")) {
                // スポット取得
                mLoadSpotListListener.loadSpotListByMapLocation(
                        "spotListByStationInfoMapLocation", loc, fZoom);
            }
        }
    }

    // マーカー描画
    public void setMarker(ArrayList<HashMap<String, String>> mapData,
                          String sDatasetName) {
        // Results may arrive after onDestroyView has nulled the map, and drawing is skipped then.
        if (mMap == null) {
            Log.d(TAG, "setMarker map view has gone");
            return;
        }
        Log.d(TAG, String.format("setMarker  dataset=%s content_size=%d",
                sDatasetName, mapData.size()));

        // MapView生成
        if (mvStInfoMap == null) {
            Log.d(TAG, "setMarker  map view is not existing");
            return;
        }

        // マーカークリック中は先読みしない
        if (bMarkerClicked) {
            Log.d(TAG, String.format("setMarker marker is clicked"));
            return;
        }

        // 駅データの場合は既存マーカーを消去、スポットデータは描画済みならスキップ
        if (sDatasetName.equals("stationListByStationInfoMapLocation")) {
            // A station list replaces everything: map markers, mkMarkers and hmMarkerDatas are
            // cleared together so marker ids and data rows stay in step.
            mMap.clear();
            mkMarkers.clear();
            hmMarkerDatas.clear();
        } else {
            // A spot list is drawn only once per station load: if any row already has data_type
            // "sp", the spots are present and this list is ignored.
            boolean bAlready = false;
            for (int i = 0; i < hmMarkerDatas.size(); i++) {
                if (hmMarkerDatas.get(i).get("data_type").equals("sp")) {
                    Log.d(TAG, String.format(
                            "setMarker  spot marker is already set"));
                    bAlready = true;
                    break;
                }
            }
            if (bAlready) {
                // すでにスポットデータが描画済みの場合はスキップ
                return;
            }
        }

        for (int i = 0; i < mapData.size(); i++) {
            // Each row is handled in its own try block, so a row with a missing or unparsable
            // field is skipped and the rest of the list is still drawn.
            try {
                String sMarkerTitle = "";
                String sDataType = mapData.get(i).get("data_type");

                // マーカー座標
                double lat = Double.parseDouble(mapData.get(i).get("lat"));
                double lon = Double.parseDouble(mapData.get(i).get("lon"));

                // マーカータイトル
                if (sDataType.equals("st")) {
                    sMarkerTitle = mapData.get(i).get("station_name").toString();

                    String sStationUnique = mapData.get(i).get("station_unique").toString();
                    String sPrefName = mapData.get(i).get("pref_name").toString();

                    // Appends the station's unique label without its prefecture, when non-empty: a
                    // station "A" with label "B" gets the title "A (B)".
                    String sMarkerUnique = common.getStationUniqueWithoutPrefName(sStationUnique, sPrefName);

                    if (sMarkerUnique.length() > 0) {
                        sMarkerTitle = sMarkerTitle + " (" + sMarkerUnique + ")";
                    }

                } else {
                    sMarkerTitle = mapData.get(i).get("spot_name");
                }

                // drawable ID取得
                int iIconID = CommonSurface.getMarkerIconResource(mapData, i, aParent);

                // マーカーアイコン設定
                BitmapDescriptor bd = BitmapDescriptorFactory
                        .fromResource(iIconID);

                // The title set here is what the station info window shows through
                // marker.getTitle().
                MarkerOptions option = new MarkerOptions();
                option.position(new LatLng(lat, lon)); // 緯度 経度
                option.title(sMarkerTitle); // マーカーのタイトル ( クリック時の吹き出しに表示 )
                option.icon(bd);
                // Anchoring at (0.5, 0.5) centres the icon on the coordinate instead of placing
                // its bottom edge there.
                option.anchor(0.5f, 0.5f);

                // The map assigns the id used as "marker_id"; mkMarkers and hmMarkerDatas gain one
                // entry each per added marker.
                Marker marker = mMap.addMarker(option);

                // マーカー保持
                mkMarkers.add(marker);
                // マーカー id とデータの紐づけ
                String sMarkerKey = marker.getId();
                // The caller's row map itself is extended with the marker id, title and icon, so
                // the list passed in is modified too.
                HashMap<String, String> hmDataOfMrk = mapData.get(i);
                hmDataOfMrk.put("marker_id", sMarkerKey);
                hmDataOfMrk.put("title", sMarkerTitle);
                // The icon resource id is kept as decimal text; displayOverlapMarkerList parses it
                // back to pass the icons to the overlap dialog.
                hmDataOfMrk.put("icon", Integer.toString(iIconID));
                hmMarkerDatas.add(hmDataOfMrk);

                // 現在表示駅マーカー取得
                if (getArguments().containsKey("data_type")
                        && getArguments().get("data_type").equals(sDataType)) {

                    // A row becomes mkCurrent when its type equals the argument "data_type" and
                    // its key matches: "station_cd" for stations, otherwise "spot_cd", or
                    // "spot_name" when the argument "spot_cd" is empty.
                    if (sDataType.equals("st")) {
                        // station
                        if (getArguments().get("station_cd").equals(mapData.get(i).get("station_cd"))) {
                            mkCurrent = marker;
                        }
                    } else {
                        // spot/hotel
                        if (getArguments().get("spot_cd").toString().length() > 0) {
                            // hotel_cd
                            String sArgsHotelCd = getArguments().get("spot_cd")
                                    .toString();
                            if (sArgsHotelCd.equals(mapData.get(i).get("spot_cd"))) {
                                mkCurrent = marker;
                            }
                        } else {
                            // hotel
                            String sArgsHotelCd = getArguments().get("spot_name")
                                    .toString();
                            if (sArgsHotelCd.equals(mapData.get(i).get("spot_name"))) {
                                mkCurrent = marker;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failing row is only logged; it may still have been added to the map and to the
                // lists if the failure came after addMarker.
                Log.d(TAG, String.format(
                        "setMarker  cannot set marker information by an error"));
            }
        }

        // With hotels on, a station list chains a spot request and the spot list opens the info
        // window, so the window opens after both sets are drawn; with hotels off it opens after
        // the stations.
        if (common.getCountryFunction("hotel")) {
            // ホテルマーカーを取得する
            if (sDatasetName.equals("stationListByStationInfoMapLocation")) {
                loadMarker("sp");
            } else {
                openMarkerInfoWindow();
            }
        } else {
            openMarkerInfoWindow();
        }
    }

    // タップしたマーカーの近くに重なるマーカーがあれば一覧ダイアログを表示する
    public boolean displayOverlapMarkerList(String sTapMarkerId) {
        // Returns true when the tapped marker has at least one other marker within a
        // zoom-dependent distance, after offering them all in a list dialog; returns false when
        // the caller should open the tapped marker's own window.
        Log.d(TAG, String.format("displayOverlapMarkerList "));

        boolean bExistOverlapMarker = false;
        Log.d(TAG,
                String.format("displayOverlapMarkerList  hmMarkerDatas.size=%d",
                        hmMarkerDatas.size()));

        double tap_marker_lon = 0.0, tap_marker_lat = 0.0;
        String tap_marker_name = "";
        // Finds the tapped marker's title and position; if several rows carried the same id, the
        // last one would win.
        for (int i = 0; i < hmMarkerDatas.size(); i++) {
            if (hmMarkerDatas.get(i).get("marker_id").equals(sTapMarkerId)) {
                tap_marker_name = hmMarkerDatas.get(i).get("title");
                tap_marker_lon = Double.parseDouble(hmMarkerDatas.get(i).get(
                        "lon"));
                tap_marker_lat = Double.parseDouble(hmMarkerDatas.get(i).get(
                        "lat"));
            }
        }
        // Coordinates still at (0.0, 0.0) mean no row matched the tapped id, and the tap is
        // handled as a single marker.
        if (tap_marker_lat == 0.0 && tap_marker_lon == 0.0) {
            return false;
        }
        Log.d(TAG,
                String.format(
                        "displayOverlapMarkerList  clicked marker(%s)=%s lat=%.10f lon=%.10f",
                        sTapMarkerId, tap_marker_name, tap_marker_lat,
                        tap_marker_lon));

        // The overlap distance halves with each zoom level: dist_min = 1220000 / 2^(zoom - 1), so
        // zoom 14 gives about 148.9 and zoom 15 about 74.5, in getDistance's units.
        float zoom = mMap.getCameraPosition().zoom;
        // ズームに応じた重複とみなす距離
        double dist_min = 1220000 / Math.pow(2, zoom - 1);
        Log.d(TAG,
                String.format(
                        "displayOverlapMarkerList zoom=%.2f dist_min=%.2f",
                        zoom, dist_min));

        // The list is rebuilt for each tap so dialog positions match only the current overlap set.
        hmOverlayMarkerDatas.clear();
        for (int i = 0; i < hmMarkerDatas.size(); i++) {
            double tmp_overlap_lon = 0.0, tmp_overlap_lat = 0.0;
            double tmep_overlap_dist = 0.0;
            // The tapped row skips the distance test and is always added, so the list holds it
            // plus its neighbours in hmMarkerDatas order.
            if (hmMarkerDatas.get(i).get("marker_id").equals(sTapMarkerId)) {
            } else {
                tmp_overlap_lon = Double.parseDouble(hmMarkerDatas.get(i).get(
                        "lon"));
                tmp_overlap_lat = Double.parseDouble(hmMarkerDatas.get(i).get(
                        "lat"));

                tmep_overlap_dist = CommonSurface.getDistance(tap_marker_lon, tap_marker_lat,
                        tmp_overlap_lon, tmp_overlap_lat, 10);
                Log.d(TAG,
                        String.format(
                                "displayOverlapMarkerList  i=%d marker(%s)=%s dist=%.4f",
                                i, hmMarkerDatas.get(i).get("marker_id"),
                                hmMarkerDatas.get(i).get("title"),
                                tmep_overlap_dist));

                // Rows at or beyond dist_min are left out.
                if (tmep_overlap_dist < dist_min) {
                } else {
                    continue;
                }
            }
            hmOverlayMarkerDatas.add(hmMarkerDatas.get(i));
            Log.d(TAG, String.format(
                    "displayOverlapMarkerList  overlay marker(%s)=%s dist=%.4f",
                    hmMarkerDatas.get(i).get("marker_id"),
                    hmMarkerDatas.get(i).get("title"), tmep_overlap_dist));
        }
        Log.d(TAG, String.format(
                "displayOverlapMarkerList  %d overlay marker is exists",
                hmOverlayMarkerDatas.size()));

        // A size of at least 2 means one other marker besides the tapped one lies close by; a lone
        // tapped marker returns false.
        if (hmOverlayMarkerDatas.size() >= 2) {
            bExistOverlapMarker = true;
        } else {
            // 重複マーカーがなかった場合は選択したマーカーのみ
            return false;
        }

        if (bExistOverlapMarker) {
            // Titles and icon ids go into parallel arrays in list order, so item i of the dialog
            // stands for hmOverlayMarkerDatas entry i.
            String[] strings = new String[hmOverlayMarkerDatas.size()];
            int[] icon_ids = new int[hmOverlayMarkerDatas.size()];

            for (int i = 0; i < hmOverlayMarkerDatas.size(); i++) {
                strings[i] = hmOverlayMarkerDatas.get(i).get("title");
                icon_ids[i] = Integer.parseInt(hmOverlayMarkerDatas.get(i).get(
                        "icon"));
            }

            Bundle bundle = new Bundle();
            bundle.putStringArray("list_items_string", strings);
            bundle.putIntArray("list_items_icon", icon_ids);
            // 重複リストの表示
            String sTag = getResources().getString(R.string.overlay_marker_dialog_tag);

            // 既にダイアログが表示されている場合は表示しない
            if (getActivity().getSupportFragmentManager().findFragmentByTag(sTag) != null) {
                // A second tap while the dialog is still shown opens no duplicate, yet the method
                // still returns true so no single-marker window opens either.
                Log.d(TAG, String.format(
                        "displayOverlapMarkerList  dialog fragment is already existing"));
            } else {
                CommonDialogFragment dialog = new CommonDialogFragment();
                dialog.setArguments(bundle);
                dialog.show(getActivity().getSupportFragmentManager(), sTag);
            }
            return true;
        }

        return false;
    }

    /**
     * iPosition must be a valid index into hmOverlayMarkerDatas. The row's marker id is matched
     * against mkMarkers to get the Marker object; if no marker has that id, mkCurrent is left
     * unchanged and no window opens.
     */
    public void selectOverlapMarker(int iPosition) {
        String sOverlapMarkerId = hmOverlayMarkerDatas.get(iPosition).get("marker_id");
        Log.d(TAG,
                String.format("selectOverlapMarker marker_id=%s",
                        sOverlapMarkerId));
        // An empty marker id cannot match any marker, so the search is skipped.
        if (sOverlapMarkerId.length() > 0) {
            for (int i = 0; i < mkMarkers.size(); i++) {
                if (mkMarkers.get(i).getId().equals(sOverlapMarkerId)) {
                    mkCurrent = mkMarkers.get(i);
                    openMarkerInfoWindow();
                    return;
                }
            }
        }
    }

    /**
     * Hotel markers first fetch details and only show a window when loadExSpotHotelInfoOnLoad
     * runs; other markers show a title-only window at once. With no mkCurrent nothing opens.
     */
    private void openMarkerInfoWindow() {
        if (mMap == null) {
            Log.d(TAG, String.format(
                    "openMarkerInfoWindow  map view has gone"));
            return;
        }

        HashMap<String, String> hmAppInfoWdw = null;
        if (mkCurrent != null) {
            // マーカーの情報窓を開く
            Log.d(TAG, String.format(
                    "openMarkerInfoWindow  mkCurrent is existing"));

            // getMarkerIsForHotel returns true only when a data row with "spot_cd" was found, so
            // the row read below exists.
            if (getMarkerIsForHotel(mkCurrent)) {
                // ホテルマーカーの場合,  API Informationも取得
                hmAppInfoWdw = getMarkerData(mkCurrent);
                loadExSpotHotelInfo(hmAppInfoWdw.get("spot_cd"));
            } else {
                showStationMarkerInfoWindow();
            }
        } else {
            Log.d(TAG, String.format(
                    "openMarkerInfoWindow  mkCurrent is not existing"));
        }
    }

    /**
     * Returns null for a null marker or when no row in hmMarkerDatas carries the looked-up marker
     * id; the scan is linear and stops at the first match.
     */
    private HashMap<String, String> getMarkerData(Marker marker) {

        HashMap<String, String> marker_data = null;
        if (marker != null) {
            Log.d(TAG, String.format("getMarkerData  marker is existing"));
            // 現在のマーカーの付加情報
            String sMarkerId = mkCurrent.getId();
            for (int i = 0; i < hmMarkerDatas.size(); i++) {
                if (hmMarkerDatas.get(i).get("marker_id").equals(sMarkerId)) {
                    marker_data = hmMarkerDatas.get(i);
                    Log.d(TAG, String.format("getMarkerData sMarkerId=%s index=%d", sMarkerId, i));
                    return marker_data;
                }
            }
            Log.d(TAG, String.format("getMarkerData  marker is not found in marker datas"));
        } else {
            Log.d(TAG, String.format("getMarkerData  marker is null"));
        }

        return null;
    }

    // 駅マーカーの情報窓を表示する
    private void showStationMarkerInfoWindow() {
        // Installs a title-only adapter, shows mkCurrent's window and starts the three-second
        // reload suppression. The map holds a single adapter, so this replaces whatever a hotel
        // window installed earlier.
        Log.d(TAG, "showStationMarkerInfoWindow");

        // InfoWindow 表示
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                Log.d(TAG, String.format(
                        "showStationMarkerInfoWindow getInfoContents marker_id=%s",
                        marker.getId()));

                View view = aParent.getLayoutInflater().inflate(
                        R.layout.info_window, null);

                TextView tvInfoTitle = (TextView) view
                        .findViewById(R.id.info_window_title);
                tvInfoTitle.setText(marker.getTitle());

                // Recorded at render time so the calendars and guest panel can hide whichever
                // window is open.
                mkInfoWindow = marker;
                return view;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                Log.d(TAG, String.format(
                        "showStationMarkerInfoWindow getInfoWindow marker_id=%s",
                        marker.getId()));

                // null を返して標準の枠に getInfoContents の内容を表示する
                return null;
            }
        });

        // MarkerSelected
        mkCurrent.showInfoWindow();

        // マーカーのONクリック
        bMarkerClicked = true;
        // Opening a station window also suppresses reloads for three seconds, including when it
        // opens from setMarker after a load.
        tmMap = new Timer(true);
        tmMap.schedule(new TimerTask() {
            @Override
            public void run() {
                hdMap.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG,
                                "showStationMarkerInfoWindow Map timer 3s past");
                        bMarkerClicked = false;
                    }
                });
            }
        }, 3 * 1000);
    }

    // ホテル情報取得
    public void loadExSpotHotelInfo(String sHotelCd) {
        // Hides the current window first so an older window does not stay on screen while details
        // are fetched; the host is then asked for the hotel's details.
        Log.d(TAG, String
                .format("loadExSpotHotelInfo spot_cd=%s", sHotelCd));

        if (mkCurrent != null) {
            // 選択されたMarkerの情報窓をいったん隠す
            mkCurrent.hideInfoWindow();
        }

        // ホテル情報の取得を依頼
        mLoadExSpotHotelInfoListener.loadExSpotHotelInfo(
                "exSpotHotelInfoBySpot", sHotelCd);
    }

    /**
     * Draws nothing once the map is gone; an empty result still opens a title-only window, and a
     * non-empty one a detailed window built from its first row.
     */
    public void loadExSpotHotelInfoOnLoad(
            ArrayList<HashMap<String, String>> mapData, String sDatasetName) {
        Log.d(TAG, String.format("loadExSpotHotelInfoOnLoad content.size=%d",
                mapData.size()));
        if (mMap == null) {
            Log.d(TAG, "loadExSpotHotelInfoOnLoad map view has gone");
            return;
        }

        // Only the first row is used by the detailed window.
        if (0 < mapData.size()) {
            showSpotHotelMarkerInfoWindow(mapData);
        } else {
            showSpotHotelWithoutDetailMarkerInfoWindow();
        }
    }

    // ホテル付加情報マーカークリック時の情報窓に 付加情報をつける
    private void showSpotHotelMarkerInfoWindow(
            final ArrayList<HashMap<String, String>> content) {
        // Keeps the first row's "landing_url" for onInfoWindowClick, installs an adapter that
        // builds the hotel view from that row, and shows mkCurrent's window.
        Log.d(TAG, String.format(
                "showSpotHotelMarkerInfoWindow content.size=%d",
                content.size()));

        // 情報窓クリック時のリンク先を保持
        sMarkerLinkURL = content.get(0).get("landing_url");

        // InfoWindow 表示
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(final Marker marker) {
                Log.d(TAG, String.format(
                        "showSpotHotelMarkerInfoWindow getInfoContents marker_id=%s",
                        marker.getId()));

                // Info windows are drawn from this view once as a static image, so later changes
                // to it, such as a photo arriving, are not shown until the window is rendered
                // again.
                View view = aParent.getLayoutInflater().inflate(
                        R.layout.spot_hotel_info_window, null);

                // ホテル名
                TextView tvHotelName = (TextView) view.findViewById(R.id.hotel_name);
                tvHotelName.setText(content.get(0).get("hotel_name"));

                // 目安の通貨
                TextView tvHotelCurrency = (TextView) view.findViewById(R.id.hotel_currency);
                tvHotelCurrency.setText(content.get(0).get("currency"));

                // 目安の宿泊費&予約サイトのレーティングの数値書式
                NumberFormat decimalForamt = NumberFormat.getNumberInstance();

                // 通貨数値 : 通貨数値が小数の場合を考慮
                if (content.get(0).get("daily_rate") != null) {
                    try {
                        // The rate is parsed as a double and shown with the locale's grouping:
                        // 12345.5 becomes "12,345.5" in an English locale. An unparsable value
                        // leaves the layout's own text.
                        double dValue = Double.parseDouble(content.get(0).get("daily_rate"));
                        String sCurrencyPrice = decimalForamt.format(dValue);

                        TextView tvHotelRate = (TextView) view.findViewById(R.id.hotel_price);
                        tvHotelRate.setText(sCurrencyPrice);

                    } catch (NumberFormatException e){

                    }
                }

                // レーティング数値 : 小数点1桁に揃える
                if (content.get(0).get("review_score") != null) {
                    try {
                        // The score is rounded to one decimal: "8.66" shows as "8.7".
                        double dRatingScore = Double.parseDouble(content.get(0).get("review_score"));
                        String sRatingScore = String.format("%.1f" ,dRatingScore);

                        TextView tvRatingScore = (TextView) view.findViewById(R.id.hotel_rating_score);
                        tvRatingScore.setText(sRatingScore);
                    } catch (NumberFormatException e) {

                    }
                }

                // レーティング数 : 桁区切り
                if (content.get(0).get("review_count") != null) {
                    try {
                        // The count is grouped by locale and wrapped in brackets: 1234 shows as
                        // "(1,234)" in an English locale. A non-integer value leaves the field
                        // unchanged.
                        int nRatingCount = Integer.parseInt(content.get(0).get("review_count"));
                        String sRatingCount =  "(" + decimalForamt.format(nRatingCount) + ")";

                        TextView tvRatingCount = (TextView) view.findViewById(R.id.hotel_rating_count);
                        tvRatingCount.setText(sRatingCount);

                    } catch (NumberFormatException e) {

                    }

                }

                // 旅行者予約サイト名
                TextView tvHotelResourceName = (TextView) view.findViewById(R.id.hotel_resource);
                tvHotelResourceName.setText(content.get(0).get("resource_name"));

                // 画像は Picasso で非同期読み込み
                final ImageView ivHotelPhoto = (ImageView) view.findViewById(R.id.hotel_photo);

                // 既に情報窓が開いているマーカーか
                if (mkInfoWindow != null
                        && mkInfoWindow.equals(marker)) {
                    Log.d(TAG, String.format(
                            "showSpotHotelMarkerInfoWindow getInfoContents marker is already opened"));

                    // On a re-render of the same open window the photo is loaded without a
                    // callback; a callback here would call showInfoWindow again and render again,
                    // repeating without end.
                    Picasso.with(aParent)
                            .load(content.get(0).get("image_url"))
                            .into(ivHotelPhoto);

                } else {
                    // ホテルマーカー初回の場合
                    Log.d(TAG, String.format(
                            "showSpotHotelMarkerInfoWindow getInfoContents marker is first opened loading image url:%s", content.get(0).get("image_url")));

                    // On a first render the photo arrives after the window image was drawn, so the
                    // callback re-renders it; the assignment of mkInfoWindow just before returning
                    // makes that second render take the branch above.
                    Picasso.with(aParent)
                            .load(content.get(0).get("image_url"))
                            .into(ivHotelPhoto, new Callback() {
                                @Override
                                public void onSuccess() {
                                    Log.d(TAG, String.format("showSpotHotelMarkerInfoWindow getInfoContents onSuccess"));
                                    // 情報窓が開いたままなら画像読み込み後に再描画する
                                    if (mkInfoWindow != null
                                            && marker.equals(mkInfoWindow)
                                            && marker.isInfoWindowShown()) {
                                        Log.d(TAG, String.format("showSpotHotelMarkerInfoWindow getInfoContents onSuccess info window is opened"));

                                        // Calling showInfoWindow again runs getInfoContents once
                                        // more, now with the photo in place; it is skipped when
                                        // the window was closed or moved to another marker
                                        // meanwhile.
                                        marker.showInfoWindow();
                                    } else {
                                        // 情報窓が閉じられたマーカーは開かない
                                        Log.d(TAG, String.format("showSpotHotelMarkerInfoWindow getInfoContents onSuccess info window has gone"));

                                    }
                                }

                                @Override
                                public void onError() {
                                    Log.d(TAG, String.format(
                                            "showSpotHotelMarkerInfoWindow getInfoContents onError"));
                                }
                            });
                }

                // 最後に表示したホテルの情報窓に変更
                mkInfoWindow = marker;
                return view;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                Log.d(TAG, String
                        .format("showSpotHotelMarkerInfoWindow getInfoWindow marker_id=%s",
                                marker.getId()));

                // null を返して標準の枠に getInfoContents の内容を表示する
                return null;
            }
        });

        // MarkerSelected
        mkCurrent.showInfoWindow();
    }

    // ホテル付加情報がない場合の情報窓を表示する
    private void showSpotHotelWithoutDetailMarkerInfoWindow() {
        // Used when the details request returned no rows: shows a title-only window, but only for
        // a selected marker that has a data row.
        Log.d(TAG, "showSpotHotelWithoutDetailMarkerInfoWindow");

        // Without a data row nothing is shown, and the window hidden by loadExSpotHotelInfo stays
        // closed.
        if (mkCurrent != null && getMarkerData(mkCurrent) != null){
            // InfoWindow 表示
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoContents(Marker marker) {
                    Log.d(TAG, String.format(
                            "showSpotHotelWithoutDetailMarkerInfoWindow getInfoContents marker_id=%s",
                            marker.getId()));

                    View view = aParent.getLayoutInflater().inflate(
                            R.layout.info_window, null);

                    TextView tvInfoTitle = (TextView) view
                            .findViewById(R.id.info_window_title);
                    tvInfoTitle.setText(marker.getTitle());

                    mkInfoWindow = marker;
                    return view;
                }

                @Override
                public View getInfoWindow(Marker marker) {
                    Log.d(TAG, String.format(
                            "showStationMarkerInfoWindow getInfoWindow marker_id=%s",
                            marker.getId()));

                    // null を返して標準の枠に getInfoContents の内容を表示する
                    return null;
                }
            });

            // MarkerSelected
            mkCurrent.showInfoWindow();
        }
    }

    // チェックイン カレンダー表示
    private void openHotelCheckInCalendar() {
        Log.d(TAG, "openHotelCheckInCalendar");

        // The open marker window and the guest panel are closed before the date picker appears.
        if (mkInfoWindow != null) {
            mkInfoWindow.hideInfoWindow(); // マーカー吹き出しを閉じる
        }

        // 宿泊人数入力を閉じる
        closeHotelInputPersonNum();

        // The picker opens on the stored check-in date.
        Date dateCheckIn = common.getHotelCheckIn();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateCheckIn);

        Calendar calToday = Calendar.getInstance();
        calToday.setTime(new Date());

        // Selectable dates run from today up to today plus the hotel_check_in_day_from_now_max
        // resource in days.
        Calendar calMax = Calendar.getInstance();
        calMax.setTime(new Date());
        calMax.add(Calendar.DATE, aParent.getResources().getInteger(
                R.integer.hotel_check_in_day_from_now_max));

        // Time Set Event
        DatePickerDialog dateTimePickerDialog = new DatePickerDialog(
                aParent,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // 日付変更時のハンドラ
                        Log.d(TAG, String.format(
                                "openHotelCheckInCalendar onDateSet year=%d monthOfYear=%d dayOfMonth=%d",
                                year, monthOfYear, dayOfMonth));

                        // The chosen day is stored as its last second, 23:59:59 local time;
                        // monthOfYear is zero-based, matching Calendar.set, so choosing 5 March
                        // gives 2.
                        Calendar calTemp = Calendar.getInstance();
                        calTemp.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
                        // Milliseconds are divided by 1000 and stored as whole seconds in an int
                        // preference.
                        int HOTEL_CHECK_IN = (int) (calTemp
                                .getTimeInMillis() / 1000);
                        // Writes to the default SharedPreferences; apply() saves asynchronously
                        // while the in-memory value changes at once.
                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(aParent);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("HOTEL_CHECK_IN", HOTEL_CHECK_IN); // チェックイン年月日時分秒
                        edit.apply();
                        Log.d(TAG,
                                String.format(
                                        "openHotelCheckOutCalendar onDateSet save preferences HOTEL_CHECK_IN=%d",
                                        HOTEL_CHECK_IN));

                        // The labels are redrawn from the dates CommonSurface now returns.
                        setHotelFormDateValue();
                    }
                }, calendar.get(Calendar.YEAR), calendar
                .get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The lower limit is the current moment, so past days cannot be picked.
        dateTimePickerDialog.getDatePicker().setMinDate(
                calToday.getTimeInMillis());
        dateTimePickerDialog.getDatePicker().setMaxDate(
                calMax.getTimeInMillis());

        dateTimePickerDialog.show();
    }

    // チェックアウト カレンダー表示
    private void openHotelCheckOutCalendar() {
        Log.d(TAG, "openHotelCheckOutCalendar");

        if (mkInfoWindow != null) {
            mkInfoWindow.hideInfoWindow(); // マーカー吹き出しを閉じる
        }

        // 宿泊人数入力を閉じる
        closeHotelInputPersonNum();

        Date dateCheckIn = common.getHotelCheckIn();

        Calendar calCheckIn = Calendar.getInstance();
        calCheckIn.setTime(dateCheckIn);

        // Check-out must be at least one day after the stored check-in date.
        Calendar calCheckOutMin = Calendar.getInstance();
        calCheckOutMin.setTime(dateCheckIn);
        calCheckOutMin.add(Calendar.DATE, 1);

        // And at most hotel_stay_day_max days after check-in.
        Calendar calCheckOutMax = Calendar.getInstance();
        calCheckOutMax.setTime(dateCheckIn);
        calCheckOutMax.add(Calendar.DATE, aParent.getResources().getInteger(
                R.integer.hotel_stay_day_max));

        // The picker opens on the stored check-out date, whatever its distance from check-in.
        Date dateCheckOut = common.getHotelCheckOut();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateCheckOut);

        // Time Set Event
        DatePickerDialog dateTimePickerDialog = new DatePickerDialog(
                aParent,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // 日付変更時のハンドラ
                        Log.d(TAG, String.format(
                                "openHotelCheckOutCalendar onDateSet year=%d monthOfYear=%d dayOfMonth=%d",
                                year, monthOfYear, dayOfMonth));

                        // Stored in the same form as check-in: 23:59:59 of the chosen day, in
                        // seconds, under "HOTEL_CHECK_OUT".
                        Calendar calTemp = Calendar.getInstance();
                        calTemp.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
                        int HOTEL_CHECK_OUT = (int) (calTemp.getTimeInMillis() / 1000);
                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(aParent);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("HOTEL_CHECK_OUT", HOTEL_CHECK_OUT); // チェックアウト年月日時分秒
                        edit.apply();
                        Log.d(TAG,
                                String.format(
                                        "openHotelCheckOutCalendar onDateSet save preferences HOTEL_CHECK_OUT=%d",
                                        HOTEL_CHECK_OUT));

                        setHotelFormDateValue();
                    }
                }, calendar.get(Calendar.YEAR), calendar
                .get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Both limits follow the check-in date read when the picker opened.
        dateTimePickerDialog.getDatePicker().setMinDate(calCheckOutMin.getTimeInMillis());
        dateTimePickerDialog.getDatePicker().setMaxDate(calCheckOutMax.getTimeInMillis());

        dateTimePickerDialog.show();
    }

    // 宿泊人数入力表示
    private void openHotelInputPersonNum() {
        Log.d(TAG, "openHotelInputPersonNum");

        // Hides the marker window so it does not show over the panel.
        if (mkInfoWindow != null) {
            mkInfoWindow.hideInfoWindow(); // マーカー吹き出しを閉じる
        }

        // アルファアニメーションを用意
        AlphaAnimation animation = new AlphaAnimation(0.0f, 0.95f);
        animation.setDuration(250);
        // Fades the panel in from transparent to alpha 0.95 over 250 ms before it becomes visible.
        llHotelInputPersonNumOuter.startAnimation(animation);
        // 表示
        llHotelInputPersonNumOuter.setVisibility(View.VISIBLE);
    }

    // 宿泊人数入力非表示
    private void closeHotelInputPersonNum() {
        // INVISIBLE keeps the panel's layout space; this is called from many handlers and hides it
        // even if it is already hidden.
        Log.d(TAG, "closeHotelInputPersonNum");

        // 消す
        llHotelInputPersonNumOuter.setVisibility(View.INVISIBLE);
    }

    // 宿泊人数保存
    private void saveHotelInputPersonNum(View v) {
        Log.d(TAG, "saveHotelInputPersonNum");

        // Reads the stored counts, changes one of them by one within the same bounds the buttons
        // show (adults 1 to max, children 0 to max), writes both back and refreshes the form.
        int iHotelPersonNumAdult = common.getHotelAdultPersonNum();
        int iHotelPersonNumChild = common.getHotelChildPersonNum();

        // Buttons are matched by identity; a view that matches none leaves both counts unchanged,
        // and they are still saved.
        if (v == ibHotelPersonNumAdultMinus) {
            // HOTEL_ADULT_PERSON_NUM 変更
            if (iHotelPersonNumAdult > 1) {
                iHotelPersonNumAdult = iHotelPersonNumAdult - 1;
            }
        } else if (v == ibHotelPersonNumAdultPlus) {
            // HOTEL_ADULT_PERSON_NUM 変更
            if (iHotelPersonNumAdult < aParent.getResources().getInteger(
                    R.integer.hotel_person_num_adult_max)) {
                iHotelPersonNumAdult = iHotelPersonNumAdult + 1;
            }
        } else if (v == ibHotelPersonNumChildMinus) {
            // HOTEL_CHILD_PERSON_NUM 変更
            if (iHotelPersonNumChild > 0) {
                iHotelPersonNumChild = iHotelPersonNumChild - 1;
            }
        } else if(v == ibHotelPersonNumChildPlus) {
            // HOTEL_CHILD_PERSON_NUM 変更
            if (iHotelPersonNumChild < aParent.getResources().getInteger(
                    R.integer.hotel_person_num_child_max)) {

                iHotelPersonNumChild = iHotelPersonNumChild + 1;
            }
        }

        // Both counts are written together, so the two keys always come from the same read.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(aParent);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("HOTEL_ADULT_PERSON_NUM", iHotelPersonNumAdult); // 大人人数
        edit.putInt("HOTEL_CHILD_PERSON_NUM", iHotelPersonNumChild); // 子ども人数
        edit.apply();

        Log.d(TAG,
                String.format(
                        "saveHotelInputPersonNum save preferences HOTEL_ADULT_PERSON_NUM=%d HOTEL_CHILD_PERSON_NUM=%d",
                        iHotelPersonNumAdult, iHotelPersonNumChild));

        // Updates both labels and the button states from the values CommonSurface now returns.
        setHotelFormPersonNumberValue();

    }

    /**
     * True only when the "hotel" function is on and the data row has data_type "sp", has
     * "spot_cd", and has a "spot_kind" equal to SPOT_KIND_HOTEL as decimal text; any missing key
     * or a missing row gives false.
     */
    private boolean getMarkerIsForHotel(Marker marker) {
        if (common.getCountryFunction("hotel")) {
            // marker_data がある かつ spot_kind が ホテルの場合 trueを返す
            HashMap<String, String> marker_data;
            marker_data = getMarkerData(mkCurrent);
            // The key checks come before the equals calls, so rows without these keys return false
            // instead of throwing.
            if (marker_data != null
                    && marker_data.containsKey("data_type")
                    && marker_data.containsKey("spot_cd")
                    && marker_data.containsKey("spot_kind")
                    && marker_data.get("data_type").equals("sp")
                    && marker_data.get("spot_kind").equals(
                    Integer.toString(SPOT_KIND_HOTEL))) {
                Log.d(TAG, "getMarkerIsForHotel marker is for hotel");
                return true;
            }
        }
        Log.d(TAG, "getMarkerIsForHotel marker is not for hotel");
        return false;
    }

    // ////////////////////////////////////////////////////////////////////////
    // Call Back Listener
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public void addRoute(Route addedRoute, boolean bResume) {
        Log.d(TAG, String.format(
                "addRoute sRouteCd=%s sRouteName=%s bResume=%s",
                addedRoute.sRouteCd, addedRoute.sRouteName, bResume ? "Y" : "N"));

        // The route is passed to the host unchanged; bResume is only logged, and the host receives
        // false.
        mAddRouteListener.addRoute(addedRoute, false);
    }
}
