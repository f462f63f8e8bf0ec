/*
 * Carries a send outcome as two lists of Long values, successes and failures, plus a result
 * string.
 */
package jp.evvetro.android.log

class SendResult(val successList: List<Long>, val failureList: List<Long>, val resultStr: String)
