/*
 * Sends notice requests on its own background looper thread and passes the server's code and
 * message to each request's callback. send posts a message to NoticeHandler, which runs sendNotice
 * on the looper, so requests are handled one at a time in posting order. sendNotice builds a URL
 * from the tid parameter, opens a connection and reads a JSON response. Only when the result field
 * matches the success value does it parse code and message. Transport and parse failures become an
 * SdkStatus that is logged instead of delivered.
 */
package jp.co.fentetia.sdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**********************************************************
 * internal usages
 **********************************************************/
class NoticeSender extends HandlerThread {

	private Context context;
	private SdkLogger logger;
	private NoticeHandler handler;

	private boolean sending;

	NoticeSender(Context context) {
		// The thread starts before the handler is built, because getLooper waits for this thread's
		// looper and the handler is bound to it.
		super(Constants.TAG, 1);
		setDaemon(true);
		start();
		this.setContext(context);
		logger = SdkRegistry.getInstance().getLogger();
		handler = new NoticeHandler(getLooper(), this);
		sending = false;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * A non-null status means failure: it is only logged and the callback is not called. On
	 * success the callback gets 0 as its first argument, followed by the parsed code and message.
	 */
	private void notifyResult(String message, int code, SdkStatus status, NoticeCallback callback) {
		if (status != null) {
			logger.error(status + " : notice");
			return;
		}

		if (callback == null)
			return;

		callback.onResult(0, code, message);
	}

	private void postNotice(NoticeRequest request) {
		Message msg = Message.obtain();
		// send notice request
		msg.arg1 = 72500;
		msg.obj = request;
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	private void sendNotice(NoticeRequest request) {

		logger.info("notice send package : " + request);

		if (sending)
			return;

		sending = true;

		String message = "";
		SdkStatus error = null;
		int code = -1;

		if (request == null) {
			logger.info("notice package is null");
			sending = false;
			return;
		}

		if (request.getParams() == null) {
			logger.info("notice package's params are null");
			sending = false;
			return;
		}

		NoticeCallback callback = request.getCallback();
		// The tid parameter, put there by the NoticeRequest factories, is what the notice URL is
		// built from.
		String cvAction = request.getParams().get("tid");

		try {
			String actionUrl = SdkUtils.buildNoticeUrl(true, cvAction);

			logger.info(" notice create connection");

			HttpURLConnection conn = SdkUtils.openConnection(actionUrl);

			JSONObject e = null;
			try {
				e = SdkUtils.readResponse(conn);
				logger.info("notice get response");
			} catch (Exception exception) {
				logger.error("notice exception = " + exception);
			}

			// A result other than the success value returns early, so the callback is not called
			// and no status is logged.
			String result = SdkUtils.getStringField(e, Constants.KEY_RESULT);
			if (!result.equals(Constants.VALUE_SUCCESS)) {
				logger.info("notice response is not success");
				sending = false;
				return;
			}

			String codeStr = SdkUtils.getStringField(e, Constants.KEY_CODE);
			// A non-numeric code throws NumberFormatException, which is caught below as a parse
			// error; code stays -1 and message stays empty.
			code = Integer.valueOf(codeStr);
			message = SdkUtils.getStringField(e, Constants.KEY_MESSAGE);

		} catch (UnsupportedEncodingException ex) {
			error = SdkStatus.ERROR_RESPONSE_PARSE;
		} catch (SocketTimeoutException ex) {
			error = SdkStatus.ERROR_REQ_TIMEOUT;
		} catch (IOException ex) {
			error = SdkStatus.ERROR_REQ_IO;
		} catch (NumberFormatException ex) {
			error = SdkStatus.ERROR_RESPONSE_PARSE;
		}

		// Reached after a full parse or after any of the caught exceptions. For example, a timeout
		// sets ERROR_REQ_TIMEOUT, which notifyResult logs instead of calling back.
		notifyResult(message, code, error, callback);

		sending = false;

		logger.info("notice send package is finishes");
	}

	void send(NoticeRequest request) {
		postNotice(request);
	}

	/**********************************************************
	 * Handler
	 **********************************************************/
	private static final class NoticeHandler extends Handler {

		/**
		 * A weak reference lets handleMessage skip the work once the sender has been collected.
		 */
		private final WeakReference<NoticeSender> senderRef;

		NoticeHandler(Looper looper, NoticeSender sender) {
			super(looper);
			this.senderRef = new WeakReference<NoticeSender>(sender);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			NoticeSender client = senderRef.get();
			if (client == null)
				return;
			switch (msg.arg1) {
				case 72500:
					client.sendNotice((NoticeRequest) msg.obj);
					break;
				default:
					break;
			}

		}
	}
}
