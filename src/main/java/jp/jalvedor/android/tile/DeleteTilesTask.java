/*
 * Runs off the main thread and walks deleteFiles, skipping every entry equal to one in
 * excludedFiles and deleting the rest by their toString names under dir. It then posts
 * finishUpdate to the main looper so the fragment reloads its list there.
 */
package jp.jalvedor.android.tile;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * オフラインタイルの削除 (バックグラウンド)
 * <p>
 * Deletes the deleted area's tiles from dir, keeping those that the remaining overlapping areas
 * still use, then tells the fragment on the main thread that the update is finished.
 */
public class DeleteTilesTask implements Runnable {

    private static final String TAG = "DeleteTilesTask";

    private final List<Object> deleteFiles;
    private final List<Object> excludedFiles;
    private final OfflineTilesFragment fragment;
    private final File dir;

    public DeleteTilesTask(List<Object> deleteFiles, List<Object> excludedFiles, OfflineTilesFragment fragment, File dir) {
        this.deleteFiles = deleteFiles;
        this.excludedFiles = excludedFiles;
        this.fragment = fragment;
        this.dir = dir;
    }

    @Override
    public void run() {
        int deleted = 0;
        for (Object file : deleteFiles) {
            // Matching uses equals, so the excluded entries must be the same kind of value as the
            // delete entries, for example both file-name strings.
            if (excludedFiles.contains(file)) {
                continue;
            }
            // A file that is already gone makes delete return false; it is simply not counted.
            if (new File(dir, file.toString()).delete()) {
                deleted++;
            }
        }
        Log.d(TAG, String.format("run deleted=%d", deleted));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.finishUpdate();
            }
        });
    }
}
