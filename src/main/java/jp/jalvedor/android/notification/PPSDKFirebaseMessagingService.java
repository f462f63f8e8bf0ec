package jp.jalvedor.android.notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.evvetro.android.PPSDKManager;
import jp.jalvedor.android.util.PPSDKLog;

/**
 * Logs each Firebase Cloud Messaging callback and forwards messages, send results, deletions and
 * token refreshes to PPSDKManager.
 */
public class PPSDKFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // EvveTro SDK Sample Code Start
        PPSDKLog.d("onMessageReceived From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // The data map is logged only when it has entries.
            PPSDKLog.d("onMessageReceived Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // getNotification() is null for data-only messages, so the check above must precede
            // getBody().
            PPSDKLog.d("onMessageReceived Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // SDK にメッセージを渡す
        PPSDKManager.onMessageReceived(getApplicationContext(), remoteMessage);
        // EvveTro SDK Sample Code End
    }

    // EvveTro SDK Sample Code Start
    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        // メッセージの送信完了を通知
        PPSDKManager.onMessageSent(msgId);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        // FCMサーバへの保存メッセージが削除された場合に実行
        PPSDKManager.onDeletedMessages();
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
        // メッセージの送信エラーを通知
        PPSDKManager.onSendError(msgId, exception);
    }
    // EvveTro SDK Sample Code End

    /**
     * 新しいTokenがFCMから発行された際にCallback実行される
     *
     * @param token 新しい FCM Token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d("PPSDK Sample", "############# onNewToken : " + token);
        // EvveTro SDK Sample Code Start
        // Token の更新を SDK に通知
        PPSDKManager.onTokenRefresh(getApplicationContext());
        // EvveTro SDK Sample Code End
    }
}
