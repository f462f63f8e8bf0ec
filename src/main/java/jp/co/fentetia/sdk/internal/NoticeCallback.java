/*
 * Callback through which NoticeSender reports a finished notice: a fixed result of 0, the server's
 * numeric code and its message.
 */
package jp.co.fentetia.sdk.internal;

/**********************************************************
 * internal usages
 **********************************************************/
interface NoticeCallback {

	void onResult(int result, int code, String message);
}
