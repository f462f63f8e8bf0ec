/*
 * Downloads a URL into a file on a background thread and reports progress in kilobytes to an
 * optional progress dialog. connect opens the stream and the output file, and shows the dialog
 * when the bundle's "dispProgress" flag is set. doInBackground then copies the data in 1024-byte
 * chunks, and close releases both streams. The outcome goes to the callback as finished or
 * cancelled, together with the bundle's "dataset" string. The dialog reference is shared with
 * finishProgress and dismissProgress, which decide whether onCancelled reports.
 */
package jp.jalvedor.android.http;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;

import jp.jalvedor.android.railwaymap.R;

//------------------------------------------------------------------------
// ファイルをダウンロードし、必要に応じて進捗ダイアログを表示する
//------------------------------------------------------------------------
public class AsyncFileDownload extends AsyncTask<String, Integer, Boolean> {

    private final String TAG = "AsyncFileDownload";

    private AsyncFileDownloadCallbacks callback = null;

    // メンバ変数定義
    private URLConnection urlConnection;
    private URL url;
    private String urlString;
    private InputStream inputStream;
    private BufferedInputStream bufferedInputStream;
    private final int TIMEOUT_READ = 5000;
    private final int TIMEOUT_CONNECT = 30000;
    private final int BUFFER_SIZE = 1024;
    private File outputFile;
    private FileOutputStream fileOutputStream;
    /**
     * totalByte holds the server-reported length, or -1 when it is unknown; currentByte counts the
     * bytes written so far.
     */
    private int totalByte = 0;
    private int currentByte = 0;
    /**
     * A single buffer is reused for every read, so only the first size bytes of each read are
     * valid.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];
    ProgressDialogFragment dialogFragment = null;
    public Activity owner;
    /**
     * The bundle is read for "dispProgress", "title" and "dataset".
     */
    public Bundle bundle;

    //==============================================================================
    // 非同期クラスを生成します。
    //==============================================================================
    public AsyncFileDownload(Activity owner, String urlString, File outputfile, Bundle bundle, AsyncFileDownloadCallbacks callback) {
        this.callback = callback;
        this.owner = owner;
        this.urlString = urlString;
        this.outputFile = outputfile;
        this.bundle = bundle;
    }

    //==============================================================================
    // doInBackgroundの前処理を実行します。UIスレッドで実行されます。
    //==============================================================================
    @Override
    protected void onPreExecute() {
    }

    //==============================================================================
    // バックグラウンドでダウンロードを実行し、publishProgressで進捗を通知する
    //==============================================================================
    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = false;

        Log.d(TAG, String.format("doInBackground"));

        // コンテンツに接続
        try {
            connect();
        } catch (IOException e) {
            Log.d(TAG, "ConnectError:" +e.toString());
            // A connect failure ends the task with false, which onPostExecute reports as cancelled.
            return result;
        }

        // If cancel() was called during connect, the copy is skipped. AsyncTask then calls
        // onCancelled instead of onPostExecute.
        if (isCancelled()) {
            return result;
        }

        // ファイルから読み込む
        if (bufferedInputStream != null) {
            try {
                int size = 0;
                // read returns -1 at end of stream. Each chunk is written and counted before
                // progress is published.
                while ((size = bufferedInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, size);
                    currentByte += size;
                    // Progress is published after every read, so the same kilobyte value can be
                    // sent several times.
                    publishProgress(getLoadedBytePercent());
                    if (isCancelled()) {
                        break;
                    }
                }

            } catch (IOException e) {
                Log.d(TAG, e.toString());
                return result;
            } catch (IllegalStateException e) {
                Log.d(TAG, e.toString());
                return result;
            }
        } else {
            Log.d(TAG, "bufferedInputStream == null");
        }

        try {
            // 接続先を閉じる
            close();
        } catch (IOException e) {
            Log.d(TAG, "CloseError:" +e.toString());
        }
        // This point is reached when the loop ends or breaks on cancellation. After a cancel,
        // AsyncTask delivers this value to onCancelled rather than onPostExecute.
        return true;
    }

    //==============================================================================
    // ファイルダウンロードの終了を受け取ります。UIスレッドで実行されます。
    //==============================================================================
    @Override
    protected void onPostExecute(Boolean result) {
        Log.d(TAG, "onPostExecute");
        // The dialog is dismissed and its reference dropped so that later calls do not touch it
        // again.
        if (bundle.getBoolean("dispProgress")) {
            if (dialogFragment != null) {
                dialogFragment.onDismiss(dialogFragment.getDialog());
                dialogFragment = null;
            }
        }
        // A false result is reported as cancelled. The callback gets only the file and the dataset
        // name.
        if (result) {
            callback.downloadSurfaceFileFinished(outputFile, bundle.getString("dataset"));
        } else {
            callback.downloadSurfaceFileCanceled(outputFile, bundle.getString("dataset"));
        }
    }

    //==============================================================================
    // ファイルダウンロードのキャンセルを受け取ります。UIスレッドで実行されます。
    //==============================================================================
    @Override
    protected void onCancelled(Boolean result) {
        Log.d(TAG, "onCancelled");
        // The cancel is reported only while the dialog is still held. After finishProgress or
        // dismissProgress has dropped it, nothing is reported here.
        if (bundle.getBoolean("dispProgress")) {
            if (dialogFragment != null) {
                dialogFragment.onDismiss(dialogFragment.getDialog());
                dialogFragment = null;
                // A caller that cancels drops the dialog first and reports the cancel itself, so
                // the callback runs only when the dialog is still held.
                callback.downloadSurfaceFileCanceled(outputFile, bundle.getString("dataset"));
            }
        }
    }

    //==============================================================================
    // 進捗状況を受け取ります。UIスレッドで実行されます。
    //==============================================================================
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // The value is in kilobytes, so the log fires at 10, 20, 30 KB and so on. For example,
        // 10240 bytes read gives 10.
        if (progress[0] % 10 == 0) {
            Log.d(TAG, String.format("onProgressUpdate byte=%d", progress[0]));
        }
        if (bundle.getBoolean("dispProgress")) {
            if (dialogFragment != null) {
                dialogFragment.updateProgress(progress[0]);
            }
        }
    }

    //==============================================================================
    // コンテンツやリソースの参照を得ます
    //==============================================================================
    private void connect() throws IOException {
        // 接続するコンテンツを取得します
        url = new URL(urlString);

        // 接続し、接続タイムアウト・読み取りタイムアウトをセットします
        urlConnection = url.openConnection();
        // Both timeouts are in milliseconds: 5 s for each read and 30 s to connect.
        urlConnection.setReadTimeout(TIMEOUT_READ);
        urlConnection.setConnectTimeout(TIMEOUT_CONNECT);

        // リソースを取得します
        inputStream = urlConnection.getInputStream();
        bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);

        // The output file is opened only after the input stream opens, so a failed connection
        // leaves any existing file untouched.
        fileOutputStream = new FileOutputStream(outputFile);

        // サイズを取得します
        totalByte = urlConnection.getContentLength();
        currentByte = 0;
        Log.d(TAG, String.format("connect totalByte=%d", totalByte));

        // プログレスバー表示
        if (bundle.getBoolean("dispProgress")) {
            Bundle argus = new Bundle();
            argus.putString("Title", owner.getResources().getString(R.string.mes_loading));
            argus.putString("Message", bundle.getString("title"));
            argus.putString("dataset", bundle.getString("dataset"));
            // The maximum is in kilobytes by integer division. For example, 2,560,000 bytes gives
            // 2500, and an unknown length of -1 gives 0.
            argus.putInt("Max", totalByte / 1024);
            Log.d(TAG, String.format("connect TITLE=%s,MESSAGE=%s,MAX=%d", argus.getString("Title"), argus.getString("Message"), argus.getInt("Max")));

            dialogFragment = ProgressDialogFragment.newInstance();
            dialogFragment.setArguments(argus);
            dialogFragment.show(owner.getFragmentManager(), "progress");
        }
    }

    //==============================================================================
    // 接続先を閉じます
    //==============================================================================
    private void close() throws IOException {
        // Flushing before close pushes any remaining data to the file; the input stream is closed
        // afterwards.
        fileOutputStream.flush();
        fileOutputStream.close();

        bufferedInputStream.close();
    }

    //==============================================================================
    // Kbyte単位で取得サイズを返す
    //==============================================================================
    public int getLoadedBytePercent() {
        // An unknown or zero length yields 0. Otherwise the bytes read are divided by 1024; for
        // example, 5000 bytes gives 4.
        if (totalByte <= 0) {
            return 0;
        } else {
            return currentByte / 1024;
        }
    }

    //==============================================================================
    // ダイアログを閉じる
    //==============================================================================
    public void finishProgress() {
        Log.d(TAG, String.format("finishProgress dispProgress=%s dialogFragment%s", bundle.getBoolean("dispProgress") ? "Y":"N", dialogFragment != null? "!=null":"=null"));
        if (bundle.getBoolean("dispProgress")) {
            if (dialogFragment != null) {
                Log.d(TAG, String.format("finishProgress dismiss dialog"));
                // The reference is nulled here, so a following onCancelled sends no callback.
                dialogFragment.onDismiss(dialogFragment.getDialog());
                dialogFragment = null;
            }
        }
    }

    //==============================================================================
    // ダイアログ表示を外す
    //==============================================================================
    public void dismissProgress() {
        Log.d(TAG, String.format("dismissProgress"));
        // This only drops the reference without dismissing the dialog, so onPostExecute,
        // onCancelled and onProgressUpdate all skip it afterwards.
        dialogFragment = null;
    }

    //==============================================================================
    // カスタムダイアログをキャンセルするインターフェース
    //==============================================================================
    public interface CancelListener extends Serializable {
        /**
         * Extending Serializable lets an implementation be stored in a Bundle with
         * putSerializable.
         */
        public void onLoaderCancelled();
    }
}
