/*
 * Sends one package request built from the context on its own background looper thread and only
 * logs the outcome. send posts a message that the handler turns into a sendPackage call, so
 * requests run one after another on that thread. The response is read but not inspected, and no
 * caller is told the result.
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

/**********************************************************
 * internal usages
 **********************************************************/
class PackageSender extends HandlerThread {

	private Context context;
	private SdkLogger logger;
	private SenderHandler handler;

	PackageSender(Context context) {
		// The thread starts before the handler is built, because the handler is bound to this
		// thread's looper.
		super(Constants.TAG, 1);
		setDaemon(true);
		start();
		this.setContext(context);
		logger = SdkRegistry.getInstance().getLogger();
		handler = new SenderHandler(getLooper(), this);
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * A null status means success, so only failures reach the log.
	 */
	private void logError(SdkStatus status) {
		if (status != null) {
			logger.error(status + " : mopo");
		}
	}

	private void requestSend() {
		Message msg = Message.obtain();
		// send package request
		msg.arg1 = 92500;
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	private void sendPackage() {

		logger.info("mopo send package");

		SdkStatus error = null;

		try {
			String request = SdkUtils.buildPackageRequest(context);

			// Failures while building the request or opening the connection fall to the catches
			// below. These are ordered from the IOException subclasses to IOException itself,
			// which would otherwise catch them first.
			HttpURLConnection conn = SdkUtils.openConnection(request);
			try {
				// Any failure while reading the response, of whatever type, is reported as
				// ERROR_RESPONSE_CODE.
				SdkUtils.readResponse(conn);
				logger.info("mopo get response");
			} catch (Exception ignored) {
				error = SdkStatus.ERROR_RESPONSE_CODE;
			}

		} catch (UnsupportedEncodingException e) {
			error = SdkStatus.ERROR_RESPONSE_PARSE;
		} catch (SocketTimeoutException e) {
			error = SdkStatus.ERROR_REQ_TIMEOUT;
		} catch (IOException e) {
			error = SdkStatus.ERROR_REQ_IO;
		}

		logError(error);

		logger.info("mopo send package is finishes");

	}

	void send() {
		requestSend();
	}

	/**********************************************************
	 * Handler
	 **********************************************************/
	private static final class SenderHandler extends Handler {

		private final WeakReference<PackageSender> senderRef;

		SenderHandler(Looper looper, PackageSender sender) {
			super(looper);
			this.senderRef = new WeakReference<PackageSender>(sender);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PackageSender client = senderRef.get();
			if (client == null)
				return;
			switch (msg.arg1) {
				case 92500:
					client.sendPackage();
					break;
				default:
					break;
			}

		}
	}
}
