/*
 * Builds requests for the app's web API and turns its JSON replies into lists of string maps that
 * are handed to the main activity or its fragments. A caller sets the public dataset and id
 * fields, then uses getJsonUrl or getJsonParams to build the request and isUseLoadingDialog to
 * decide whether to show a progress dialog. When the reply arrives, parseJson resets the header
 * fields and reads the reply header. On status 200 it fills content through addContent, and it
 * stores any bracketed metadata from the message in default shared preferences through saveMeta.
 * sendTrackEvent then reports the outcome to an analytics tracker, and doAction posts a
 * main-thread callback chosen by the dataset name the server returned.
 */
package jp.jalvedor.android.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.install.InstallFragment;
import jp.jalvedor.android.menu.CountryFragment;
import jp.jalvedor.android.menu.LanguageFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.route.RouteResultFragment;
import jp.jalvedor.android.surface.MainActivity;
import jp.jalvedor.android.timetable.TimetableFragment;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Each instance carries the state of one request and its reply in public fields. parseJson
 * overwrites them, so an instance should be reused only after the previous result has been read or
 * captured, as doAction does with its final copies.
 */
public class LoadJson {
	// local const
	private static String TAG = LoadJson.class.getSimpleName();
	
	// var
	private static Context ctx;

	/**
	 * Parsed tree of the last reply, set by parseJson and walked by addContent. It is left
	 * unchanged when parseJson receives a null body.
	 */
	public JsonNode root;

	// param
	public String body;
	/**
	 * Sent as the id request parameter. parseJson first zeroes it and then replaces it with the
	 * reply's id, which stays 0 when the reply has none or does not parse.
	 */
	public int id;
	/**
	 * Status read from the reply's own status field, not from the HTTP layer. A value of 0 means
	 * no body, unparseable JSON or a missing field, and only 200 causes content to be filled.
	 */
	public int status;
	/**
	 * Selects the branch in every switch of this class. The caller must set it before getJsonUrl,
	 * getJsonParams or isUseLoadingDialog, because a switch on a null String throws
	 * NullPointerException. parseJson then replaces it with the dataset named in the reply, and
	 * that value is what addContent, sendTrackEvent and doAction act on.
	 */
	public String dataset;
	/**
	 * Text of the reply's result field. Unlike the other header fields, it is not reset at the
	 * start of parseJson, so a null body keeps the previous value.
	 */
	public String result;
	/**
	 * Filled from the reply field named row, not row_total.
	 */
	public int row_total;
	public int row_start;           // row_start
	public int row_num;             // row_num
	/**
	 * Reply message text. parseJson passes it, trimmed, to saveMeta, which extracts bracketed
	 * key/value pairs from it.
	 */
	public String message;			// message
	/**
	 * One map per parsed data element, with every value held as text. It is null until the first
	 * parseJson call with a non-null body, and each such call replaces it with a new list.
	 */
	protected ArrayList<HashMap<String, String>> content = null;
	
	
	// ------------------------------------------------------------------------
	// constructor
	// ------------------------------------------------------------------------
	public LoadJson(Context context) {
		// The context goes into a static field, so every LoadJson instance shares it and each
		// construction replaces it for all of them. doAction casts it to MainActivity, so it must
		// be that activity for dispatch to work.
		ctx = context;
	}

	// ------------------------------------------------------------------------
	// Jackson 
	// ------------------------------------------------------------------------
	protected JsonNode getJsonNode(String s) {
		// A new ObjectMapper is created on each call. A malformed body gives null instead of an
		// exception, and parseJson then leaves status at 0 with an empty content list.
		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = null;
		try {
			node = mapper.readTree(s);
		}
		catch (IOException ioe) {
			Log.d(this.getClass().getName(), ioe.getMessage());
			node = null;
		}
		return node;
	}

	// ------------------------------------------------------------------------
	//  generate URL
	// ------------------------------------------------------------------------
	public String getJsonUrl(Bundle bundle) {
		// The URL is built in a fixed order: the web_api_url resource, the bundle's script value,
		// the common query part, then the dataset-specific part. Only q, fs, exsn, ex and roption
		// pass through CommonSurface.urlEncode, and everything else is appended as given. A key
		// missing from the bundle appends the text null for getString, or 0.0 for getDouble.
		String url = "";

		// common parameters (not used for feedback)
		String commonParam = "";
		// feedbackInfo gets no query string here, because its data travels in getJsonParams
		// instead. Every other dataset, including unknown ones, starts with
		// ?id=…&type=…&dataset=…&ui=…, which is why each dataset-specific part below begins with &
		// rather than ?.
		switch (dataset) {
			case "feedbackInfo":
				break;
			default:
				// The dataset value sent comes from the bundle's dataset entry, while both
				// switches read the field, and nothing here compares the two. Build.ID is the
				// system build identifier of the device.
				commonParam = "?id=" + Integer.toString(id) 
						+ "&type=" + ctx.getResources().getString(R.string.web_api_type)
						+ "&dataset=" + bundle.getString("dataset")
						+ "&ui=" + Build.ID;
				break;
		}

		// dataset specific parameters
		String datasetParam = "";
		switch (dataset) {
			// station info
			case "stationListByName":
			case "stationListMultiCountriesByName":
				// Station searches by name send the query text encoded, plus cc, lc and la as
				// given.
				datasetParam = ""
						+ "&q=" + CommonSurface.urlEncode(bundle.getString("q"))
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&la=" + bundle.getString("la");
				break;
			case "stationInfoByPosition":
				// Position lookups request a single row with the fixed rs=0&rn=1. addContent keeps
				// only element 0 for this dataset in any case.
				datasetParam = ""
						+ "&px=" + bundle.getString("px")
						+ "&py=" + bundle.getString("py")
						+ "&df=" + bundle.getString("df")
						+ "&fc=" + bundle.getString("fc")
						+ "&fv=" + bundle.getString("fv")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&la=" + bundle.getString("la")
						+ "&rs=0&rn=1";
				break;
			case "stationInfoByStation":
			case "stationInfoByHandleStation":
			case "stationInfoByStopStation":
			case "stationInfoByNextStation":
			case "stationInfoByOtherStation":
			case "stationInfoByRouteStation":
			case "stationInfoByQueryStation":
			case "stationInfoByMapStation":
			case "stationInfoByIntentStation":
			case "stationInfoByArticleStation":
				// All the single-station datasets share this parameter set. fs is the only encoded
				// value, and the fixed window again asks for one row.
				datasetParam = ""
						+ "&sc=" + bundle.getString("sc")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&la=" + bundle.getString("la")
						+ "&fs=" + CommonSurface.urlEncode(bundle.getString("fs"))
						+ "&rs=0&rn=1";
				break;
			case "exStationByStation":
			case "exStationListByStation":
			case "regExStationByStation":
				// These three send lm, exsv, exsc and exsn instead of la, and only exsn is
				// encoded.
				datasetParam = ""
						+ "&sc=" + bundle.getString("sc")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&lm=" + bundle.getString("lm")
						+ "&exsv=" + bundle.getString("exsv")
						+ "&exsc=" + bundle.getString("exsc")
						+ "&exsn=" + CommonSurface.urlEncode(bundle.getString("exsn"));
				break;
			case "nextSurfaceInfoByPosition":
			case "mapInfoByPosition":
				// Same values as stationInfoByPosition plus zm and an encoded fs, but with no rs
				// or rn, so the server's default row window applies.
				datasetParam = ""
						+ "&px=" + bundle.getString("px")
						+ "&py=" + bundle.getString("py")
						+ "&df=" + bundle.getString("df")
						+ "&zm=" + bundle.getString("zm")
						+ "&fc=" + bundle.getString("fc")
						+ "&fv=" + bundle.getString("fv")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&la=" + bundle.getString("la")
						+ "&fs=" + CommonSurface.urlEncode(bundle.getString("fs"));
				break;
			case "stationListByStationInfoMapLocation":
			case "stationListByMapLocation":
				// Coordinates come from getDouble and are formatted by Double.toString, so a
				// missing lon or lat is sent as 0.0. The row count rn comes from the bundle while
				// the start is fixed at 0.
				datasetParam = ""
						+ "&lon=" + Double.toString(bundle.getDouble("lon"))
						+ "&lat=" + Double.toString(bundle.getDouble("lat"))
						+ "&ds=" + bundle.getString("ds")
						+ "&zm=" + bundle.getString("zm")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&la=" + bundle.getString("la")
						+ "&rs=0"
						+ "&rn=" + bundle.getString("rn");
				break;
			case "stationInfoByCurrentLocation":
			case "stationInfoByRouteLocation":
			case "stationInfoByTransitLocation":
			case "stationInfoByInstallCurrentLocation":
				// Location lookups fix the window at one row, like the position and station
				// lookups.
				datasetParam = ""
						+ "&lon=" + Double.toString(bundle.getDouble("lon"))
						+ "&lat=" + Double.toString(bundle.getDouble("lat"))
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&la=" + bundle.getString("la")
						+ "&rs=0&rn=1";
				break;

			// line info
			case "lineInfoByStation":
			case "lineInfoByStationFirst":
			case "lineInfoByStationFirstWithExPhotoThumb":
			case "addLineInfoByStation":
			case "lineInfoByStationWithPhotoWithWeather":
				// Line datasets take both rs and rn from the bundle, so the caller controls
				// paging.
				datasetParam = ""
						+ "&sc=" + bundle.getString("sc")
						+ "&lk=" + bundle.getString("lk")
						+ "&zm=" + bundle.getString("zm")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&la=" + bundle.getString("la")
						+ "&rs=" + bundle.getString("rs")
						+ "&rn=" + bundle.getString("rn")
						+ "&exsv=" + bundle.getString("exsv");
				break;
			case "stopInfoByLine":
			case "stopInfoByLineStation":
			case "stopInfoByLineStopStation":
				// Stop lists always ask for up to 500 rows, starting at row 0.
				datasetParam = ""
						+ "&lg=" + bundle.getString("lg")
						+ "&sc=" + bundle.getString("sc")
						+ "&dr=" + bundle.getString("dr")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&la=" + bundle.getString("la")
						+ "&rs=0&rn=500";
				break;
			case "lineInfoByLine":
			case "lineUrlByLine":
				// Only line, lc, la and ld follow the common part; no cc and no row window are
				// sent.
				datasetParam = ""
						+ "&line=" + bundle.getString("line")
						+ "&lc=" + bundle.getString("lc")
						+ "&la=" + bundle.getString("la")
						+ "&ld=" + bundle.getString("ld");
				break;

			// surface info
			case "updateSurfaceList":
			case "updateSurfaceAll":
			case "installSurfaceList":
			case "countrySurfaceList":
			case "languageSurfaceList":
			case "downloadSurfaceList":
				// Surface lists always ask for up to 300 rows, and only ex is encoded.
				datasetParam = ""
						+ "&fc=" + bundle.getString("fc")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&ld=" + bundle.getString("ld")
						+ "&ex=" + CommonSurface.urlEncode(bundle.getString("ex"))
						+ "&rs=0&rn=300";
				break;

			// ex station info
			case "exPhotoGridByStation":
			case "exPhotoPagerByStation":
				// Paging values rs and rn come from the bundle. addContent also caps the parsed
				// rows at the photo_row_num resource, whichever is smaller.
				datasetParam = ""
						+ "&sc=" + bundle.getString("sc")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&lm=" + bundle.getString("lm")
						+ "&exsv=" + bundle.getString("exsv")
						+ "&rs=" + bundle.getString("rs")
						+ "&rn=" + bundle.getString("rn");
				break;
			case "weatherInfoByLocation":
				// Weather requests are fixed at up to 100 rows.
				datasetParam = ""
						+ "&lon=" + Double.toString(bundle.getDouble("lon"))
						+ "&lat=" + Double.toString(bundle.getDouble("lat"))
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&la=" + bundle.getString("la")
						+ "&rs=0&rn=100";
				break;
			
			// surface spot info
			case "spotListByStationInfoMapLocation":
			case "spotListByMapLocation":
				// Spot lists send l2 and a caller-chosen rn but no rs.
				datasetParam = ""
						+ "&lon=" + Double.toString(bundle.getDouble("lon"))
						+ "&lat=" + Double.toString(bundle.getDouble("lat"))
						+ "&ds=" + bundle.getString("ds")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&ld=" + bundle.getString("ld")
						+ "&l2=" + bundle.getString("l2")
						+ "&rn=" + bundle.getString("rn");
				break;
			case "spotHotelListByStationInfoMapLocation":
				// Same as the spot list parameters without l2.
				datasetParam = ""
						+ "&lon=" + Double.toString(bundle.getDouble("lon"))
						+ "&lat=" + Double.toString(bundle.getDouble("lat"))
						+ "&ds=" + bundle.getString("ds")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&ld=" + bundle.getString("ld")
						+ "&rn=" + bundle.getString("rn");
				break;
			case "exSpotHotelInfoBySpot":
				// The ckin, ckout, pna, pnc and cur values are appended exactly as the bundle
				// holds them, with no encoding.
				datasetParam = ""
						+ "&sc=" + bundle.getString("sc")
						+ "&exsv=" + bundle.getString("exsv")
						+ "&ckin=" + bundle.getString("ckin")
						+ "&ckout=" + bundle.getString("ckout")
						+ "&pna=" + bundle.getString("pna")
						+ "&pnc=" + bundle.getString("pnc")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&ld=" + bundle.getString("ld")
						+ "&cur=" + bundle.getString("cur");
				break;

			// route
			case "routeUrlByStation":
			case "transitByStation":
				// Both datasets send scf, sct and scv together with rtype, rdate, rtime and rsort
				// as given; only roption is encoded.
				datasetParam = ""
						+ "&exsv=" + bundle.getString("exsv")
						+ "&scf=" + bundle.getString("scf")
						+ "&sct=" + bundle.getString("sct")
						+ "&scv=" + bundle.getString("scv")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&rtype=" + bundle.getString("rtype")
						+ "&rdate=" + bundle.getString("rdate")
						+ "&rtime=" + bundle.getString("rtime")
						+ "&rsort=" + bundle.getString("rsort")
						+ "&roption=" + CommonSurface.urlEncode(bundle.getString("roption"));
				break;
				
			// timetable
			case "timetableUrlByStation":
				// Timetable URLs need exsv and sc plus cc and lc, with no row window.
				datasetParam = ""
						+ "&exsv=" + bundle.getString("exsv")
						+ "&sc=" + bundle.getString("sc")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc");
				break;

			// install / reinstall / update / open / download
			case "installCountryList":
			case "reinstallCountryList":
			case "reinstallCountryListInstallPeriod":
			case "reinstallCountryListPaid":
			case "installCountryListRetry":
			case "updateCountryList":
			case "openCountryList":
			case "downloadCountryList":
				// Country list datasets send only ld after the common part.
				datasetParam = ""
						+ "&ld=" + bundle.getString("ld");
				break;

			case "trafficListByStation":
				// Traffic by station sends sc, cc, lc, la and ld with no row window.
				datasetParam = ""
						+ "&sc=" + bundle.getString("sc")
						+ "&cc=" + bundle.getString("cc")
						+ "&lc=" + bundle.getString("lc")
						+ "&la=" + bundle.getString("la")
						+ "&ld=" + bundle.getString("ld");
				break;

			case "trafficContentByLine":
				// Traffic content by line sends line, cc and ld only.
				datasetParam = ""
						+ "&line=" + bundle.getString("line")
						+ "&cc=" + bundle.getString("cc")
						+ "&ld=" + bundle.getString("ld");
				break;
			
			// default
			default:
				// Datasets without a case here, such as surfaceVersion, loadSurfaceFile,
				// dispSurfaceFile or feedbackInfo, add nothing. For feedbackInfo the whole URL is
				// therefore just the base URL plus the script.
				break;
		}

		// Example: dataset timetableUrlByStation, id 3, and bundle values script=s,
		// dataset=timetableUrlByStation, exsv=1, sc=100, cc=c1, lc=l1. The result is the
		// web_api_url text followed by
		// s?id=3&type=<web_api_type>&dataset=timetableUrlByStation&ui=<Build.ID>&exsv=1&sc=100&cc=c1&lc=l1.
		url = ctx.getResources().getString(R.string.web_api_url)
				+ bundle.getString("script") + commonParam + datasetParam;
				
		Log.d(TAG, String.format("getJsonUrl dataset=%s url=%s", dataset, url));
		return url;
	}

	// ------------------------------------------------------------------------
	//  generate List<NameValuePair>
	// ------------------------------------------------------------------------
	public List<NameValuePair> getJsonParams(Bundle bundle) {
		// Builds form pairs for a request body instead of a query string. For feedbackInfo the
		// list holds only body, taken from the bundle. Any other dataset gets exactly four pairs,
		// id, type, dataset and ui, with the same values getJsonUrl uses in its common part and no
		// dataset-specific pairs.
		List<NameValuePair> lp = new ArrayList<NameValuePair>();
		switch (dataset) {
			// feedback
			case "feedbackInfo":
				break;

			default:
				lp.add(new BasicNameValuePair("id", Integer.toString(id)));
				lp.add(new BasicNameValuePair("type", ctx.getResources().getString(R.string.web_api_type)));
				lp.add(new BasicNameValuePair("dataset", bundle.getString("dataset")));
				lp.add(new BasicNameValuePair("ui", Build.ID));
				break;
		 }
		// The second switch runs after the first, so any dataset given extra pairs here gets them
		// after the four common ones.
		switch (dataset) {
			// feedback
			case "feedbackInfo":
				// feedbackInfo skipped the first switch, so body is its only pair and the list
				// size is 1.
				lp.add(new BasicNameValuePair("body", bundle.getString("body")));
				break;
			default:
				break;
		}
		
		Log.d(TAG, String.format("getJsonUrl dataset=%s params.size=%d", dataset, lp.size()));
		return lp;
	}

	// ------------------------------------------------------------------------
	//  use loading dialog
	// ------------------------------------------------------------------------
	public boolean isUseLoadingDialog() {
		// Returns true only for the datasets named in the first two case groups. The third group
		// and any dataset not named at all, for example stationInfoByHandleStation or
		// updateCountryList, return false. Splitting the true cases into two groups does not
		// change the result.
		boolean ret = false;
		switch (dataset) {
			// station
			case "stationInfoByPosition":
			case "stationInfoByStation":
			case "stationInfoByStopStation":
			case "stationInfoByNextStation":
			case "stationInfoByOtherStation":
			case "stationInfoByRouteStation":
			case "stationInfoByQueryStation":
			case "stationInfoByMapStation":
			case "stationInfoByIntentStation":
			case "stationInfoByArticleStation":
			case "stationInfoByCurrentLocation":
			case "stationInfoByTransitLocation":
			case "mapInfoByPosition":
			case "exPhotoGridByStation":
			case "exPhotoPagerByStation":
			case "nextSurfaceInfoByPosition":
			// line
			case "lineInfoByStationFirst":
			case "lineInfoByStationFirstWithExPhotoThumb":
			case "lineInfoByStationWithPhotoWithWeather":
			// stop
			case "stopInfoByLine":
			case "stopInfoByLineStation":
			case "stopInfoByLineStopStation":
			case "lineInfoByLine":
			case "lineUrlByLine":
			// ex spot
			case "exSpotHotelInfoBySpot":
				ret = true;
				break;
			
			// station list
			case "stationListByName":
			case "stationListMultiCountriesByName":
			case "feedbackInfo":
			// line
			case "addLineInfoByStation":
			// ex station
			case "weatherInfoByLocation":
			// route
			case "routeUrlByStation":
			case "transitByStation":
			// timetable
			case "timetableUrlByStation":
			// install
			case "installCountryList":
			case "reinstallCountryList":
			case "reinstallCountryListInstallPeriod":
			case "reinstallCountryListPaid":
			case "installCountryListRetry":
			// update
			case "openCountryList":
			case "downloadCountryList":
			// traffic
			case "trafficListByStation":
				ret = true;
				break;

			// station
			case "stationListByStationInfoMapLocation":
			case "stationListByMapLocation":
			case "stationInfoByRouteLocation":
			case "stationInfoByInstallCurrentLocation":
			// surface
			case "surfaceVersion":
			case "loadSurfaceFile":
			case "dispSurfaceFile":
			// ex station
			case "exStationByStation":
			case "exStationListByStation":
			case "regExStationByStation":
			// spot
			case "spotListByStationInfoMapLocation":
			case "spotListByMapLocation":
			case "spotHotelListByStationInfoMapLocation":
			// photo
			case "photoGridByLocation":
			case "photoPagerByLocation":
			// install / update
			case "updateSurfaceList":
			case "updateSurfaceAll":
			case "installSurfaceList":
			case "countrySurfaceList":
			case "languageSurfaceList":
			case "downloadSurfaceList":
				// traffic
			case "trafficContentByLine":
				// These cases are named only to list them as running without a dialog; they return
				// false exactly as default does.
				break;

			default:
				break;
		}
		return ret;
	}
	
	// ------------------------------------------------------------------------
	// parse json data
	// ------------------------------------------------------------------------
	public void parseJson(String s) {
		// Call this once per reply, after the request completes and before sendTrackEvent,
		// getContent or doAction, since those read the fields set here.
		Log.d(TAG, "parseJson");
		
		// init
		dataset = null;
		// Header fields are cleared before parsing so that a failed parse cannot leave the
		// previous reply's values behind. result, root and content are not cleared at this point.
		body = s;
		id = 0;
		status = 0;
		row_total = 0;
		row_start = 0;
		row_num = 0;
		message = null;

		// A null body means no reply. The method returns with status 0 and dataset null, while
		// content and root keep what an earlier call left, which is null on a fresh instance.
		if (body == null) {
			return;
		}

		// get root node
		root = getJsonNode(body);
		
		// init content
		content = new ArrayList<HashMap<String, String>>();

		// parse root
		try {
			// content has already been replaced with an empty list, so a body that fails to parse
			// still ends with status 0 and an empty, non-null content.
			if (root != null) {
				// path never returns null: a missing field is a missing node, whose asInt is 0 and
				// whose asText is an empty string. So every header field gets a value, and message
				// is never null for the trim below.
				status = root.path("status").asInt();
				id = root.path("id").asInt();
				dataset = root.path("dataset").asText();
				row_total = root.path("row").asInt();
				row_start = root.path("row_start").asInt();
				row_num = root.path("row_num").asInt();
				result = root.path("result").asText();
				message = root.path("message").asText();
				Log.d(TAG, String.format("parseJson id=%s status=%s dataset=%s result=%s message=%s row_total=%d row_start=%d row_num=%d",
						id, status, dataset, result, message, row_total, row_start, row_num));
				
				// parse data
				if (status == 200) {
					// Data rows are parsed only for status 200; any other status leaves content
					// empty.
					addContent();
				}
				// Metadata is saved for every parsed reply whatever its status, after the rows
				// have been added.
				saveMeta(message.trim());
			}
		}
		catch (Exception e) {
			// Any runtime exception from addContent or saveMeta ends up here and is only logged.
			// content may then hold the rows added before the failure.
			Log.d(TAG, "parseJson an error occurred.");
		}
	}
		
	// ------------------------------------------------------------------------
	// add content
	// ------------------------------------------------------------------------
	private void addContent() {
		// Walks the data array with an open-ended index. Depending on the dataset, it either
		// copies each element until get(i) returns null past the end of the array, or copies
		// element 0 only. Every value is stored through asText, so numbers and booleans become
		// strings and absent fields become empty strings.
		Log.d(TAG, String.format("addContent dataset=%s", dataset));
		boolean isEnd = false;
		// check data size
		if (root.path("data").size() == 0) {
			// A missing data field also has size 0, so such replies stop here with content empty.
			Log.d(TAG, String.format("addContent data size is zero"));
			return;
		}
		// item is reassigned on every pass, and each map added to content is a new HashMap.
		HashMap<String, String> item = null;
		// loop
		for (int i = 0;; i++) {
			// dataset check
			switch (dataset) {
				// station list
				case "stationListByName":
				case "stationListMultiCountriesByName":
					// get(i) returns null once i passes the last element, which ends the walk. A
					// plain break only leaves the switch, so isEnd carries the stop out to the
					// loop. With three elements, rows 0 to 2 are added and i = 3 stops the loop.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}
					item = new HashMap<String, String>();
					// data_type marks station rows with st; spot rows use sp instead.
					item.put("data_type", "st");
					item.put("station_cd", root.path("data").path(i).path("station_cd").asText());
					item.put("station_kind", root.path("data").path(i).path("station_kind").asText());
					item.put("station_name", root.path("data").path(i).path("station_name").asText());
					item.put("station_unique", root.path("data").path(i).path("station_unique").asText());
					item.put("station_name_u", root.path("data").path(i).path("station_name_u").asText());
					item.put("station_name_a1", root.path("data").path(i).path("station_name_a1").asText());
					item.put("station_number", root.path("data").path(i).path("station_number").asText());
					item.put("line_color", root.path("data").path(i).path("line_color").asText());
					item.put("pref_name", root.path("data").path(i).path("pref_name").asText());
					item.put("country_cd", root.path("data").path(i).path("country_cd").asText());
					item.put("query", root.path("data").path(i).path("query").asText());
					// add to content
					content.add(item);
					break;

				// station
				case "stationInfoByPosition":
				case "mapInfoByPosition":
				case "stationInfoByStation":
				case "stationInfoByHandleStation":
				case "stationInfoByStopStation":
				case "stationInfoByNextStation":
				case "stationInfoByOtherStation":
				case "stationInfoByRouteStation":
				case "stationInfoByQueryStation":
				case "stationInfoByMapStation":
				case "stationInfoByIntentStation":
				case "stationInfoByArticleStation":
				case "nextSurfaceInfoByPosition":
				case "stationInfoByCurrentLocation":
				case "stationInfoByRouteLocation":
				case "stationInfoByTransitLocation":				
				case "stationInfoByInstallCurrentLocation":
					// Single-station datasets keep only the first element, and the loop stops at i
					// = 1 even if the reply holds more rows. Element 0 is present because of the
					// size check above.
					if (i > 0) {
						isEnd = true;
						break;
					}
					item = new HashMap<String, String>();
					item.put("data_type", "st");
					item.put("station_cd", root.path("data").path(i).path("station_cd").asText());
					item.put("station_kind", root.path("data").path(i).path("station_kind").asText());
					item.put("station_g_cd", root.path("data").path(i).path("station_g_cd").asText());
					item.put("station_g_kind", root.path("data").path(i).path("station_g_kind").asText());
					item.put("station_name", root.path("data").path(i).path("station_name").asText());
					item.put("station_unique", root.path("data").path(i).path("station_unique").asText());
					item.put("station_name_u", root.path("data").path(i).path("station_name_u").asText());
					item.put("station_name_a1", root.path("data").path(i).path("station_name_a1").asText());
					item.put("station_number", root.path("data").path(i).path("station_number").asText());
					item.put("station_number_str", root.path("data").path(i).path("station_number_str").asText());
					item.put("pref_name", root.path("data").path(i).path("pref_name").asText());
					item.put("country_cd", root.path("data").path(i).path("country_cd").asText());
					item.put("lon", root.path("data").path(i).path("lon").asText());
					item.put("lat", root.path("data").path(i).path("lat").asText());
					item.put("surface_cd", root.path("data").path(i).path("surface_cd").asText());
					item.put("surface_version", root.path("data").path(i).path("surface_version").asText());
					item.put("surface_sort", root.path("data").path(i).path("surface_sort").asText());
					item.put("posx", root.path("data").path(i).path("posx").asText());
					item.put("posy", root.path("data").path(i).path("posy").asText());
					item.put("zm", root.path("data").path(i).path("zm").asText());
					// add to content
					content.add(item);
					break;
					
				case "exStationByStation":
				case "exStationListByStation":
				case "regExStationByStation":
					// These rows carry no data_type key, only station values and the ex_ fields.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}
					item = new HashMap<String, String>();
					item.put("station_cd", root.path("data").path(i).path("station_cd").asText());
					item.put("station_name", root.path("data").path(i).path("station_name").asText());
					item.put("ex_service", root.path("data").path(i).path("ex_service").asText());
					item.put("ex_station_cd", root.path("data").path(i).path("ex_station_cd").asText());
					item.put("ex_station_name", root.path("data").path(i).path("ex_station_name").asText());
					// add to content
					content.add(item);
					break;
					
				case "stationListByStationInfoMapLocation":
				case "stationListByMapLocation":
					// Same end-of-array check as the name search. The key set below matches the
					// single-station mapping, but any number of rows is kept.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}

					item = new HashMap<String, String>();
					item.put("data_type", "st");
					item.put("station_cd", root.path("data").path(i).path("station_cd").asText());
					item.put("station_kind", root.path("data").path(i).path("station_kind").asText());
					item.put("station_g_cd", root.path("data").path(i).path("station_g_cd").asText());
					item.put("station_g_kind", root.path("data").path(i).path("station_g_kind").asText());
					item.put("station_name", root.path("data").path(i).path("station_name").asText());
					item.put("station_unique", root.path("data").path(i).path("station_unique").asText());
					item.put("station_name_u", root.path("data").path(i).path("station_name_u").asText());
					item.put("station_name_a1", root.path("data").path(i).path("station_name_a1").asText());
					item.put("station_number", root.path("data").path(i).path("station_number").asText());
					item.put("station_number_str", root.path("data").path(i).path("station_number_str").asText());
					item.put("pref_name", root.path("data").path(i).path("pref_name").asText());
					item.put("country_cd", root.path("data").path(0).path("country_cd").asText());
					item.put("lon", root.path("data").path(i).path("lon").asText());
					item.put("lat", root.path("data").path(i).path("lat").asText());
					item.put("surface_cd", root.path("data").path(i).path("surface_cd").asText());
					item.put("surface_version", root.path("data").path(i).path("surface_version").asText());
					item.put("surface_sort", root.path("data").path(i).path("surface_sort").asText());
					item.put("posx", root.path("data").path(i).path("posx").asText());
					item.put("posy", root.path("data").path(i).path("posy").asText());
					item.put("zm", root.path("data").path(i).path("zm").asText());
					// add to content
					content.add(item);
					break;

				// line info by station
				case "lineInfoByStation":
				case "lineInfoByStationFirst":
				case "lineInfoByStationFirstWithExPhotoThumb":
				case "addLineInfoByStation":
				case "lineInfoByStationWithPhotoWithWeather":
					// Line rows copy many keys for each element. Any of them missing from an
					// element is stored as an empty string, not left out.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}
					item = new HashMap<String, String>();
					item.put("data_type", "st");
					item.put("station_cd", root.path("data").path(i).path("station_cd").asText());
					item.put("station_kind", root.path("data").path(i).path("station_kind").asText());
					item.put("station_g_cd", root.path("data").path(i).path("station_g_cd").asText());
					item.put("station_g_kind", root.path("data").path(i).path("station_g_kind").asText());
					item.put("station_name", root.path("data").path(i).path("station_name").asText());
					item.put("station_unique", root.path("data").path(i).path("station_unique").asText());
					item.put("station_name_u", root.path("data").path(i).path("station_name_u").asText());
					item.put("station_name_a1", root.path("data").path(i).path("station_name_a1").asText());
					item.put("station_number", root.path("data").path(i).path("station_number").asText());
					item.put("pref_name", root.path("data").path(i).path("pref_name").asText());
					item.put("lon", root.path("data").path(i).path("lon").asText());
					item.put("lat", root.path("data").path(i).path("lat").asText());
					item.put("zm", root.path("data").path(i).path("zm").asText());
					item.put("weather_icon", root.path("data").path(i).path("weather_icon").asText());
					item.put("temp", root.path("data").path(i).path("temp").asText());
					item.put("photo_url_thumb", root.path("data").path(i).path("photo_url_thumb").asText());
					item.put("photo_url_org", root.path("data").path(i).path("photo_url_org").asText());
					item.put("ex_photo_cd", root.path("data").path(i).path("ex_photo_cd").asText());
					item.put("ex_photo_attr", root.path("data").path(i).path("ex_photo_attr").asText());
					item.put("station_l_cd", root.path("data").path(i).path("station_l_cd").asText());
					item.put("line_station_cd", root.path("data").path(i).path("line_station_cd").asText());
					item.put("line_station_kind", root.path("data").path(i).path("line_station_kind").asText());
					item.put("line_station_name", root.path("data").path(i).path("line_station_name").asText());
					item.put("line_station_unique", root.path("data").path(i).path("line_station_unique").asText());
					item.put("line_station_name_u", root.path("data").path(i).path("line_station_name_u").asText());
					item.put("line_station_number", root.path("data").path(i).path("line_station_number").asText());
					item.put("company_cd", root.path("data").path(i).path("company_cd").asText());
					item.put("company_kind", root.path("data").path(i).path("company_kind").asText());
					item.put("company_name", root.path("data").path(i).path("company_name").asText());
					item.put("line_cd", root.path("data").path(i).path("line_cd").asText());
					item.put("line_g_cd", root.path("data").path(i).path("line_g_cd").asText());
					item.put("line_kind", root.path("data").path(i).path("line_kind").asText());
					item.put("line_dir", root.path("data").path(i).path("line_dir").asText());
					item.put("line_name", root.path("data").path(i).path("line_name").asText());
					item.put("line_name_a1", root.path("data").path(i).path("line_name_a1").asText());
					item.put("line_number", root.path("data").path(i).path("line_number").asText());
					item.put("line_color", root.path("data").path(i).path("line_color").asText());
					item.put("line_type", root.path("data").path(i).path("line_type").asText());
					item.put("station_f_cd_1", root.path("data").path(i).path("station_f_cd_1").asText());
					item.put("station_f_cd_2", root.path("data").path(i).path("station_f_cd_2").asText());
					item.put("station_f_cd_3", root.path("data").path(i).path("station_f_cd_3").asText());
					item.put("station_f_name_1", root.path("data").path(i).path("station_f_name_1").asText());
					item.put("station_f_name_2", root.path("data").path(i).path("station_f_name_2").asText());
					item.put("station_f_name_3", root.path("data").path(i).path("station_f_name_3").asText());
					item.put("station_n_cd", root.path("data").path(i).path("station_n_cd").asText());
					item.put("station_n_name", root.path("data").path(i).path("station_n_name").asText());
					item.put("station_n_number", root.path("data").path(i).path("station_n_number").asText());
					item.put("station_n_exists", root.path("data").path(i).path("station_n_exists").asText());
					// add to content
					content.add(item);
					break;

				// stop info dataset
				case "stopInfoByLine":
				case "stopInfoByLineStation":
				case "stopInfoByLineStopStation":
					// Stop rows have no data_type key. They mix the row's line and station values
					// with the _n_ variants of the same fields.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}

					item = new HashMap<String, String>();
					// line
					item.put("line_cd", root.path("data").path(i).path("line_cd").asText());
					item.put("line_kind", root.path("data").path(i).path("line_kind").asText());
					item.put("line_number", root.path("data").path(i).path("line_number").asText());
					item.put("line_color", root.path("data").path(i).path("line_color").asText());
					item.put("line_type", root.path("data").path(i).path("line_type").asText());
					item.put("line_name", root.path("data").path(i).path("line_name").asText());
					item.put("line_name_a1", root.path("data").path(i).path("line_name_a1").asText());
					// station
					item.put("station_cd", root.path("data").path(i).path("station_cd").asText());
					item.put("station_kind", root.path("data").path(i).path("station_kind").asText());
					item.put("station_name", root.path("data").path(i).path("station_name").asText());
					item.put("station_unique", root.path("data").path(i).path("station_unique").asText());
					item.put("station_name_u", root.path("data").path(i).path("station_name_u").asText());
					item.put("station_name_a1", root.path("data").path(i).path("station_name_a1").asText());
					item.put("station_number", root.path("data").path(i).path("station_number").asText());
					// etc
					item.put("pref_cd", root.path("data").path(i).path("pref_cd").asText());
					item.put("pref_name", root.path("data").path(i).path("pref_name").asText());
					item.put("dir", root.path("data").path(i).path("dir").asText());
					item.put("arrow", root.path("data").path(i).path("arrow").asText());
					item.put("active", root.path("data").path(i).path("active").asText());
					item.put("station_exists", root.path("data").path(i).path("station_exists").asText());
					item.put("line_n_exists", root.path("data").path(i).path("line_n_exists").asText());
					item.put("line_n_cd", root.path("data").path(i).path("line_n_cd").asText());
					item.put("line_n_kind", root.path("data").path(i).path("line_n_kind").asText());
					item.put("line_n_number", root.path("data").path(i).path("line_n_number").asText());
					item.put("line_n_color", root.path("data").path(i).path("line_n_color").asText());
					item.put("line_n_type", root.path("data").path(i).path("line_n_type").asText());
					item.put("line_n_name", root.path("data").path(i).path("line_n_name").asText());
					item.put("line_n_name_a1", root.path("data").path(i).path("line_n_name_a1").asText());
					item.put("station_n_cd", root.path("data").path(i).path("station_n_cd").asText());
					item.put("station_n_kind", root.path("data").path(i).path("station_n_kind").asText());
					item.put("station_n_name", root.path("data").path(i).path("station_n_name").asText());
					item.put("station_n_unique", root.path("data").path(i).path("station_n_unique").asText());
					item.put("station_n_name_u", root.path("data").path(i).path("station_n_name_u").asText());
					item.put("station_n_name_a1", root.path("data").path(i).path("station_n_name_a1").asText());
					item.put("station_n_number", root.path("data").path(i).path("station_n_number").asText());
					item.put("pref_n_cd", root.path("data").path(i).path("pref_n_cd").asText());
					item.put("pref_n_name", root.path("data").path(i).path("pref_n_name").asText());
					// add to content
					content.add(item);
					break;

				// line info
				case "lineInfoByLine":
				case "lineUrlByLine":
					// Line info rows keep line fields, service and url for every element.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}

					item = new HashMap<String, String>();
					item.put("line_cd", root.path("data").path(i).path("line_cd").asText());
					item.put("line_kind", root.path("data").path(i).path("line_kind").asText());
					item.put("line_number", root.path("data").path(i).path("line_number").asText());
					item.put("line_color", root.path("data").path(i).path("line_color").asText());
					item.put("line_type", root.path("data").path(i).path("line_type").asText());
					item.put("line_name", root.path("data").path(i).path("line_name").asText());
					item.put("line_name_a", root.path("data").path(i).path("line_name_a").asText());
					item.put("service", root.path("data").path(i).path("service").asText());
					item.put("url", root.path("data").path(i).path("url").asText());
					// add to content
					content.add(item);
					break;

				// surface
				case "surfaceVersion":
				case "loadSurfaceFile":
				case "dispSurfaceFile":
				case "updateSurfaceList":
				case "updateSurfaceAll":
				case "installSurfaceList":
				case "countrySurfaceList":
				case "languageSurfaceList":
				case "downloadSurfaceList":
					// surfaceVersion, loadSurfaceFile and dispSurfaceFile are parsed here,
					// although getJsonUrl has no case for them, so their requests carry only the
					// common parameters.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}
					item = new HashMap<String, String>();
					item.put("surface_cd", root.path("data").path(i).path("surface_cd").asText());
					item.put("country_cd", root.path("data").path(i).path("country_cd").asText());
					item.put("lang_cd", root.path("data").path(i).path("lang_cd").asText());
					item.put("surface_version", root.path("data").path(i).path("surface_version").asText());
					item.put("file_ext", root.path("data").path(i).path("file_ext").asText());
					item.put("file_size", root.path("data").path(i).path("file_size").asText());
					item.put("surface_name", root.path("data").path(i).path("surface_name").asText());
					item.put("surface_summary", root.path("data").path(i).path("surface_summary").asText());
					item.put("pos_x_center", root.path("data").path(i).path("pos_x_center").asText());
					item.put("pos_y_center", root.path("data").path(i).path("pos_y_center").asText());
					// add to content
					content.add(item);
					break;

				// ex photo info by station
				case "exPhotoGridByStation":
				case "exPhotoPagerByStation":
					// Photo rows keep only station_cd, ex_service, ex_photo_cd and ex_photo_attr.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}
					item = new HashMap<String, String>();

					item.put("station_cd", root.path("data").path(i).path("station_cd").asText());
					item.put("ex_service", root.path("data").path(i).path("ex_service").asText());
					item.put("ex_photo_cd", root.path("data").path(i).path("ex_photo_cd").asText());
					item.put("ex_photo_attr", root.path("data").path(i).path("ex_photo_attr").asText());
					// add to content
					content.add(item);
					// After a row is added, the walk stops once the row count reaches the
					// photo_row_num resource. With a value of 20, rows 0 to 19 are kept and
					// element 20 onward is ignored. A value of 0 or less never matches, so then
					// every row is kept until the array ends.
					if (i == ctx.getResources().getInteger(R.integer.photo_row_num) - 1) {
						isEnd = true;
						break;
					}

					break;

				// ex weather info
				case "weatherInfoByLocation":
					// Weather rows are tagged st and combine the station values with forecast
					// fields from the same element.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}

					item = new HashMap<String, String>();
					
					// station station info "st"
					item.put("data_type", "st");
					item.put("station_cd", root.path("data").path(i).path("station_cd").asText());
					item.put("station_name", root.path("data").path(i).path("station_name").asText());
					item.put("station_kind", root.path("data").path(i).path("station_kind").asText());
					
					
					// weather data
					item.put("place_name", root.path("data").path(i).path("place_name").asText());
					item.put("type", root.path("data").path(i).path("type").asText());
					item.put("dt_txt", root.path("data").path(i).path("dt_txt").asText());
					item.put("dt", root.path("data").path(i).path("dt").asText());
					// timezone is not read from the reply; every weather row gets the fixed zone
					// ID Asia/Tokyo.
					item.put("timezone", "Asia/Tokyo");
					
					item.put("weather_main", root.path("data").path(i).path("weather_main").asText());
					item.put("weather_description", root.path("data").path(i).path("weather_description").asText());
					item.put("weather_icon", root.path("data").path(i).path("weather_icon").asText());
					item.put("temp_min", root.path("data").path(i).path("temp_min").asText());
					item.put("temp_max", root.path("data").path(i).path("temp_max").asText());
					item.put("clouds", root.path("data").path(i).path("clouds").asText());
					item.put("rains", root.path("data").path(i).path("rains").asText());

					// add to content
					content.add(item);
					break;

				// spot
				case "spotListByStationInfoMapLocation":
				case "spotListByMapLocation":
				case "spotHotelListByStationInfoMapLocation":
					// All three spot datasets share this mapping, including the hotel list.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}
					item = new HashMap<String, String>();
					item.put("data_type", "sp");
					item.put("spot_cd", root.path("data").path(i).path("spot_cd").asText());
					item.put("spot_kind", root.path("data").path(i).path("spot_kind").asText());
					item.put("spot_kind_name", root.path("data").path(i).path("spot_kind_name").asText());
					item.put("spot_type_name", root.path("data").path(i).path("spot_type_name").asText());
					item.put("spot_name", root.path("data").path(i).path("spot_name").asText());
					item.put("pref_name", root.path("data").path(i).path("pref_name").asText());
					item.put("lon", root.path("data").path(i).path("lon").asText());
					item.put("lat", root.path("data").path(i).path("lat").asText());
					item.put("dist", root.path("data").path(i).path("dist").asText());
					item.put("zm", root.path("data").path(i).path("zm").asText());
					item.put("image_url", root.path("data").path(i).path("image_url").asText());
					// add to content
					content.add(item);
					break;

				// ex spot info
				case "exSpotHotelInfoBySpot":
					// Hotel rows copy every element; values such as daily_rate or review_score
					// stay as text.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}
					
					item = new HashMap<String, String>();
					// spot info
					item.put("spot_cd", root.path("data").path(i).path("spot_cd").asText());

					// ex spot info
					item.put("ex_spot_cd", root.path("data").path(i).path("ex_spot_cd").asText());
					item.put("ex_service", root.path("data").path(i).path("ex_service").asText());
					item.put("hotel_id", root.path("data").path(i).path("hotel_id").asText());
					item.put("hotel_name", root.path("data").path(i).path("hotel_name").asText());
					item.put("roomtype_name", root.path("data").path(i).path("roomtype_name").asText());
					item.put("star_rating", root.path("data").path(i).path("star_rating").asText());
					item.put("review_score", root.path("data").path(i).path("review_score").asText());
					item.put("review_count", root.path("data").path(i).path("review_count").asText());
					item.put("currency", root.path("data").path(i).path("currency").asText());
					item.put("daily_rate", root.path("data").path(i).path("daily_rate").asText());
					item.put("crossed_out_rate", root.path("data").path(i).path("crossed_out_rate").asText());
					item.put("discount_percentage", root.path("data").path(i).path("discount_percentage").asText());
					item.put("image_url", root.path("data").path(i).path("image_url").asText());
					item.put("landing_url", root.path("data").path(i).path("landing_url").asText());
					item.put("include_breakfast", root.path("data").path(i).path("include_breakfast").asText());
					item.put("free_wifi", root.path("data").path(i).path("free_wifi").asText());
					item.put("lat", root.path("data").path(i).path("lat").asText());
					item.put("lon", root.path("data").path(i).path("lon").asText());
					item.put("resource_name", root.path("data").path(i).path("resource_name").asText());
					// add to content
					content.add(item);
					break;

				// route / timetable url
				case "routeUrlByStation":
				case "timetableUrlByStation":
					// Route and timetable URLs are read from element 0 only.
					if (i > 0) {
						isEnd = true;
						break;
					}
					item = new HashMap<String, String>();
					item.put("station_cd", root.path("data").path(i).path("station_cd").asText());
					item.put("url", root.path("data").path(i).path("url").asText());
					// add to content
					content.add(item);
					break;

				// transit
				case "transitByStation":
					// asText on an array or object node yields an empty string, so values like
					// time_starts or line_names keep their content only when the reply sends them
					// as scalars.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}
					item = new HashMap<String, String>();
					// station
					item.put("station_cd", root.path("data").path(i).path("station_cd").asText());
					// route
					item.put("route_time_start", root.path("data").path(i).path("route_time_start").asText());
					item.put("route_time_end", root.path("data").path(i).path("route_time_end").asText());
					item.put("route_time_start_val", root.path("data").path(i).path("route_time_start_val").asText());
					item.put("route_time_end_val", root.path("data").path(i).path("route_time_end_val").asText());
					item.put("route_timezone_start", root.path("data").path(i).path("route_timezone_start").asText());
					item.put("route_timezone_end", root.path("data").path(i).path("route_timezone_end").asText());
					item.put("route_time_duration", root.path("data").path(i).path("route_time_duration").asText());
					item.put("route_time_duration_val", root.path("data").path(i).path("route_time_duration_val").asText());
					item.put("route_fare", root.path("data").path(i).path("route_fare").asText());
					item.put("route_fare_val", root.path("data").path(i).path("route_fare_val").asText());
					item.put("route_address_start", root.path("data").path(i).path("route_address_start").asText());
					item.put("route_address_end", root.path("data").path(i).path("route_address_end").asText());
					item.put("route_lat_start", root.path("data").path(i).path("route_lat_start").asText());
					item.put("route_lat_end", root.path("data").path(i).path("route_lat_end").asText());
					item.put("route_lon_start", root.path("data").path(i).path("route_lon_start").asText());
					item.put("route_lon_end", root.path("data").path(i).path("route_lon_end").asText());
					item.put("route_footer", root.path("data").path(i).path("route_footer").asText());
					item.put("time_starts", root.path("data").path(i).path("time_starts").asText());
					item.put("time_ends", root.path("data").path(i).path("time_ends").asText());
					item.put("time_starts_val", root.path("data").path(i).path("time_starts_val").asText());
					item.put("time_ends_val", root.path("data").path(i).path("time_ends_val").asText());
					item.put("timezone_starts", root.path("data").path(i).path("timezone_starts").asText());
					item.put("timezone_ends", root.path("data").path(i).path("timezone_ends").asText());
					item.put("time_durations", root.path("data").path(i).path("time_durations").asText());
					item.put("distances", root.path("data").path(i).path("distances").asText());
					item.put("place_starts", root.path("data").path(i).path("place_starts").asText());
					item.put("place_ends", root.path("data").path(i).path("place_ends").asText());
					item.put("lat_starts", root.path("data").path(i).path("lat_starts").asText());
					item.put("lat_ends", root.path("data").path(i).path("lat_ends").asText());
					item.put("lon_starts", root.path("data").path(i).path("lon_starts").asText());
					item.put("lon_ends", root.path("data").path(i).path("lon_ends").asText());
					item.put("travel_modes", root.path("data").path(i).path("travel_modes").asText());
					item.put("line_companies", root.path("data").path(i).path("line_companies").asText());
					item.put("line_names", root.path("data").path(i).path("line_names").asText());
					item.put("line_types", root.path("data").path(i).path("line_types").asText());
					item.put("line_directions", root.path("data").path(i).path("line_directions").asText());
					item.put("line_intervals", root.path("data").path(i).path("line_intervals").asText());
					item.put("line_colors", root.path("data").path(i).path("line_colors").asText());
					item.put("line_text_colors", root.path("data").path(i).path("line_text_colors").asText());
					item.put("line_icons", root.path("data").path(i).path("line_icons").asText());
					item.put("line_stops_nums", root.path("data").path(i).path("line_stops_nums").asText());

					// add to content
					content.add(item);
					break;

				// country
				case "installCountryList":
				case "reinstallCountryList":
				case "reinstallCountryListInstallPeriod":
				case "reinstallCountryListPaid":
				case "installCountryListRetry":
				case "updateCountryList":
				case "openCountryList":
				case "downloadCountryList":
					// All country list datasets share this mapping and keep every element.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}
					item = new HashMap<String, String>();
					item.put("country_cd", root.path("data").path(i).path("country_cd").asText());
					item.put("country_number", root.path("data").path(i).path("country_number").asText());
					item.put("def_surface_cd", root.path("data").path(i).path("def_surface_cd").asText());
					item.put("country_name", root.path("data").path(i).path("country_name").asText());
					item.put("country_section_name", root.path("data").path(i).path("country_section_name").asText());
					item.put("lang_cds_str", root.path("data").path(i).path("lang_cds_str").asText());
					item.put("def_lang_a_cds_str", root.path("data").path(i).path("def_lang_a_cds_str").asText());
					item.put("lang_a_cds_str", root.path("data").path(i).path("lang_a_cds_str").asText());
					item.put("function_str", root.path("data").path(i).path("function_str").asText());
					item.put("date_start", root.path("data").path(i).path("date_start").asText());
					// add to content
					content.add(item);
					break;

				case "feedbackInfo":
					// feedbackInfo reads only feedback_no from the first element.
					if (i > 0) {
						isEnd = true;
						break;
					}
					item = new HashMap<String, String>();
					item.put("feedback_no", root.path("data").path(i).path("feedback_no").asText());
					// add to content
					content.add(item);
					break;

				case "trafficListByStation":
					// Traffic list rows copy line fields, service and url for every element.
					if (root.path("data").get(i) == null) {
						isEnd = true;
						break;
					}
					item = new HashMap<String, String>();

					// traffic
					item.put("line_cd", root.path("data").path(i).path("line_cd").asText());
					item.put("line_kind", root.path("data").path(i).path("line_kind").asText());
					item.put("line_type", root.path("data").path(i).path("line_type").asText());
					item.put("line_number", root.path("data").path(i).path("line_number").asText());
					item.put("line_color", root.path("data").path(i).path("line_color").asText());
					item.put("line_station_number", root.path("data").path(i).path("line_station_number").asText());
					item.put("line_name", root.path("data").path(i).path("line_name").asText());
					item.put("line_name_a", root.path("data").path(i).path("line_name_a").asText());
					item.put("service", root.path("data").path(i).path("service").asText());
					item.put("url", root.path("data").path(i).path("url").asText());

					// add to content
					content.add(item);
					break;

				default:
					// Any dataset without a case, including a name the server sends that this
					// switch does not know, stops at once and leaves content empty.
					isEnd = true;
					break;
			}
			
			// end judge
			if (isEnd) {
				// This is the only exit from the loop. Each case either sets isEnd at the end of
				// the array or after element 0, or relies on get(i) eventually returning null.
				break;
			}
		}
	}
	
	// ------------------------------------------------------------------------
	// EventBuilder
	// ------------------------------------------------------------------------
	public void sendTrackEvent(Tracker tracker, int cd) {
		// check ga boolean
		if (! ctx.getResources().getBoolean(R.bool.func_ga)) {
			// With the func_ga boolean resource false, no event is built and nothing is sent.
			return;
		}


		// Category, action and label are chosen from body and status as parseJson left them, so
		// this must run after parseJson. A null body is checked first and reports no_response with
		// no action. Status 0, 400 and 500 report a failure with the dataset as action, and 200
		// reports success. Any other status leaves all three values null, and the event is still
		// sent.
		String cat = null;
		String act = null;
		String lab = null;
		
		if (body == null) {
			cat = ctx.getResources().getString(R.string.ga_event_cat_load_data_failure);
			act = null;
			lab = ctx.getResources().getString(R.string.ga_event_act_no_response);
		} else if (status == 0) {
			// Status 0 also covers a body that failed to parse or had no status field, because
			// parseJson leaves it at 0 in both cases.
			cat = ctx.getResources().getString(R.string.ga_event_cat_load_data_failure);
			act = dataset;
			lab = ctx.getResources().getString(R.string.ga_event_act_illegal_response);
		} else if (status == 400) {
			cat = ctx.getResources().getString(R.string.ga_event_cat_load_data_failure);
			act = dataset;
			lab = ctx.getResources().getString(R.string.ga_event_act_no_data);
		} else if (status == 500) {
			cat = ctx.getResources().getString(R.string.ga_event_cat_load_data_failure);
			act = dataset;
			lab = ctx.getResources().getString(R.string.ga_event_act_server_error);
		} else if (status == 200) {
			cat = ctx.getResources().getString(R.string.ga_event_cat_load_data_success);
			act = dataset;
			// dataset cannot be null here: status 200 is only set after a reply was parsed, and
			// asText does not return null.
			switch (dataset) {
				case "stationInfoByPosition":
				case "mapInfoByPosition":
				case "stationInfoByStation":
				case "stationInfoByHandleStation":
				case "stationInfoByStopStation":
				case "stationInfoByNextStation":
				case "stationInfoByOtherStation":
				case "stationInfoByRouteStation":
				case "stationInfoByQueryStation":
				case "stationInfoByMapStation":
				case "stationInfoByIntentStation":
				case "stationInfoByArticleStation":
				case "nextSurfaceInfoByPosition":
				case "stationInfoByCurrentLocation":
				case "stationInfoByInstallLocation":
				case "stationInfoByRouteLocation":
				case "stationInfoByTransitLocation":
				case "exStationByStation":
				case "exStationListByStation":
				case "regExStationByStation":
				// line
				case "lineInfoByStation":
				case "lineInfoByStationFirst":
				case "lineInfoByStationFirstWithExPhotoThumb":
				case "addLineInfoByStation":
				case "lineInfoByStationWithPhotoWithWeather":
				// ex photo
				case "exPhotoGridByStation":
				case "exPhotoPagerByStation":
				// route
				case "routeUrlByStation":
				case "transitByStation":
				case "timetableUrlByStation":
				// traffic
				case "trafficListByStation":
					// The label is the first row's station_cd. It is null when content is empty,
					// or when the row's map has no station_cd key, since HashMap.get returns null.
					lab = content.isEmpty() ? null : content.get(0).get("station_cd");
					break;
				
				// line
				case "stopInfoByLine":
				case "stopInfoByLineStation":
				case "stopInfoByLineStopStation":
				case "lineInfoByLine":
				case "lineUrlByLine":
					// Line datasets label the event with the first row's line_cd, or null for
					// empty content.
					lab = content.isEmpty() ? null : content.get(0).get("line_cd");
					break;

				// ex spot
				case "exSpotHotelInfoBySpot":
					// Hotel detail labels the event with the first row's spot_cd, or null for
					// empty content.
					lab = content.isEmpty() ? null : content.get(0).get("spot_cd");
					break;

				// ※label is null
				case "stationListByName":
				case "stationListMultiCountriesByName":
				case "stationListByStationInfoMapLocation":
				case "stationListByMapLocation":
				case "stationInfoByInstallCurrentLocation":
				case "spotListByStationInfoMapLocation":
				case "spotListByMapLocation":
				case "spotHotelListByStationInfoMapLocation":
				case "photoGridByLocation":
				case "photoPagerByLocation":
				case "weatherInfoByLocation":
				case "updateSurfaceList":
				case "updateSurfaceAll":
				case "installSurfaceList":
				case "countrySurfaceList":
				case "languageSurfaceList":
				case "downloadSurfaceList":
				// install
				case "installCountryList":
				case "reinstallCountryList":
				case "reinstallCountryListInstallPeriod":
				case "reinstallCountryListPaid":
				case "installCountryListRetry":
				// update
				case "updateCountryList":
				case "openCountryList":
				case "downloadCountryList":
					// These datasets are listed to show they send no label; the outcome is the
					// same as the default branch.
					lab = null;
					break;
				
				// Unlisted datasets keep lab at its initial null.
				default:
					break;
			}
		}

		// sendTrackEvent
		tracker.send(new HitBuilders.EventBuilder().setCategory(cat).setAction(act).setLabel(lab).build());
	}
	
	// ------------------------------------------------------------------------
	// getter
	// ------------------------------------------------------------------------
	public ArrayList<HashMap<String, String>> getContent() {
		// Returns the list itself, not a copy, so changes made by the caller are visible to this
		// object. The next parseJson call with a non-null body swaps in a new list and leaves the
		// returned one untouched.
		return content;
	}

	// ------------------------------------------------------------------------
	// method
	// ------------------------------------------------------------------------
	// doAction
	public void doAction() {
		// Fields are copied into final locals because the Runnable runs later on the main thread.
		// The copies keep it working on this reply even if parseJson runs again on the same object
		// first. The cast requires the shared context to be a MainActivity; any other Context
		// throws ClassCastException.
		final ArrayList<HashMap<String, String>> content = this.content;
		final String dataset = this.dataset;
		final String body = this.body;
		final MainActivity activity = (MainActivity)ctx;
		final int status = this.status;
		
		// Fragment getters run on the calling thread and their results are captured now. A null
		// result makes the matching case below skip its callback.
		final TimetableFragment frTimetable = activity.getTimetableFragment();
		activity.getRouteSearchFragment();
		final RouteResultFragment frRouteResult = activity.getRouteResultFragment();
		activity.getTransitResultFragment();
		final InstallFragment frInstall = activity.getInstallFragment();
		final CountryFragment frCountry = activity.getCountryFragment();
		final LanguageFragment frLanguage = activity.getLanguageFragment();

		activity.getStopFragment();
		activity.getLineTrafficFragment();

		// Posting to the main looper makes every callback run on the UI thread, whatever thread
		// called doAction. doAction returns before the callback runs.
		Handler handler = new Handler(Looper.getMainLooper());
	    handler.post(new Runnable() {
			@Override
			public void run() {
				// Routes by the reply's dataset. Datasets with no case here, such as the
				// lineInfoByStation group, addLineInfoByStation, surfaceVersion, loadSurfaceFile,
				// dispSurfaceFile and trafficContentByLine, trigger no callback.
				switch (dataset) {
					// station
					case "stationInfoByPosition":
						activity.loadStationInfoByPositionOnLoad(content, dataset);
						break;
					case "mapInfoByPosition":
						activity.loadMapInfoByPositionOnLoad(content, dataset);
						break;
					case "stationListByName":
					case "stationListMultiCountriesByName":
						activity.loadStationListByNameOnLoad(content, dataset);
						break;
					case "stationInfoByStation":
					case "stationInfoByHandleStation":
					case "stationInfoByStopStation":
					case "stationInfoByNextStation":
					case "stationInfoByOtherStation":
					case "stationInfoByRouteStation":
					case "stationInfoByQueryStation":
					case "stationInfoByMapStation":
					case "stationInfoByIntentStation":
					case "stationInfoByArticleStation":
						activity.loadStationInfoByStationOnLoad(content, dataset);
						break;
					case "exStationByStation":
					case "exStationListByStation":
					case "regExStationByStation":
						activity.loadExStationByStationOnLoad(content, dataset);
						break;
					case "nextSurfaceInfoByPosition":
						activity.loadNextSurfaceInfoByPositionOnLoad(content, dataset);
						break;
					case "stationListByStationInfoMapLocation":
					case "stationListByMapLocation":
						activity.loadStationListByMapLocationOnLoad(content, dataset);
						break;
					case "stationInfoByCurrentLocation":
					case "stationInfoByRouteLocation":
					case "stationInfoByTransitLocation":
					case "stationInfoByInstallCurrentLocation":
						activity.loadStationInfoByCurrentLocationOnLoad(content, dataset);
						break;
					// stop / traffic
					case "stopInfoByLine":
					case "stopInfoByLineStation":
					case "stopInfoByLineStopStation":
						activity.loadStopInfoByLineOnLoad(content, dataset);
						break;
					case "lineInfoByLine":
					case "lineUrlByLine":
						activity.loadLineInfoByLineOnLoad(content, dataset);
						break;
					// surface
					case "updateSurfaceList":
					case "updateSurfaceAll":
					case "downloadSurfaceList":
						activity.loadSurfaceListOnLoad(content, dataset);
						break;
					case "installSurfaceList":
						// installSurfaceList, countrySurfaceList and languageSurfaceList go only
						// to their own fragment, and the reply is dropped when that fragment is
						// null.
						if (frInstall != null) {
							frInstall.loadSurfaceListOnLoad(content, dataset);
						}
						break;
					case "countrySurfaceList":
						if (frCountry != null) {
							frCountry.loadSurfaceListOnLoad(content, dataset);
						}
						break;
					case "languageSurfaceList":
						if (frLanguage != null) {
							frLanguage.loadSurfaceListOnLoad(content, dataset);
						}
						break;
					// ex photo
					case "exPhotoGridByStation":
					case "exPhotoPagerByStation":
						activity.loadExPhotoInfoByStationOnLoaded(content, dataset);
						break;
					case "weatherInfoByLocation":
						activity.loadWeatherInfoByLocationOnLoaded(content, dataset);
						break;
					case "spotListByStationInfoMapLocation":
					case "spotListByMapLocation":
					case "spotHotelListByStationInfoMapLocation":
						activity.loadSpotListByMapLocationOnLoad(content, dataset);
						break;
					case "exSpotHotelInfoBySpot":
						activity.loadExSpotHotelInfoOnLoad(content, dataset);
						break;

					// routeUrlByStation
					case "routeUrlByStation":
						if (frRouteResult != null) {
							frRouteResult.loadRouteResultUrlOnLoad(content, dataset);
						}
						break;
					// transitByStation (falls through to the timetable handling)
					case "transitByStation":
						// A transitByStation reply reaches both the activity and, when it exists,
						// the timetable fragment, each with the same content list.
						activity.loadTransitOnLoad(content, dataset);
					// timetableUrlByStation
					case "timetableUrlByStation":
						if (frTimetable != null) {
							frTimetable.loadTimetableUrlOnLoad(content, dataset);
						}
						break;

					// country / install / update
					case "installCountryList":
					case "reinstallCountryList":
					case "reinstallCountryListInstallPeriod":
					case "reinstallCountryListPaid":
					case "installCountryListRetry":
						if (frInstall != null) {
							frInstall.loadCountryListOnLoad(content, dataset);
						}
						break;
					case "updateCountryList":
					case "downloadCountryList":
						// There is no break here, so updateCountryList and downloadCountryList
						// first call the activity and then run the openCountryList case. When the
						// country fragment exists, it also receives the same list.
						activity.loadCountryListOnLoad(content, dataset);
					case "openCountryList":
						if (frCountry != null) {
							frCountry.loadCountryListOnLoad(content, dataset);
						}
						break;

					case "feedbackInfo":
						activity.sendFeedbackInfoOnLoaded(content, dataset);
						break;

					// traffic
					case "trafficListByStation":
						activity.loadStationTrafficListOnLoad(content, dataset);
						break;
					// default
					default:
						break;
				}
			}
	    });
	}
	
	// ------------------------------------------------------------------------
	// metadata (save preferences)
	// ------------------------------------------------------------------------
	private void saveMeta(String s) {
		// Extracts [key]value pairs from the message and writes each one into default shared
		// preferences under the bare key. The type comes from a string resource named meta_key_
		// plus the key, whose text must be int, boolean or string. Keys without such a resource
		// are skipped.
		Log.d(TAG, String.format("saveMeta message=%s", s));
		// check length
		if (s.length() == 0) {
			// An empty message returns before the preferences editor is opened, so nothing is
			// written or applied.
			return;
		}
		
		// parse message
		Pattern pattern = Pattern.compile("\\[([-_A-Za-z0-9]+)\\]([\\s-._=:;A-Za-z0-9]*)");
		// Example: [count]12[enabled]true gives two matches, key count with value 12 and key
		// enabled with value true. A value runs until the first character outside its class, such
		// as the next [, and may be empty. Whitespace is inside the class, so in [count]12
		// [enabled]true the first value is 12 with a trailing space.
		Matcher matcher = pattern.matcher(s);
		
		// All puts go through this one editor and are committed together by the apply call after
		// the loop; apply writes to disk asynchronously.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		
		String key;
		String val;
		String resName;
		String resType;
		while (matcher.find()) {
			// parse
			key = matcher.group(1);
			val = matcher.group(2);
			// resource name
			resName = "meta_key_" + key;
			// get resource identifier
			int id = ctx.getResources().getIdentifier(resName, "string", ctx.getPackageName());
			// getIdentifier returns 0 when the app package has no string resource with that name.
			// This local id is a resource id and shadows the id field, which stays unchanged.
			if (id == 0) {
				Log.d(TAG, String.format("saveMeta resource is not found (%s)", resName));
				continue;
			}
			// resource type
			resType = ctx.getResources().getString(id);

			// check int / boolean / string
			Log.d(TAG, String.format("saveMeta %s=%s", resName, resType));
			// An int is stored only when the whole value is one or more digits, so a negative,
			// empty or space-padded value stores nothing. An int-typed key that fails this test
			// matches neither of the other branches. A digit run beyond the int range makes
			// parseInt throw, which leaves saveMeta before apply, so none of this message's pairs
			// are saved.
			if (resType.equals("int")
				&& Pattern.compile("^([0-9]+)$").matcher(val).find()) {
				// type int
				editor.putInt(key, Integer.parseInt(val));
				Log.d(TAG, String.format("saveMeta save preferences %s=(%s) %s", key, resType, val));
			} else if (resType.equals("boolean")) {
				// type boolean
				if (val.equals("true")) {
					// Booleans accept only the exact lower-case text true or false; any other
					// value is ignored for that key.
					editor.putBoolean(key, true);
					Log.d(TAG, String.format("saveMeta save preferences %s=(%s) %s", key, resType, val));
				} else if (val.equals("false")) {
					editor.putBoolean(key, false);
					Log.d(TAG, String.format("saveMeta save preferences %s=(%s) %s", key, resType, val));
				}
			} else if (resType.equals("string")) {
				// type string
				editor.putString(key, val);
				// Strings are stored exactly as matched, including an empty value. A resource text
				// other than int, boolean or string stores nothing for the key.
				Log.d(TAG, String.format("saveMeta save preferences %s=(%s) %s", key, resType, val));
			}
		}
		// apply
		editor.apply();
	}
}
