/*
 * Shows a screen where the user sets a targeting-allowance switch, saved as the
 * "TARGETING_ALLOWANCE" preference, and confirms with one button. The host activity must implement
 * all five nested listener interfaces. onAttach stores them and the rest of the class calls them
 * for the toolbar title, opening the terms web fragment, checking or requesting location
 * permission, and closing. Lifecycle order matters: onCreateView inflates root, then onViewCreated
 * calls initViews, which finds widgets in root and wires their handlers. onStart sends a Google
 * Analytics screen hit when the func_ga resource flag is on.
 */
package jp.jalvedor.android.install;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * 現在地設定用Fragmentクラス。
 */
public class MyLocationFragment extends Fragment {
    
    /**
     * Log tag used by every lifecycle and handler log line in this class.
     */
    final static String TAG = "MyLocationFragment";
    
    /**
     * Assigned in onAttach by a plain cast, so a host that is not a MainActivity fails there with
     * ClassCastException, before any listener check runs.
     */
    private MainActivity aParent;
    
    /**
     * Helper built from the attach context; initViews and the click handlers use it to load and
     * save preferences and to get button labels.
     */
    private CommonSurface common;
    
    /**
     * Inflated layout kept from onCreateView so initViews can look up widgets; it is null until
     * onCreateView runs.
     */
    private View root;
    
    private Switch swTargetingAllowance;
    private Button btTargetingLink;
    private Button btActionOk;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        aParent = (MainActivity) context;
        common = new CommonSurface(context);
        
        // Each of the five checks either binds a listener field or aborts the attach with
        // ClassCastException, so later code calls the listeners without null checks.
        if (context instanceof SetToolBarTitleListener) {
                mSetToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException(
                    "context が SetToolBarTitleListener を実装していません.");
        }
        
        if (context instanceof CheckLocationPermissionListener) {
            mCheckLocationPermissionListener = (CheckLocationPermissionListener) context;
        } else {
            throw new ClassCastException(
                    "context が CheckLocationPermissionListener を実装していません.");
        }

        if (context instanceof RequestLocationPermissionListener) {
            mRequestLocationPermissionListener = (RequestLocationPermissionListener) context;
        } else {
            throw new ClassCastException(
                    "activity が LoadStationInfoListener を実装していません.");
        }

        if (context instanceof OpenWebFragmentListener) {
            mOpenWebFragmentListener = (OpenWebFragmentListener) context;
        } else {
            throw new ClassCastException(
                    "activity が OpenWebFragmentListener を実装していません.");
        }

        if (context instanceof CloseMyLocationFragmentListener) {
            mCloseMyLocationFragmentListener = (CloseMyLocationFragmentListener) context;
        } else {
            throw new ClassCastException(
                    "activity が CloseMyLocationFragment を実装していません.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setRetainInstance(true); // 画面回転時にインスタンスを維持
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fr_my_location, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // initViews runs only here, after onCreateView has set root, since it calls
        // root.findViewById.
        super.onViewCreated(view, savedInstanceState);

        // 画面初期化
        initViews();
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
        // Google Analytics
        boolean func_ga = getResources().getBoolean(R.bool.func_ga);
        // When the bool resource is false, no tracker is fetched and no hit is sent.
        if (func_ga) {
            Tracker tracker = ((App)getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            //*==================================================================================================
            // AdId取得を有効化
      	    //*==================================================================================================
            tracker.enableAdvertisingIdCollection(true);
            // component name
            tracker.setScreenName(getClass().getSimpleName());
            HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
            // One screen-view hit is sent on every start, so coming back from the background
            // records another view.
            tracker.send(builder.build());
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
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }
    
    /**
     * 画面初期化。
     */
    private void initViews() {
        Log.d(TAG, "initViews");
        swTargetingAllowance = (Switch) root.findViewById(R.id.targeting_allowance);
        btTargetingLink = (Button) root.findViewById(R.id.targeting_link);
        btActionOk = (Button) root.findViewById(R.id.action_ok);

        // タイトルの表示変更
        String title = getResources().getString(R.string.about_my_location);
        Log.d(TAG, String.format("initViews title=%s", title));
        String fr_my_location_tag = getResources().getString(R.string.fr_my_location_tag);
        // The tag string goes with the title so the host can tell which fragment set it.
        mSetToolBarTitleListener.setToolBarTitle(title, fr_my_location_tag);

        // Defaults to true, so with no stored value the switch starts on. The cast assumes loadPf
        // returns a Boolean when asked for "boolean".
        boolean bTargetingAllowance = (boolean) common.loadPf("TARGETING_ALLOWANCE", true, "boolean");
        Log.d(TAG, String.format("initViews bTargetingAllowance=%s", bTargetingAllowance ? "Y" : "N"));
        swTargetingAllowance.setChecked(bTargetingAllowance);
        // The listener is attached after setChecked, so setting the initial state does not trigger
        // a save.
        swTargetingAllowance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, String.format("initViews onCheckedChanged isChecked=%s", isChecked ? "Y" : "N"));
                // Each toggle is saved at once, so the value persists even if the user never
                // presses OK.
                common.savePf("TARGETING_ALLOWANCE", isChecked, "boolean");
            }
        });
        btTargetingLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 裏画面表示
                mOpenWebFragmentListener.openWebFragment("terms_of_use");
            }
        });
        // FC defaults to 0. With 0 or less the button gets the "bt_next" label; with a stored 3,
        // for example, it gets "bt_ok".
        int fc = (int) common.loadPf("FC", 0, "int");
        if (fc > 0) {
            btActionOk.setText(common.ls("bt_ok"));
        } else {
            btActionOk.setText(common.ls("bt_next"));
        }
        btActionOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current switch state again before moving on, matching what the toggle
                // handler already stored.
                common.savePf("TARGETING_ALLOWANCE", swTargetingAllowance.isChecked(), "boolean");
                // When permission is missing, the request is tagged "requestPermissionMyLocation"
                // and this fragment does not close itself. It closes directly only when permission
                // is already granted.
                if (!mCheckLocationPermissionListener.checkLocationPermission()) {
                    Log.d(TAG, "getCurrentLocation permissions required");
                    mRequestLocationPermissionListener.requestLocationPermission("requestPermissionMyLocation");
                } else {
                    // 現在地の許諾処理なしで終了
                    mCloseMyLocationFragmentListener.closeMyLocationFragment();
                }
            }
        });
    }


    // region 外部ListenerInterface
    public interface SetToolBarTitleListener {
        /**
         * The tag argument identifies the calling fragment; here it comes from the
         * fr_my_location_tag string resource.
         */
        void setToolBarTitle(String title, String tag);
    }
    public interface CheckLocationPermissionListener {
        boolean checkLocationPermission();
    }
    public interface RequestLocationPermissionListener {
        /**
         * The from argument names where the request started; this fragment passes
         * "requestPermissionMyLocation".
         */
        void requestLocationPermission(String from);
    }
    public interface OpenWebFragmentListener {
        /**
         * This fragment passes "terms_of_use" as the from argument when the link button is
         * clicked.
         */
        void openWebFragment(String from);
    }
    public interface CloseMyLocationFragmentListener {
        /**
         * Called only when location permission is already granted at the moment OK is pressed.
         */
        void closeMyLocationFragment();
    }
    // endregion

    // region ActivityFragmentListener
    private SetToolBarTitleListener mSetToolBarTitleListener;
    /**
     * These listener fields are assigned only in onAttach and are null before then.
     */
    private CheckLocationPermissionListener mCheckLocationPermissionListener;
    private RequestLocationPermissionListener mRequestLocationPermissionListener;
    private OpenWebFragmentListener mOpenWebFragmentListener;
    private CloseMyLocationFragmentListener mCloseMyLocationFragmentListener;
    // endregion

}
