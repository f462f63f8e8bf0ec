/*
 * Fetches a URL's response body as a string on a loader thread. It sends a UTF-8 form-encoded POST
 * when parameters are given and a GET otherwise. A non-200 status yields null, as does any
 * exception. Each load creates its own client and shuts down its connections in the finally block.
 */
package jp.jalvedor.android.http;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpAsyncLoader extends AsyncTaskLoader<String> {

	static final String TAG = "HttpAsyncLoader";

	private String url = null;
	/**
	 * The constructor replaces this list. If a null list is passed, size() throws, and the catch
	 * turns that into a null result.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	/**
	 * コンストラクタ（パラメータがあればPOST、なければGET）
	 * @param context コンテキスト
	 * @param url URL
	 * @param params パラメータ
	 */
	public HttpAsyncLoader(Context context, String url, List<NameValuePair> params) {
		super(context);
		this.url = url;
		this.params = params;
		Log.d(TAG, String.format("HttpAsyncLoader url=%s", url));
	}

	@Override
	public String loadInBackground() {
		Log.d(TAG, "loadInBackground");

		HttpClient client = new DefaultHttpClient();
		String responseBody = "";
		try {
			// A non-empty parameter list selects POST; an empty one selects GET.
			if (params.size() > 0) {
				HttpPost httpPost = new HttpPost(url);
				// UTF-8 encoding keeps Japanese parameter values intact.
				httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8)); //日本語対応
				responseBody = client.execute(httpPost, new ResponseHandler<String>() {
					@Override
					public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
						int status = response.getStatusLine().getStatusCode();
						if (HttpStatus.SC_OK == status) {
							return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						}
						// Callers cannot tell a non-200 response from a thrown error, because both
						// return null.
						return null;
					}
				});
				Log.d(TAG, String.format("loadInBackground POST url=%s responseBody=%s", url, responseBody));
			} else {
				HttpGet httpGet = new HttpGet(url);
				responseBody = client.execute(httpGet, new ResponseHandler<String>() {
					@Override
					public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
						int status = response.getStatusLine().getStatusCode();
						if (HttpStatus.SC_OK == status) {
							return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						}
						return null;
					}
				});
				Log.d(TAG, String.format("loadInBackground GET url=%s responseBody=%s", url, responseBody));
			}
			return responseBody;
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), String.valueOf(e.getMessage()), e);
			return null;
		} finally {
			// コネクションを解放
			Log.d(TAG, "shutdown");
			// The finally block runs after the return value has been computed, so the response
			// body is already read before the connections close.
			client.getConnectionManager().shutdown();
		}
	}
}
