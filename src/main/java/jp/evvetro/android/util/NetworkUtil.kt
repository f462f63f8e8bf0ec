/*
 * Reports connectivity and airplane mode from the system services and settings of the given
 * context. Each call reads the current state, and nothing is cached between calls.
 */
package jp.evvetro.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings

/**
 * ネットワーク情報を管理するクラス
 */
object NetworkUtil {
    /**
     * state is the integer that getNetworkType returns: 0 for none, 1 for mobile, 2 for Wi-Fi.
     */
    private enum class NetworkType(val state: Int) {
        PP_NO_NETWORK(0),
        PP_MOBILE_NETWORK(1),
        PP_WIFI_NETWORK(2)
    }

    /**
     * ネットワークに接続中か判定
     *
     * @param context コンテキスト
     * @return 接続中かどうか
     */
    fun isConnected(context: Context): Boolean {
        val connectMgr =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network the result is false rather than an exception.
        return connectMgr.activeNetworkInfo?.isConnected ?: false
    }

    /**
     * 接続中のネットワーク種別を取得
     *
     * @param context コンテキスト
     * @return ネットワーク種別の値
     */
    fun getNetworkType(context: Context): Int {
        // Starts at none, so a missing service, a missing or disconnected network, or a type other
        // than Wi-Fi or mobile all return 0.
        var state = NetworkType.PP_NO_NETWORK
        val connectMgr =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connectMgr?.activeNetworkInfo.also {
            if (it?.isConnected == true) {
                // WIFI must match exactly, while mobile is compared without regard to case.
                if (it.typeName == "WIFI") {
                    state = NetworkType.PP_WIFI_NETWORK
                } else if (it.typeName.equals("mobile", ignoreCase = true)) {
                    state = NetworkType.PP_MOBILE_NETWORK
                }
            }
        }
        return state.state
    }

    /**
     * 機内モードか判定
     *
     * @param context コンテキスト
     * @return 機内モードかどうか
     */
    fun isAirplaneModeOn(context: Context): Boolean {
        try {
            val applicationContext: Context = context.applicationContext
            // The setting is read with a default of 0, so a missing value counts as off.
            if (1 == Settings.System.getInt(
                    applicationContext.contentResolver,
                    "airplane_mode_on",
                    0
                )
            ) {
                return true
            }
            return false
        } catch (e: Exception) {
            // Any failure is logged and reported as false.
            LogUtil.logException("[PPNetworkInfo][isAirPlaneMode] : " + e.message, e)
        }
        return false
    }
}
