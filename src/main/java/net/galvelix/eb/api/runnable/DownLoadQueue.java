package net.galvelix.eb.api.runnable;

import java.util.Iterator;
import java.util.LinkedList;

import net.galvelix.eb.api.EBClient;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.SendData;

/**
 * Lets one accepted file download run at a time. An acceptance (eb_cm_mack type 3) is sent at
 * once when no download runs, otherwise when removeQueue is called for the running one (its
 * final mack, a cancel, or the replenish watcher giving up).
 */
public class DownLoadQueue {

	private static final DownLoadQueue instance = new DownLoadQueue();

	private static final long CHECK_MILLIS = 2000L;

	/**
	 * All fields below are guarded by this object's monitor.
	 */
	private final LinkedList<Item> waiting = new LinkedList<Item>();
	private Thread watcher;
	private boolean running;
	private Long runningMsgId;

	private static class Item {
		final Long msg_id;
		final SendData data;
		final EBClient client;

		Item(Long msg_id, SendData data, EBClient client) {
			this.msg_id = msg_id;
			this.data = data;
			this.client = client;
		}
	}

	private DownLoadQueue() {
	}

	public static DownLoadQueue getInstance() {
		return instance;
	}

	public void addQueue(SendData data, EBClient client) {
		Item item = new Item(msgIdOf(data), data, client);
		Item start = null;
		synchronized (this) {
			waiting.add(item);
			startWatcher();
			// A running download that ended without removeQueue being called does not block a new
			// request.
			if (!running || ended(runningMsgId)) {
				start = startNext();
			}
		}
		// The send happens outside the lock, so other callers and the watcher are not held while
		// it runs.
		if (start != null) {
			start.client.send(start.data);
		}
	}

	/**
	 * A msgid that is not running is only dropped from the waiting list. A null msgid matches
	 * nothing and never starts the next download.
	 */
	public void removeQueue(Long msgid) {
		Item start = null;
		synchronized (this) {
			Iterator<Item> it = waiting.iterator();
			while (it.hasNext()) {
				Long id = it.next().msg_id;
				if (id != null && id.equals(msgid)) {
					it.remove();
				}
			}
			if (running && msgid != null && msgid.equals(runningMsgId)) {
				start = startNext();
			}
		}
		if (start != null) {
			start.client.send(start.data);
		}
	}

	/** Forgets every download (on logout). */
	public synchronized void clear() {
		// The watcher is not stopped. With running false it finds nothing to do until the next
		// addQueue.
		waiting.clear();
		running = false;
		runningMsgId = null;
	}

	/**
	 * A download can end without a final mack (the sender cancelled, the receiver's status shows
	 * it); while others wait, this looks every CHECK_MILLIS and lets the next one start.
	 */
	private void startWatcher() {
		// Only one watcher is ever made. It runs until it is interrupted.
		if (watcher != null) {
			return;
		}
		watcher = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(CHECK_MILLIS);
					} catch (InterruptedException e) {
						return;
					}
					Item start = null;
					synchronized (DownLoadQueue.this) {
						// The watcher acts only while others wait. With an empty list, running
						// stays true until addQueue or removeQueue.
						if (running && !waiting.isEmpty() && ended(runningMsgId)) {
							start = startNext();
						}
					}
					if (start != null) {
						start.client.send(start.data);
					}
				}
			}
		}, "eb-download-queue");
		watcher.setDaemon(true);
		watcher.start();
	}

	/** Starts the first waiting download that has not ended meanwhile. */
	private Item startNext() {
		Item next;
		do {
			// Waiting items that ended meanwhile are dropped unsent. An item with a null msg_id is
			// still sent, and it counts as ended at once.
			next = waiting.poll();
		} while (next != null && next.msg_id != null && ended(next.msg_id));
		running = next != null;
		runningMsgId = next != null ? next.msg_id : null;
		return next;
	}

	/** Received (6), refused or cancelled (8, 13), done (11), failed (12), or no longer cached. */
	private static boolean ended(Long msgId) {
		if (msgId == null) {
			return true;
		}
		ChatRoomRichMsg msg = EbCache.getInstance().getChatCache().getChatMsgById(msgId);
		if (msg == null) {
			return true;
		}
		int status = msg.getStatus();
		return status == 6 || status == 8 || status == 11 || status == 12 || status == 13;
	}

	/** The "msg-id" value of the mack request, or null. */
	private static Long msgIdOf(SendData data) {
		for (PvParam pv : data.getPvs()) {
			// The first "msg-id" with a Long value wins. Any other value type gives null.
			if ("msg-id".equals(pv.getName()) && pv.getValue() instanceof Long) {
				return (Long) pv.getValue();
			}
		}
		return null;
	}
}
