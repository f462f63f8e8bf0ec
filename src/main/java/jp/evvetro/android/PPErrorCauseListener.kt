/*
 * Deprecated receiver base; subclasses must implement onErrorCause to handle the extras of an
 * error notification.
 */
package jp.evvetro.android

import android.content.Context
import android.os.Bundle
import jp.evvetro.android.tasks.PPSdkApiReceiver

/**
 * エラー発生通知を受け取るためのレシーバ
 */
@Deprecated("")
abstract class PPErrorCauseListener : PPSdkApiReceiver() {

    abstract override fun onErrorCause(context: Context, extras: Bundle)

}
