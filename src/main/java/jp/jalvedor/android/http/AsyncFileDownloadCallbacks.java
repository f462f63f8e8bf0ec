/*
 * Reports a finished or cancelled download with its output file and dataset name.
 */
package jp.jalvedor.android.http;

import java.io.File;

/*
 *  ファイル保存が終了・キャンセルしたときの callback
 */
public interface AsyncFileDownloadCallbacks {
    public void downloadSurfaceFileFinished(File outputFile, String dataset);
    public void downloadSurfaceFileCanceled(File outputFile, String dataset);
}
