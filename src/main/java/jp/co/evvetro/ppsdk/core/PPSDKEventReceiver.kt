package jp.co.evvetro.ppsdk.core

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import sdkcore.SdkCore

class PPSDKEventReceiver : BroadcastReceiver() {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            if (context == null) return
            if (intent == null) return
            // Creates the shared SdkCore on demand, because a broadcast can start the process
            // before PPSDKManager has set one up.
            if (SdkCore.instance == null) {
                SdkCore.instance = SdkCore(context)
            }
            SdkCore.instance!!.handleIntent(intent)
        } catch (e: Exception) {
            "[PPSDKEventReceiver][onReceive] : " + e.message
        }
    }
}
