package jp.evvetro.android

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import jp.evvetro.android.constants.NotificationConstants
import org.json.JSONObject
import java.io.File

/**
 * The device's part of Firebase messaging, which needs Google's servers: the registration token
 * that a registered device keeps in firebase-iid's token store, for the SDK's sender.
 */
object FcmDevice {
    fun register(token: String = "token-1") {
        val firebase = FirebaseApp.getInstance().applicationContext
        File(ContextCompat.getNoBackupFilesDir(firebase), "com.google.android.gms.appid-no-backup").createNewFile()
        val entry = JSONObject().put("token", token).put("timestamp", System.currentTimeMillis())
            .put("appVersion", firebase.packageManager.getPackageInfo(firebase.packageName, 0).versionCode.toString())
        firebase.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|" + NotificationConstants.senderId + "|*", entry.toString()).commit()
    }
}
