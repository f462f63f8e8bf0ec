/*
 * Shows a list of tweets found by a search built from station names, inside a host activity that
 * must be a MainActivity implementing the three listener interfaces declared at the bottom.
 * loadStationName asks the host to load station names when the user is logged in. setTwitterQuery
 * takes a station list, builds and stores twitterQuery from it and calls dispTimeline.
 * dispTimeline starts a search, toggles the host's loading dialog and attaches a list adapter only
 * when the request succeeds. A failed name load is shown by loadStationNameFailure as a retry view
 * whose button calls loadStationName again.
 */
package jp.jalvedor.android.twitter;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

/**
 * Registered in initViews as the refresh listener of both swipe layouts; setRetainInstance in
 * onCreate keeps this object across rotation, so twitterQuery outlives the recreated views.
 */
public class TwitterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	static final String TAG = "TwitterFragment";

	/**
	 * Set by casting the context in onAttach; used as the context of the tweet adapter and the ad
	 * helper.
	 */
	public MainActivity aParent;

	/**
	 * Inflated in onCreateView; initViews looks up every child view through it, so initViews must
	 * not run before onCreateView.
	 */
	private View root;

	/**
	 * Hidden by onRefresh and shown again only by a successful load; also the parent to which
	 * loadStationNameFailure adds the retry view and from which loadStationName removes it.
	 */
	private LinearLayout llTwitterOuter;
	private ListView lvTwitter;
	/**
	 * Becomes the list's empty view only after a successful load; onRefresh detaches it so the
	 * empty message does not appear while reloading.
	 */
	private TextView tvTwitterEmpty;
	private TextView tvTwitterLoginInfo;
	/**
	 * Assigned only inside loadStationNameFailure, so these stay null until a station-name load
	 * has failed once.
	 */
	public TextView tvMesNotFound;
	public Button btNotFoundRetry;
	/**
	 * Both layouts call onRefresh; dispTimeline clears the spinner of whichever one is refreshing.
	 */
	public SwipeRefreshLayout srlSwipeRefreshList;
	public SwipeRefreshLayout srlSwipeRefreshEmpty;

	/**
	 * While this is still the initial empty value, dispTimeline loads nothing and onResume does
	 * not call it.
	 */
	public String twitterQuery = "";

    // component
    private GetTwitterLoginListener mGetTwitterLoginListener;
    /**
     * Host callbacks, each assigned in onAttach from the context; onAttach throws if the host
     * lacks any of them.
     */
    private LoadStaionNameByStationLister mLoadStaionNameByStationLister;
    private ToggleDisplayLoadingDialogLister mToggleDisplayLoadingDialogLister;
    /**
     * Created in onAttach; turns the station list into the query text and supplies the language
     * codes logged by dispTimeline.
     */
    private CommonSurface common;
	private CommonAd commonAd;

	/**
	 * The cast to MainActivity runs before the interface checks, so a host of another type fails
	 * there with ClassCastException; a MainActivity missing any one listener interface fails at
	 * the matching check.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Log.d(TAG, "onAttach");

		// get parent activity instance
		aParent = (MainActivity)context;

		common = new CommonSurface(context);

        // get listener instance
        // Twitter login
        if (context instanceof GetTwitterLoginListener) {
            mGetTwitterLoginListener = (GetTwitterLoginListener) context;

        } else {
            throw new ClassCastException("context が GetTwitterLoginListener を実装していません.");
        }

        // load station name
        if (context instanceof LoadStaionNameByStationLister) {
            mLoadStaionNameByStationLister = (LoadStaionNameByStationLister) context;

        } else {
            throw new ClassCastException("context が LoadStaionNameByStationLister を実装していません.");
        }

        // display loading dialog
        if (context instanceof ToggleDisplayLoadingDialogLister) {
            mToggleDisplayLoadingDialogLister = (ToggleDisplayLoadingDialogLister) context;

        } else {
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
        }
	}

	/**
	 * Retaining the instance keeps fields such as twitterQuery across configuration changes, while
	 * the views are still rebuilt through onCreateView and onViewCreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");

		// 画面回転時もインスタンスを保持する
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "onActivityCreated");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView");

    	// attachToRoot is false because the fragment manager adds the returned view to container
    	// itself.
    	root = inflater.inflate(R.layout.fr_twitter, container, false);

		return root;
	}

	/**
	 * Views can be looked up here because onCreateView has already set root.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Log.d(TAG, "onViewCreated");

		super.onViewCreated(view, savedInstanceState);

		// initialize view
		initViews();
	}
	
	/**
	 * Reloads the timeline on each resume when the arguments carry a "dataset" key and
	 * twitterQuery differs from its initial empty value; a first resume before setTwitterQuery
	 * loads nothing.
	 */
	@Override
	public void onResume() {

		Log.d(TAG, "onResume");

		// 引数が取得できている場合
		if (getArguments() != null) {
			if (getArguments().containsKey("dataset")
					&& twitterQuery != "") {
				dispTimeline();
			}
		}

		super.onResume();
	}

	/**
	 * Sends one screen-view hit per start, only when the func_ga boolean resource is true; the
	 * screen name is this class's simple name, TwitterFragment.
	 */
	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG, "onStart");

		// GoogleAnalytics にスクリーンビューを送信
		if (getResources().getBoolean(R.bool.func_ga) == true) {
			// The tracker comes from the App instance for the property id held in the
			// ga_property_id string resource.
			Tracker tracker = ((App) getActivity().getApplication()).getTracker(
					App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
			// Turn on remarketing, get Advertising ID.
			tracker.enableAdvertisingIdCollection(true);

			tracker.setScreenName(this.getClass().getSimpleName());

			tracker.send(new HitBuilders.AppViewBuilder().build());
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

		// Ensure your superclass's outState
		super.onSaveInstanceState(outState);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called by either swipe layout. Only a successful load makes the outer layout visible again,
	 * so after a failed request or with an empty twitterQuery it stays hidden.
	 */
	@Override
    public void onRefresh() {
	    // Refresh items
		Log.d(TAG, "onRefresh");

    		lvTwitter.setEmptyView(null);
    		
	        llTwitterOuter.setVisibility(View.INVISIBLE);
	    	dispTimeline();
	}
	
	/**
	 * Looks up the list, empty text and swipe layouts from root, registers this fragment with both
	 * layouts and starts the ad helper.
	 */
	private void initViews() {

		Log.d(TAG, String.format("initViews"));

		llTwitterOuter = (LinearLayout)root.findViewById(R.id.twitter_outer);

		// リストビュー
		lvTwitter = (ListView) root.findViewById(R.id.twitter_list);
		tvTwitterEmpty = (TextView)root.findViewById(R.id.twitter_list_empty);

		srlSwipeRefreshList = (SwipeRefreshLayout)root.findViewById(R.id.swipe_refresh_list);
		srlSwipeRefreshList.setOnRefreshListener(this);
		srlSwipeRefreshEmpty = (SwipeRefreshLayout)root.findViewById(R.id.swipe_refresh_empty);
		srlSwipeRefreshEmpty.setOnRefreshListener(this);

		commonAd = new CommonAd(aParent, root);
		CommonAd.initAd("main");

	}

	/**
	 * Removes any retry view from an earlier failure so repeated failures do not stack, then, only
	 * if the host reports a login, asks the host to load names for the "station_cd" argument under
	 * the dataset tag "twitterStationNameByStation".
	 */
	public void loadStationName() {
		Log.d(TAG, String.format("loadStationName"));

		// 再取得の場合、いったん loadStationNameFailure を消す
		try {
			View vNotFound = llTwitterOuter.findViewById(R.id.not_found_retry);
			if (vNotFound != null) {
				llTwitterOuter.removeView(vNotFound);
			}

		} catch(Exception e) {
			// 処理なし
		}

		if (mGetTwitterLoginListener.getTwitterLogin() == true) {
			String stationCd = getArguments().getString("station_cd");
			mLoadStaionNameByStationLister.loadStationNameByStation(stationCd, "twitterStationNameByStation");
		}
	}

	/**
	 * Adds the not_found_retry layout to the outer layout and wires its retry button to
	 * loadStationName; dataset is only logged. Any exception, such as having no attached activity,
	 * is logged and the view is not shown.
	 */
	public void loadStationNameFailure(String dataset) {
		Log.d(TAG, String.format("loadStationNameFailure dataset=%s", dataset));

		try {
			View vNotFound = getActivity().getLayoutInflater().inflate(R.layout.not_found_retry, null);
			llTwitterOuter.addView(vNotFound);

			tvMesNotFound = (TextView)llTwitterOuter.findViewById(R.id.mes_failure);

	        btNotFoundRetry = (Button)llTwitterOuter.findViewById(R.id.bt_failure_retry);
	        btNotFoundRetry.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	loadStationName();
	            }
	        });

		} catch (Exception e) {
			Log.d(TAG, String.format("loadStationNameFailure cannot display not_found retry"));

		}
	}
	
	/**
	 * Stores the query before loading, so later onResume calls can rerun the same search.
	 */
	public void setTwitterQuery(ArrayList<HashMap<String, String>> myStationList, String dataset) {
		Log.d(TAG, String.format("setTwitterQuery dataset=%s", dataset));

		// STATION_CD から駅名を抽出する
		twitterQuery = common.getStationNameQuery(myStationList, dataset);

		Log.d(TAG, String.format("setTwitterQuery twitterQuery=%s", twitterQuery));

		dispTimeline();

	}

	/**
	 * Starts one search request per call and builds a fresh adapter each time; the old adapter
	 * stays on the list until the new request succeeds. The swipe spinners below are stopped right
	 * after the request is issued, not when it completes.
	 */
	private void dispTimeline() {

		Log.d(TAG, String.format("dispTimeline twitterQuery=%s", twitterQuery));

        // Twitter タイムライン処理開始
			if (twitterQuery != "") {

				// ローディング開始
				mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);

				// Takes the first two characters of each language code, so a code shorter than two
				// characters throws StringIndexOutOfBoundsException.
				Log.d(TAG, String.format("dispTimeline current_lang_cd=%s mother_lang_cd=%s",
						CommonSurface.getLanguageCodeFromLocale().substring(0, 2),
						common.getCountryMotherLanguage().substring(0, 2)));

				// "I'm at ..." を含むつぶやきを除外する
				String sQuery = twitterQuery + " -\"" + "I'm at " + "\"";

				Log.d(TAG, String.format("dispTimeline sQuery=%s", sQuery));

				// ツイッターの取得処理
				final SearchTimeline timeline = new SearchTimeline.Builder().query(sQuery).build();

				// ツイッターのリストへの表示処理
				final TweetTimelineListAdapter adapter = new TweetTimelineListAdapter.Builder(aParent)
				        .setTimeline(timeline)
				        .build();

				// Success uses no data from the result; it only attaches the adapter, sets the
				// empty view and shows the layout. Failure just closes the loading dialog, leaving
				// list and layout as they were.
				Callback<TimelineResult<Tweet>> callback = new Callback<TimelineResult<Tweet>>() {
				    @Override
				    public void success(Result<TimelineResult<Tweet>> result) {
				    	Log.d(TAG, "dispTimeline success");

						// ローディング終了
						mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

				    	lvTwitter.setAdapter(adapter);
				    	lvTwitter.setEmptyView(tvTwitterEmpty);

				        llTwitterOuter.setVisibility(View.VISIBLE);

				    }

				    @Override
				    public void failure(TwitterException exception) {
				    	Log.d(TAG, "dispTimeline Failure");

						// ローディング終了
						mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);

				    }

				};

				adapter.registerDataSetObserver(new DataSetObserver() {
				    @Override
				    public void onChanged() {
				        Log.d(TAG, String.format("dispTimeline onChanged count=%d",
				        		adapter.getCount()));
				    }

				    @Override
				    public void onInvalidated() {
				        Log.d(TAG, String.format("dispTimeline onInvalidated"));
				    }
				});

				// A null argument requests results without a starting tweet id.
				timeline.next(null, callback);

			}
			
			// Runs whether or not a request was started, so a refresh with an empty query still
			// ends its spinner.
			if (srlSwipeRefreshList.isRefreshing() == true) {
				srlSwipeRefreshList.setRefreshing(false);
			}

			if (srlSwipeRefreshEmpty.isRefreshing() == true) {
				srlSwipeRefreshEmpty.setRefreshing(false);
			}
	}

	/**
	 * Reports whether the user is logged in; loadStationName does nothing when it returns false.
	 */
	public interface GetTwitterLoginListener {
		boolean getTwitterLogin();
	}

	/**
	 * Dataset tags the request; this fragment passes "twitterStationNameByStation".
	 */
	public interface LoadStaionNameByStationLister {
		void loadStationNameByStation(String stationCd, String dataset);
	}

	/**
	 * true shows and false hides the host's loading dialog; dispTimeline pairs each true with one
	 * false from its callback.
	 */
	public interface ToggleDisplayLoadingDialogLister {
		void toggleDisplayLoadingDialog(boolean isDisplay);
	}

}
