/*
 * Lists topic articles from an RSS feed and opens the tapped article in ArticleFragment. onAttach
 * requires the host activity to implement the title, loading and toast listeners. onCreateView
 * sets the toolbar title and calls loadArticleList. That method builds the feed URL from the
 * current country and language, fetches and parses the feed on a new thread, and posts the result
 * to the main thread. setArticleList hides the loading dialog and then shows either the list or a
 * failure toast. items keeps the parsed order, so a tapped row position indexes the same item.
 */
package jp.jalvedor.android.menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.jalvedor.android.common.CommonListAdapter;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.http.RssItem;
import jp.jalvedor.android.http.RssParse;
import jp.jalvedor.android.railwaymap.R;

/**
 * Railmap
 * トピックス一覧
 * <p>
 * Reads the topics feed (web_api_url + "topics.rss" for the current country and language) and
 * lists its items; a tap opens the article in ArticleFragment.
 */
public class ArticleListFragment extends Fragment implements AdapterView.OnItemClickListener {
	static final String TAG = "ArticleListFragment";

	public interface SetToolBarTitleListener {
		void setToolBarTitle(String title, String tag);
	}
	/**
	 * The host provides all three listeners; onAttach rejects a host that is missing any of them.
	 */
	private SetToolBarTitleListener mSetToolBarTitleListener;
	public interface ToggleDisplayLoadingDialogLister {
		void toggleDisplayLoadingDialog(boolean bDisplay);
	}
	private ToggleDisplayLoadingDialogLister mToggleDisplayLoadingDialogLister;
	public interface ToastListener {
		void toast(String mes);
	}
	private ToastListener mToastListener;

	private CommonSurface common;
	private View root;
	private ListView lvArticle;
	private CommonListAdapter adpArticle;
	/**
	 * Starts empty, so a tap before loading finishes cannot reach an item.
	 */
	private List<RssItem> items = new ArrayList<>();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d(TAG, "onAttach");
		// A new helper is created on each attach; it provides the country info, the localized
		// strings and the URL encoding.
		common = new CommonSurface(context);
		try {
			mSetToolBarTitleListener = (SetToolBarTitleListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
		}
		try {
			mToggleDisplayLoadingDialogLister = (ToggleDisplayLoadingDialogLister) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
		}
		try {
			mToastListener = (ToastListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("context が ToastListener を実装していません.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		root = inflater.inflate(R.layout.fr_article_list, container, false);
		lvArticle = (ListView) root.findViewById(R.id.article_list);
		lvArticle.setOnItemClickListener(this);
		mSetToolBarTitleListener.setToolBarTitle(common.getStringByKey("topics"), getResources().getString(R.string.fr_article_list_tag));
		// Runs each time the view is created, including when the fragment comes back from the back
		// stack, so the feed is fetched again.
		loadArticleList();
		return root;
	}

	/**
	 * フィード読み込み (別スレッド)、結果はメインスレッドで表示
	 */
	public void loadArticleList() {
		HashMap<String, String> country = common.getCurrentCountryInfo();
		// Falls back to the default language code when no "lang" preference is saved.
		String lc = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("lang", getResources().getString(R.string.def_lang_cd));
		// With no country info, cc is empty. For example, country_cd "JP" and lang "ja" give the
		// base URL + "topics.rss?cc=JP&lc=ja". Only lc is URL-encoded.
		final String url = getResources().getString(R.string.web_api_url) + "topics.rss?cc=" + (country != null ? country.get("country_cd") : "")
				+ "&lc=" + CommonSurface.urlEncode(lc);
		Log.d(TAG, String.format("loadArticleList url=%s", url));

		// The loading dialog is hidden again in setArticleList on every path, before any other
		// check.
		mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(true);
		// Taken before the thread starts and passed to RssParse, which needs a context.
		final Context context = getActivity().getApplicationContext();
		// setArticleList touches views, so the result is posted back to the main thread.
		final Handler hdRss = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<RssItem> list = null;
				try {
					// Any failure in fetching or parsing leaves list null, which setArticleList
					// reports with a failure toast.
					InputStream is = RssParse.getRss(context, url);
					list = RssParse.parse(is);
					is.close();
				} catch (Exception e) {
					Log.d(TAG, "loadArticleList failed " + e.getMessage());
				}
				// The anonymous Runnable can capture only a final variable, so the result is
				// copied here.
				final List<RssItem> result = list;
				hdRss.post(new Runnable() {
					@Override
					public void run() {
						setArticleList(result);
					}
				});
			}
		}).start();
	}

	private void setArticleList(List<RssItem> list) {
		mToggleDisplayLoadingDialogLister.toggleDisplayLoadingDialog(false);
		// After the fragment is detached, getResources would throw, so a late result is dropped
		// once the dialog is hidden.
		if (!isAdded()) {
			return;
		}
		if (list == null) {
			mToastListener.toast(getResources().getString(R.string.mes_load_list_failure));
			return;
		}
		Log.d(TAG, String.format("setArticleList items=%d", list.size()));
		// Replacing items together with the adapter keeps each row position pointing at its
		// RssItem.
		items = list;
		adpArticle = new CommonListAdapter(getActivity());
		for (RssItem item : list) {
			HashMap<String, String> map = new HashMap<>();
			// CommonListAdapter reads these keys; a missing title, date or thumbnail becomes an
			// empty string, never null.
			map.put("type", "article");
			map.put("label", item.getTitle() != null ? item.getTitle() : "");
			map.put("summary", item.getPubDateStr() != null ? item.getPubDateStr() : "");
			map.put("thumbnail", item.getThumbnail() != null ? item.getThumbnail() : "");
			map.put("class", "");
			adpArticle.addItem(map);
		}
		lvArticle.setAdapter(adpArticle);
	}

	/**
	 * 記事を開く
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes items, which holds the rows in the same order the adapter shows
		// them.
		RssItem item = items.get(position);
		Log.d(TAG, String.format("onItemClick position=%d link=%s", position, item.getLink()));

		Bundle args = new Bundle();
		args.putString("url", item.getLink());
		args.putString("stationCd", item.getStationCd());
		args.putString("pubDate", item.getPubDateStr());
		ArticleFragment fr = new ArticleFragment();
		fr.setArguments(args);

		String tag = getResources().getString(R.string.fr_article_tag);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// Back pops this transaction and returns to the list, which then reloads through
		// onCreateView.
		ft.addToBackStack(tag);
		Slide slideLeft = new Slide();
		slideLeft.setSlideEdge(Gravity.LEFT);
		Slide slideRight = new Slide();
		slideRight.setSlideEdge(Gravity.RIGHT);
		// The article enters from the right edge and, when popped, returns toward the right edge;
		// when covered or revealed it moves along the left edge. Only the new fragment's
		// transitions are set here.
		fr.setEnterTransition(slideRight);
		fr.setExitTransition(slideLeft);
		fr.setReturnTransition(slideRight);
		fr.setReenterTransition(slideLeft);
		// The article replaces whatever is in cl_main_layout and is tagged so it can be found by
		// that tag later.
		ft.replace(R.id.cl_main_layout, fr, tag);
		ft.commit();
	}
}
