/*
 * Persistent queue of packages waiting for upload, with all queue work serialized on its own
 * background looper thread. The constructor posts an init message that loads the saved list from
 * disk. submit posts an enqueue and then a flush, and a flush hands up to 10 packages to the
 * PackageUploader set through setSender. The uploader calls finishBatch when a batch is done,
 * which removes the sent items, saves the rest and starts the next batch. It calls resetSending
 * instead to release the upload flag without removing anything. setSender must be called before a
 * flush finds a non-empty queue.
 */
package jp.co.fentetia.sdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**********************************************************
 * internal usages
 **********************************************************/
class PackageQueue extends HandlerThread {

	private List<QueuedPackage> queue;

	/* Upload in progress flag */
	private AtomicBoolean sending;
	private int batchSize;

	private final QueueHandler handler;

	/* Upload thread */
	private PackageUploader sender;

	/* Logger */
	private SdkLogger logger;

	/* Call context */
	private Context context;

	PackageQueue(Context context) {
		super(PackageQueue.class.getName(), Process.THREAD_PRIORITY_BACKGROUND);
		this.setDaemon(true);
		this.start();

		/* Queue handler */
		handler = new QueueHandler(this.getLooper(), this);

		/* Logger */
		logger = SdkRegistry.getInstance().getLogger();

		/* Context */
		this.context = context;

		// Init is the first message posted, so queue and sending exist before any later submit or
		// flush message is handled on this thread.
		Message msg = Message.obtain();
		// init
		msg.arg1 = 1;
		handler.sendMessage(msg);
	}

	private void enqueue(QueuedPackage pkg) {

		// Once 250 packages are queued, new ones are dropped without being stored or logged.
		if (this.queue.size() >= 250)
			return;

		/* Add to the package queue */
		this.queue.add(pkg);
		// The whole list is rewritten to disk on every add.
		saveQueue();
	}

	private void scheduleFlush() {
		Message msg = Message.obtain();
		// flush queue
		msg.arg1 = 4;
		handler.sendMessage(msg);
	}

	private void init() {

		/* Reset the upload flag */
		this.sending = new AtomicBoolean();

		/* Initialize the batch size */
		this.batchSize = 0;

		/* Load package queue from disk */
		loadQueue();

	}

	private void sendBatch() {
		if (this.queue == null || this.queue.isEmpty()) {
			return;
		}

		// Allow only one upload at a time
		if (sending.getAndSet(true)) {
			return;
		}

		// Send collected events
		if (this.queue.size() >= 10)
			batchSize = 10;
		else
			batchSize = this.queue.size();

		// The batch is a new list of the head items. They stay in the queue, and on disk, until
		// removeSent runs.
		List<QueuedPackage> batch = new ArrayList<QueuedPackage>();
		for (int i = 0; i < batchSize; i++) {
			batch.add(this.queue.get(i));
		}

		sender.send(batch);
	}

	private void removeSent() {

		int sent = batchSize;
		// Items come off the head because enqueue only appends at the tail, so the first batchSize
		// items are the ones that were sent.
		if (this.queue.size() >= this.batchSize) {

			/* Remove sent packages from the queue */
			for (int i = 0; i < sent; i++) {
				queue.remove(0);
			}
		}

		/* Persist the remaining queue */
		saveQueue();

		// The flag is cleared before sendBatch so the next batch can start at once; a backlog
		// drains 10 at a time without needing new submits.
		sending.set(false);

		/* Sending next package */
		sendBatch();
	}

	private void loadQueue() {
		/* Load package queue from disk */
		List<QueuedPackage> queues = null;
		try {
			// The list is read back as a raw List. When the read throws or yields null, the queue
			// starts empty.
			queues = SdkUtils.readObject(context, "IoPackageQueue", "Package_Queue", List.class);
		} catch (Exception e) {
			logger.error(SdkStatus.ERROR_FILE_READ);
		}

		if (queues != null) {
			this.queue = queues;
		} else {
			this.queue = new ArrayList<QueuedPackage>();
		}
	}

	private void saveQueue() {
		/* Save to disk */
		SdkUtils.writeObject(queue, context, "IoPackageQueue", "Package_Queue");

		logger.info("Package handler wrote %d packages", queue.size());
	}

	void finishBatch() {
		Message msg = Message.obtain();
		// finish queue
		msg.arg1 = 3;
		handler.sendMessage(msg);
	}

	void submit(QueuedPackage pkg) {
		Message msg = Message.obtain();
		// submit queue
		msg.arg1 = 2;
		msg.obj = pkg;
		handler.sendMessage(msg);

		// The flush is posted after the enqueue message, so the looper adds the package before it
		// tries to send.
		this.scheduleFlush();
	}

	/**
	 * Only the first sender given is kept; later calls are ignored.
	 */
	void setSender(PackageUploader sender) {
		if (this.sender == null) {
			this.sender = sender;
		}
	}

	/**
	 * Runs directly on the calling thread, which the AtomicBoolean permits. Unlike finishBatch, it
	 * leaves the batch in the queue for a later flush.
	 */
	void resetSending() {
		sending.set(false);
	}

	/**********************************************************
	 * Handler
	 **********************************************************/
	private static final class QueueHandler extends Handler {

		private final WeakReference<PackageQueue> queueRef;

		QueueHandler(Looper looper, PackageQueue queue) {
			super(looper);
			this.queueRef = new WeakReference<PackageQueue>(queue);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PackageQueue client = queueRef.get();
			if (client == null)
				return;

			switch (msg.arg1) {
				case 1:
					client.init();
					break;
				case 2:
					client.enqueue((QueuedPackage) msg.obj);
					break;
				case 3:
					client.removeSent();
					break;
				case 4:
					client.sendBatch();
				default:
					break;
			}
		}
	}
}
