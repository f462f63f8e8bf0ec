/*
 * Reloads the activity's web view on a pull-to-refresh gesture; when webView is null, the gesture
 * reloads nothing.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A swipe on the disclosure web page loads it again (the page's end stops the spinner).
 */
internal class SwipeRefreshListener(private val activity: PP3CUserInformationDisclosureWebViewActivity) :
    SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        activity.webView?.reload()
    }
}
