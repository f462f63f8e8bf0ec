/*
 * Shows one station's photos as a thumbnail grid and opens a pager fragment when a cell is tapped.
 * The host activity must implement both listener interfaces, and it does the fetching.
 * loadPhotoInfo passes it the "station_cd" argument and the dataset name, and the public methods
 * setPhotoGridInfo and loadPhotoInfoFailure take the outcome. photoInfo holds the rows, and
 * because the instance is retained it outlives recreation. So onResume redraws the grid or the
 * not-found view from it and fetches only while it is still null. ImageAdapter builds each cell's
 * image URL from its row and the screen size, then loads it through Universal Image Loader with a
 * progress bar.
 */
package jp.jalvedor.android.photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

import jp.jalvedor.android.ad.CommonAd;
import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class PhotoGridFragment extends Fragment {
	// tag
	static final String TAG = "PhotoGridFragment";

	protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
	protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
	private CommonAd commonAd;

	public CommonSurface common;
	public View root;
	public MainActivity aParent;
	public Button btFailureRetry;
	public TextView tvMesFailure;
	/**
	 * Null means no list has arrived yet, while an empty list means no photos were found. Each map
	 * must hold "ex_photo_cd" and "ex_service", which go into the image URL.
	 */
	public ArrayList<HashMap<String, String>> photoInfo = null;

	private FrameLayout flPhotoGridOuter;
	/**
	 * Built once in onCreate and shared by every cell load. RGB_565 uses 2 bytes per pixel against
	 * 4 for ARGB_8888.
	 */
	DisplayImageOptions options;

	protected AbsListView listView; // GridView のスーパータイプ
	/**
	 * Passed to PauseOnScrollListener, so images keep loading while the grid is dragged and pause
	 * during a fling.
	 */
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;

	// 依存関係にあるActivityが実装すべきリスナーのインターフェース
	// 端末の写真情報を読み込むリスナー
	public interface LoadExPhotoInfoByStationListener {
		public void loadExPhotoInfoByStation(String sStationCd, String sDataset);
	}

	// 依存関係にあるActivityの参照を保持
	private LoadExPhotoInfoByStationListener mLoadExPhotoInfoByStationListener;

	// 依存関係にあるActivityが実装すべきリスナーのインターフェース
	// 写真専用の PagerFragment を開くリスナー
	public interface OpenPhotoPagerFragmentListener {
		public void openPhotoPagerFragment(Bundle bundle);
	}

	// 依存関係にあるActivityの参照を保持
	private OpenPhotoPagerFragmentListener mOpenPhotoPagerFragmentListener;

	// fragment に引数を渡すときは、必ずこれを使用すること
	public PhotoGridFragment(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fragment 再生成のときに再利用
		setRetainInstance(true);

		// 写真ロード時の設定
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_photo_stub) // ローディング中画像
			.showImageForEmptyUri(R.drawable.ic_photo_empty) // uri空の時画像
			.showImageOnFail(R.drawable.ic_photo_error) // エラー時画像
			.cacheInMemory(true) // メモリにキャッシュするか？
			.cacheOnDisk(true) // ディスクに保存するか？
			.considerExifParams(true) // EXIF をもとに回転する
			.bitmapConfig(Bitmap.Config.RGB_565) // アルファ値が必要ないので軽く
			.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, String.format("onCreateView"));

		// 画面作成 対応するレイアウトファイルを選択
		root = inflater.inflate(R.layout.fr_photo_grid, container, false);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		// 画面の設定を行う
		initViews();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// 親のインスタンス保持
		aParent = (MainActivity) context;

		common = new CommonSurface(context);

		// 依存関係にあるActivityがリスナーインターフェース実装しているかチェック
		try {
			mLoadExPhotoInfoByStationListener = (LoadExPhotoInfoByStationListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("context が LoadExPhotoInfoByStationListener を実装していません.");
		}

		// 依存関係にあるActivityがリスナーインターフェース実装しているかチェック
		try {
			mOpenPhotoPagerFragmentListener = (OpenPhotoPagerFragmentListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException("context が OpenPhotoPagerFragmentListener を実装していません.");
		}
	}

	@Override
	public void onResume() {

		// Chooses among three cases by photoInfo. The list is read again on every resume, not only
		// after recreation.
		Log.d(TAG, String.format("onResume"));

		// 画面再生成時、リソースが空の場合は作成する
		if(photoInfo != null) {
			// グリッドに項目があればグリッド表示
			if(photoInfo.size() > 0) {
				// グリッド表示
				initPhotoGrid();
			} else {
				// 項目がない場合は写真が見つかりませんでしたを表示
				View layout = getActivity().getLayoutInflater().inflate(R.layout.photo_not_found, null);
				flPhotoGridOuter.addView(layout);
			}
		} else {
			// Still null, so the host is asked again. The grid appears only when setPhotoGridInfo
			// supplies the list.
			loadPhotoInfo();
		}

		super.onResume();
	}

	@Override
	public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

		if(getResources().getBoolean(R.bool.func_ga) == true) {
            Tracker tracker = ((App)getActivity().getApplication()).getTracker(App.TrackerName.APP_TRACKER, getResources().getString(R.string.ga_property_id));
            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(this.getClass().getSimpleName());
            // Send a screen view.
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

	@Override
	public void onPause() {
		Log.d(TAG, String.format("onPause"));
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, String.format("onDestroy"));
		// Drops the adapter. As a non-static inner class, the adapter keeps a reference to this
		// fragment.
		if (listView != null) {
			// グリッドアダプタを消す
			((GridView)listView).setAdapter(null);
		}
	}

	private void initViews() {
		Log.d(TAG, String.format("initViews"));

		// 部品取得
		flPhotoGridOuter = (FrameLayout) root.findViewById(R.id.photo_grid_outer);
		listView = (GridView) root.findViewById(R.id.grid);

		// listview 設定
		((GridView)listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// selectionPosition は アダプタの選択項目のインデックス
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int selectionPosition, long id) {

				// 選択したグリッドのpositionを保持 PagerFragmentへの移行の際に利用
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
				// The tapped index is stored in the default preferences under "photo_position".
				// The arguments passed on are this fragment's own, so the position does not travel
				// in that bundle.
				sharedPrefEditor.putInt("photo_position", selectionPosition);
				sharedPrefEditor.apply();
				Log.d(TAG, String.format("onItemClick save preferences photo_position=%d", selectionPosition));

				// photo pager へ遷移
				mOpenPhotoPagerFragmentListener.openPhotoPagerFragment(getArguments());
			}
		});

		// 広告表示
		commonAd = new CommonAd(aParent, root);
		// Ads are set up on each view creation against root, with the key "main".
		commonAd.initAd("main");

	}

	/**
	 * First removes a view with id photo_not_found_retry if one is present. Any exception during
	 * that lookup is ignored.
	 */
	public void loadPhotoInfo() {
		Log.d(TAG, String.format("loadPhotoInfo"));

		try {
			// 表示中のリトライ用レイアウトがあれば消す
			View layout = flPhotoGridOuter.findViewById(R.id.photo_not_found_retry);
			if (layout != null) {
				flPhotoGridOuter.removeView(layout);
			}
		} catch (Exception e) {}

		// get returns Object, so any type is accepted and turned into a string. A missing
		// "station_cd" key throws NullPointerException on toString.
		String sStationCd = getArguments().get("station_cd").toString();

		Log.d(TAG, String.format("loadPhotoInfo station_cd=%s", sStationCd));

		mLoadExPhotoInfoByStationListener.loadExPhotoInfoByStation(sStationCd, "exPhotoGridByStation");
	}

	/**
	 * Inflates the failure layout into the outer frame and wires its button to loadPhotoInfo.
	 * findViewById searches the whole frame and returns the first view with each id. Any
	 * exception, such as getActivity() returning null after detach, is logged and the panel is
	 * skipped.
	 */
	public void loadPhotoInfoFailure(String sDataset) {
		Log.d(TAG, String.format("loadPhotoInfoFailure dataset=%s", sDataset));

		try {
			// 失敗のメッセージにリトライボタンを表示したメッセージレイアウト作成
			View layout = getActivity().getLayoutInflater().inflate(R.layout.photo_failure_retry, null);
			flPhotoGridOuter.addView(layout);

			// 取得部品
			tvMesFailure = (TextView) flPhotoGridOuter.findViewById(R.id.mes_failure);
			btFailureRetry = (Button) flPhotoGridOuter.findViewById(R.id.bt_failure_retry);

			// イベント設定
			// リトライボタン押下
			btFailureRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// リトライ
					loadPhotoInfo();
				}
			});
		} catch (Exception e) {
			// レイアウトを表示できない場合
			Log.d(TAG, String.format("loadPhotoInfoFailure cannot display not_found retry"));
		}
	}

	public void setPhotoGridInfo(ArrayList<HashMap<String, String>> listPhoto, String sDataset) {
		Log.d(TAG, String.format("setPhotoGridInfo dataset=%s", sDataset));
		// Stored before drawing so onResume can rebuild the same state later. A null list throws
		// on size().
		photoInfo = listPhoto;

		if(photoInfo.size() > 0) {
			// グリッド表示
			initPhotoGrid();
		} else {
			// 項目がない場合は写真が見つかりませんでしたを表示
			View layout = getActivity().getLayoutInflater().inflate(R.layout.photo_not_found, null);
			flPhotoGridOuter.addView(layout);
		}
	}

	/**
	 * Clears a visible retry view, then attaches the scroll listener and a new adapter. Each call
	 * replaces the previous adapter.
	 */
	private void initPhotoGrid() {
		Log.d(TAG, String.format("initPhotoGrid"));

		try {
			// 表示中のリトライ用レイアウトがあれば消す
			View layout = flPhotoGridOuter.findViewById(R.id.photo_not_found_retry);
			if (layout != null) {
				flPhotoGridOuter.removeView(layout);
			}
		} catch (Exception e) {
		}

		// photo gridview 設定
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));

		// グリッド表示
		((GridView)listView).setAdapter(new ImageAdapter());

	}

	/**
	 * Kept in each cell's tag. A recycled convertView then reuses its image and progress views
	 * without searching for them again.
	 */
	static class ViewHolder { // これをいれないと一度表示されたものが次のものに移っていく
		ProgressBar progressBar;
		ImageView imageView;
	}

	/**
	 * getCount reads photoInfo live, so the list must stay non-null while the adapter is attached.
	 * getItem returns null and getItemId the position, so cells are identified by position only.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(getActivity());

		ImageAdapter() {
		}

		@Override
		public int getCount() {
			return photoInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 高速化のためビューのインスタンス再利用
			final ViewHolder holder;

			// A null convertView means a new cell is needed. Otherwise the holder is taken from
			// the recycled cell's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_grid_image, parent, false);

				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.image);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 画像サイズ決定
			String sPhotoMaxKey = "maxheight"; // 縦合わせが初期
			int iPhotoMaxValue = 0;

			DisplayMetrics dmWindow = new DisplayMetrics();
			aParent.getWindowManager().getDefaultDisplay().getMetrics(dmWindow);
			// The smaller screen side bounds the image size. For example, 1080x1920 portrait gives
			// maxwidth=1080 and 1920x1080 landscape gives maxheight=1080; equal sides fall to the
			// else branch and give maxheight.
			int fPhotoWidth = dmWindow.widthPixels;
			int fPhotoHeight = dmWindow.heightPixels;

			// 小さい方に合わせる
			if (fPhotoWidth < fPhotoHeight) {
				sPhotoMaxKey = "maxwidth";
				iPhotoMaxValue = fPhotoWidth;
			} else {
				sPhotoMaxKey = "maxheight";
				iPhotoMaxValue = fPhotoHeight;
			}

			Log.d(TAG, String.format("initViews fPhotoWidth=%d fPhotoHeight=%d sPhotoMaxKey=%s iPhotoMaxValue=%d", fPhotoWidth, fPhotoHeight, sPhotoMaxKey, iPhotoMaxValue));

			// Concatenated from the photo_url resource and load_ex_photo.php. The query carries
			// type, pc=ex_photo_cd, exsv=ex_service and then either maxwidth or maxheight, e.g.
			// &maxwidth=1080.
			String sUrl = aParent.getResources().getString(R.string.photo_url)
					+ "load_ex_photo.php"
					+ "?type=" + getResources().getString(R.string.web_api_type)
					+ "&pc=" + photoInfo.get(position).get("ex_photo_cd")
					+ "&exsv=" + photoInfo.get(position).get("ex_service")
					+ "&" + sPhotoMaxKey + "=" + iPhotoMaxValue;

			Log.d(TAG, String.format("instantiateItem sUrl=%s", sUrl));

			// 初期化
			ImageLoader imageLoader = ImageLoader.getInstance();
			// displayImage needs the singleton ImageLoader to be initialised, and here that
			// initialisation runs on every cell bind.
			imageLoader.init(ImageLoaderConfiguration.createDefault(aParent));
			// The holder's progress bar is shown at 0 when loading starts and hidden again on
			// failure or completion. Placeholder images come from options.
			imageLoader.displayImage(sUrl, holder.imageView, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					if(holder != null) {
						holder.progressBar.setProgress(0);
						holder.progressBar.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if(holder != null) {
						holder.progressBar.setVisibility(View.GONE);
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if(holder != null) {
						holder.progressBar.setVisibility(View.GONE);
					}
				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
					if(holder != null) {
						// Converts bytes to a percentage. For example, current 300 of total 1200
						// gives Math.round(25.0f) = 25.
						holder.progressBar.setProgress(Math.round(100.0f * current / total));
					}
				}
			});

			// Returns the new or recycled cell. Its image fills in later through the listener
			// above.
			return convertView;
		}
	}
}
