/*
 * Shows an ordered list of route points (stations, the current location, or coordinate codes) in a
 * RecyclerView. Users can reorder the points by dragging and remove them by swiping, and a result
 * button appears once two or more points exist. The routes list is shared by reference with
 * RouteAdapter. Every user action is passed up to the host activity through the listener
 * interfaces declared here. The public toggle and display methods let callers refresh the buttons
 * after the list or the stored preferences change. initViews depends on root, so it can only run
 * after onCreateView has inflated the layout.
 */
package jp.jalvedor.android.route;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.ImageViewHighlighter;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * Retained across configuration changes (see onCreate), so routes keeps its contents while
 * onAttach and onCreateView run again for each new activity and view.
 */
public class RouteSearchFragment extends Fragment {

    static final String TAG = "RouteSearchFragment";

    /**
     * Set in onCreateView; every view lookup in initViews goes through it.
     */
    private View root;
    /**
     * Replaced on every onAttach; a context that is not a MainActivity fails the cast there with
     * ClassCastException before any listener check runs.
     */
    public MainActivity aParent;
    private CommonSurface common;

    /**
     * The same list instance is handed to RouteAdapter in initViews, so any change made to it from
     * inside or outside this class must be followed by the matching adapter notify call.
     */
    public List<Route> routes = new ArrayList<Route>();
    public RecyclerView rvRoute;
    public RouteAdapter adpRoute;
    public LinearLayoutManager llmRoute;

    /**
     * Shown only while routes holds two or more entries; see toggleDisplayRouteResultButton.
     */
    public FloatingActionButton fabRouteResult;
    public ImageButton ibRouteClear, ibRouteCurrent;

    private Button btRouteTime, btRouteOption;

    private int iRouteIndex;

    private AnimationSet animIn, animOut, animSwipe, animSwipeAll;

    /**
     * Nine callback interfaces follow; onAttach requires the host context to implement every one
     * of them and throws ClassCastException if any is missing.
     */
    public interface RefreshRouteSearchFragmentListener {
        /**
         * Within this class, onMove passes (false, false) and onSwiped passes (true, false).
         */
        void refreshRouteSearchFragment(boolean bRestoreRoute, boolean bClearOnly);
    }

    public interface ResumeRouteSearchFragmentListener {
        void resumeRouteSearchFragment();
    }

    public interface OpenRouteResultFragmentListener {
        void openRouteResultFragment();
    }

    public interface LoadTransitListener {
        void loadTransit();
    }

    public interface ClearRoutesListener {
        void clearRoutes();
    }

    public interface AddRouteListener {
        /**
         * The current-location button passes false for bFromShortcut.
         */
        void addRoute(Route route, boolean bFromShortcut);
    }

    public interface LoadStationInfoListener {
        /**
         * onClickRoute passes the selected route code together with the tag
         * "stationInfoByRouteStation".
         */
        void loadStationInfoByStation(String sStationCdSel, String sTag);
    }

    public interface DisplayTutorialListener {
        void displayTutorial(String sTag, int iAdLoading);
    }

    public interface SetToolBarTitleListener {

        void setToolBarTitle(String name, String desc);
    }

    private RefreshRouteSearchFragmentListener mRefreshRouteSearchFragmentListener;
    private ResumeRouteSearchFragmentListener mResumeRouteSearchFragmentListener;
    private OpenRouteResultFragmentListener mOpenRouteResultFragmentListener;
    private LoadTransitListener mLoadTransitListener;
    private ClearRoutesListener mClearRoutesListener;
    private AddRouteListener mAddRouteListener;
    private LoadStationInfoListener mLoadStationInfoListener;
    private DisplayTutorialListener mDisplayTutorialListener;
    private SetToolBarTitleListener mSetToolBarTitleListener;

    Timer tmSwipe1 = null;
    Timer tmSwipe2 = null;
    Timer tmSwipe3 = null;
    Timer tmNotice = null;

    Handler hdSwipe1 = new Handler();
    Handler hdSwipe2 = new Handler();
    Handler hdSwipe3 = new Handler();
    Handler hdNotice = new Handler();

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.d(TAG, "onAttach");

        // Cast before the instanceof checks, so a host that is not MainActivity fails here rather
        // than at the listener checks.
        this.aParent = (MainActivity) context;
        this.common = new CommonSurface(aParent);

        // Each listener is the host context itself; a missing interface aborts attachment with
        // ClassCastException, and later checks are then skipped.
        if (context instanceof RefreshRouteSearchFragmentListener) {
            mRefreshRouteSearchFragmentListener = (RefreshRouteSearchFragmentListener) context;
        } else {
            throw new ClassCastException("context が RefreshRouteSearchFragmentListener を実装していません.");
        }

        if (context instanceof ResumeRouteSearchFragmentListener) {
            mResumeRouteSearchFragmentListener = (ResumeRouteSearchFragmentListener) context;
        } else {
            throw new ClassCastException("context が ResumeRouteSearchFragmentListener を実装していません.");
        }

        if (context instanceof OpenRouteResultFragmentListener) {
            mOpenRouteResultFragmentListener = (OpenRouteResultFragmentListener) context;
        } else {
            throw new ClassCastException("context が OpenRouteResultFragmentListener を実装していません.");
        }

        if (context instanceof LoadTransitListener) {
            mLoadTransitListener = (LoadTransitListener) context;
        } else {
            throw new ClassCastException("context が LoadTransitListener を実装していません.");
        }

        if (context instanceof ClearRoutesListener) {
            mClearRoutesListener = (ClearRoutesListener) context;
        } else {
            throw new ClassCastException("context が ClearRoutesListener を実装していません.");
        }

        if (context instanceof AddRouteListener) {
            mAddRouteListener = (AddRouteListener) context;
        } else {
            throw new ClassCastException("context が AddRouteListener を実装していません.");
        }

        if (context instanceof LoadStationInfoListener) {
            mLoadStationInfoListener = (LoadStationInfoListener) context;
        } else {
            throw new ClassCastException("activity が LoadStationInfoListener を実装していません.");
        }

        if (context instanceof DisplayTutorialListener) {
            mDisplayTutorialListener = (DisplayTutorialListener) context;
        } else {
            throw new ClassCastException("context が DisplayTutorialListener を実装していません.");
        }

        if (context instanceof SetToolBarTitleListener) {
            mSetToolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Keeps this instance when the activity is recreated; the routes field and the listeners
        // that onAttach reassigns survive, while views are built again.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.root = inflater.inflate(R.layout.fr_route_search, container, false);

        return root;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // Runs only once root has been assigned in onCreateView, which initViews relies on.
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

        // The screen view is sent to Google Analytics only when the func_ga boolean resource is
        // true.
        if (getResources().getBoolean(R.bool.func_ga)) {
            // Google Analytics
            Tracker otTracker = ((App) getActivity().getApplication()).getTracker(
                    App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            otTracker.enableAdvertisingIdCollection(true);
            otTracker.setScreenName(this.getClass().getSimpleName());
            otTracker.send(new HitBuilders.AppViewBuilder().build());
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
     * 初期化メソッド
     */
    private void initViews() {

        Log.d(TAG, String.format("initViews"));

        // setHasFixedSize tells RecyclerView that item changes do not alter its own size, so it
        // skips a full relayout on each adapter notification.
        rvRoute = root.findViewById(R.id.route_list);
        rvRoute.setHasFixedSize(true);
        llmRoute = new WrapContentLinearLayoutManager(aParent);
        rvRoute.setLayoutManager(llmRoute);

        // The adapter gets the same list as this fragment, so it sees each swap and removal made
        // by the touch callbacks below.
        adpRoute = new RouteAdapter(aParent, this, routes);
        rvRoute.setAdapter(adpRoute);

        // Dragging is allowed up and down to reorder entries, and swiping is allowed left or right
        // to delete them.
        ItemTouchHelper ithRoute = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolderFrom, RecyclerView.ViewHolder viewHolderTo) {

                int iPosFrom = viewHolderFrom.getAdapterPosition();
                int iPosTo = viewHolderTo.getAdapterPosition();

                Log.d(TAG, String.format("ItemTouchHelper onMove fromPos=%d toPos=%d", iPosFrom, iPosTo));

                // The two entries are swapped; for routes [A, B, C] with from=0 and to=1, the list
                // becomes [B, A, C], and notifyItemMoved reports this to the adapter as a move.
                Route routeFrom = routes.get(iPosFrom);
                Route routeTo = routes.get(iPosTo);

                routes.set(iPosFrom, routeTo);
                routes.set(iPosTo, routeFrom);

                // notify adapter
                adpRoute.notifyItemMoved(iPosFrom, iPosTo);

                // refresh route search fragment
                mRefreshRouteSearchFragmentListener.refreshRouteSearchFragment(false, false);

                // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking
                // the drag from the new position.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                int iPosFrom = viewHolder.getAdapterPosition();

                Log.d(TAG, String.format("ItemTouchHelper onSwiped fromPos=%d", iPosFrom));

                // The list is changed before notifyItemRemoved so the adapter sees the new size
                // when it rebinds.
                routes.remove(iPosFrom);

                // notify adapter
                adpRoute.notifyItemRemoved(iPosFrom);

                // refresh route search fragment
                mRefreshRouteSearchFragmentListener.refreshRouteSearchFragment(true, false);
            }

        });
        ithRoute.attachToRecyclerView(rvRoute);

        fabRouteResult = root.findViewById(R.id.route_result);
        // setTransitionName exists only on Lollipop and later, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fabRouteResult.setTransitionName("routeResult");
        }
        fabRouteResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                Log.d(TAG, String.format("fabRouteResult onClick route.size=%d", routes.size()));

                // When the country function ex_service_ekispert is on, the result fragment opens
                // directly; otherwise the host loads transit data.
                if (common.getCountryFunction("ex_service_ekispert")) {
                    // 駅すぱあと
                    mOpenRouteResultFragmentListener.openRouteResultFragment();
                } else {
                    // Google
                    mLoadTransitListener.loadTransit();
                }
            }
        });

        ibRouteClear = root.findViewById(R.id.route_clear);
        ibRouteClear.setOnTouchListener(new ImageViewHighlighter());
        ibRouteClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                Log.d(TAG, String.format("ibRouteClear onClick"));

                mClearRoutesListener.clearRoutes();
            }
        });

        ibRouteCurrent = root.findViewById(R.id.route_current);
        ibRouteCurrent.setOnTouchListener(new ImageViewHighlighter());
        ibRouteCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                Log.d(TAG, String.format("ibRouteCurrent onClick"));

                // The code "current" is what toggleDisplayRouteCurrentButton and onClickRoute look
                // for to recognise a current-location entry.
                Route route = new Route("current", aParent.getResources().getString(R.string.location_current));

                mAddRouteListener.addRoute(route, false);
            }
        });

        // route animation
        int iRouteResultWidth = getResources().getDimensionPixelSize(R.dimen.route_search_result_width);
        int iRouteResultHeight = getResources().getDimensionPixelSize(R.dimen.route_search_result_height);

        Log.d(TAG, String.format("initViews iRouteResultWidth=%d iRouteResultHeight=%d"
                , iRouteResultWidth, iRouteResultHeight));

        // animIn fades from 0 to 1, rotates from 180 to 0 degrees around the button centre, and
        // slides in from one button width to the right, all over 500 ms. For a width of 56 px, it
        // starts 56 px right of its place with a pivot at x=28. AnimationSet(false) lets each part
        // keep its own interpolator.
        AlphaAnimation alphaAnim1 = new AlphaAnimation(0, 1);
        alphaAnim1.setDuration(500);
        TranslateAnimation transAnim1 = new TranslateAnimation(iRouteResultWidth, 0, 0, 0);
        transAnim1.setDuration(500);
        RotateAnimation roteAnim1 = new RotateAnimation(180, 0, iRouteResultWidth / 2, iRouteResultHeight / 2);
        roteAnim1.setDuration(500);
        animIn = new AnimationSet(false);
        animIn.addAnimation(alphaAnim1);
        animIn.addAnimation(roteAnim1);
        animIn.addAnimation(transAnim1);

        // animOut reverses animIn: fade to 0, rotate to 180 degrees, and slide one button width to
        // the right.
        AlphaAnimation alphaAnim2 = new AlphaAnimation(1, 0);
        alphaAnim2.setDuration(500);
        TranslateAnimation transAnim2 = new TranslateAnimation(0, iRouteResultWidth, 0, 0);
        transAnim2.setDuration(500);
        RotateAnimation roteAnim2 = new RotateAnimation(0, 180, iRouteResultWidth / 2, iRouteResultHeight / 2);
        roteAnim2.setDuration(500);
        animOut = new AnimationSet(false);
        animOut.addAnimation(alphaAnim2);
        animOut.addAnimation(roteAnim2);
        animOut.addAnimation(transAnim2);

        // A dimension of 0 means no fixed panel width, so the full display width is used instead.
        int iLayoutRouteWidth = getResources().getDimensionPixelSize(R.dimen.route_search_width);
        if (iLayoutRouteWidth == 0) {
            Display display = aParent.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            iLayoutRouteWidth = point.x;
        }

        Log.d(TAG, String.format("initViews iLayoutRouteWidth=%d", iLayoutRouteWidth));

        // Slides the view left by the full panel width; fillAfter keeps it at the end position
        // after the 500 ms run.
        TranslateAnimation transAnim4 = new TranslateAnimation(0, -iLayoutRouteWidth, 0, 0);
        transAnim4.setFillAfter(true);
        transAnim4.setFillEnabled(true);
        transAnim4.setDuration(500);
        animSwipe = new AnimationSet(false);
        animSwipe.addAnimation(transAnim4);

        // refresh route search fragment
        mResumeRouteSearchFragmentListener.resumeRouteSearchFragment();

        btRouteTime = root.findViewById(R.id.route_time_bt);
        btRouteTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                Log.d(TAG, String.format("btRouteTime onClick"));

                String sTag = getResources().getString(R.string.fr_route_time_tag);
                RouteTimeFragment ftRouteTime = new RouteTimeFragment();
                // Opens the time picker as a dialog under a tag read from resources, so the dialog
                // can be found again by that tag.
                ftRouteTime.show(getFragmentManager(), sTag);
            }
        });

        btRouteOption = root.findViewById(R.id.route_option_bt);
        btRouteOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                Log.d(TAG, String.format("btRouteOption onClick"));

                String sTag = getResources().getString(R.string.fr_route_option_tag);
                RouteOptionFragment ftRouteOption = new RouteOptionFragment();
                ftRouteOption.show(getFragmentManager(), sTag);
            }
        });

        // Labels are set once here from stored preferences; after the dialogs change those
        // preferences, these methods must be called again to update the labels.
        displayRouteTime();
        displayRouteOption();
    }

    /**
     * The button is visible only when at least two routes exist, and it animates only when its
     * visibility actually changes. Going from one route to two plays animIn, shows the button and
     * enables it. Going back to one plays animOut and sets INVISIBLE, so the button keeps its
     * layout space. Hiding does not disable the button.
     */
    public void toggleDisplayRouteResultButton() {

        int iRouteCount = routes.size();

        Log.d(TAG, String.format("toggleDisplayRouteResultButton iRouteCount=%d", iRouteCount));

        boolean bVisible = false;

        // display route result button
        if (iRouteCount >= 2) {
            bVisible = true;
        } else {
            bVisible = false;
        }

        Log.d(TAG, String.format("toggleDisplayRouteResultButton bVisible=%s", bVisible ? "Y" : "N"));

        // Null before initViews has run, for example when called before the view exists.
        if (fabRouteResult != null) {
            if (bVisible) {
                if (fabRouteResult.getVisibility() != View.VISIBLE) {
                    fabRouteResult.startAnimation(animIn);
                    fabRouteResult.setVisibility(View.VISIBLE);

                    toggleEnabledRouteResultButton(true);
                }
            } else {
                if (fabRouteResult.getVisibility() == View.VISIBLE) {
                    fabRouteResult.startAnimation(animOut);
                    fabRouteResult.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            Log.d(TAG, String.format("toggleDisplayRouteResultButton fabRouteResult has gone"));
        }
    }

    /**
     * Null-safe, so callers may use it before the view has been created.
     */
    public void toggleEnabledRouteResultButton(boolean bEnabled) {

        Log.d(TAG, String.format("toggleEnabledRouteResultButton bEnabled=%s", bEnabled ? "Y" : "N"));

        if (fabRouteResult != null) {
            fabRouteResult.setEnabled(bEnabled);
        }
    }

    /**
     * Sets the current-location button to full opacity when no current-location entry is in
     * routes, and to 0.3 opacity when one is. An entry counts if its code equals "current" or
     * matches the coordinate pattern below. Only the alpha changes; the button stays clickable.
     */
    public void toggleDisplayRouteCurrentButton() {

        int iRouteCount = routes.size();

        Log.d(TAG, String.format("toggleDisplayRouteCurrentButton iRouteCount=%d", iRouteCount));

        // true while no current location is in the route list
        boolean bRouteCurrent = true;

        // Matches codes made only of digits and dots on each side of one comma, such as
        // "35.68,139.76".
        Pattern reCurrent = Pattern.compile("^[.0-9]+,[.0-9]+$");

        // find current location
        for (int i = 0; i < iRouteCount; i++) {
            if (routes.get(i).sRouteCd.equals("current")
                    || reCurrent.matcher(routes.get(i).sRouteCd).find()) {
                // exist current location
                bRouteCurrent = false;
                break;
            }
        }

        Log.d(TAG, String.format("toggleDisplayRouteCurrentButton bRouteCurrent=%s", bRouteCurrent ? "Y" : "N"));

        if (ibRouteCurrent != null) {
            if (bRouteCurrent) {
                ibRouteCurrent.setAlpha(1f);
            } else {
                ibRouteCurrent.setAlpha(0.3f);
            }
        }
    }

    /**
     * Called with an adapter position. Entries whose code contains "current" open the result
     * fragment; any other code is passed on as a station code to load station info.
     */
    public void onClickRoute(int iPos) {

        Log.d(TAG, String.format("onClickRoute position=%d", iPos));

        int iRouteCount = routes.size();

        Log.d(TAG, String.format("onClickRoute iRouteCount=%d", iRouteCount));

        // Only positions within the route list are handled;
        // other taps are ignored.
        if (iPos < iRouteCount) {
            String sStationCdSel = routes.get(iPos).sRouteCd;

            Log.d(TAG, String.format("onClickRoute sStationCd=%s", sStationCdSel));

            // Uses a contains test, unlike the exact match with equals in
            // toggleDisplayRouteCurrentButton.
            if (sStationCdSel.indexOf("current") >= 0) {
                mOpenRouteResultFragmentListener.openRouteResultFragment();
            } else {
                mLoadStationInfoListener.loadStationInfoByStation(sStationCdSel, "stationInfoByRouteStation");
            }
        }
    }

    /**
     * Builds the time button label from ROUTE_TYPE, ROUTE_DATE and ROUTE_TIME in the default
     * SharedPreferences. ROUTE_TYPE defaults to departure, and the date and time default to empty.
     * The stored date and time are joined and parsed with the yyyyMMddHHmm pattern, so an 8-digit
     * date and a 4-digit time are expected.
     */
    public void displayRouteTime() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(aParent);
        String sRouteType = preferences.getString("ROUTE_TYPE", "departure");
        String sRouteDate = preferences.getString("ROUTE_DATE", "");
        String sRouteTime = preferences.getString("ROUTE_TIME", "");

        Log.d(TAG, String.format("displayRouteTime load preferences ROUTE_TYPE=%s ROUTE_DATE=%s ROUTE_TIME=%s"
                , sRouteType, sRouteDate, sRouteTime));

        int iFlag;
        // Departure and arrival show date, weekday and time. Any other type forces the time to
        // 0000 and drops the time from the format, so first and last train labels show only date
        // and weekday.
        if (sRouteType.equals("departure") || sRouteType.equals("arrival")) {
            iFlag = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_TIME;
        } else {
            sRouteTime = "0000";
            iFlag = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        Date datRouteDateTime = new Date();
        try {
            // If parsing fails, for example because the date is empty, datRouteDateTime keeps the
            // current time set on the line above.
            datRouteDateTime = sdf.parse(sRouteDate + sRouteTime);
        } catch (ParseException e) {
        }
        long lRouteDateTime = datRouteDateTime.getTime();
        String sRouteDateTimeStr = DateUtils.formatDateTime(this.aParent, lRouteDateTime, iFlag);

        String str = "";
        // A departure with an empty date or time shows the "now" text instead of a date. Arrival
        // and first or last train always append the formatted date, even when it fell back to the
        // current time. An unknown type leaves the label empty.
        if (sRouteType.equals("departure")) {
            if (sRouteDate.length() == 0 || sRouteTime.length() == 0) {
                str += getResources().getString(R.string.route_time_now);
            } else {
                str += getResources().getString(R.string.route_time_dep);
                str += " " + sRouteDateTimeStr;
            }
        } else if (sRouteType.equals("arrival")) {
            str += getResources().getString(R.string.route_time_arv);
            str += " " + sRouteDateTimeStr;
        } else if (sRouteType.equals("firstTrain")) {
            str += getResources().getString(R.string.route_time_first);
            str += " " + sRouteDateTimeStr;
        } else if (sRouteType.equals("lastTrain")) {
            str += getResources().getString(R.string.route_time_last);
            str += " " + sRouteDateTimeStr;
        }

        Log.d(TAG, String.format("displayRouteTime sRouteDateTimeStr=%s str=%s", sRouteDateTimeStr, str));

        if (btRouteTime != null) {
            btRouteTime.setText(str);
        }
    }

    /**
     * Shows a check icon on the option button when the sort stored for the active service differs
     * from that service's default, or when any option string is stored. For example, with Ekispert
     * active, a ROUTE_SORT_EKISPERT value of time and an empty ROUTE_OPTION_EKISPERT show no icon.
     */
    public void displayRouteOption() {

        String sDefValueSort = "";
        String sRouteService = "";
        // The service decides both the preference key suffix and the default sort: GPLACES with
        // best, or EKISPERT with time.
        if (!common.getCountryFunction("ex_service_ekispert")) {
            // google
            sDefValueSort = "best";
            sRouteService = "GPLACES";
        } else {
            // ekispert
            sDefValueSort = "time";
            sRouteService = "EKISPERT";
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(aParent);
        String sRouteSort = preferences.getString("ROUTE_SORT_" + sRouteService, sDefValueSort);
        String sRouteOption = preferences.getString("ROUTE_OPTION_" + sRouteService, "");

        Log.d(TAG, String.format("displayRouteOption load preferences ROUTE_SORT_EKISPERT=%s ROUTE_OPTION_EKISPERT=%s"
                , sRouteSort, sRouteOption));

        if (btRouteOption != null) {
            // Passing 0 for every side removes any drawable left over from an earlier call.
            if (sRouteSort.equals(sDefValueSort) && sRouteOption.length() <= 0) {
                btRouteOption.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                btRouteOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_white_24dp, 0, 0, 0);
            }
        }
    }
}
