/*
 * Loads a light-mode or dark-mode HTML page under a base path from the intent into a WebView that
 * has JavaScript on and caching off. onCreate binds the views and the action bar, reads the path,
 * and then must call setupWebView before loadModeUrl, so that the clients and the JavaScript
 * bridge are in place before the first load. Page titles replace the action bar title. Link
 * navigations are handed to other apps as ACTION_VIEW intents. A page can close the activity by
 * calling Android.doCommand. Every exit, including errors, goes through finishWithCallback.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import jp.jalvedor.android.railwaymap.R

/**
 * Activity that shows the user information disclosure in a WebView
 *
 */
internal class PP3CUserInformationDisclosureWebViewActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. Later code dereferences it with !!, so any use before findViewById
     * runs throws.
     */
    var webView: WebView? = null

    /**
     * Holds the base directory without a file name. It is null when the intent has no such extra.
     */
    private var htmlUrlPath: String? = null
    private var swipeRefresh: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.pp3c_web_activity)
            webView = findViewById(R.id.mWebview)
            swipeRefresh = findViewById(R.id.mSwipeRefresh)

            // setup tool bar
            val actionBar = supportActionBar
            // supportActionBar is null when the theme has no action bar. The title is blanked
            // until the page reports its own title.
            if (null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeButtonEnabled(true)
                actionBar.title = ""
            }
            htmlUrlPath = intent.getStringExtra("INTENT_KEY_HTML_URL_PATH")
            setupWebView()
            // Must come after setupWebView so that the first load already uses the custom clients
            // and the no-cache setting.
            loadModeUrl()
        } catch (e: Exception) {
            // Any failure during setup, such as a missing view, closes the activity instead of
            // leaving a broken screen.
            finishWithCallback()
        }
    }

    /**
     * バックボタン戻る
     */
    override fun onBackPressed() {
        // Back never steps through the WebView's history. It leaves the activity instead.
        super.onBackPressed()
        finishWithCallback()
    }

    override fun onSupportNavigateUp(): Boolean {
        finishWithCallback()
        // Returning true marks the Up navigation as handled.
        return true
    }

    /**
     * Switch light mode and dark mode and file to load
     */
    private fun loadModeUrl() {
        val urlSb = StringBuilder()
        // With a null path the builder stays empty, so loadUrl receives an empty string. A base
        // path P in night mode becomes P/darkmode.html.
        htmlUrlPath?.let { path ->
            urlSb.append(path)
            when (applicationContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> {
                    urlSb.append("/darkmode.html")
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    urlSb.append("/lightmode.html")
                }
                else -> {
                    // An undefined night mode is treated the same as light mode.
                    urlSb.append("/lightmode.html")
                }
            }
        }
        webView!!.loadUrl(urlSb.toString())
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // JavaScript is needed so that pages can call the Android bridge added below.
        webView!!.settings.javaScriptEnabled = true // enable JavaScript
        webView!!.webChromeClient = object : WebChromeClient() {
            // Get the page title
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // Title not null, change the title
                if (title != null) {
                    val actionBar = supportActionBar
                    actionBar?.title = title
                }
            }
        }
        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // page loading end
                swipeRefresh!!.isRefreshing = false
            }

            // Only delegates to the default handling, so load errors show as the WebView itself
            // renders them.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }

            // Also only delegates, so HTTP error responses are displayed as returned.
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, error: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, error)
            }

            // Older overload. Returning true stops the WebView from loading the URL itself and
            // opens it in another app instead. If startActivity throws, for example when no app
            // can handle it, false lets the WebView load it in place. With a null view, nothing is
            // opened and nothing is loaded.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (null != view) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        view.context?.startActivity(intent)
                    } catch (e: Exception) {
                        return false
                    }

                }
                return true
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request gives the string "null", because toString is called on the
                // nullable result.
                val url = request?.url.toString()

                if (null != view) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        view.context?.startActivity(intent)
                    } catch (e: Exception) {
                        return false
                    }

                }
                return true
            }
        }
        // Disables the cache, so every load and reload fetches the page again.
        webView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Exposes the bridge to page scripts as the global object Android.
        webView!!.addJavascriptInterface(JsBridge(this), "Android")

        swipeRefresh!!.setOnRefreshListener(SwipeRefreshListener(this))
    }

    /**
     * JS用
     *
     */
    inner class JsBridge(private val activity: PP3CUserInformationDisclosureWebViewActivity) {
        /**
         * The command argument is ignored, so any call from page JavaScript closes the activity.
         */
        @JavascriptInterface
        fun doCommand(command: String) {
            activity.finishWithCallback()
        }
    }

    /**
     * The single exit point used by back, Up, errors and the bridge. It currently only calls
     * finish.
     */
    private fun finishWithCallback() {
        finish()
    }
}
