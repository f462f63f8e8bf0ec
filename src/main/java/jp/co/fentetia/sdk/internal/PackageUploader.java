/*
 * Posts a batch of queued packages to the server on its own background looper thread and tells the
 * PackageQueue how it went. PackageQueue.sendBatch calls send, and the handler then runs upload.
 * upload ends in one of two ways. finishBatch makes the queue drop the batch and send the next
 * one. resetSending only releases the upload flag, so the batch stays queued for a later flush.
 * Response read failures, timeouts and other IO errors take the second path; encoding and JSON
 * errors and any readable response take the first.
 */
package jp.co.fentetia.sdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**********************************************************
 * internal usages
 **********************************************************/
class PackageUploader extends HandlerThread {

	/* Package queue */
	private PackageQueue queue;

	/* Upload handler */
	private UploadHandler handler;

	/* Logger */
	private SdkLogger logger;

	/* Call context */
	private Context context;

	PackageUploader(Context context, PackageQueue queue) {

		super(PackageUploader.class.getName(), Process.THREAD_PRIORITY_BACKGROUND);
		this.setDaemon(true);
		this.start();

		// Context and queue are stored right after the thread starts, before the logger and
		// handler exist.
		this.setup(context, queue);

		/* Logger */
		logger = SdkRegistry.getInstance().getLogger();

		/* Upload handler */
		handler = new UploadHandler(this.getLooper(), this);
	}

	private void setup(Context context, PackageQueue queue) {
		/* Context */
		this.context = context;

		/* Package queue */
		this.queue = queue;
	}

	/**
	 * Keeps the batch: only the upload flag is cleared, and no flush is posted here, so the same
	 * packages go out again on a later flush.
	 */
	private void reportError(SdkStatus error) {
		queue.resetSending();
		logger.error(error);
	}

	/**
	 * Always calls finishBatch, even when json is null. So
	 * the batch leaves the queue whatever the server answered.
	 */
	private void handleResponse(JSONObject json) {
		queue.finishBatch();
		try {
			String result = SdkUtils.getStringField(json,Constants.KEY_RESULT);
			boolean success = result.equals(Constants.VALUE_SUCCESS);
		} catch (Exception ignored) {
		}
	}

	private void upload(List<QueuedPackage> batch) {

		// Every package in a batch is posted to the path of the first one. The batch is never
		// empty here, because send filters empty lists.
		String url = batch.get(0).getPath();
		SdkStatus error = null;

		try {
			String message = SdkUtils.buildBatchBody(context, batch);

			HttpURLConnection conn = SdkUtils.postBody(url, message);
			JSONObject e = null;
			try {
				e = SdkUtils.readResponse(conn);
			} catch (Exception readError) {
				// A failed read keeps the batch through reportError, while a readable response of
				// any content drops it through handleResponse.
				reportError(SdkStatus.ERROR_RESPONSE_READ);
				return;
			}
			handleResponse(e);
			return;

		} catch (UnsupportedEncodingException e) {
			failUpload(SdkStatus.ERROR_RESPONSE_READ);
			return;
		} catch (SocketTimeoutException e) {
			error = SdkStatus.ERROR_REQ_TIMEOUT;
		} catch (IOException e) {
			error = SdkStatus.ERROR_REQ_IO;
		} catch (JSONException e) {
			failUpload(SdkStatus.ERROR_RESPONSE_READ);
			return;
		}

		// Only timeout and IO errors reach this line; every other path has already returned.
		reportError(error);
	}

	/**
	 * Drops the batch as a success does, so the same packages are not sent again after an encoding
	 * or JSON error.
	 */
	private void failUpload(SdkStatus error) {
		/* Handler finished executing queue */
		queue.finishBatch();

		/* Log error */
		logger.error(error);
	}

	void send(List<QueuedPackage> batch) {
		// Null or empty batches are not posted, which lets upload read element 0 without a check.
		if (batch != null && !batch.isEmpty()) {
			Message msg = Message.obtain();
			// upload batch
			msg.arg1 = 72400;
			msg.obj = batch;
			handler.sendMessage(msg);
		}
	}

	/**********************************************************
	 * Handler
	 **********************************************************/
	private static final class UploadHandler extends Handler {

		private final WeakReference<PackageUploader> uploaderRef;

		UploadHandler(Looper looper, PackageUploader uploader) {
			super(looper);
			this.uploaderRef = new WeakReference<PackageUploader>(uploader);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PackageUploader client = uploaderRef.get();
			if (client == null)
				return;

			switch (msg.arg1) {
				case 72400:
					client.upload((List<QueuedPackage>) msg.obj);
					break;
				default:
					break;
			}

		}
	}
}
