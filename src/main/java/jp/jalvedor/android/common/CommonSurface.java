/*
 * Shared helper methods for the app's map screens, collected on one class. They build station
 * display names and search queries, and read or write the app's default SharedPreferences. Several
 * preference values are '|'-separated rows, each ending in '#', that later calls parse back with
 * regular expressions: saveCountryList writes "countries_str" for getCurrentCountryInfo,
 * getCountryList and overwriteCountryList, and saveSurfaceList writes "FILES" and "DOWNLOADS" for
 * getSurfaceInfos, getSurfaceName and getSurfaceFileListStr. Other methods check purchase, trial
 * and install periods, request location permissions, format dates, draw QR bitmaps and make
 * weighted random picks. Instance and static methods alike read one static Context that only the
 * constructor sets, so an instance must be created before any method that uses it is called.
 */
package jp.jalvedor.android.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;

import androidx.core.app.ActivityCompat;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.railwaymap.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonSurface {

	final static String TAG = "CommonSurface";
	/**
	 * Shared by every instance and by the static helpers; each constructor call replaces it, so
	 * the most recently built instance decides which Context all methods use. It stays null until
	 * the first construction, and methods that read it fail with a NullPointerException before
	 * then.
	 */
	private static Context context;

	/**
	 * Sets the shared static context rather than a per-instance field, so creating an instance
	 * from any Activity also changes the context seen by earlier instances.
	 */
	public  CommonSurface(Context mContext){
		CommonSurface.context = mContext;
	}

	// 駅ラベルから都道府県名の部分を除いた文字列を取得
	public String getStationUniqueWithoutPrefName(String station_unique, String pref_name) {

		Log.d(TAG, String.format("getStationUniqueWithoutPrefName station_unique=%s pref_name=%s station_delimiter=%s", station_unique, pref_name, context.getResources().getString(R.string.station_delimiter)) );

		// The prefix to strip is the prefecture name followed by the station_delimiter resource.
		// With prefecture P and delimiter D, the label "PDX" becomes "X", because String.replace
		// removes every occurrence of "PD", not just a leading one.
		String pref_name_romazi = pref_name + context.getResources().getString(R.string.station_delimiter);
		if (station_unique.indexOf(pref_name_romazi) >= 0) {
			station_unique = station_unique.replace(pref_name_romazi, "");
		}
		else {
			// This is reached only when the "name plus delimiter" form is absent; a label that is
			// exactly the prefecture name becomes empty, and any other label is kept as it is.
			if ( station_unique.equals(pref_name) ) {
				station_unique = "";
			}
		}

		Log.d(TAG, String.format("getStationUniqueWithoutPrefName station_unique=%s", station_unique) );

		// Trimming removes spaces left around the delimiter after the prefecture part is removed.
		return station_unique.trim();
	}

	// 駅名に駅ラベルを付けた文字列を取得
	public String getStationUniqueName(String station_name, String station_unique, String station_kind) {

		Log.d(TAG, String.format("getStationUniqueName station_name=%s station_unique=%s station_kind=%s", station_name, station_unique, station_kind) );

		// The label is added in parentheses only when it is non-empty. For example, name "A" with
		// label "B" gives "A (B)", and name "A" with an empty label gives just "A".
		String station_unique_name = getStationSimpleName(station_name, station_kind);
		if (station_unique.length() > 0) {
			station_unique_name += " (" + station_unique + ")";
		}

		Log.d(TAG, String.format("getStationUniqueName station_unique_name=%s", station_unique_name) );

		return station_unique_name;
	}

	// 駅名（書式適用前）を取得
	public String getStationSimpleName(String station_name, String station_kind) {

		Log.d(TAG, String.format("getStationSimpleName station_name=%s station_kind=%s", station_name, station_kind) );

		getStringByKey( getStationNameFormatKey(station_kind) );
		String station_simple_name = station_name;

		Log.d(TAG, String.format("getStationSimpleName station_simple_name=%s", station_simple_name) );

		return station_simple_name;
	}

	// 駅線種ごとの文字列フォーマットキーを取得（fm_station_name_線種）
	public String getStationNameFormatKey(String station_kind) {

		// An empty kind or the kind "0" both fall back to the station_kind_default integer
		// resource. For example, kind "3" gives "string/fm_station_name_3". getIdentifier accepts
		// this "type/name" form when the resource type is also passed separately.
		String skey = "string/fm_station_name_" + Integer.toString(context.getResources().getInteger(R.integer.station_kind_default));
		if (station_kind.length() > 0 && !station_kind.equals("0") ) {
			skey = "string/fm_station_name_" + station_kind;
		}

		Log.d(TAG, String.format("getStationNameFormatKey station_kind=%s sKey=%s", station_kind, skey) );

		return skey;
	}


	// 駅名・駅ラベルごとの検索クエリ文字列を取得
	public String getStationNameQuery(ArrayList<HashMap<String, String>> data, String dataset) {

		Log.d(TAG, String.format("getStationNameQuery dataset=%s", dataset) );

		// Two OR-lists are built in one pass: one of formatted station names and one of non-empty
		// station labels. The two are then joined with a space.
		String s_query = "";
		String s_station_unique_query = "";

		for (int i = 0; i < data.size(); i++) {

			// Each row must contain all four keys; calling toString on a missing entry throws a
			// NullPointerException.
			String s_station_kind = data.get(i).get("station_kind").toString();
			String s_lang_cd = data.get(i).get("lang_cd").toString();
			String s_station_name = data.get(i).get("station_name").toString();
			String s_station_unique = data.get(i).get("station_unique").toString();

			// 線種で書式を取得
			String fmt = this.getStringByKey( getStationNameFormatKey(s_station_kind), s_lang_cd );
			String s_station_name_query = String.format(fmt, s_station_name);

			// Terms are joined as "(t1) OR (t2) OR ...". The separator is added only after the
			// first term, so there is never a leading " OR ".
			if (s_query.length() > 0) {
				s_query += " OR ";
			}
			// 括弧で囲んで連結
			s_query += "(" + s_station_name_query + ")";

			if ( s_station_unique.length() > 0 ) {
				if (s_station_unique_query.length() > 0) {
					s_station_unique_query += " OR ";
				}
				// 括弧で囲んで連結
				s_station_unique_query += "(" + s_station_unique + ")";
			}

			Log.d(TAG, String.format("getStationNameQuery (%d) sStationKind=%s sLangCd=%s sStationName=%s sStationUnique=%s", i, s_station_kind, s_lang_cd, s_station_name, s_station_unique) );
		}

		// An outer pair of parentheses is added only when there is more than one term, detected by
		// the ") OR (" separator. The index is checked against 0 because the string always starts
		// with "(", so a match can never be at index 0. "(a) OR (b)" becomes "((a) OR (b))", while
		// a single "(a)" is left as it is.
		if ( s_query.indexOf(") OR (") > 0 ) {
			s_query = "(" + s_query + ")";
		}

		if ( s_station_unique_query.indexOf(") OR (") > 0 ) {
			s_station_unique_query = "(" + s_station_unique_query + ")";
		}

		// 駅名 AND 駅ラベル
		if ( s_station_unique_query.length() > 0 ) {
			s_query += " " + s_station_unique_query;
		}

		Log.d(TAG, String.format("getStationNameQuery sQuery=%s", s_query) );

		return  s_query;
	}

	// 方面名を取得
	public String getStationForwardName(String station_f_name_1, String station_f_name_2, String station_f_name_3) {

		Log.d(TAG, String.format(
				"SetStationFName station_f_name_1=%s station_f_name_2=%s station_f_name_3=%s station_full_name=%s station_f_name=%s",
				station_f_name_1, station_f_name_2, station_f_name_3,
				context.getResources().getString(R.string.station_delimiter),
				context.getResources().getString(R.string.fm_station_f) )
		);

		// Nothing is produced unless the first direction name is present. The second and third
		// names are each appended independently after the delimiter resource, so a present third
		// name is still added when the second is empty. The joined text is then placed into the
		// fm_station_f format.
		String s = "";
		if ( station_f_name_1.length() > 0 ) {
			String s_name = station_f_name_1;
			if ( station_f_name_2.length() > 0 ) {
				s_name += context.getResources().getString(R.string.station_delimiter) + station_f_name_2;
			}
			if ( station_f_name_3.length() > 0 ) {
				s_name += context.getResources().getString(R.string.station_delimiter) + station_f_name_3;
			}
			s = String.format(
					context.getResources().getString(R.string.fm_station_f),
					s_name
			);
		}

		Log.d(TAG, String.format("SetStationFName s=%s", s) );

		return  s;
	}

	// ファイルダウンロードした際のファイルサイズを算出
	public long getFileSize(String file_name) {

		Log.d(TAG, String.format("getFileSize file_name=%s", file_name) );

		long file_size = 0;
		// An empty name returns 0 at once, without trying to open anything.
		if ( file_name.length() == 0 ) {
			Log.d(TAG, String.format("getFileSize can not open file(%s)", file_name) );
			return 0;
		}

		FileInputStream fis = null;
		try {
			// openFileInput opens a file in the app's private files directory. available() is read
			// before anything is consumed, so for a local file it reports the whole length in
			// bytes.
			fis = context.openFileInput(file_name);
			file_size = fis.available();
		} catch (IOException e) {
			Log.e(TAG, "io error.", e);
		} finally {
			try {
				if ( fis != null ) fis.close();
			} catch (IOException e) {}
		}

		Log.d(TAG, String.format("getFileSize file(%s) %d bytes", file_name, file_size) );

		return file_size;
	}


    // バージョン名を取得
    public static String getVersionName(Context mContext) {

		// "-" is what callers get when the package lookup throws NameNotFoundException.
		String version_name = "-";

		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
			version_name = packageInfo.versionName;
			Log.d(TAG, String.format("getVersionName packageInfo.versionName=%s", version_name));

			// α、β版の場合は、バージョン名の末尾（".a"、".b"）を除く
			String sPattern = "^([.0-9A-Za-z]+)(\\.[ab])$";
			Pattern pattern = Pattern.compile(sPattern);
			Matcher matcher = pattern.matcher(version_name);
			if (matcher.find()) {
				version_name = matcher.group(1);
			}
			// 「X.X.X.X」の場合は「X.X.X」に修正
			if (version_name.length() - version_name.replace(".", "").length() == 3) {
				version_name = version_name.substring(0, version_name.lastIndexOf("."));
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Log.d(TAG, String.format("getVersionName version_name=%s", version_name) );

    	return version_name;
    }

	// 表示エリア・国のタイトルを取得（国名 [エリア名]）
	public String getSurfaceTitle(int surface_cd) {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		String files = "";
		files = BasicInfo.getString("FILES", "");
		Log.d(TAG, String.format("getSurfaceTitle load preference FILES=%s", files) );

		// ファイル数を取得
		int i_files = files.length();
		// Each FILES entry ends with one '#', so the number of '#' characters removed equals the
		// number of stored areas. For example, "a#b#" has length 4, the stripped string has length
		// 2, and the count is 2.
		String s_files2 = files.replaceAll("#", "");
		int i_files2 = s_files2.length();
		i_files = i_files - i_files2;

		String s_surface_title = "";

		// 国名
		HashMap<String, String> country_info = this.getCurrentCountryInfo();
		if ( country_info != null ) {
			// saveCountryList appends '*' to newly launched countries, so the marker is removed
			// before the name is shown in the title.
			s_surface_title += country_info.get("country_name").replace("*", "");
		}

		// エリア名
		String s_area_name = this.getSurfaceName(surface_cd);
		// エリア数が２エリア以上の場合のみ、エリア名称を表示
		if ( i_files >= 2 && s_area_name.length() > 0 ) {
			s_surface_title += " [" + s_area_name + "]";
		}

		return s_surface_title;
	}

	// 表示エリアのエリア名（ファイルに記載されたタイトル）を取得
	public String getSurfaceName(int surface_cd) {

		String s_surface_name = "";
		// Codes of zero or below skip the lookup and give an empty name.
		if ( surface_cd > 0 ) {

			SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
			// 保存されたファイル群情報を読み出し
			String files = BasicInfo.getString("FILES", "");
			String lang_cd = BasicInfo.getString("lang", "en");

			Log.d(TAG, String.format("getSurfaceName load preference FILES=%s LC=%s", files, lang_cd) );

			// For area 101 and language "en" this matches an entry like
			// "101en_<version>.<ext>|name|summary|x|y|size#", with the extension part optional.
			// The groups are: 1 version, 2 ".ext", 3 ext, 4 area name, 5 summary, 6 and 7 centre
			// position, 8 size. The language code and the surface_ext resource are placed into the
			// regex as they are.
			String s_pattern = surface_cd + lang_cd + "_([0-9]+)(\\.(" + context.getResources().getString(R.string.surface_ext) + "))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)\\#";
			Pattern pattern = Pattern.compile(s_pattern);
			Log.d(TAG, String.format("getSurfaceName sPattern=%s", s_pattern) );

			Matcher matcher = pattern.matcher(files);
			if (matcher.find()) {
				// Only the first matching entry is used; group 4 is the area name field.
				s_surface_name = matcher.group(4);
			}
		}

		Log.d(TAG, String.format("getSurfaceName surface_cd=%d surface_name=%s", surface_cd, s_surface_name) );

		return s_surface_name;
	}


	/**
	 * This must run once before ImageLoader.getInstance() is used to load images, because the
	 * library refuses to work without a configuration.
	 */
	public static  void initImageLoader(Context mContext) {

		// The loader threads run two steps below normal priority. Memory caching keeps only one
		// size per image, disk cache files are named by the MD5 of the URI, and the disk cache is
		// capped at 50 MiB. LIFO queueing loads the most recently requested images first, which
		// favours what is currently on screen, and the library's debug logging is turned on.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.diskCacheSize(50 * 1024 * 1024) // 50 MiB
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.writeDebugLogs()
			.build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
    }

	// アプリインストールの是非をチェック
	public static boolean appInstalledOrNot(Context mContext, String bundleUri) {

		Log.d(TAG, String.format("appInstalledOrNot app_address=%s", bundleUri) );

		PackageManager pm = mContext.getPackageManager();
        boolean app_installed = false;
        try {
        	// getPackageInfo throws NameNotFoundException when no package with that name is
        	// visible to this app, and that exception is the only signal used. GET_ACTIVITIES only
        	// widens the information returned.
        	pm.getPackageInfo(bundleUri, PackageManager.GET_ACTIVITIES);
        	app_installed = true;
        }
        catch(PackageManager.NameNotFoundException e) {
        	app_installed = false;
        }

		Log.d(TAG, String.format("appInstalledOrNot app_installed=%s", ( app_installed ? "Y" : "N" ) ) );

        return app_installed;
	}

	// アプリ起動を試行
	public static boolean openOtherApp(Context mContext, String bundle_id) {

		boolean mes_result = false;

		Log.d(TAG, String.format("openOtherApp app_address=%s", bundle_id) );

		PackageManager pm = mContext.getPackageManager();
		// getLaunchIntentForPackage returns null when the package is missing or has no launcher
		// activity. Any exception from startActivity, including this null case, is caught and
		// reported as false.
		Intent intent = pm.getLaunchIntentForPackage(bundle_id);
		try {

			mContext.startActivity(intent);
			mes_result = true;
			Log.d(TAG, String.format("openOtherApp open app succeed") );

		} catch (Exception e) {
			mes_result = false;
			Log.d(TAG, String.format("openOtherApp open app failed") );
		}

		return mes_result;
	}


	// アプリマーケットを表示してアプリインストールを試行
	public static boolean openAppMarket(Context mContext, String appBundle) {

		boolean mes_result = false;

		Log.d(TAG, String.format("openAppMarket app_address=%s", appBundle) );

		// App market の URL を作成
		String s_uri = "";
		String package_name = mContext.getPackageName();
		String s_url_app_market = "";

		Resources res = mContext.getResources();
		int i_res_id = 0;
		String s_res_id = "";

		// The market URL is read from the url_app_market string resource by name and formatted
		// with the target bundle as the first argument and this app's package as the second. If no
		// installed app can handle that URL, the catch block retries with the url_app_android
		// resource.
		try {

			s_res_id = "url_app_market";
			i_res_id = res.getIdentifier(s_res_id, "string", package_name);
			s_url_app_market = res.getString(i_res_id);
			s_uri = String.format(s_url_app_market, appBundle, package_name);

			Log.d(TAG, String.format("openAppMarket url=%s", s_uri) );

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s_uri));
			// FLAG_ACTIVITY_NEW_TASK を flag にセットして呼ぶと別タスクで起動
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {

			s_res_id = "url_app_android";
			i_res_id = res.getIdentifier(s_res_id, "string", package_name);
			s_url_app_market = res.getString(i_res_id);
			s_uri = String.format(s_url_app_market, appBundle, package_name);

			Log.d(TAG, String.format("openAppMarket url=%s", s_uri) );

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s_uri));
			// FLAG_ACTIVITY_NEW_TASK を flag にセットして呼ぶと別タスクで起動
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}

		Log.d(TAG, String.format("openAppMarket open app market succeed") );
		// The method returns true whenever it completes without throwing, so true means an
		// activity was started, not that the app was installed.
		mes_result = true;

		return mes_result;
	}


	// 文字列を UTF-8 エンコード
	public static String urlEncode(String str) {
		try {
			if ( str != null ) {

				// URLEncoder applies form encoding: a space becomes "+", and '*' and '-' are left
				// as they are. The following replacements turn those into percent escapes with
				// lowercase hex, so "a b*-" becomes "a%20b%2a%2d". A '+' in the input was already
				// encoded as "%2B", so only spaces are affected by the first replacement. A null
				// input is returned as null.
				str = URLEncoder.encode(str, "utf-8");
				str = str.replace("+", "%20");
				str = str.replace("*", "%2a");
				str = str.replace("-", "%2d");
			}
		} catch (UnsupportedEncodingException e) {}

		return str;
	}

	// 2点間の距離（メートル）を求める
	public static double getDistance(double startLon, double startLat, double endLon, double endLat, int distanceDegreeFlg) {

		double distance = 0;

		/* (ラジアン)緯度経度に直す */
		final double radLatStart = Math.toRadians(endLat - startLat);
		// The longitude difference is taken in the opposite order from the latitude difference;
		// this does not matter, because only its squared half-angle sine is used.
		final double radLngStart = Math.toRadians(startLon - endLon);
        /*
         * 2点間の距離を求めるHaversine formula
         */
		final double difLatHalfSin = Math.sin(radLatStart / 2d);
		final double difLngHalfSin = Math.sin(radLngStart / 2d);
		final double startCos = Math.cos(Math.toRadians(startLat));
		final double endCos = Math.cos(Math.toRadians(endLat));
		final double a = (difLatHalfSin * difLatHalfSin) + (difLngHalfSin * difLngHalfSin * startCos * endCos);
		// The atan2 form of the haversine central angle stays accurate for both very short and
		// nearly antipodal distances, where an arcsine of values close to 1 would lose precision.
		final double c = 2d * Math.atan2(Math.sqrt(a), Math.sqrt(1d - a));
		// 地球の半径をかけてメートルに換算
		final double baseRadius = 6371d;

		distance = baseRadius * c * 1000d;

		Log.d(TAG, String.format("getDistance distance=%.3fkm", distance / 1000) );

		return distance;
	}

	// マーカーアイコンを検索
	public static int getMarkerIconResource(ArrayList<HashMap<String, String>> data, int i, Activity mActivity) {

		// data_type で駅とスポットを区別
		int i_marker_id = 0;
		String drawable_id = "";

		// 駅
		if ( data.get(i).get("data_type").toString().equals("st") ) {

			String station_kind = data.get(i).get("station_kind").toString();
			// The icon is the drawable named after the station kind. When getIdentifier returns 0
			// because no such drawable exists, the icon of the station_kind_default integer
			// resource is used. If that is also missing, 0 is returned.
			drawable_id = "drawable/marker_st_" + station_kind;
			i_marker_id = mActivity.getResources().getIdentifier(drawable_id, "drawable", mActivity.getPackageName());
			if ( i_marker_id == 0 ) {

				drawable_id = "drawable/marker_st_" + Integer.toString( mActivity.getResources().getInteger(R.integer.station_kind_default) );
				i_marker_id = mActivity.getResources().getIdentifier(drawable_id, "drawable", mActivity.getPackageName());
			}
		}
		// スポット
		else {

			String spot_kind = data.get(i).get("spot_kind").toString();
			// Only the first two characters of spot_kind choose the icon, so "0312" uses
			// "marker_sp_03". A spot_kind shorter than two characters throws
			// StringIndexOutOfBoundsException.
			drawable_id = "drawable/marker_sp_" + spot_kind.substring(0, 2);
			i_marker_id = mActivity.getResources().getIdentifier(drawable_id, "drawable", mActivity.getPackageName());
			if ( i_marker_id == 0 ) {

				drawable_id = "drawable/marker_sp_" + Integer.toString( mActivity.getResources().getInteger(R.integer.spot_kind_default) );
				i_marker_id = mActivity.getResources().getIdentifier(drawable_id, "drawable", mActivity.getPackageName());
			}
		}

		return i_marker_id;
	}


    // 言語コードの取得
    public static String getLanguageCode() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		// Unlike getSurfaceName and getSurfaceInfos, which default to "en", an unset "lang"
		// preference gives an empty string here.
		String lc = BasicInfo.getString("lang", "");
		Log.d(TAG, String.format("getLanguageCode load preferences lc=%s", lc) );

		return lc;
	}

	// システムロケールの言語コードを取得
	public static String getLanguageCodeFromLocale() {

		Locale locale;
		// From API 24 the configuration holds a list of locales and the first one is the user's
		// preferred locale; older versions expose only the single locale field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = context.getResources().getConfiguration().getLocales().get(0);
		}
		else {
			locale = context.getResources().getConfiguration().locale;
		}
		String locale_lang = locale.getLanguage();
		String locale_country = locale.getCountry();

		Log.d(TAG, String.format("getLanguageCodeFromLocale org locale_lang=%s locale_country=%s", locale_lang, locale_country) );

		// Chinese is split by script from the country: CN and SG map to "zh-Hans", and every other
		// country, including an empty one, maps to "zh-Hant". getLocaleFromLanguageCode maps these
		// two codes back to zh_CN and zh_TW.
		if ( locale_lang.equals("zh") ) {
			if (locale_country.equals("CN") || locale_country.equals("SG")) {
				locale_lang = "zh-Hans";    // translations for zh_CN
			}
			else {
				locale_lang = "zh-Hant";    // translations for zh-TW
			}
		}

		// Locale の「in」（インドネシア語）を「id」に変換
		if (locale_lang.equals("in")) {
			locale_lang = "id";
		}

		Log.d(TAG, String.format("getLanguageCodeFromLocale after locale_lang=%s", locale_lang) );

		return locale_lang;
	}


	// 言語コードから Locale を取得
	public static Locale getLocaleFromLanguageCode(String lang_cd) {

		// This is the inverse of getLanguageCodeFromLocale for the two Chinese codes; any other
		// code becomes a Locale with a language only and no country, so "en" gives en with no
		// region. The system locale read below is used only for logging.
		Locale locale = null;
		if ( lang_cd.equals("zh-Hans") ) {
			// 簡体字（中国大陸）
			locale = new Locale("zh", "CN");
		}
		else if ( lang_cd.equals("zh-Hant") ) {
			// 繁体字（台湾）
			locale = new Locale("zh", "TW");
		}
		else {
			locale = new Locale(lang_cd);
		}

		Locale locale2 = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale2 = context.getResources().getConfiguration().getLocales().get(0);
		}
		else {
			locale2 = context.getResources().getConfiguration().locale;
		}
		String locale_lang = locale2.getLanguage();
		String locale_country = locale2.getCountry();

		Log.d(TAG, String.format("getLocaleFromLanguageCode lang_cd=%s locale_lang=%s locale_country=%s", lang_cd, locale_lang, locale_country) );

		return locale;
	}


	// キーからリソース文字列を取得（無い場合は空文字）
	public String getStringByKey(String s_key) {

		Resources res = context.getResources();
		// getIdentifier returns 0 when the name does not resolve, so the id > 0 check plus the
		// caught NotFoundException together make any missing key return "" instead of throwing.
		int id = res.getIdentifier(s_key, "string", context.getPackageName());

		String s_str = "";
		if(id > 0){
			try {
				s_str = res.getString(id);
			}
			catch (Resources.NotFoundException e) {
			}
		}

		Log.d(TAG, String.format("getStringByKey sKey=%s resId=%d str=%s", s_key, id, s_str) );

		return s_str;
	}

	// 言語コードを指定して文字列を取得
	public String getStringByKey(String s_key, String lang_cd) {

		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		// The shared Resources of the context is switched to the requested locale, the string is
		// read, and then the old locale is restored. The restore must follow the lookup, or every
		// later resource string in the app would stay in the requested language. The inner lookup
		// catches its own exceptions, so the restore is always reached.
		Locale oldLocale = config.locale;

		config.locale = getLocaleFromLanguageCode(lang_cd);
		res.updateConfiguration(config, null);

		// get resources with new config
		String s_str = this.getStringByKey(s_key);

		Log.d(TAG, String.format("getStringByKey sKey=%s lang_cd=%s str=%s", s_key, lang_cd, s_str) );

		config.locale = oldLocale;
		res.updateConfiguration(config, null);


		return s_str;
	}

	// ファイル一覧文字列を取得
	public static String getSurfaceFileListStr() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		String files = "";
		files = BasicInfo.getString("FILES", "");
		String lang_cd = BasicInfo.getString("lang", "en");

		Log.d(TAG, String.format("getSurfaceFileListStr load preference FILES=%s LC=%s", files, lang_cd) );

		String file_list_str = "";

		// Every FILES entry for the current language gives "surfaceCd_version", joined with
		// commas. For example, with lang "en" and FILES "101en_3.x|...#102en_1.x|...#", the result
		// is "101_3,102_1", and an empty FILES gives "".
		String s_pattern = "([0-9]+)" + lang_cd + "_([0-9]+)";
		Pattern pattern = Pattern.compile(s_pattern);
		Log.d(TAG, String.format("getSurfaceFileListStr sPattern=%s", s_pattern) );

		Matcher matcher = pattern.matcher(files);
		while (matcher.find()) {
			if (file_list_str.length() > 0) {
				file_list_str += ",";
			}
			file_list_str += matcher.group(1) + "_" + matcher.group(2);
		}

		Log.d(TAG, String.format("getSurfaceFileListStr file_list_str=%s", file_list_str) );

		return file_list_str;
	}

	// QR コード画像を取得
	public static Bitmap generateQR(String qr_inp_str, int data_size) throws WriterException {

		Log.d(TAG, String.format("generateQR qrText=%s size=%d", qr_inp_str, data_size) );

		// 誤り訂正レベル H（7%：L、15%：M、25%：Q、30%：H）
		ErrorCorrectionLevel level = ErrorCorrectionLevel.H;
		// Level H lets up to about 30% of the code be damaged and still read, at the cost of a
		// larger symbol. Encoder chooses the smallest QR version that fits the text and throws
		// WriterException when the text is too long. The matrix holds only the modules, with no
		// white margin around them.
		QRCode qrCode = Encoder.encode(qr_inp_str, level);

		ByteMatrix bytes = qrCode.getMatrix();

		// 画像に変換
		Bitmap bitmap = Bitmap.createBitmap(bytes.getWidth(), bytes.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < bytes.getHeight(); y++) {
			for (int x = 0; x < bytes.getWidth(); x++) {

				// 黒文字を抽出（黒：1、白：0）
				int color = Color.WHITE;
				// A cell value of 1 marks a dark module; every other value is painted white.
				if ( bytes.get(x, y) == 1 ) {
					color = Color.BLACK;
				}
				bitmap.setPixel(x, y, color);
			}
		}

		// 画像を指定サイズにリサイズ
		Bitmap resize_bitmap = Bitmap.createScaledBitmap(bitmap, data_size, data_size, false);

		return resize_bitmap;
	}

	// 登録済みのファイル数を取得
	public static int getSurfaceFileNum(Activity mActivity) {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(mActivity);
		String files = BasicInfo.getString("FILES", "");
		Log.d(TAG, String.format("getSurfaceFileNum load preference FILES=%s", files) );

		// ファイル数を取得
		int iFiles = files.length();
		String s_files2 = files.replaceAll("#", "");
		int iFiles2 = s_files2.length();
		iFiles = iFiles - iFiles2;

		Log.d(TAG, String.format("getSurfaceFileNum iFiles=%d", iFiles) );

		return iFiles;
    }

    // サーフェスのデフォルトズーム値を取得
    public float getSurfaceZoomDefault(Activity mActivity) {

		TypedValue typedValue = new TypedValue();
		// The surface_zoom dimen is read as a raw float (resolveRefs true follows references) and
		// multiplied by surface_zoom_multiplier. For example, 2.0 × 1.5 gives 3.0.
		mActivity.getResources().getValue(R.dimen.surface_zoom, typedValue, true);
		float fZoomDefault = typedValue.getFloat();

		mActivity.getResources().getValue(R.dimen.surface_zoom_multiplier, typedValue, true);
		float zoomMultiplier = typedValue.getFloat();
		float fZoomDefault2 = fZoomDefault * zoomMultiplier;
		Log.d(TAG, String.format("getSurfaceZoomDefault zoomDefault=%.2f zoomMultiplier=%.1f zoomDefault2=%.2f", fZoomDefault, zoomMultiplier, fZoomDefault2) );

		return fZoomDefault2;
	}

	// リソース文字列を取得
	public String getResourceStringWithLanguage(Context bContext, String prefix_str) {

		String package_name = bContext.getPackageName();
		Resources res = bContext.getResources();
		String lang_cd;
		String id;
		String s_str = "";

		lang_cd = CommonSurface.getLanguageCode();
		String lc_default = bContext.getResources().getString(R.string.def_lang_cd);

		Log.d(TAG, String.format("getResourceStringWithLanguage lc_default=%s", lc_default) );

		// The lookup tries three names in order: prefix plus the user language, then prefix plus
		// the def_lang_cd resource, then the bare prefix. Codes are lowercased with '-' changed to
		// '_', so prefix "title" with "zh-Hans" tries "title_zh_hans". If none of the three
		// exists, the result is an empty string.
		id = prefix_str + "_" + lang_cd.toLowerCase().replace("-", "_");
		int i_res_id = bContext.getResources().getIdentifier(id, "string", bContext.getPackageName());
		if (i_res_id == 0) {

			id = prefix_str + "_" + lc_default.toLowerCase().replace("-", "_");
			i_res_id = bContext.getResources().getIdentifier(id, "string", bContext.getPackageName());

			if (i_res_id == 0) {

				id = prefix_str;
				i_res_id = bContext.getResources().getIdentifier(id, "string", bContext.getPackageName());
			}
		}

		if (i_res_id > 0) {
			s_str = bContext.getResources().getString(i_res_id);
		}

		Log.d(TAG, String.format("getResourceStringWithLanguage prefix=%s sId=%s str=%s", prefix_str, id, s_str) );

		return s_str;
	}

	// 位置情報取得に関するメソッド
	//----- Permissions

	/**
	 * Requests the "android.permission.ACCESS_FINE_LOCATION" permission.
	 * If an additional rationale should be displayed, a dialog is shown before the request.
	 */
	public void requestLocationPermission(final Activity mActivity, final int requestCode) {

		// The method does not check whether the permission is already granted; it always ends in a
		// request or in a dialog that leads to one. The outcome arrives in the Activity's
		// onRequestPermissionsResult under the given requestCode.
		Log.d(TAG, String.format("requestLocationPermission request_code=%d", requestCode) );

		// Permission has not been granted and must be requested.
		if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
			Manifest.permission.ACCESS_FINE_LOCATION)) {

			Log.d(TAG, "requestLocationPermission shouldShowRequestPermissionRationale:追加説明");

			// Provide an additional rationale to the user if the permission was not granted
			// and the user would benefit from additional context for the use of the permission.
			// ここは SnackBar ではなく AlertDialog
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

			builder.setTitle(mActivity.getResources().getString(R.string.mes_allow_location));	//CharSequence型。strings.xmlに書いたものを表示させる。
			builder.setMessage(mActivity.getResources().getString(R.string.mes_permission_location_notice));
			// Only a positive button is set, so if the dialog is dismissed another way, no request
			// is made.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Request the permission. The result will be received in onRequestPermissionResult().
					ActivityCompat.requestPermissions(mActivity,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);

				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		} else {

			// Request the permission. The result will be received in onRequestPermissionResult().
			ActivityCompat.requestPermissions(mActivity,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
		}
	}

	// 位置情報を常に取得する場合の処理
	public void requestBackgroundLocationPermission(final Activity mActivity, final int requestCode) {

		Log.d(TAG, String.format("requestBackgroundLocationPermission request_code=%d", requestCode) );

		// Background location became a separate permission on Android 10 (API 29). On earlier
		// versions the foreground request covers background access, so the method delegates to
		// requestLocationPermission with the same requestCode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			final String permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

			// Permission has not been granted and must be requested.
			if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {

				Log.d(TAG, "requestBackgroundLocationPermission shouldShowRequestPermissionRationale:追加説明");

				// Provide an additional explanation to the user. This happens if the user denied the
				// request previously, but didn't check the 'Don't ask again' checkbox.
				new AlertDialog.Builder(mActivity)
					.setTitle(mActivity.getResources().getString(R.string.my_location_rationale_confirm_title))
					.setMessage(mActivity.getResources().getString(R.string.my_location_rationale_confirm_body))
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Request the background location permission. The result will be received
								// in onRequestPermissionResult().
								ActivityCompat.requestPermissions(mActivity, new String[]{permission},
									requestCode);
							}
						})
					.create()
					.show();

			} else {
				// Request the permission. It's possible this can be auto answered if device policy
				// sets the permission in a given state or the user denied the request
				// previously with 'Don't ask again'.
				ActivityCompat.requestPermissions(mActivity, new String[]{permission}, requestCode);
			}

		} else {
			this.requestLocationPermission(mActivity, requestCode);
		}
	}


	// 駅情報の bundle を取得
	public Bundle getStationInfoBundle(HashMap<String, String> data, String dataset) {

		Log.d(TAG, String.format("getStationInfoBundle dataset=%s", dataset) );

		// Every listed key must be present in the map, or toString throws a NullPointerException.
		// All values are copied as strings, and getRouteCd and getRouteName later read data_type,
		// lat, lon, station_kind, station_cd, station_g_cd, station_name and station_unique from
		// bundles of this form.
		Bundle bundle = new Bundle();
		bundle.putString("dataset", dataset);
		bundle.putString("data_type", data.get("data_type").toString());
		bundle.putString("lon", data.get("lon").toString());
		bundle.putString("lat", data.get("lat").toString());
		bundle.putString("zm", data.get("zm").toString());
		bundle.putString("station_cd", data.get("station_cd").toString());
		bundle.putString("station_g_cd", data.get("station_g_cd").toString());
		bundle.putString("station_name", data.get("station_name").toString());
		bundle.putString("station_unique", data.get("station_unique").toString());
		bundle.putString("station_name_u", data.get("station_name_u").toString());
		bundle.putString("station_name_a1", data.get("station_name_a1").toString());
		bundle.putString("station_kind", data.get("station_kind").toString());
		bundle.putString("station_number_str", data.get("station_number_str").toString());
		bundle.putString("pref_name", data.get("pref_name").toString());

		return bundle;
	}

	// スポット情報の bundle を取得
	public Bundle getSpotInfoBundle(HashMap<String, String> data, String dataset) {

		Log.d(TAG, String.format("getSpotInfoBundle dataset=%s", dataset) );

		// The spot bundle follows the same rules, with spot fields instead of station fields.
		Bundle bundle = new Bundle();
		bundle.putString("dataset", dataset);
		bundle.putString("data_type", data.get("data_type").toString());
		bundle.putString("lon", data.get("lon").toString());
		bundle.putString("lat", data.get("lat").toString());
		bundle.putString("zm", data.get("zm").toString());
		bundle.putString("spot_cd", data.get("spot_cd").toString());
		bundle.putString("spot_name", data.get("spot_name").toString());
		bundle.putString("spot_kind", data.get("spot_kind").toString());
		bundle.putString("spot_kind_name", data.get("spot_kind_name").toString());
		bundle.putString("pref_name", data.get("pref_name").toString());

		return bundle;
	}


	// 経路検索を行う際の「始発駅」「目的駅」のコードを算出
	public String getRouteCd(Context context, Bundle bundle) {

		// The context parameter hides the static field, so the airport range resources come from
		// the caller's context.
		String route_cd = "";

		// 現在地
		if ( bundle.get("data_type").equals("current") ) {
			// A "current" position is encoded as "lat,lon" with no space; getRouteName shows the
			// same pair with a space after the comma.
			route_cd = bundle.get("lat").toString() + "," + bundle.get("lon").toString();
		}
		// 現在地以外
		else {

			// station_kind must be numeric, otherwise parseInt throws NumberFormatException. Kinds
			// from line_kind_air_int_start up to line_kind_air_dom_end, both included, count as
			// airports and use the group code station_g_cd; every other kind uses station_cd.
			int i_station_kind = Integer.parseInt( bundle.get("station_kind").toString() );

			Log.d(TAG, String.format("getRouteCd iStationKind=%d", i_station_kind) );

			// 航空路線の線種範囲
			if (i_station_kind >= context.getResources().getInteger(R.integer.line_kind_air_int_start) &&
				i_station_kind <= context.getResources().getInteger(R.integer.line_kind_air_dom_end)) {

				Log.d(TAG, String.format("getRouteCd station kind is airport") );

				// 空港
				route_cd = bundle.get("station_g_cd").toString();
			}
			// 空港以外
			else {
				Log.d(TAG, String.format("getRouteCd station kind is not airport") );

				route_cd = bundle.get("station_cd").toString();
			}
		}

		Log.d(TAG, String.format("getRouteCd sRouteCd=%s", route_cd) );

		return route_cd;
	}


	// ルート名を算出（検索ウィンドウの駅名）
	public String getRouteName(Context context, Bundle bundle) {

		String route_name = "";

		if ( bundle.get("data_type").equals("current") ) {

			// 現在地
			route_name = bundle.get("lat").toString() + ", " + bundle.get("lon").toString();
		}
		// 現在地以外
		else {

			int i_station_kind = Integer.parseInt( bundle.get("station_kind").toString() );

			Log.d(TAG, String.format("getRouteName iStationKind=%d", i_station_kind) );

			// 空港（航空路線の線種範囲）
			if (i_station_kind >= context.getResources().getInteger(R.integer.line_kind_air_int_start) &&
				i_station_kind <= context.getResources().getInteger(R.integer.line_kind_air_dom_end)) {

				Log.d(TAG, String.format("getRouteName station kind is airport") );

				// Airports show the plain station name; other stations add the label in
				// parentheses when it is non-empty, the same form as getStationUniqueName.
				route_name = bundle.get("station_name").toString();
			}
			// 空港以外
			else {

				Log.d(TAG, String.format("getRouteName station kind is not airport") );

				route_name = bundle.get("station_name").toString();
				if ( bundle.get("station_unique").toString().length() > 0 ) {
					route_name += " (" + bundle.get("station_unique").toString() + ")";
				}
			}
		}

		Log.d(TAG, String.format("getRouteName sRouteName=%s", route_name) );

		return route_name;
	}


	// ネットワークの接続状態を取得
	public boolean getConnectNetwork(NetworkInfo activeNetwork) {

		// A null NetworkInfo, which means there is no active network, gives false. A network that
		// is still connecting already counts as connected.
		boolean connect_network = false;

		// Determine network activity based on current state
		if (activeNetwork == null) {
			Log.d(TAG, String.format("getConnectNetwork network info is null") );
		}
		else if (!activeNetwork.isConnectedOrConnecting()) {
			Log.d(TAG, String.format("getConnectNetwork not connected") );
			// If there is no connectivity, do nothing.
		}
		else {
			Log.d(TAG, String.format("getConnectNetwork connected") );
			// Connectivity is available.
			connect_network = true;
		}

		return connect_network;
	}


	// 利用規約の同意履歴をチェック
	public boolean isAgreement() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		int f_agreement_datetime = -1;
		f_agreement_datetime = BasicInfo.getInt("agreement_datetime", -1);

		Log.d(TAG, String.format("isAgreement load preferences agreementDatetime=%d", f_agreement_datetime) );

		boolean b_agreement_terms;
		String s_function = "terms_of_use";

		// 機能が無効の場合は同意済み扱い
		if ( getFunction(s_function) == false ) {
			f_agreement_datetime = 0;
		}

		// 同意日時が設定されていれば同意済み
		if (f_agreement_datetime > -1) {
			b_agreement_terms = true;        // 同意済
			Log.d(TAG, "isAgreement agreement done");
		} else {
			b_agreement_terms = false;        // 未同意
			Log.d(TAG, "isAgreement agreement not done");
		}

		return b_agreement_terms;
	}

	// プライバシーポリシーをチェック
	public boolean isAgreementPrivacyPolicyAppPass() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		int f_agreement_datetime = -1;
		f_agreement_datetime = BasicInfo.getInt("agreement_privacy_policy_app_pass_datetime", -1);

		Log.d(TAG, String.format("isAgreementPrivacyPolicyAppPass load preferences agreementDatetime=%d", f_agreement_datetime) );

		boolean b_agreement_app_pass;
		String s_function = "app_pass";

		// 機能が無効の場合は同意済み扱い
		if ( getFunction(s_function) == false ) {
			f_agreement_datetime = 0;
		}

		// 同意日時が設定されていれば同意済み
		if (f_agreement_datetime > -1) {
			b_agreement_app_pass = true;        // 同意済
			Log.d(TAG, "isAgreementPrivacyPolicyAppPass agreement done");
		} else {
			b_agreement_app_pass = false;        // 未同意
			Log.d(TAG, "isAgreementPrivacyPolicyAppPass agreement not done");
		}

		return b_agreement_app_pass;
	}

	// 2つの日付の差を取得（整数値）し、引数の単位で返す（ミリ秒、秒、分、時、日）
	public  long getDateDiff(Date dt1, Date dt2, TimeUnit timeUnit) {

		Log.d(TAG, String.format("getDateDiff dt1=%s dt2=%s", this.getDateTimeStrFromDate(dt1), this.getDateTimeStrFromDate(dt2) ) );

		long diffInMillies = 0;
		long diffInTimeUnit = 0;

		// The difference is dt2 minus dt1, so an earlier dt2 gives a negative result.
		// TimeUnit.convert truncates toward zero: 36 hours in DAYS gives 1, and minus 36 hours
		// gives -1. If either date is null, the result is 0.
		if ( dt1 != null && dt2 != null ) {
			// ２つの日付の差（ミリ秒）を計算
			diffInMillies = dt2.getTime() - dt1.getTime();
			Log.d(TAG, String.format("getDateDiff diffInMillies=%d", diffInMillies) );

			// ミリ秒を単位に変換（ミリ秒、秒、分、時間、日）
			diffInTimeUnit = timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
		}
		else {

			Log.d(TAG, "getDateDiff date is not defined");
		}

		Log.d(TAG, String.format("getDateDiff diffInTimeUnit=%d", diffInTimeUnit) );

		return diffInTimeUnit;
	}

	// Date 型に指定単位の値を加算
	public Date dateAdd(Date dt, int add, int fieldTimeUnit) {

		// fieldTimeUnit is a Calendar field constant such as Calendar.DAY_OF_MONTH, and add may be
		// negative. Calendar.add carries into larger fields and clamps the day, so adding one
		// month to January 31 gives the last day of February. A null dt throws a
		// NullPointerException.
		Calendar cl = Calendar.getInstance();
		cl.setTime(dt);
		cl.add(fieldTimeUnit, add);
		Date dtAdded = cl.getTime();

		Log.d(TAG, String.format("dateAdd dt=%s dtAdded=%s add=%d timeUnit=%d", this.getDateTimeStrFromDate(dt), this.getDateTimeStrFromDate(dtAdded), add, fieldTimeUnit) );

		return dtAdded;
	}


	// 国情報リストを保存（運用開始から日が浅い国は国名に * を付ける）
	public  void saveCountryList(String api_data_mode, ArrayList<HashMap<String, String>> data) {

		Log.d(TAG, String.format("saveCountryList dataset=%s data.size=%d", api_data_mode, data.size()) );

		// With an empty list the stored "countries_str" is left as it is, instead of being
		// replaced by an empty one.
		if (data.size() == 0) {
			Log.d(TAG, "saveCountryList datas is nil");
			return;
		}

		String s_pattern;							// パターン文字列
		String country_cd;						// 国コード
		String country_number;					// 国番号
		String def_surface_cd;					// デフォルトのエリア番号
		String country_name;						// 国略称
		String country_section_name;				// 国分類名
		String default_lang_cds_str;				// 母国語コード
		String def_lang_a_cds_str;				// 母国語Ａ
		String lang_a_cds_str;						// 一般言語Ａ
		String function_str;						// 提供機能文字列
		String date_start;							// 利用開始日

		// SharedPreference に保存する文字列
		String s_files_add = "";

		SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");
		// This pattern is unanchored, so it only checks that a yyyy-MM-dd shaped date appears
		// somewhere in date_start before parsing.
		Pattern pattern = Pattern.compile("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}");

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		String countries_str = "";
		countries_str = BasicInfo.getString("countries_str", "");
		int f_tmp_fc = 0;
		f_tmp_fc = BasicInfo.getInt("TMP_FC", 0);
		int f_tmp_x = 0;
		f_tmp_x = BasicInfo.getInt("TMP_X", 0);
		int f_tmp_y = 0;
		f_tmp_y = BasicInfo.getInt("TMP_Y", 0);
		String lang_cd = BasicInfo.getString("lang", context.getResources().getString(R.string.def_lang_cd));
		String lang_cd_a = BasicInfo.getString("lang_a", context.getResources().getString(R.string.def_lang_cd));

		Log.d(TAG, String.format("saveCountryList load preferences countries_str=%s tmp_fc=%d tmp_x=%d tmp_y=%d lc=%s la=%s", countries_str, f_tmp_fc, f_tmp_x, f_tmp_y, lang_cd, lang_cd_a) );

		// 現在日時を取得
		Date dtNow = null;
		dtNow = new Date();

		Log.d(TAG, String.format("saveCountryList dtNow=%s", ft.format(dtNow)) );

		// 1 件ずつ確認
		ArrayList<String> candidates = getHavingCountries();
		for (int i = 0; i < data.size(); i++) {

			country_cd = data.get(i).get("country_cd");
			country_number = data.get(i).get("country_number");
			def_surface_cd = data.get(i).get("def_surface_cd");
			country_name = data.get(i).get("country_name");
			country_section_name = data.get(i).get("country_section_name");
			default_lang_cds_str = data.get(i).get("lang_cds_str");
			def_lang_a_cds_str = data.get(i).get("def_lang_a_cds_str");
			lang_a_cds_str = data.get(i).get("lang_a_cds_str");
			function_str = data.get(i).get("function_str");
			date_start = data.get(i).get("date_start");

			Log.d(TAG, String.format("saveCountryList country(%d) country_cd=%s date_start=%s", i, country_cd, date_start) );

			// 現地の案内データファイルを持っている場合はチェックしない
			int i_candidate = candidates.indexOf(country_number);
			// A country is checked for the new mark only when it has no local data, has a date of
			// the expected shape, and that date is not the "0000-00-00" placeholder.
			if (  i_candidate == -1 && pattern.matcher( date_start ).find() && !date_start.equals("0000-00-00") ) {

				Log.d(TAG, String.format("saveCountryList data_start=%s", date_start));

				try {
					Date dtStart = null;
					dtStart = ft.parse(date_start);
					// 日単位で返す
					long dayDiff = this.getDateDiff(dtStart, dtNow, TimeUnit.DAYS);

					// 運用開始から 30 日以内は国名に * を付ける
					if (dayDiff <= 30) {
						country_name = country_name + "*";
					}
					Log.d(TAG, String.format("saveCountryList dtStart=%s dayDiff=%d", ft.format(dtStart), dayDiff));
				}
				catch (ParseException e) {
					// If parsing fails, the name is kept without a mark.
					Log.d(TAG, "saveCountryList date_start is not invalid");
				}
			}
			// 既存データから対象国の行を取り出すパターン
			s_pattern = "(" + country_cd + ")";
			s_pattern += "\\|([0-9]+)";
			s_pattern += "\\|([0-9]+)";
			s_pattern += "\\|([^\\|]+)";
			s_pattern += "\\|([^\\|]+)";
			s_pattern += "\\|([-,A-Za-z]+)";
			s_pattern += "\\|([-,A-Za-z]*)";
			s_pattern += "\\|([-,A-Za-z]+)";
			s_pattern += "\\|([-_,A-Za-z0-9]*)";
			s_pattern += "\\|([-A-Za-z]*)";
			s_pattern += "\\|([-A-Za-z]*)";
			s_pattern += "\\|([0-9]*)";
			s_pattern += "\\|([0-9]*)";
			s_pattern += "\\|([0-9]*)";
			s_pattern += "#";

			// The first nine fields of the new row come from the server data; the last five (lang,
			// lang_a, fc, x, y) come from the stored row or are left empty.
			s_files_add += country_cd;
			s_files_add += "|" + country_number;
			s_files_add += "|" + def_surface_cd;
			s_files_add += "|" + country_name;
			s_files_add += "|" + country_section_name;
			s_files_add += "|" + default_lang_cds_str;
			s_files_add += "|" + def_lang_a_cds_str;
			s_files_add += "|" + lang_a_cds_str;
			s_files_add += "|" + function_str;

			// 既存データに登録されている場合はそれを引き継ぐ
			String s_pattern_fc = "^" + country_number + "[0-9]{3}$";
			Pattern pattern1 = Pattern.compile(s_pattern);
			Pattern pattern2 = Pattern.compile(s_pattern_fc);
			Matcher matcher = pattern1.matcher(countries_str);
			Matcher matcher2 = pattern2.matcher( Integer.toString( f_tmp_fc ) );
			if ( matcher.find() ) {

				String lang_cd2 = matcher.group(10);
				String lang_cd_a2 =  matcher.group(11);

				s_files_add += "|" + lang_cd2;
				s_files_add += "|" + lang_cd_a2;

				// 表示対象の国の場合は一時保存値をセット
				if ( matcher2.find() ) {

					String fc = Integer.toString(f_tmp_fc);
					String x = Integer.toString(f_tmp_x);
					String y = Integer.toString(f_tmp_y);

					s_files_add += "|" + fc;
					s_files_add += "|" + x;
					s_files_add += "|" + y;
				}
				// 既存の値を引き継ぐ
				else {

					String fc = matcher.group(12);
					String x = matcher.group(13);
					String y = matcher.group(14);

					s_files_add += "|" + fc;
					s_files_add += "|" + x;
					s_files_add += "|" + y;
				}
			}
			else {

				// 未定義の場合は空欄をセット
				s_files_add += "|";
				s_files_add += "|";
				s_files_add += "|";
				s_files_add += "|";
				s_files_add += "|";
			}

			s_files_add += "#";
		}

		SharedPreferences.Editor editor = BasicInfo.edit();
		// The whole string is replaced, so a country missing from data disappears from the stored
		// list.
		editor.putString("countries_str", s_files_add);

		Log.d(TAG, String.format("saveCountryList save preferences countries_str=%s", s_files_add) );
		editor.apply();
	}

	// 国別情報のパターン文字列を返す
	private String getCountryPatternStr() {

		// The layout is: code (uppercase letters), country number, default area, name, section
		// name, mother-language codes, default A-language codes, A-language codes, function list,
		// current lang, current lang_a, fc, x, y, and then '#'. Names cannot contain '|', and the
		// last five fields may be empty, so rows written by saveCountryList with an empty tail
		// still match.
		String s_pattern;
		s_pattern = "([A-Z]+)";
		s_pattern += "\\|([0-9]+)";		// 国番号
		s_pattern += "\\|([0-9]+)";		// デフォルトのエリア番号
		s_pattern += "\\|([^\\|]+)";		// 国略称
		s_pattern += "\\|([^\\|]+)";		// 国分類名
		s_pattern += "\\|([-,A-Za-z]+)";	// 母国語コード
		s_pattern += "\\|([-,A-Za-z]*)";
		s_pattern += "\\|([-,A-Za-z]+)";	// 言語Ａ
		s_pattern += "\\|([-_,A-Za-z0-9]*)";
		s_pattern += "\\|([-A-Za-z]*)";	// 現在の LC
		s_pattern += "\\|([-A-Za-z]*)";	// 現在の LA
		s_pattern += "\\|([0-9]*)";
		s_pattern += "\\|([0-9]*)";
		s_pattern += "\\|([0-9]*)";
		s_pattern += "#";

		Log.d(TAG, String.format("getCurrentCountryInfo sPattern=%s", s_pattern) );

		return  s_pattern;
	}


	// 現在の国情報を取得
	public HashMap<String, String> getCurrentCountryInfo() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		String countries_str = "";
		countries_str = BasicInfo.getString("countries_str", "");
		int f_tmp_fc = 0;
		f_tmp_fc = BasicInfo.getInt("TMP_FC", 0);

		Log.d(TAG, String.format("getCurrentCountryInfo load preferences tmp_fc=%d countries_str=%s", f_tmp_fc, countries_str) );

		HashMap<String, String> countryInfo = null;
		// null is returned when no list is stored, when TMP_FC is 0, or when no row's country
		// number matches TMP_FC.
		if (countries_str.length() > 0 && f_tmp_fc != 0) {

			String s_pattern;
			s_pattern = this.getCountryPatternStr();

			Pattern pattern1 = Pattern.compile(s_pattern);
			Matcher matcher = pattern1.matcher(countries_str);

			while (matcher.find()) {

				String country_cd = matcher.group(1);
				String country_number = matcher.group(2);
				String def_surface_cd = matcher.group(3);
				String country_name = matcher.group(4);
				String country_section_name = matcher.group(5);
				String lang_cds_str = matcher.group(6);
				String def_lang_a_cds_str = matcher.group(7);
				String lang_a_cds_str = matcher.group(8);
				String function_str = matcher.group(9);
				String lang = matcher.group(10);
				String lang_a = matcher.group(11);
				String fc = matcher.group(12);
				String x = matcher.group(13);
				String y = matcher.group(14);

				// 国番号が TMP_FC の先頭と一致するかチェック
				String s_pattern_country = "^" + country_number + "[0-9]{3}$";
				Pattern pattern2 =  Pattern.compile(s_pattern_country);
				Matcher matcher2 = pattern2.matcher( Integer.toString( f_tmp_fc ) );
				if ( ! matcher2.find() ) {
					continue;
				}

				Log.d(TAG, String.format("getCurrentCountryInfo country_cd=%s country_number=%s", country_cd, country_number) );

				// 要素ごとの文字列を連想配列にセット
				countryInfo = new HashMap<String, String>();
				countryInfo.put( "country_cd", country_cd );
				countryInfo.put( "country_number", country_number );
				countryInfo.put( "def_surface_cd", def_surface_cd );
				countryInfo.put( "country_name", country_name );
				countryInfo.put( "country_section_name", country_section_name );
				countryInfo.put( "lang_cds_str", lang_cds_str );
				countryInfo.put( "def_lang_a_cds_str", def_lang_a_cds_str );
				countryInfo.put( "lang_a_cds_str", lang_a_cds_str );
				countryInfo.put( "function_str", function_str );
				countryInfo.put( "lang", lang );
				countryInfo.put( "lang_a", lang_a );
				countryInfo.put( "fc", fc );
				countryInfo.put( "x", x );
				countryInfo.put( "y", y );

				break;
			}
		}

		if ( countryInfo == null ) {
			Log.d(TAG, String.format("getCurrentCountryInfo countryInfo is null") );
		}

		return countryInfo;
	}

	// 国情報配列を取得
	public ArrayList<HashMap<String, String>> getCountryList() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		String countries_str = "";
		countries_str = BasicInfo.getString("countries_str", "");

		Log.d(TAG, String.format("getCountryList load preferences countries_str=%s", countries_str) );

		// エラー対策
		ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
		// An empty stored list gives an empty ArrayList rather than null, so callers can loop over
		// the result without a check.
		if ( countries_str.length() == 0 ) {
			return datas;
		}

		String s_pattern;
		s_pattern = this.getCountryPatternStr();

		Pattern pattern = Pattern.compile(s_pattern);
		Matcher matcher = pattern.matcher(countries_str);

		// Rows come back in their stored order. Any text that does not fit the 14-field pattern is
		// skipped.
		while (matcher.find()) {

			String country_cd = matcher.group(1);
			String country_number = matcher.group(2);
			String def_surface_cd = matcher.group(3);
			String country_name = matcher.group(4);
			String country_section_name = matcher.group(5);
			String lang_cds_str = matcher.group(6);
			String def_lang_a_cds_str = matcher.group(7);
			String lang_a_cds_str = matcher.group(8);
			String function_str = matcher.group(9);
			String lang = matcher.group(10);
			String lang_a = matcher.group(11);
			String fc = matcher.group(12);
			String x = matcher.group(13);
			String y = matcher.group(14);

			// 要素ごとの文字列を連想配列にセット
			HashMap<String, String> country_info = new HashMap<String, String>();
			country_info.put( "country_cd", country_cd );
			country_info.put( "country_number", country_number );
			country_info.put( "def_surface_cd", def_surface_cd );
			country_info.put( "country_name", country_name );
			country_info.put( "country_section_name", country_section_name );
			country_info.put( "lang_cds_str", lang_cds_str );
			country_info.put( "def_lang_a_cds_str", def_lang_a_cds_str );
			country_info.put( "lang_a_cds_str", lang_a_cds_str );
			country_info.put( "function_str", function_str );
			country_info.put( "lang", lang );
			country_info.put( "lang_a", lang_a );
			country_info.put( "fc", fc );
			country_info.put( "x", x );
			country_info.put( "y", y );

			datas.add(country_info);
		}

		Log.d(TAG, String.format("getCountryList datas.size=%d", datas.size() ) );

		return datas;
	}

	// 国情報リストを一時保存値で上書き
	public  void overwriteCountryList() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		String countries_str = BasicInfo.getString("countries_str", "");
		int f_tmp_fc = BasicInfo.getInt("TMP_FC", 0);
		int f_tmp_x = BasicInfo.getInt("TMP_X", 0);
		int f_tmp_y = BasicInfo.getInt("TMP_Y", 0);
		String lang_cd = BasicInfo.getString("lang", context.getResources().getString(R.string.def_lang_cd));
		String lang_cd_a = BasicInfo.getString("lang_a", context.getResources().getString(R.string.def_lang_cd));

		Log.d(TAG, String.format("overwriteCountryList load preferences countries_str=%s tmp_fc=%d tmp_x=%d tmp_y=%d lc=%s la=%s", countries_str, f_tmp_fc, f_tmp_x, f_tmp_y, lang_cd, lang_cd_a) );

		String s_pattern;
		Pattern pattern;
		Matcher matcher;

		ArrayList<String> candidates = getHavingCountries();

		// The list is rewritten only when both a stored list and a nonzero TMP_FC exist; otherwise
		// nothing is changed.
		if (countries_str.length() > 0 && f_tmp_fc != 0 ) {

			s_pattern = this.getCountryPatternStr();

			pattern = Pattern.compile(s_pattern);
			matcher = pattern.matcher(countries_str);

			String country_name2 = "";
			String s_files_add = "";
			// Only rows that match the pattern are written back, so text that does not match is
			// dropped from the saved string.
			while ( matcher.find() ) {

				// 要素ごとの文字列を連想配列にセット
				HashMap<String, String> country_info = new HashMap<String, String>();
				country_info.put( "country_cd", matcher.group(1) );
				country_info.put( "country_number", matcher.group(2) );
				country_info.put( "def_surface_cd", matcher.group(3) );
				country_info.put( "country_name", matcher.group(4) );
				country_info.put( "country_section_name", matcher.group(5) );
				country_info.put( "lang_cds_str", matcher.group(6) );
				country_info.put( "def_lang_a_cds_str", matcher.group(7) );
				country_info.put( "lang_a_cds_str", matcher.group(8) );
				country_info.put( "function_str", matcher.group(9) );
				country_info.put( "lang", matcher.group(10) );
				country_info.put( "lang_a", matcher.group(11) );
				country_info.put( "fc", matcher.group(12) );
				country_info.put( "x", matcher.group(13) );
				country_info.put( "y", matcher.group(14) );

				s_pattern = "^" + matcher.group(2) + "[0-9]{3}$";

				Log.d(TAG, String.format("overwriteCountryList sPattern2=%s", s_pattern) );

				Pattern pattern2 = Pattern.compile(s_pattern);
				Matcher matcher2 = pattern2.matcher( Integer.toString( f_tmp_fc ) );
				// The row for the country TMP_FC points to takes the current "lang" and "lang_a"
				// preferences and the temporary fc, x and y values.
				if ( matcher2.find() ) {

					Log.d(TAG, String.format("overwriteCountryList matched tmp_fc=%d", f_tmp_fc) );

					country_info.put( "lang", lang_cd );
					country_info.put( "lang_a", lang_cd_a );

					country_info.put( "fc", Integer.toString( f_tmp_fc ) );
					country_info.put( "x", Integer.toString( f_tmp_x ) );
					country_info.put( "y", Integer.toString( f_tmp_y ) );
				}

				// データファイルを持っている国は国名の * を外す
				int i_candidate_overwrite = candidates.indexOf( matcher.group(2) );
				if ( i_candidate_overwrite > -1 ) {
					country_name2 = matcher.group(4).replace("*", "");
					country_info.put("country_name", country_name2);
				}

				s_files_add += country_info.get("country_cd");
				s_files_add += "|" + country_info.get("country_number");
				s_files_add += "|" + country_info.get("def_surface_cd");
				s_files_add += "|" + country_info.get("country_name");
				s_files_add += "|" + country_info.get("country_section_name");
				s_files_add += "|" + country_info.get("lang_cds_str");
				s_files_add += "|" + country_info.get("def_lang_a_cds_str");
				s_files_add += "|" + country_info.get("lang_a_cds_str");
				s_files_add += "|" + country_info.get("function_str");
				s_files_add += "|" + country_info.get("lang");
				s_files_add += "|" + country_info.get("lang_a");
				s_files_add += "|" + country_info.get("fc");
				s_files_add += "|" + country_info.get("x");
				s_files_add += "|" + country_info.get("y");
				s_files_add += "#";
			}

			SharedPreferences.Editor editor = BasicInfo.edit();
			editor.putString("countries_str", s_files_add);
			editor.apply();

			Log.d(TAG, String.format("overwriteCountryList save preferences countries_str=%s", s_files_add) );
		}
	}


	// Preference に保存された tmp_fc と、表示しているデータの国番号が異なるかを取得
	public boolean isDisplayingDifferentCountry() {

		Log.d(TAG, String.format("isDisplayingDifferentCountry") );

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		int f_display_fc = BasicInfo.getInt("FC", 0);
		int f_target_fc = BasicInfo.getInt("TMP_FC", 0);

		// The country number is every digit except the last three. For example, FC 81001 and
		// TMP_FC 1002 give "81" and "1", so the result is true. A value with fewer than four
		// digits, such as the default 0, does not match, and the method returns false.
		String s_pattern = "^([0-9]+)[0-9]{3}$";
		Pattern pattern = Pattern.compile(s_pattern);

		// 表示している国番号を取得
		Matcher matcher = pattern.matcher( Integer.toString( f_display_fc ) );
		if (matcher.find()) {

			// 対象としている国番号を取得
			Matcher matcher2 = pattern.matcher( Integer.toString( f_target_fc ) );
			if (matcher2.find()) {

				String display_country_number = matcher.group(1);
				String target_country_number = matcher2.group(1);

				Log.d(TAG, String.format("isDisplayingDifferentCountry new country number(%s) current country number(%s)", target_country_number, display_country_number) );

				// 表示している国と異なる場合
				if ( !display_country_number.equals(target_country_number) ) {
					return true;
				}
			}
		}

		return false;
	}


	// 機能有効判定
	public boolean getFunction(String s_function) {

		Log.d(TAG, String.format("getFunction function=%s", s_function) );

		Resources res = context.getResources();
		String package_name = context.getPackageName();
		int i_id;
		String s_id;
		boolean b_function;

		// 対象機能の有効化をチェック
		s_id = "func_" + s_function;

		// Each name passed in must exist as a bool resource "func_<name>"; if not, getIdentifier
		// returns 0 and getBoolean throws Resources.NotFoundException.
		i_id = res.getIdentifier(s_id, "bool", package_name);
		b_function = res.getBoolean(i_id);

		Log.d(TAG, String.format("getFunction id=%s func_flg=%s", s_id, (b_function ? "Y" : "N") ) );

		return b_function;
	}

	// 機能有効判定（国情報に対象機能がある場合のみ有効）
	public boolean getCountryFunction(String s_function) {

		boolean b_function = false;

		// 設定した国で対象機能の有効化をチェック
		if ( this.getFunction(s_function) ) {

			HashMap<String, String> country_info = this.getCurrentCountryInfo();
			if ( country_info != null ) {

				String[] s_function_str = country_info.get("function_str").split(",");
				for (int i = 0; i < s_function_str.length; i++) {

					if ( s_function_str[i].equals(s_function) ) {
						b_function = true;
						break;
					}
				}
			}
		}

		Log.d(TAG, String.format("getCountryFunction function=%s bFunction=%s", s_function, ( b_function ? "Y" : "N" ) ) );

		return  b_function;
	}

	// 現在の国の母国語言語コードを取得
	public String getCountryMotherLanguage() {

		String motherLang = "";

		HashMap<String, String> country_info = this.getCurrentCountryInfo();
		if ( country_info != null ) {

			// The first comma-separated code is the mother language. An empty field still splits
			// into one empty element, so the result is then "".
			String[] s_lang_array = country_info.get("lang_cds_str").split(",");
			if (s_lang_array.length > 0) {
				motherLang = s_lang_array[0];
			}
		}

		Log.d(TAG, String.format("getCountryMotherLanguage motherLang=%s", motherLang) );

		return motherLang;
	}


	// 既にダウンロードしているサーフェスデータの国番号の配列を取得
	public ArrayList<String> getHavingCountries() {

		Log.d(TAG, String.format("getHavingCountries") );

		String[] file_names = context.fileList();

		// ファイル名の先頭から国番号を取り出すパターン
		String sPattern = "^([0-9]+)[0-9]{3}([-A-Za-z]+)_([0-9]+)\\.(" + context.getResources().getString(R.string.surface_ext) + ")$";
		Pattern pattern = Pattern.compile(sPattern);

		String country_number;
		ArrayList<String> countries = new ArrayList<String>();
		// データファイルを１つずつチェック
		for (int i = 0; i < file_names.length; i++) {

			Matcher matcher = pattern.matcher(file_names[i]);
			if (matcher.find()) {

				country_number = matcher.group(1);

				// 未登録の国番号のみ追加
				if ( countries.indexOf(country_number) == -1 ) {

					countries.add(country_number);
					Log.d(TAG, String.format("getHavingCountries country_number=%s file is found", country_number));
				}
			}
		}

		return countries;
	}

	// 既にダウンロードしているサーフェスデータの国数を取得
	public int getHavingCountriesNum() {

		int countries_num = this.getHavingCountries().size();

		Log.d(TAG, String.format("getHavingCountriesNum countries_num=%d", countries_num) );

		return  countries_num;
	}


	// 表示している国と異なる国のサーフェスデータを削除
	public void cleanUpDataFilesOfOtherCountry() {

		Log.d(TAG, String.format("cleanUpDataFilesOfOtherCountry") );

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		int f_display_fc = 0;
		f_display_fc = BasicInfo.getInt("TMP_FC", 0);

		Log.d(TAG, String.format("cleanUpDataFilesOfOtherCountry load preferences tmp_fc=%d", f_display_fc) );

		// With no TMP_FC, or with no matching country row below, the method returns before
		// deleting anything, so an unknown selection never removes every data file.
		if (f_display_fc == 0) {
			return;
		}

		String sel_country_cd = "";
		String sel_country_number = "";

		ArrayList<HashMap<String, String>> datas = getCountryList();

		// 国リストから表示している国の国コードと国番号を算出
		for (int i = 0; i < datas.size(); i++) {

			String s_pattern = "^" + datas.get(i).get("country_number") + "[0-9]{3}$";
			Pattern pattern = Pattern.compile(s_pattern);
			Matcher matcher = pattern.matcher(Integer.toString(f_display_fc));

			if (matcher.find()) {
				sel_country_cd = datas.get(i).get("country_cd");
				sel_country_number = datas.get(i).get("country_number");
				break;
			}
		}

		Log.d(TAG, String.format("cleanUpDataFilesOfOtherCountry sel_country_cd=%s sel_country_number=%s", sel_country_cd, sel_country_number ));

		// 表示国が見つからない場合は処理しない
		if ( sel_country_number.length() == 0 ) {
			return;
		}

		// ファイル名の先頭から国番号を取り出すパターン
		String s_pattern = "([0-9]+)[0-9]{3}([-A-Za-z]+)_([0-9]+)" + "\\.(" + context.getResources().getString(R.string.surface_ext) + ")";
		Pattern pattern = Pattern.compile(s_pattern);

		String file_name = "";
		String[] file_names = context.fileList();
		for (int i = 0; i < file_names.length; i++) {

			file_name = file_names[i];

			Matcher matcher = pattern.matcher(file_name);
			if (matcher.find()) {

				// 表示していない国の国番号で始まる場合には削除
				if ( !matcher.group(1).equals( sel_country_number) ) {
					// 指定ファイルを削除
					if(context.deleteFile(file_name)){
						Log.d(TAG, String.format("cleanUpDataFilesOfOtherCountry file[%d](%s) delete from datas area",
							i, file_name ));
					} else{
						Log.d(TAG, String.format("cleanUpDataFilesOfOtherCountry file[%d](%s) can not delete from datas area",
							i, file_name ));
					}
				}
			}
		}
	}

	// 国情報リスト文字列を削除
	public void deleteCountryStr() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = BasicInfo.edit();
		editor.remove("countries_str");
		editor.apply();

		Log.d(TAG, "deleteCountryStr delete preferences countries_str" );
	}

	// 有料商品を購入済みかチェック
	public boolean isProductPaid() {


		// マルチカントリー機能が有効の場合は有料会員
		if ( this.getFunction("multi_countries") ) {

			Log.d(TAG, "isProductPaid multi countries function is ON");

			return true;
		}

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		long l_expires_date_ms = -1;
		l_expires_date_ms = BasicInfo.getLong("receipt_expires_date_ms", -1);
		boolean b_receipt_is_purchased = true;
		b_receipt_is_purchased = BasicInfo.getBoolean("receipt_is_purchased", true);

		Log.d(TAG, String.format("isProductPaid load preferences expiresDateMs=%d receipt_is_purchased=%s", l_expires_date_ms, (b_receipt_is_purchased ? "Y" : "N") ) );

		boolean b_paid = false;

		// 有料会員
		if ( l_expires_date_ms > -1 && b_receipt_is_purchased ) {

			b_paid = true;        // 購入済
			Log.d(TAG, "isProductPaid product is paid");
		}
		else {
			b_paid = false;        // 未購入
			Log.d(TAG, "isProductPaid product is not paid");
		}

		return  b_paid;
	}

	// 有料商品のトライアル期間判定
	public boolean isTrialPeriod() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		boolean b_is_trial_period = BasicInfo.getBoolean("receipt_is_trial_period", false);

		Log.d(TAG, String.format("isProductPaid load preferences isTrialPeriod=%s", (b_is_trial_period ? "Y" : "N") ) );

		return b_is_trial_period;
	}

	// 支払い処理が開始された商品を取得
	public String getPendingProductID() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		String productId = BasicInfo.getString("receipt_product_id", "");
		boolean b_receipt_is_purchased = BasicInfo.getBoolean("receipt_is_purchased", true);

		Log.d(TAG, String.format("getPendingProductID load preferences productId=%s receipt_is_purchased=%s", productId, (b_receipt_is_purchased ? "Y" : "N") ) );

		// 決済済みの場合は空文字
		if ( b_receipt_is_purchased ) {
			productId = "";
		}

		Log.d(TAG, String.format("getPendingProductID productId=%s", productId) );

		return productId;
	}

	// 購入済み商品IDを取得
	public String getPaidProductID() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		String productId = BasicInfo.getString("receipt_product_id", "");

		Log.d(TAG, String.format("getPaidProductID load preferences productId=%s", productId) );

		return productId;
	}

	// 購入日時を取得
	public String getProductPurchaseDatetimeStr() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		long l_receipt_purchase_date_ms = -1;
		l_receipt_purchase_date_ms = BasicInfo.getLong("receipt_purchase_date_ms", -1);

		Log.d(TAG, String.format("getProductPurchaseDatetimeStr load preferences purchaseDateMs=%d", l_receipt_purchase_date_ms) );

		// 購入日時
		String sPurchaseDateTime;
		// -1 means no purchase is stored and gives "". Otherwise the date uses the user's date
		// format, and the time is added only in builds where the debug_build resource is true.
		if ( l_receipt_purchase_date_ms > -1 ) {

			Date dtPurchase = new Date(l_receipt_purchase_date_ms);
			java.text.DateFormat dateFmt = android.text.format.DateFormat.getDateFormat(context);
			java.text.DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(context);
			sPurchaseDateTime = dateFmt.format(dtPurchase);
			if ( context.getResources().getBoolean(R.bool.debug_build) ) {
				sPurchaseDateTime += " " + timeFmt.format(dtPurchase);
			}
		}
		else {
			sPurchaseDateTime = "";
		}

		Log.d(TAG, String.format("getProductPurchaseDatetimeStr expiresDateStr=%s", sPurchaseDateTime) );

		return  sPurchaseDateTime;
	}


	// 購入期限を取得
	public String getProductPeriodDatetimeStr() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		long expires_date_ms = -1;
		expires_date_ms = BasicInfo.getLong("receipt_expires_date_ms", -1);

		Log.d(TAG, String.format("getProductPeriodDatetimeStr load preferences expiresDateMs=%d", expires_date_ms) );

		// 有効期間
		String s_expires_date_time;
		// This uses the same formatting rules as getProductPurchaseDatetimeStr, applied to the
		// expiry time.
		if ( expires_date_ms > -1 ) {

			Date dtPurchase = new Date(expires_date_ms);
			java.text.DateFormat dateFmt = android.text.format.DateFormat.getDateFormat(context);
			java.text.DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(context);
			s_expires_date_time = dateFmt.format(dtPurchase);
			if ( context.getResources().getBoolean(R.bool.debug_build) ) {
				s_expires_date_time  += " " + timeFmt.format(dtPurchase);
			}
		}
		else {
			s_expires_date_time = "";
		}

		Log.d(TAG, String.format("getProductPeriodDatetimeStr expiresDateStr=%s", s_expires_date_time) );

		return  s_expires_date_time;
	}

	// 商品の有効期限をチェック
	public boolean checkValidateProductPeriod() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		long l_receipt_expires_date_ms = -1;
		l_receipt_expires_date_ms = BasicInfo.getLong("receipt_expires_date_ms", -1);

		Log.d(TAG, String.format("checkValidateProductPeriod load preferences receipt_expires_date_ms=%d", l_receipt_expires_date_ms) );

		boolean b_product_valid = true;

		// 有効期限が未設定の場合は有効
		if ( l_receipt_expires_date_ms <= 0 ) {

			Log.d(TAG, String.format("checkValidateProductPeriod product is valid") );
			return b_product_valid;
		}

		// 支払い遅延を許可
		int iProductAfterExpiredMinute = context.getResources().getInteger(R.integer.product_after_expired_minute);

		Log.d(TAG, String.format("checkValidateProductPeriod productAfterExpiredMinute=%d", iProductAfterExpiredMinute) );

		// A grace period of product_after_expired_minute minutes is added to the expiry. For
		// example, expiry T and 60 minutes keep the product valid until T + 3,600,000 ms.
		l_receipt_expires_date_ms += iProductAfterExpiredMinute * 60 * 1000;
		String sExpiresDateMS = this.getDateTimeStrFromMilliSecond(l_receipt_expires_date_ms);
		Log.d(TAG, String.format("checkValidateProductPeriod expiresDateMs=%s", sExpiresDateMS) );

		// 現在時刻を取得
		long l_now_date_ms = System.currentTimeMillis();
		String sNowDateMS = this.getDateTimeStrFromMilliSecond(l_now_date_ms);
		Log.d(TAG, String.format("checkValidateProductPeriod nowDateMs=%s", sNowDateMS) );

		// 有効期限以内をチェック
		if ( l_now_date_ms <= l_receipt_expires_date_ms ) {

			Log.d(TAG, String.format("checkValidateProductPeriod product is valid") );
		}
		// 有効期限切れ
		else {
			Log.d(TAG, String.format("checkValidateProductPeriod product is expired") );
			b_product_valid = false;
		}

		return b_product_valid;
	}


	// 有料商品の消去
	public void deleteProductPaid() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = BasicInfo.edit();
		// receipt_is_purchased is not removed here, so its stored value stays for later checks.
		editor.remove("receipt_product_id");
		editor.remove("receipt_purchase_date_ms");
		editor.remove("receipt_expires_date_ms");
		editor.remove("receipt_is_trial_period");

		Log.d(TAG, String.format("deleteProductPaid delete preferences productId purchaseDateMs expiresDateM isTrialPeriod") );

		editor.apply();
	}


	// 商品IDのリストを返す
	public ArrayList<String> getProductIDs() {

		String sProductIDPrefix = context.getResources().getString(R.string.product_id_prefix);

		Log.d(TAG, String.format("getProductIDs productIDPrefix=%s" ,sProductIDPrefix) );

		String id = "";
		String sProductIDSuffix = "";

		ArrayList<String> productIDs = new ArrayList<String>();

		// Suffixes are read from product_id_suffix_0 to product_id_suffix_9, and reading stops at
		// the first missing number. At most ten IDs are returned, each being the product_id_prefix
		// resource followed by a suffix.
		for (int j = 0; j <= 9; j++) {

			id = "product_id_suffix_" + j;
			int idResource = context.getResources().getIdentifier(id, "string", context.getPackageName());
			if ( idResource == 0 ) {
				break;
			}
			else {
				sProductIDSuffix = context.getResources().getString(idResource);

				Log.d(TAG, String.format("getProductIDs productIDSuffix[%d]=%s", j, sProductIDSuffix) );

				productIDs.add(sProductIDPrefix + sProductIDSuffix);
			}
		}

		Log.d(TAG, String.format("getProductIDs productIDs.size=%d", productIDs.size()) );

		return productIDs;
	}

	// JSON からパース
	public String getProductPriceStr(String json) {

		String sPriceStr = "";

		try {
			// A "price" string field is expected; malformed JSON or a missing field leaves the
			// result empty.
			JSONObject obj = new JSONObject(json);
			sPriceStr = obj.getString("price");
		}
		catch (JSONException ex) {

		}

		Log.d(TAG, String.format("getProductPriceStr priceStr=%s", sPriceStr) );

		return sPriceStr;
	}


	// 商品の無料体験期間を算出
	public String getProductFreeTrialStr(String sFreeTrialDatetime) {

		String s_free_trial_str = "";
		// P7D など
		String s_pattern = "^P([0-9]+)D$";
		Pattern pattern = Pattern.compile(s_pattern);
		Matcher matcher = pattern.matcher(sFreeTrialDatetime);

		if (matcher.find()) {

			String s_date_unit = "";

			s_date_unit = this.ls("date_util_unit_day");
			s_free_trial_str = String.format(context.getResources().getString(R.string.including_free_trial), matcher.group(1) + " " + s_date_unit);
		}

		Log.d(TAG, String.format("getProductPriceStr freeTrialStr=%s", s_free_trial_str) );

		return s_free_trial_str;
	}



	// 利用期間中かチェック
	public boolean isExistingInstallPeriod() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		int i_install_datetime = -1;
		i_install_datetime = BasicInfo.getInt("install_datetime", -1);

		Log.d(TAG, String.format("isExistingInstallPeriod load preferences installDatetime=%d", i_install_datetime) );

		boolean b_install_period = false;

		// チェック（利用期間中）
		if (i_install_datetime > -1) {
			b_install_period = true;
			Log.d(TAG, "isExistingInstallPeriod now install period");
		}
		else {
			Log.d(TAG, "isExistingInstallPeriod now not install period");
		}

		return b_install_period;
	}


	// 無料期間の期限を取得
	public String getInstallPeriodEndDatetimeStr() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		int i_install_datetime = -1;
		i_install_datetime = BasicInfo.getInt("install_datetime", -1);

		Log.d(TAG, String.format("getInstallPeriodEndDatetimeStr load preferences installDatetime=%d", i_install_datetime) );

		String installPeriodEndDatetimeStr = "";
		if (i_install_datetime == -1) {
			return installPeriodEndDatetimeStr;
		}

		// 無料利用期間を設定
		int installPeriodMinute = context.getResources().getInteger(R.integer.install_period_minute);

		// Debug builds use a tenth of the period, with integer division. For example, 10080
		// minutes becomes 1008.
		if ( context.getResources().getBoolean(R.bool.debug_build) ) {
			installPeriodMinute = installPeriodMinute / 10;
		}

		Log.d(TAG, String.format("getInstallPeriodEndDatetimeStr installPeriodMinute=%d", installPeriodMinute) );

		// install_datetime is stored in seconds. The 1000L and 60L factors make the arithmetic
		// long, so a seconds value of 1,000,000,000 with 10080 minutes gives 1,000,000,000,000 +
		// 604,800,000 ms.
		long installPeriodEndMS = i_install_datetime * 1000L;
		installPeriodEndMS += installPeriodMinute * 60L * 1000L;

		Log.d(TAG, String.format("getInstallPeriodEndDatetimeStr installPeriodEndMS=%d", installPeriodEndMS) );

		// Date 取得
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(installPeriodEndMS);

		// フォーマット
		java.text.DateFormat dateFmt = android.text.format.DateFormat.getDateFormat(context);
		java.text.DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(context);
		installPeriodEndDatetimeStr = dateFmt.format(cal.getTime()) + " " + timeFmt.format(cal.getTime());

		Log.d(TAG, String.format("getInstallPeriodEndDatetimeStr installPeriodEndDatetimeStr=%s", installPeriodEndDatetimeStr) );

		return installPeriodEndDatetimeStr;
	}

	// 無料利用の制限をチェック
	public boolean checkValidateInstallPeriod() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		int i_install_datetime = -1;
		i_install_datetime = BasicInfo.getInt("install_datetime", -1);

		Log.d(TAG, String.format("checkValidateInstallPeriod load preferences installDatetime=%d", i_install_datetime) );
		// With no install time stored, the period counts as not valid.
		if ( i_install_datetime == -1 ) {
			return false;
		}

		// 無料利用期間を設定
		int installPeriodMinute = context.getResources().getInteger(R.integer.install_period_minute);

		if ( context.getResources().getBoolean(R.bool.debug_build) ) {
			installPeriodMinute = installPeriodMinute / 10;
		}

		Log.d(TAG, String.format("checkValidateInstallPeriod installPeriodMinute=%d", installPeriodMinute) );

		long installPeriodEndMS = i_install_datetime * 1000L;
		installPeriodEndMS += installPeriodMinute * 60L * 1000L;

		Log.d(TAG, String.format("checkValidateInstallPeriod installPeriodEndMS=%d", installPeriodEndMS) );

		// 現在時刻を取得
		long l_now_date_ms = System.currentTimeMillis();
		Log.d(TAG, String.format("checkValidateInstallPeriod nowDateMs=%d", l_now_date_ms) );

		// 有効期限以内をチェック
		if ( l_now_date_ms <= installPeriodEndMS ) {

			Log.d(TAG, String.format("checkValidateInstallPeriod install period is valid") );
			return true;
		}
		else {
			Log.d(TAG, String.format("checkValidateInstallPeriod install period has expired") );
		}

		return false;
	}


	// 無料利用期限を削除
	public void deleteInstallDatetime() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = BasicInfo.edit();
		// Storing -1 instead of removing the key has the same effect for readers, because every
		// reader of this key uses -1 as its default.
		editor.putInt("install_datetime", -1);

		Log.d(TAG, String.format("deleteInstallDatetime save preferences installDatetime=%d", -1) );

		editor.apply();
	}

	// デバッグ商品を登録・解除
	public boolean toggleDebugProduct(String productIDSuffix) {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = BasicInfo.edit();

		// 購入済みの場合はデバッグ商品を解除
		if ( this.isProductPaid() ) {

			Log.d(TAG, "toggleDebugProduct debug product turned off");

			editor.remove("receipt_product_id");
			editor.remove("receipt_purchase_date_ms");
			editor.remove("receipt_expires_date_ms");
			editor.remove("receipt_is_trial_period");
			editor.apply();

			Log.d(TAG, String.format("toggleDebugProduct delete preferences productId purchaseDateMs expiresDateM isTrialPeriod") );

			return false;
		}

		// 商品ＩＤ、購入日時、有効期限を登録
		Log.d(TAG, "toggleDebugProduct debug product turned on");

		String productId = context.getResources().getString(R.string.product_id_prefix) + productIDSuffix + ".debug";
		int fDebugProductPeriodMinute = context.getResources().getInteger(R.integer.debug_product_period_minute);
		long purchaseDateMS = System.currentTimeMillis();
		// The period is multiplied in int arithmetic and then added to the long time. For example,
		// 60 minutes adds 3,600,000 ms.
		long expiresDateMS = fDebugProductPeriodMinute * 60 * 1000 + purchaseDateMS;

		Log.d(TAG, String.format("toggleDebugProduct fDebugProductPeriodMinute=%d purchaseDateMs=%s expiresDateMs=%s"
			, fDebugProductPeriodMinute, this.getDateTimeStrFromMilliSecond(purchaseDateMS), this.getDateTimeStrFromMilliSecond(expiresDateMS)) );

		editor.putString("receipt_product_id", productId);
		editor.putLong("receipt_purchase_date_ms", purchaseDateMS);
		editor.putLong("receipt_expires_date_ms", expiresDateMS);
		editor.putBoolean("receipt_is_trial_period", false);
		// With install_datetime removed, install-period checks read the -1 default, so only the
		// debug purchase decides paid status.
		editor.remove("install_datetime");	// debug

		Log.d(TAG, String.format("toggleDebugProduct save preferences productId=%s purchaseDateMs=%d expiresDateM=%d isTrialPeriod=%s"
			, productId, purchaseDateMS, expiresDateMS, "N") );
		Log.d(TAG, String.format("toggleDebugProduct remove preferences install_datetime") );

		editor.apply();

		return true;
	}

	// ファイル群の更新
	public void saveSurfaceList(ArrayList<HashMap<String, String>> data, boolean isAsyncFileDownload) {

		Log.d(TAG, String.format("saveSurfaceList isDownloading=%s", (isAsyncFileDownload ? "Y" : "N") ) );

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		String downloads = "";
		downloads = BasicInfo.getString("DOWNLOADS", "");

		Log.d(TAG, String.format("saveSurfaceList DOWNLOADS=%s", downloads) );

		String surface_cd = "";
		String lang_cd = "";
		String surface_version = "";
		String file_ext = "";
		String s_pattern = "";
		long file_size = 0;
		String surface_name = "";
		String surface_summary = "";
		int pos_x_center = 0;
		int pos_y_center = 0;

		String files_add = "";
		String s_file_name = "";
		// This is every private file name followed by '#', so patterns ending in "#" match whole
		// file names.
		String data_files_str = getDataFilesStr();

		// 新しいファイル群リストを作成
		for (int i = 0; i < data.size(); i++) {

			surface_cd = data.get(i).get("surface_cd");
			lang_cd = data.get(i).get("lang_cd");
			surface_version = data.get(i).get("surface_version");
			file_ext = data.get(i).get("file_ext");

			surface_name = data.get(i).get("surface_name");
			surface_summary = data.get(i).get("surface_summary");
			// Position and size values must be numeric, or parseInt and parseLong throw
			// NumberFormatException.
			pos_x_center = Integer.parseInt( data.get(i).get("pos_x_center") );
			pos_y_center = Integer.parseInt( data.get(i).get("pos_y_center") );
			file_size = Long.parseLong( data.get(i).get("file_size") );

			s_file_name = surface_cd + lang_cd + "_" + surface_version;

			// 新規に追加
			String file_info_add = "";
			file_info_add += surface_cd + lang_cd + "_" + surface_version;
			file_info_add += "." + file_ext;
			file_info_add += "|" + surface_name;
			file_info_add += "|" + surface_summary;
			file_info_add += "|" + pos_x_center;
			file_info_add += "|" + pos_y_center;
			file_info_add += "|" + Long.toString(file_size);
			file_info_add += "#";

			// 同じエリアの重複登録は不可
			s_pattern = surface_cd + lang_cd + "_([0-9]+)";
			Pattern pattern1 = Pattern.compile(s_pattern);
			Matcher matcher1 = pattern1.matcher(files_add);	// 重複登録

			// 既に登録済みの場合は処理しない
			if ( ! matcher1.find() ) {

				s_pattern = surface_cd + lang_cd + "_" + surface_version + "\\.(" + context.getResources().getString(R.string.surface_ext) + ")#";
				Pattern pattern2 = Pattern.compile(s_pattern);
				Matcher matcher2 = pattern2.matcher(data_files_str);
				// 同じバージョンがダウンロード済みの場合
				if (matcher2.find()) {

					files_add += file_info_add;

					Log.d(TAG, String.format("saveSurfaceList alTransit[%d] file(%s) is added to FILES (exists)", i, s_file_name ) );
				}
				else {

					s_pattern = surface_cd + lang_cd + "_([0-9]+)\\.(" + context.getResources().getString(R.string.surface_ext) + ")#";
					pattern2 = Pattern.compile(s_pattern);
					matcher2 = pattern2.matcher(data_files_str);
					// どのバージョンも存在しない場合は登録
					if (! matcher2.find()) {

						files_add += file_info_add;

						Log.d(TAG, String.format("saveSurfaceList alTransit[%d] file(%s) is added to FILES (no-exists)", i, s_file_name ) );
					}
				}
			}
			// ダウンロード済みで異なるバージョンである場合はダウンロードリストに登録
			s_pattern = surface_cd + lang_cd + "_([0-9]+)";
			pattern1 = Pattern.compile(s_pattern);
			matcher1 = pattern1.matcher(downloads);
			// まだダウンロードファイルリストに登録されていない場合
			if ( !matcher1.find() ) {

				matcher1 = pattern1.matcher(files_add);
				// 適用ファイルリストに登録されていない場合
				if ( ! matcher1.find() ) {

					// ファイルバージョンが異なる場合のみ登録
					s_pattern = surface_cd + lang_cd + "_([0-9]+)\\.(" + context.getResources().getString(R.string.surface_ext) + ")#";
					pattern1 = Pattern.compile(s_pattern);
					matcher1 = pattern1.matcher(data_files_str);
					if (matcher1.find()) {

						if ( !surface_version.equals( matcher1.group(1) ) ) {

							downloads += file_info_add;

							Log.d(TAG, String.format("saveSurfaceList alTransit[%d] file(%s) is added to DOWNLOADS", i, s_file_name ) );
						}
					}
				}
			}
		}

		// ファイル群を再チェックし、未登録のエリアを登録
		for (int i = 0; i < data.size(); i++) {

			surface_cd = data.get(i).get("surface_cd");
			lang_cd = data.get(i).get("lang_cd");
			surface_version = data.get(i).get("surface_version");
			file_ext = data.get(i).get("file_ext");

			surface_name = data.get(i).get("surface_name");
			surface_summary = data.get(i).get("surface_summary");
			pos_x_center = Integer.parseInt( data.get(i).get("pos_x_center") );
			pos_y_center = Integer.parseInt( data.get(i).get("pos_y_center") );
			file_size = Long.parseLong( data.get(i).get("file_size") );

			s_file_name = surface_cd + lang_cd + "_" + surface_version;

			// 新規に追加
			String s_file_info_add = "";
			s_file_info_add += surface_cd + lang_cd + "_" + surface_version;
			s_file_info_add += "." + file_ext;
			s_file_info_add += "|" + surface_name;
			s_file_info_add += "|" + surface_summary;
			s_file_info_add += "|" + pos_x_center;
			s_file_info_add += "|" + pos_y_center;
			s_file_info_add += "|" + Long.toString(file_size);
			s_file_info_add += "#";

			// 同じエリアの重複登録は不可
			s_pattern = surface_cd + lang_cd + "_([0-9]+)";
			Pattern pattern1 = Pattern.compile(s_pattern);
			Matcher matcher1 = pattern1.matcher(files_add);	// 重複登録

			// 既に登録済みの場合は処理しない
			if ( ! matcher1.find() ) {

				files_add += s_file_info_add;

				Log.d(TAG, String.format("saveSurfaceList alTransit[%d] file(%s) is added to FILES (2nd loop)", i, s_file_name ) );
			}
		}

		SharedPreferences.Editor editor = BasicInfo.edit();
		editor.putString("FILES", files_add);

		Log.d(TAG, String.format("saveSurfaceList save preferences FILES=%s", files_add) );

		// While a download is running, DOWNLOADS is not written, so its list is not replaced;
		// FILES is saved either way.
		if (isAsyncFileDownload) {

			Log.d(TAG, "saveSurfaceList asyncfiledownload is already working");
		} else {

			editor.putString("DOWNLOADS", downloads);

			Log.d(TAG, String.format("saveSurfaceList save preferences DOWNLOADS=%s", downloads) );
		}
		editor.apply();
	}

	// ファイル群を取得
	public ArrayList<HashMap<String, String>> getSurfaceInfos(String tmp_lc) {

		Log.d(TAG, String.format("getSurfaceInfos tmpLang=%s", tmp_lc) );

		ArrayList<HashMap<String, String>> surface_infos = new ArrayList<HashMap<String, String>>();

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		String files = BasicInfo.getString("FILES", "");
		String downloads = BasicInfo.getString("DOWNLOADS", "");
		String lang_cd = BasicInfo.getString("lang", "en");
		int i_fc = BasicInfo.getInt("FC", 0);

		Log.d(TAG, String.format("getSurfaceInfos load preference FILES=%s DOWNLOADS=%s LC=%s FC=%s", files, downloads, lang_cd, i_fc) );

		// 言語指定がある場合は上書き
		if (tmp_lc.length() > 0) {

			Log.d(TAG, String.format("getSurfaceInfos LC=%s", tmp_lc) );
			lang_cd = tmp_lc;
		}

		// 保存されているデータファイル名の一覧
		String data_files_str = this.getDataFilesStr();

		// マスタ情報を取得
		String s_pattern = "([0-9]+)" + lang_cd + "_([0-9]+)";
		// Groups: 1 area code, 2 version, 3 ".ext", 4 ext, 5 name, 6 summary, 7 and 8 position, 9
		// size. Each entry of FILES in the chosen language becomes one map.
		s_pattern += "(\\.(" + context.getResources().getString(R.string.surface_ext) + "))?\\|([^\\|]+)\\|([^\\|]+)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)\\#";
		Pattern pattern = Pattern.compile(s_pattern);

		Log.d(TAG, String.format("getSurfaceInfos sPattern=%s" ,s_pattern) );

		Matcher matcher = pattern.matcher(files);
		while (matcher.find()) {

			String file_base = matcher.group(1) + lang_cd + "_" + matcher.group(2);
			String file_name = file_base + "." + matcher.group(4);

			HashMap<String, String> data = new HashMap<String, String>();

			data.put("surface_cd", matcher.group(1));
			data.put("surface_version", matcher.group(2));
			data.put("file_ext", matcher.group(4));
			data.put("file_name", file_name);

			data.put("surface_name", matcher.group(5));
			data.put("surface_summary", matcher.group(6));
			data.put("pos_x", matcher.group(7));
			data.put("pos_y", matcher.group(8));
			data.put("file_size", matcher.group(9));

			// ダウンロード済かチェック（いずれかのバージョンのファイルが存在するか）
			s_pattern = matcher.group(1) + lang_cd + "_" + "([0-9]+)";
			// "exists" is Y when any version of this area and language with the same extension is
			// on disk, and "download" is Y when DOWNLOADS holds such an entry. Both use the same
			// pattern on different strings.
			Pattern pattern2 =  Pattern.compile(s_pattern + "\\." + matcher.group(4) );
			Matcher matcher2 = pattern2.matcher(data_files_str);
			if ( matcher2.find() ) {
				data.put( "exists", "Y" );
			}
			else {
				data.put( "exists", "N" );
			}

			// 未ダウンロード
			matcher2 = pattern2.matcher(downloads);
			if ( matcher2.find() ) {
				data.put( "download", "Y" );	// 未ダウンロード
			}
			else {
				data.put( "download", "N" );
			}

			// 現在使用中
			if ( matcher.group(1).equals( Integer.toString(i_fc) ) ) {
				data.put( "current", "Y" );	// 使用中
			}
			else {
				data.put( "current", "N" );
			}

			Log.d(TAG, String.format("getSurfaceInfos data[surface_cd]=%s data[surface_version]=%s data[file_ext]=%s data[file_name]=%s data[surface_name]=%s data[surface_summary]=%s data[pos_x]=%s data[pos_y]=%s data[file_size]=%s data[exists]=%s data[download]=%s data[current]=%s",
				data.get("surface_cd"),
				data.get("surface_version"),
				data.get("file_ext"),
				data.get("file_name"),
				data.get("surface_name"),
				data.get("surface_summary"),
				data.get("pos_x"),
				data.get("pos_y"),
				data.get("file_size"),
				data.get("exists"),
				data.get("download"),
				data.get("current")
			) );

			surface_infos.add(data);
		}

		return  surface_infos;
	}

	// 単一ファイルの詳細を取得
	public HashMap<String, String> getSingleSurfaceInfo(int surface_cd, ArrayList<HashMap<String, String>> surface_infos) {

		Log.d(TAG, String.format("getSingleSurfaceInfo surface_cd=%d", surface_cd) );

		HashMap<String, String> selected_surface_info = new HashMap<String, String>();

		// エリアコードが一致するものを検索
		for (int i = 0; i < surface_infos.size(); i++) {

			if ( surface_infos.get(i).get("surface_cd").equals( Integer.toString(surface_cd) ) ) {

				selected_surface_info = surface_infos.get(i);
				break;
			}
		}

		return  selected_surface_info;
	}


	// 全データファイルリストを取得
	public String getDataFilesStr() {

		String[] file_names = context.fileList();

		String data_files_str = "";
		for (int i = 0; i < file_names.length; i++) {

			data_files_str += file_names[i] + "#";
		}

		Log.d(TAG, String.format("getDataFilesStr data_files_str=%s", data_files_str) );

		return data_files_str;
	}



	// 数値判定
	public static boolean isInteger(String input) {
		return isInteger(input, 10);
	}

	public static boolean isInteger(String input, int radix) {
		// An optional leading '-' is allowed, and every other character must be a digit in the
		// radix. "", "-" and "+5" give false. Only characters are checked, not range, so an overly
		// long string of digits still gives true. Character.digit also accepts non-ASCII digits
		// such as full-width ones.
		if( input.isEmpty() ) {
			return false;
		}
		for( int i = 0; i < input.length(); i++ ) {
			if( i == 0 && input.charAt(i) == '-' ) {
				if( input.length() == 1 ) {
					return false;
				}
				else {
					continue;
				}
			}
			if( Character.digit( input.charAt(i), radix ) < 0  ) {
				return false;
			}
		}
		return true;
	}

	// 言語名を取得
	public String getLanguageName(String lang_cd) {

		// For example, "zh-Hans" is looked up as "lang_zh_hans". A missing resource gives id 0,
		// and getString then throws Resources.NotFoundException.
		String id = "lang_" + lang_cd.toLowerCase().replace("-", "_");	// zh-CN は zh_cn でアクセス
		int idResource = context.getResources().getIdentifier(id, "string", context.getPackageName());
		String lang_name = context.getResources().getString(idResource);

		Log.d(TAG, String.format("getLanguageName lang_cd=%s lang_name=%s", lang_cd, lang_name) );

		return lang_name;
	}


	// キーに対応するリソース文字列を取得（無い場合はキーをそのまま返す）
	public String ls(String s_key) {

		// Unlike getStringByKey, which returns "" for an unknown key, this returns the key itself,
		// so missing translations show their key.
		int id = context.getResources().getIdentifier(s_key, "string", context.getPackageName());

		if ( id > 0 ) {
			s_key = context.getResources().getString(id);
		}

		return s_key;
	}


	// 旧版アプリの環境を復元（保存データを削除）
	public void restoreEnvironmentOldApp() {

		Log.d(TAG, "restoreEnvironmentOldApp" );

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = BasicInfo.edit();
		// Consent, purchase, install, country list and topic timestamp keys are cleared; FILES,
		// DOWNLOADS and the language settings are kept.
		editor.remove("install_datetime");
		editor.remove("receipt_product_id");
		editor.remove("receipt_purchase_date_ms");
		editor.remove("receipt_expires_date_ms");
		editor.remove("receipt_is_trial_period");
		editor.remove("agreement_datetime");
		editor.remove("agreement_privacy_policy_app_pass_datetime");
		editor.remove("countries_str");
		editor.remove("TOPICS_DATETIME");
		editor.apply();

		Log.d(TAG, String.format("saveSurfaceList remove preferences install_datetime, receipt_product_id, receipt_purchase_date_ms, receipt_expires_date_ms, receipt_is_trial_period, agreement_datetime, agreement_privacy_policy_app_pass_datetime, countries_str topics_datetime") );
	}

	// 1/rate の確率で true を返すルーレット
	public boolean getRoulette(int rate) {

		Log.d(TAG, String.format("getRoulette odds=%d", rate) );

		boolean result = false;

		// 確率が 1/1 以下の場合
		if ( rate >= 1 ) {
			Random random = new Random();
			int rand = random.nextInt(rate);
			Log.d(TAG, String.format("getRoulette rand=%d", rand) );

			// 0 を選択した場合は当選
			if (rand == 0 ) {
				result = true;
			}
		}

		Log.d(TAG, String.format("getRoulette result=%s", (result ? "Y" : "N")) );

		return result;
    }

    // レート情報を取得
	public HashMap<String, Integer> loadRates(String sKey) {

		Log.d(TAG, String.format("loadRates title=%s", sKey) );

		// レート情報取得
		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		String s_key_string = BasicInfo.getString(sKey, "");

		Log.d(TAG, String.format("loadRates load preferences %s=%s", sKey, s_key_string ));

		// The stored value is a list like "a=70;b=30;", which gives {a=70, b=30}. Segments that do
		// not fit "key=digits;" are skipped, and a repeated key keeps its last value.
		String s_pattern = "([-_A-Za-z0-9]+)=([0-9]+);";
		Pattern pattern = Pattern.compile(s_pattern);
		Matcher matcher = pattern.matcher(s_key_string);

		HashMap<String, Integer> rates = new HashMap<>();
		while (matcher.find()) {

			String s_key_rate = matcher.group(1);
			int i_key_rate = Integer.parseInt( matcher.group(2) );

			rates.put(s_key_rate, i_key_rate);

			Log.d(TAG, String.format("loadRates %s=%d", s_key_rate, i_key_rate) );
		}

		return rates;
	}

	// rates からの当選キーを返す（0-99）
	// rates には rate の合計が 100 となる連想配列を与える
	public String getKeyFromRates(HashMap<String, Integer> rates) {

		Log.d(TAG, String.format("getKeyFromRates rates.size=%d", rates.size()) );

		String rateKey = "";
		if (rates.size() > 0) {

			Random random = new Random();
			// A number from 0 to 99 is drawn and weights are added up in HashMap iteration order,
			// which is unspecified. If a comes first in {a=70, b=30}, draws 0 to 69 pick a and 70
			// to 99 pick b. Weights that add up to less than 100 can give "", and weights that add
			// up to more than 100 take share away from later keys.
			int rand = random.nextInt(100);

			int count = 0;
			for (Map.Entry<String, Integer> entry : rates.entrySet()) {

				Log.d(TAG, String.format("getKeyFromRates count=%d key=%s value=%d", count, entry.getKey(), entry.getValue()) );

				// その数以下
				if (rand < count + entry.getValue()) {

					// key を返す
					rateKey = entry.getKey();

					Log.d(TAG, String.format("getKeyFromRates rand=%d rateKey=%s", rand, rateKey) );
					break;
				}

				count += entry.getValue();
			}
		}

		return rateKey;
	}

	// rates からの選択順で key を配列に保存して返す
	public ArrayList<String> getKeysFromRates(HashMap<String, Integer> rates) {

		Log.d(TAG, String.format("getKeysFromRates rates.size=%d", rates.size()) );

		ArrayList<String> keys = new ArrayList<>();

		if (rates.size() > 0) {

			// 当たったものを優先する
			String firstHitKey = this.getKeyFromRates(rates);
			keys.add(firstHitKey);

			Log.d(TAG, String.format("getKeysFromRates rates[]=%s", firstHitKey) );

			// 重み順にソート
			List<Map.Entry<String, Integer>> rateList = new ArrayList<Map.Entry<String, Integer>>(rates.entrySet());

			// The sort is stable, so keys with equal weights keep their HashMap iteration order.
			Collections.sort(rateList, new Comparator<Map.Entry<String, Integer>>() {
				@Override
				public int compare(Map.Entry<String, Integer> entry1, Map.Entry<String, Integer> entry2) {
					return entry2.getValue().compareTo(entry1.getValue());
				}
			});

			for (Map.Entry<String, Integer> entry : rateList) {

				String rateKey = entry.getKey();

				// 当たったものを先に入れているため重複回避
				if (keys.indexOf(rateKey) < 0) {
					keys.add(rateKey);

					Log.d(TAG, String.format("getKeysFromRates rates[]=%s", rateKey) );
				}
			}
		}

		return keys;
	}

	// プラン名を取得
	public String getPaidProductName() {

		String paidProductName = ls("plan_free");
		// A paid user outside the valid period still gets the free plan name. "premium" is checked
		// before "passport", and a paid ID containing neither keeps the free name.
		if ( this.isProductPaid() && this.checkValidateProductPeriod() ) {

			// 有料会員の場合も判定
			if ( this.getPaidProductID().contains("premium") ) {
				paidProductName = ls("plan_paid_premium");
			}
			else if ( this.getPaidProductID().contains("passport") ) {
				paidProductName = ls("plan_paid_passport");
			}
		}

		return paidProductName;
	}

	// 商品IDからアイコン画像名を取得
	public String getPaidProductIcon(String product_id) {

		String paidProductIcon = "";

		// The same substring order as getPaidProductName applies; any other ID gives an empty icon
		// name.
		if ( product_id.contains("premium") ) {

			paidProductIcon = "ic_plan_paid_premium";
		}
		else if ( product_id.contains("passport") ) {

			paidProductIcon = "ic_plan_paid_passport";
		}

		return  paidProductIcon;
	}



	// 現在の「yyyy-MM-dd kk:mm:ss」を取得
	public String getNowDateTimeStr() {

		Log.d(TAG, "getNowDateTimeStr" );

		// Locale.ENGLISH keeps ASCII digits, and the device's default time zone is used. "kk" is
		// the hour from 1 to 24, so five past midnight prints as "24:05:00".
		return  this.getDateTimeStrFromDate(new Date( System.currentTimeMillis() ), "datetime");
	}


	// 現在の「yyyy-MM-dd」を取得
	public String getNowDateStr() {

		Log.d(TAG, "getNowDateStr" );

		return  this.getDateTimeStrFromDate(new Date( System.currentTimeMillis() ), "date");
	}

	// 日付を「yyyy-MM-dd kk:mm:ss」または「yyyy-MM-dd」の文字列に変換
	public String getDateTimeStrFromDate(Date dt, String type) {

		// 日付をフォーマット
		String dateTimeStr = "";
		if (dt != null) {
			String format = "yyyy-MM-dd kk:mm:ss";
			// Any type other than "date" gives the full date and time; a null date gives "".
			if ( type.equals("date") ) {
				format = "yyyy-MM-dd";
			}
			SimpleDateFormat sf = new SimpleDateFormat(format, Locale.ENGLISH);
			dateTimeStr = sf.format(dt);
		}

		Log.d(TAG, String.format("getDateTimeStrFromDate dtStr=%s type=%s", dateTimeStr, type) );

		return  dateTimeStr;
	}
	public String getDateTimeStrFromDate(Date dt) {

		// 日付をフォーマット
		String dateTimeStr = "";
		if (dt != null) {
			SimpleDateFormat sf = new SimpleDateFormat ( "yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
			dateTimeStr = sf.format(dt);
		}

		Log.d(TAG, String.format("getDateTimeStrFromDate dtStr=%s", dateTimeStr) );

		return  dateTimeStr;
	}

	// DateUtils のフラグを指定して日付文字列を取得
	public String getDateTimeStrFromDateTemplate(Date dt, final int flag) {

		// 日付をフォーマット
		String dateTimeStr = "";
		if (dt != null) {

			// flag takes DateUtils.FORMAT_* bits, for example FORMAT_SHOW_DATE, and the text
			// follows the device's locale; a null date gives "".
			dateTimeStr = DateUtils.formatDateTime( context , dt.getTime() , flag);
		}

		Log.d(TAG, String.format("getDateTimeStrFromDate dtStr=%s flag=%d", dateTimeStr, flag) );

		return  dateTimeStr;
	}


	// 日付文字列から Date に変換
	public Date getDateFromDateTimeStr(String str) {

		Log.d(TAG, String.format("getDateFromDateTimeStr dtStr=%s", str) );

		Date date = null;

		// 日付のフォーマット
		SimpleDateFormat sf = new SimpleDateFormat ( "yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
		try {
			date = sf.parse(str);
		}
		catch (ParseException e) {

			Log.d(TAG, String.format("getDateFromDateTimeStr failed to parse date string") );
		}

		return date;
	}


	// 日時のミリ秒を日時文字列に変換
	public String getDateTimeStrFromMilliSecond(long l_ms) {

		// 日時変換
		String s_date_time = "";

		// Zero or negative times give "" instead of a date near the epoch.
		if ( l_ms > 0 ) {

			Date dtPurchase = new Date(l_ms);

			java.text.DateFormat dateFmt = android.text.format.DateFormat.getDateFormat(context);
			java.text.DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(context);
			s_date_time = dateFmt.format(dtPurchase) + " " + timeFmt.format(dtPurchase);
		}

		Log.d(TAG, String.format("getDateTimeStrFromMilliSecond dtMS=%d dtStr=%s", l_ms, s_date_time) );

		return  s_date_time;
	}

	// ダウンロードするファイルの拡張子パターンを取得
	public String getSurfaceExtPattern() {
		String file_ext_pattern;

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		String data_saver = BasicInfo.getString("data_saver", "");

		Log.d(TAG, String.format("getSurfaceExtPattern load preferences data_saver=%s", data_saver) );

		// Only the exact value "Y" chooses the surface_ext_Y resource; an unset value or any other
		// value uses surface_ext_N.
		if ( data_saver.equals("Y") ) {
			file_ext_pattern = context.getResources().getString(R.string.surface_ext_Y);
		}
		else {
			file_ext_pattern = context.getResources().getString(R.string.surface_ext_N);
		}

		Log.d(TAG, String.format("getSurfaceExtPattern file_ext_pattern=%s", file_ext_pattern) );

		return  file_ext_pattern;
	}

	// 表示済みチュートリアルのバージョンを取得
	public float getTutorialVersion(String tutorial_name) {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		// The key is "TUTORIAL_<NAME>_VERSION" with the name uppercased, and the default is 0, so
		// a tutorial never marked as seen is older than any positive minimum version.
		float f_tutorial_version = BasicInfo.getFloat("TUTORIAL_" + tutorial_name.toUpperCase() + "_VERSION", (float)0.00);

		Log.d(TAG, String.format("getTutorialVersion load preference TUTORIAL_%S_VERSION=%.2f", tutorial_name.toUpperCase(), f_tutorial_version) );

		return f_tutorial_version;
	}


	// チュートリアルの表示是非をチェック
	public boolean isTutorialShouldBeDisplayed(String tutorial_name) {

		// 過去のチュートリアル表示バージョン取得
		float fTutorialVersion = this.getTutorialVersion( tutorial_name.toUpperCase() );

		String id = "tutorial_" + tutorial_name + "_version";
		// The minimum version comes from the dimen "tutorial_<name>_version". A missing resource
		// gives id 0, and getValue then throws Resources.NotFoundException.
		int idResource = context.getResources().getIdentifier(id, "dimen", context.getPackageName());
		TypedValue typedValue = new TypedValue();
		context.getResources().getValue(idResource, typedValue, true);
		float fTutorialMinVersion = typedValue.getFloat();

		Log.d(TAG, String.format("isTutorialShouldBeDisplayed fTutorialVersion=%.2f fTutorialMinVersion=%.2f", fTutorialVersion , fTutorialMinVersion) );

		boolean should_be_displayed = false;
		// For example, a saved 1.2 with minimum 1.3 shows the tutorial; once 1.3 or higher is
		// saved, it is no longer shown.
		if ( fTutorialVersion <  fTutorialMinVersion) {
			should_be_displayed = true;
		}

		return should_be_displayed;
	}


	// 現在の Version を保存
	public void saveTutorialVersion(String tutorial_name) {

		// バージョン名を取得
		String version_name = getVersionName(context);

		Log.d(TAG, String.format("saveTutorialVersion version_name=%s", version_name) );

		// Only "major.minor" at the start is saved as a float: "3.2.1" gives 3.2. A name without
		// that form, such as "-", saves nothing.
		String s_pattern = "^(([0-9]+)\\.([0-9]+))";
		Pattern pattern = Pattern.compile(s_pattern);
		Matcher matcher = pattern.matcher(version_name);

		// パターンが該当する場合のみ保存
		if (matcher.find()) {

			float f_version_code = Float.parseFloat(matcher.group(1));

			// 確認済みバージョン情報を保存
			SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = BasicInfo.edit();
			editor.putFloat("TUTORIAL_" + tutorial_name.toUpperCase() + "_VERSION", f_version_code);
			editor.apply();

			Log.d(TAG, String.format("saveTutorialVersion save preferences TUTORIAL_%s_VERSION=%.2f", tutorial_name.toUpperCase(), f_version_code) );
		}
	}


	// 保存データの読み込み
	public Object loadPf (String sKey, Object val, String type) {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);

		try {

			// The boxed default must match type, and the stored value must have that type.
			// Otherwise a ClassCastException is caught, the key is removed, and the given default
			// is returned unchanged. An unknown type returns val as passed.
			switch (type) {

				case "float":
					val = BasicInfo.getFloat(sKey, (float)val);
					Log.d(TAG, String.format("loadPf load preferences %s=(%s) %.2f", sKey, type, (float)val));
					break;

				case "string":
					val = BasicInfo.getString(sKey, (String)val);
					Log.d(TAG, String.format("loadPf load preferences %s=(%s) %s", sKey, type, val));
					break;

				case "int":
					val = BasicInfo.getInt(sKey, (int)val);
					Log.d(TAG, String.format("loadPf load preferences %s=(%s) %d", sKey, type, (int)val));
					break;

				case "boolean":
					val = BasicInfo.getBoolean(sKey, (boolean)val);
					Log.d(TAG, String.format("loadPf load preferences %s=(%s) %s", sKey, type, ((boolean)val ? "true" : "false")));
					break;
			}
		} catch (Exception e) {

			Log.d(TAG, String.format("loadPf failed loading preferences %s=(%s)", sKey, type));

			// 読み込みに失敗した場合は保存値を削除
			this.removePf(sKey);
		}

		return val;
	}


	// データの保存
	public void savePf(String sKey, Object val, String type) {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = BasicInfo.edit();

		// An unknown type writes nothing. A value that does not fit the type throws
		// ClassCastException, which is not caught here.
		switch (type) {

			case "float":
				editor.putFloat(sKey, (float)val);
				editor.apply();
				Log.d(TAG, String.format("savePf save preferences %s=(%s) %.2f", sKey, type, (float)val));
				break;

			case "string":
				editor.putString(sKey, (String)val);
				editor.apply();
				Log.d(TAG, String.format("savePf save preferences %s=(%s) %s", sKey, type, val));
				break;

			case "int":
				editor.putInt(sKey, (int)val);
				editor.apply();
				Log.d(TAG, String.format("savePf save preferences %s=(%s) %d", sKey, type, (int)val));
				break;

			case "boolean":
				editor.putBoolean(sKey, (boolean)val);
				editor.apply();
				Log.d(TAG, String.format("savePf save preferences %s=(%s) %s", sKey, type, ((boolean)val ? "true" : "false")));
				break;
		}
	}


	// データの削除
	public void removePf(String sKey) {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = BasicInfo.edit();
		editor.remove(sKey);
		editor.apply();

		Log.d(TAG, String.format("removePf remove preferences %s", sKey) );
	}


	// 確認状態を保存
	public void setConfirmStatus(int iConfirmStatus) {

		Log.d(TAG, String.format("setConfirmStatus iConfirmStatus=%d", iConfirmStatus) );

		// The int is boxed into the Object parameter, which matches the "int" branch of savePf.
		this.savePf("confirm_status", iConfirmStatus, "int");
	}

	// 確認状態を取得
	public int getConfirmStatus() {

		// 0 is returned when nothing is stored, or after a broken stored value has been removed by
		// loadPf.
		int iConfirmStatus = (int)this.loadPf("confirm_status", 0, "int");

		Log.d(TAG, String.format("getConfirmStatus iConfirmStatus=%d", iConfirmStatus) );

		return iConfirmStatus;
	}

	// リワード広告の状態を取得
	public int getRewardAdStatus() {

		int iRewardAdStatus = (int)this.loadPf("reward_ad_status", 0, "int");

		Log.d(TAG, String.format("getRewardAdStatus iRewardAdStatus=%d", iRewardAdStatus) );

		return iRewardAdStatus;
	}


	// システムロケールの通貨コードを取得
	public String getCurrencyCodeFromLocale() {

		Locale locale = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = context.getResources().getConfiguration().getLocales().get(0);
		} else {
			locale = context.getResources().getConfiguration().locale;
		}
		// Currency.getInstance needs a locale with a supported country and throws
		// IllegalArgumentException for a language-only locale.
		Currency currency = Currency.getInstance(locale);
		String sCurrencyCd = currency.getCurrencyCode();
		String sCurrencySymbol = currency.getSymbol();

		Log.d(TAG, String.format("getCurrencyCodeFromLocale sCurrencyCd=%s sCurrencySymbol=%s", sCurrencyCd, sCurrencySymbol) );

		return sCurrencyCd;
	}


	// ホテルのチェックイン日時を取得（過去の場合は補正）
	public Date getHotelCheckIn() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		int iHotelCheckIn = BasicInfo.getInt("HOTEL_CHECK_IN", -1);

		// 現在日時を取得
		Date dtHotelCheckIn = new Date(iHotelCheckIn * 1000L);
		Calendar calHotelCheckIn = Calendar.getInstance();
		calHotelCheckIn.setTime(dtHotelCheckIn);
		Date dtNow = new Date( System.currentTimeMillis() );
		Calendar calNow = Calendar.getInstance();

		Log.d(TAG, String.format("getHotelCheckIn dtHotelCheckIn=%s dtNow=%s", this.getDateTimeStrFromDate(dtHotelCheckIn), this.getDateTimeStrFromDate(dtNow)) );

		// A check-in in the past is moved to 23:59:59 a set number of days after today, from the
		// hotel_check_in_day_from_now_default resource. Calendar is lenient, so day 32 of a 31-day
		// month becomes the 1st of the next month.
		if ( dtNow.after(dtHotelCheckIn) ) {

			int year = calNow.get(Calendar.YEAR);
			int month = calNow.get(Calendar.MONTH);
			int day = calNow.get(Calendar.DAY_OF_MONTH) + context.getResources().getInteger(R.integer.hotel_check_in_day_from_now_default);
			int hour = 23;
			int minute = 59;
			int second = 59;
			// 数日後の 23:59:59
			calHotelCheckIn.set(year, month, day, hour, minute, second);
			dtHotelCheckIn = calHotelCheckIn.getTime();

			Log.d(TAG, String.format("getHotelCheckIn revised dtHotelCheckIn=%s", this.getDateTimeStrFromDate(dtHotelCheckIn)) );
		}

		return  dtHotelCheckIn;
	}

	// ホテルのチェックアウト日時を取得（チェックイン以前の場合は補正）
	public Date getHotelCheckOut() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);

        int iHotelCheckOut = BasicInfo.getInt("HOTEL_CHECK_OUT", -1);
        // The check-in used here has already been adjusted, so the comparison is always made
        // against a present or future check-in.
        Date dtHotelCheckIn = this.getHotelCheckIn();
        Calendar calHotelCheckIn = Calendar.getInstance();
        calHotelCheckIn.setTime(dtHotelCheckIn);
        Date dtHotelCheckOut = new Date( iHotelCheckOut * 1000L );
		Calendar calHotelCheckOut = Calendar.getInstance();
		calHotelCheckOut.setTime(dtHotelCheckIn);	// check_in

		Log.d(TAG, String.format("getHotelCheckOut dtHotelCheckOut=%s", getDateTimeStrFromDate(dtHotelCheckOut)) );

		// チェックイン以降かチェック
		if ( ! dtHotelCheckOut.after(dtHotelCheckIn) ) {

			int year = calHotelCheckIn.get(Calendar.YEAR);
			int month = calHotelCheckIn.get(Calendar.MONTH);
			int day = calHotelCheckIn.get(Calendar.DAY_OF_MONTH) + 1;
			int hour = 23;
			int minute = 59;
			int second = 59;
			// 翌日の 23:59:59
			calHotelCheckOut.set(year, month, day, hour, minute, second);
			dtHotelCheckOut = calHotelCheckOut.getTime();

			Log.d(TAG, String.format("getHotelCheckOut revised dtHotelCheckOut=%s", this.getDateTimeStrFromDate(dtHotelCheckOut)) );
		}

		return  dtHotelCheckOut;
	}

	// 大人の人数を取得
	public int getHotelAdultPersonNum() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		int iHotelAdultPersonNum = 0;
		// Without a stored count, the hotel_person_num_adult_default resource is used.
		iHotelAdultPersonNum = BasicInfo.getInt("HOTEL_ADULT_PERSON_NUM", context.getResources().getInteger(R.integer.hotel_person_num_adult_default));

		Log.d(TAG, String.format("getHotelAdultPersonNum iHotelAdultPersonNum=%d", iHotelAdultPersonNum) );

		return iHotelAdultPersonNum;
	}

	// 子供の人数を取得
	public int getHotelChildPersonNum() {

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		int iHotelChildPersonNum = 0;
		// Without a stored count, the hotel_person_num_child_default resource is used.
		iHotelChildPersonNum = BasicInfo.getInt("HOTEL_CHILD_PERSON_NUM", context.getResources().getInteger(R.integer.hotel_person_num_child_default));

		Log.d(TAG, String.format("getHotelChildPersonNum iHotelChildPersonNum=%d", iHotelChildPersonNum) );

		return iHotelChildPersonNum;
	}


	// 年無しの日付フォーマットを取得
	public static DateFormat getDateFormatWithoutYear() {

		SimpleDateFormat mediumDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
		String myPattern = mediumDateFormat.toPattern();
		// The run of 'y' and any non-letter characters around it are removed from the locale's
		// medium pattern. "MMM d, y" becomes "MMM d" and "d MMM y" becomes "d MMM".
		String yearPattern = myPattern.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "");
		mediumDateFormat.applyPattern(yearPattern);

		return mediumDateFormat;
	}



	// ディスプレイサイズ
	public Point getDisplaySize(Activity mActivity) {

		Display display = mActivity.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		// The point holds width and height in pixels.
		display.getSize(point);

		Log.d(TAG, String.format("getDisplaySize point=(%d,%d)", point.x, point.y));

		return point;
	}


    // px から dp変換
    public float px2dp(int px) {

        // デバイスサイズ取得
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // density を取得
        float density = metrics.density;

        // dp を算出
        float fDp = px / density;

		// Pixels are divided by the screen density: 100 px at density 2.0 gives 50 dp.
		Log.d(TAG, String.format("px2dp px=%d dp=%.2f", px, fDp));

        // フロートで返す
        return fDp;
    }


    // dp から px 変換
    public float dp2px(float dp) {

        // デバイスサイズ取得
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // dp から px を算出
        float px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, // dp 単位に指定
            dp, // 対象dp
            metrics
        );

		// COMPLEX_UNIT_DIP multiplies dp by the density: 50 dp at density 3.0 gives 150 px.
		Log.d(TAG, String.format("dp2px dp=%.2f px=%.2f", dp, px));

        // フロートで返す
        return px;
    }

	// 公開日時文字列を解析し、保存値より新しい場合は保存
	public void saveTopicsDatetime(String sPubDate) {

		Log.d(TAG, String.format("saveTopicsDatetime sPubDate=%s", sPubDate) );

		SharedPreferences BasicInfo = PreferenceManager.getDefaultSharedPreferences(context);
		int topics_datetime = 0;
		topics_datetime = BasicInfo.getInt("TOPICS_DATETIME", 0);

		Log.d(TAG, String.format("saveTopicsDatetime load preferences TOPICS_DATETIME=%d", topics_datetime) );

		try {

			// 例: Sun, 10 Nov 2019 11:51:17 GMT
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
			Date date = sdf.parse(sPubDate);
			long tmpTopicsDatetime = date.getTime();
			// Milliseconds are divided by 1000 and stored as int seconds, the same unit as the
			// stored value it is compared with.
			int topics_datetime2 = (int) (tmpTopicsDatetime / 1000);

			Log.d(TAG, String.format("saveTopicsDatetime topicsDatetime=%d", topics_datetime2) );

			// より新しい情報なら保存
			if ( topics_datetime2 > topics_datetime ) {

				SharedPreferences.Editor editor = BasicInfo.edit();
				editor.putInt("TOPICS_DATETIME", topics_datetime2);
				editor.apply();

				Log.d(TAG, String.format("saveTopicsDatetime save preferences TOPICS_DATETIME=%s", topics_datetime2) );
			}
			else {
				Log.d(TAG, String.format("saveTopicsDatetime sPubDate is not newer than TOPICS_DATETIME", topics_datetime2) );
			}
		} catch (Exception ex) {

			// Any parse failure, including text that does not follow the English day and month
			// name format, is logged and leaves the stored value as it was.
			Log.d(TAG, String.format("saveTopicsDatetime error on the topics datetime") );
		}
	}
}
