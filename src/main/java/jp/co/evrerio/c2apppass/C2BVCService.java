/*
 * Checks whether a newer store version exists each time the service is started. It promotes itself
 * to a foreground service on API 26+, registers the background-check alarm, and then, if an app ID
 * exists, sends a GET on a worker thread with the app ID and a per-device identifier. When the
 * numeric response exceeds the installed version code, it posts an auto-cancelling notification
 * that opens the market URL for this package. Every path ends in stopSelf: at once when no app ID
 * exists, or in the worker's finally block once the request is done.
 */
package jp.co.evrerio.c2apppass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.lorrivia.drm.LorriviaDrm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 【着火促成】バージョンチェックサービス
 */
public class C2BVCService extends Service  {

    /**
     * Passed with the context to C2Utils.getServerUrl; the result then gets the query appended,
     * giving "<server>?svid=<app id>&usrid=<identifier>".
     */
    private static final String URL = "http://log-server.example/api/";
    private static final String PARAM1 = "?svid=";
    private static final String PARAM2 = "&usrid=";

    /**
     * Runs on the main thread, so it only starts work and returns; the foreground step comes first
     * so it happens before any other work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // API Level26以上ではフォアグラウンドサービス化します
        this.startForegroundIfNeed();

        // サービス起動のたびに呼び出す
        LorriviaDrm.validateService(this);

        // バックグラウンドチェック用のアラーム登録
        C2Utils.setAlarmBackgroundCheck(this.getApplicationContext());

        final String svid = C2Utils.getAppId(this);
        // A null or empty app ID leaves nothing to check, so the service stops here; otherwise
        // send is responsible for stopping it.
        if (svid != null && !svid.isEmpty()) {
            this.send(svid);
        } else {
            this.stopSelf();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it; the
        // next check waits for the next explicit start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 送信
     * @param svid アプリID
     */
    private void send(final String svid) {
        // Network I/O cannot run on the main thread on Android, so the request, the comparison and
        // the notification all happen on this thread.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 送信先: URL?svid=アプリID&usrid=デバイス毎に異なるユニークID
                    final String iid = C2Utils.getIdentifier(getApplicationContext());
                    final String resp = sendByGet(C2Utils.getServerUrl(getApplicationContext(), URL) + PARAM1 + svid + PARAM2 + iid);

                    // At most 10 characters, the number of digits in the largest int (2147483647),
                    // so longer bodies are skipped before parsing; a 10-digit value above that
                    // still throws and is caught below.
                    if (resp != null && resp.length() < 11) {
                        try {
                            // レスポンスはストアのバージョンコード
                            int vc = Integer.parseInt(resp);
                            // Strictly less, so an equal version posts nothing; e.g. response
                            // "105" with installed 104 notifies, while 105 does not.
                            if (C2Utils.getVersionCode(getApplicationContext()) < vc) {
                                // バージョンアップが必要
                                setNotification();
                            }
                        } catch (NumberFormatException ne) {
                            // Non-numeric bodies such as "abc" are only logged, and no
                            // notification follows.
                            ne.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success, parse failure or any exception, so the service always
                    // ends once the request finishes.
                    stopSelf();
                }
            }
        });
        th.start();
    }

    /**
     * サーバ送信 (10秒でタイムアウトさせる)
     * @param uri_str 送信先URL
     * @return レスポンス文字列（失敗時はnull）
     */
    private String sendByGet(final String uri_str) {
        // 文字列の初期値
        String resp = null;

        // URLConnectionオブジェクト
        HttpURLConnection con = null;
        // Both timeouts are 10 s, so a stalled server blocks the worker for about 10 s to connect
        // plus up to 10 s per read.
        try {
            // URL作成
            URL url = new URL(uri_str);

            // 接続設定
            con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(10000);	// 10秒
            con.setConnectTimeout(10000);	// 10秒
            con.setRequestMethod("GET");
            con.setDoInput(true);

            // 接続
            con.connect();

            // HTTP接続完了 200が戻った場合のみ読み込む
            int responseCode = con.getResponseCode();
            // Any status other than 200 leaves resp null, which the caller treats as "no update".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                StringBuilder sb = new StringBuilder();
                InputStream is = con.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                // readLine drops line breaks, so a body "105\n" becomes "105", which is what the
                // numeric parse expects.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
                // 文字列に変換
                resp = sb.toString();
            }

        } catch (IOException e) {
            // resp is assigned only after the stream is read and closed, so a failure mid-read
            // returns null rather than partial text.
            e.printStackTrace();
        } finally {
            if (con != null) {
                // Runs on every path, including errors, so the connection is released.
                con.disconnect();
            }
        }

        return resp;
    }

    /**
     * 通知操作
     */
    private void setNotification() {

        try {
            // The market URL is the string resource with the package name appended.
            String C2mkt_url = this.getString(R.string.C2mkt_url);
            C2mkt_url += this.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(C2mkt_url));
            // FLAG_UPDATE_CURRENT replaces the intent of an existing PendingIntent with request
            // code 0; FLAG_IMMUTABLE is required when targeting API 31+.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager manager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            // 以前の通知を破棄
            manager.cancel(12003);

            // Channels exist only from API 26, so older devices use the channel-less Builder and
            // the deprecated getNotification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // API 25以下
                Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
                builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentTitle(this.getString(R.string.app_name));
                builder.setContentText(this.getString(R.string.C2BVC_notif_msg));
                builder.setContentIntent(pendingIntent);

                Notification notification = builder.getNotification();
                // Assigning rather than OR-ing replaces any flags the builder set, leaving only
                // auto-cancel so a tap dismisses the notice.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                manager.notify(12003, notification);

            } else {
                // ChannelIDやChannelNameやDescription: Android設定で通知をON・OFF出来る項目で通知の分類が中分類として扱われる
                // API 26以上
                String channelId = "NOTIF_CH_ID3";
                String channelName = "バージョンチェック";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                Notification.Builder builder = new Notification.Builder(this.getApplicationContext(), channelId);
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                channel.setDescription(this.getString(R.string.C2BVC_notif_desc));
                // Registering an existing channel ID again does not create a duplicate; it may
                // only update the name and description.
                manager.createNotificationChannel(channel);

                builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentTitle(this.getString(R.string.app_name));
                builder.setContentText(this.getString(R.string.C2BVC_notif_msg));
                builder.setContentIntent(pendingIntent);

                Notification notification = builder.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                manager.notify(12003, notification);
            }
        } catch (Exception ex) {
            // Any failure, such as a missing resource, is only logged so the worker still reaches
            // stopSelf.
            ex.printStackTrace();
        }
    }

    /**
     * 必要ならフォアグランド化する
     */
    private void startForegroundIfNeed() {
        // Below API 26 nothing happens and the service stays a background service.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent launchIntent = PendingIntent.getActivity(
                        this, 0,
                        C2Utils.getLaunchIntent(this),
                        PendingIntent.FLAG_IMMUTABLE);

                // The builder names channel "NOTIF_CH_ID2" before it is registered; that works
                // because the channel is created before startForeground posts the notification.
                Notification notification = new Notification
                        .Builder(this, "NOTIF_CH_ID2")
                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setContentTitle(this.getString(R.string.app_name))
                        .setContentText(this.getString(R.string.C2BVC_notif_msg))
                        .setContentIntent(launchIntent)
                        .build();

                // ChannelIDやChannelNameやDescription: Android設定で通知をON・OFF出来る項目で通知の分類が中分類として扱われる
                // ImportanceNoneは指定できない
                NotificationChannel channel = new NotificationChannel(
                        "NOTIF_CH_ID2",
                        "\u30d0\u30fc\u30b8\u30e7\u30f3\u30c1\u30a7\u30c3\u30af",
                        NotificationManager.IMPORTANCE_MIN);
                channel.setDescription(this.getString(R.string.C2BVC_notif_desc));

                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (manager != null) {
                    // チャンネルを登録する
                    manager.createNotificationChannel(channel);
                }

                // ID 12002 differs from the update notice's 12003, so the two notifications do not
                // replace each other.
                startForeground(12002, notification);
            }
        } catch (Exception ex) {
            // Failures are logged and the start continues without foreground status.
            ex.printStackTrace();
        }
    }
}
