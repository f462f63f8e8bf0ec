/*
 * Sends a one-shot report to the server: on start it goes foreground on API 26+ with channel
 * "NOTIF_CH_ID1" and ID 12001, reads the app ID from the "KEY_APP_ID" intent extra, and sends a
 * GET with that ID and the device identifier on a worker thread. The response is read but ignored.
 * The service stops in the worker's finally block, or at once when no app ID is supplied.
 */
package jp.co.evrerio.c2apppass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 【着火促成】自社サーバ通信サービス
 */
public class C2CheckService extends Service {

    private static final String URL = "http://log-server.example/api/";
    private static final String PARAM1 = "?svid=";
    private static final String PARAM2 = "&usrid=";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // フォアグランドサービス化します (API Level26以上で必要)
        this.startForegroundIfNeed();

        // The caller must supply a non-empty "KEY_APP_ID" extra; otherwise nothing is sent.
        final String app_id = intent.getStringExtra("KEY_APP_ID");

        if (app_id != null && !app_id.isEmpty()) {
            this.send(app_id);
        } else {
            this.stopSelf();
        }

        // The service is not recreated after being killed, so a lost report is not retried here.
        return Service.START_NOT_STICKY;
    }

    /**
     * 送信
     * @param svid アプリID
     */
    private void send(final String svid) {

        // A worker thread is needed because network calls are not allowed on the main thread.
        Thread th = new Thread( new Runnable() {
            @Override
            public void run() {

                try {
                    // 送信先: URL?svid=アプリID&usrid=デバイス毎に異なるユニークID

                    final String iid = C2Utils.getIdentifier(getApplicationContext());
                    // The return value is discarded; only the request matters, and sendByGet
                    // already logs failures.
                    sendByGet(C2Utils.getServerUrl(getApplicationContext(), URL) + PARAM1 + svid + PARAM2 + iid);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Stops the service whether the request succeeded or threw.
                    stopSelf();
                }
            }
        });
        th.start();
    }

    /**
     * サーバ送信
     * (10秒でタイムアウトさせる)
     * @param uri_str 送信先URL
     * @return レスポンス文字列（失敗時はnull）
     */
    private String sendByGet(final String uri_str) {
        // 帰ってくる文字列
        String resp = null;

        // URLConnectionオブジェクト
        HttpURLConnection con = null;
        try {
            // URL作成
            URL url = new URL(uri_str);

            // 接続設定
            con = (HttpURLConnection) url.openConnection();
            // Each of the connect and read phases gives up after 10 s.
            con.setReadTimeout(10000);	// 10秒
            con.setConnectTimeout(10000);	// 10秒
            con.setRequestMethod("GET");
            con.setDoInput(true);

            // 接続
            con.connect();

            // HTTP接続完了 200が戻った場合のみ読み込む
            int responseCode = con.getResponseCode();
            // Non-200 responses are not read and null is returned.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                StringBuilder sb = new StringBuilder();
                InputStream is = con.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                // 文字列に変換
                resp = sb.toString();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                // Releases the connection on success and on failure.
                con.disconnect();
            }
        }

        return resp;
    }

    /**
     * 必要ならフォアグランド化する
     */
    private void startForegroundIfNeed() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent launchIntent = PendingIntent.getActivity(
                        this, 0,
                        C2Utils.getLaunchIntent(this),
                        PendingIntent.FLAG_IMMUTABLE);

                // Uses channel "NOTIF_CH_ID1", which is registered below before startForeground
                // posts the notification.
                Notification notification = new Notification
                        .Builder(this, "NOTIF_CH_ID1")
                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setContentTitle(this.getString(R.string.app_name))
                        .setContentText(this.getString(R.string.C2BVC_notif_msg))
                        .setContentIntent(launchIntent)
                        .build();


                // ChannelIDやChannelNameやDescription: Android設定で通知をON・OFF出来る項目で通知の分類が中分類として扱われる
                // ImportanceNoneは指定できない
                NotificationChannel channel = new NotificationChannel(
                        "NOTIF_CH_ID1",
                        "\u30d0\u30fc\u30b8\u30e7\u30f3\u30c1\u30a7\u30c3\u30af",
                        NotificationManager.IMPORTANCE_MIN);
                channel.setDescription(this.getString(R.string.C2BVC_notif_desc));

                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (manager != null) {
                    // チャンネルを登録する
                    manager.createNotificationChannel(channel);
                }

                // ID 12001 keeps this notification separate from C2BVCService's 12002 and 12003.
                startForeground(12001, notification);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
