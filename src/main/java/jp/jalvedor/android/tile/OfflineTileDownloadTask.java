/*
 * Runs on a worker thread and fetches each remaining tile in list order, blocking on Picasso for
 * each one and writing it back as a PNG. The Ref holders done, bytes and name are shared with the
 * caller, which sees the index, byte count and current file change as the loop goes. The same
 * counts are also written to the preferences after every file. Progress and the final state reach
 * OfflineTileStore and the fragment through runOnUiThread, because the fragment's refresh methods
 * touch views.
 */
package jp.jalvedor.android.tile;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;
import kotlin.jvm.internal.Ref;

/**
 * オフラインタイルのダウンロード (バックグラウンド)
 * <p>
 * Fetches each listed tile ("z_x_y.png") from the web API's load_tile_file.php into dir, counting
 * OFFLINE_DONE and OFFLINE_BYTE as it goes, so that a paused or failed run resumes where it
 * stopped. A pause stops the run after the current file; when every file is done the OFFLINE_*
 * preferences are cleared. The store's download state goes back to 0 at the end either way.
 */
public class OfflineTileDownloadTask implements Runnable {

    private static final String TAG = "OfflineTileDownloadTask";

    private final ArrayList<String> files;
    private final MainActivity activity;
    private final Ref.ObjectRef<String> name;
    private final String admCd;
    private final boolean engine;
    private final File dir;
    private final Picasso picasso;
    private final Ref.IntRef done;
    private final int newCount;
    private final Ref.IntRef bytes;
    private final SharedPreferences pref;
    private final String lang;
    private final String region;
    private final int updateCount;

    public OfflineTileDownloadTask(ArrayList<String> files, MainActivity activity, Ref.ObjectRef<String> name, String admCd, boolean engine,
                                   File dir, Picasso picasso, Ref.IntRef done, int newCount, Ref.IntRef bytes, SharedPreferences pref,
                                   String lang, String region, int updateCount) {
        this.files = files;
        this.activity = activity;
        this.name = name;
        this.admCd = admCd;
        this.engine = engine;
        this.dir = dir;
        this.picasso = picasso;
        this.done = done;
        this.newCount = newCount;
        this.bytes = bytes;
        this.pref = pref;
        this.lang = lang;
        this.region = region;
        this.updateCount = updateCount;
    }

    @Override
    public void run() {
        final OfflineTileStore store = activity.getAppSettings();
        // total only scales the progress bar; whether the run is complete is judged against
        // files.size().
        int total = newCount + updateCount;
        Log.d(TAG, String.format("run files=%d done=%d total=%d", files.size(), done.element, total));
        String base = activity.getResources().getString(R.string.web_api_url) + "load_tile_file.php?kind=" + (engine ? "earth" : "tile")
                + "&cc=" + admCd + "&lc=" + lang + "&fn=";
        boolean bFailed = false;
        // Files before OFFLINE_DONE were fetched by an earlier run.
        for (int i = done.element; i < files.size(); i++) {
            // The pause flag is read from the preferences before every file, so a pause set on the
            // UI thread stops the loop before the next download, while the file in flight still
            // finishes.
            if (store.isPaused()) {
                Log.d(TAG, "run paused");
                break;
            }
            String file = files.get(i);
            // An empty name counts as done without a request, which keeps done aligned with the
            // list indices.
            if (file.length() == 0) {
                done.element++;
                continue;
            }
            name.element = file;
            try {
                // get() blocks until the image arrives, which is why this task must not run on the
                // main thread.
                Bitmap bitmap = picasso.load(base + file).get();
                File out = new File(dir, file);
                FileOutputStream os = new FileOutputStream(out);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.close();
                // Counts the bytes as written to disk, not as downloaded.
                bytes.element += (int) out.length();
            } catch (Exception e) {
                Log.d(TAG, String.format("run failed file=%s %s", file, e.getMessage()));
                bFailed = true;
                // done is not advanced for the failed file, so a later run starts with it again.
                break;
            }
            done.element++;
            // Saved after each file so a run started after a restart can skip what is already on
            // disk.
            pref.edit().putInt("OFFLINE_DONE", done.element).putInt("OFFLINE_BYTE", bytes.element).apply();
            // Example: done 3 of total 8 gives 300 / 8 = 37; a total of 0 shows 100, and the min
            // caps the value once done passes total.
            final int progress = total > 0 ? Math.min(100, done.element * 100 / total) : 100;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    store.setProgress(progress);
                    OfflineTilesFragment fragment = activity.getOfflineFragment();
                    if (fragment != null) {
                        fragment.refreshProgress();
                    }
                }
            });
        }
        // A paused run ends with done below files.size(), so it is not complete and the OFFLINE_*
        // state stays in place for the resume.
        final boolean bComplete = !bFailed && done.element >= files.size();
        Log.d(TAG, String.format("run end done=%d bytes=%d complete=%s", done.element, bytes.element, bComplete ? "Y" : "N"));
        if (bComplete) {
            // Clearing OFFLINE_FILES makes shouldResumeTiles return false, so no resume is offered
            // for the finished download.
            pref.edit().putInt("OFFLINE_NEW", 0).putInt("OFFLINE_UPDATE", 0).putInt("OFFLINE_DONE", 0).putInt("OFFLINE_BYTE", 0)
                    .putString("OFFLINE_NAMES", "").putString("OFFLINE_FILES", "").putInt("OFFLINE_SELECTED", -1).apply();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reset whatever the outcome, so the pause button is disabled and the store no
                // longer counts the download as busy.
                store.setDownloadState(0);
                if (bComplete) {
                    store.setProgress(100);
                }
                OfflineTilesFragment fragment = activity.getOfflineFragment();
                if (fragment != null) {
                    fragment.refreshDownloadButtons();
                    fragment.refreshProgress();
                    fragment.refreshStatus();
                }
            }
        });
    }
}
