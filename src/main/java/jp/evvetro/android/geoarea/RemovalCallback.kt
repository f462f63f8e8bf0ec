/*
 * Shared completion listener for location-update removal that only logs whether unregistering
 * succeeded, adding the exception message when the failed task carries one.
 */
package jp.evvetro.android.geoarea

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import jp.evvetro.android.util.LogUtil

internal object RemovalCallback : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            LogUtil.logInfo("[PPLocationServicesManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続成功")
        } else {
            task.exception?.let {
                LogUtil.logInfo("[PPLocationServicesManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続失敗:" + it.localizedMessage)
            } ?: LogUtil.logInfo("[PPLocationServicesManager][removeLocationUpdates][onComplete] 位置情報更新解除 接続失敗")
        }
    }
}
