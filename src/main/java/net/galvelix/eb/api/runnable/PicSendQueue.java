package net.galvelix.eb.api.runnable;

import com.lidroid.xutils.util.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;

import net.galvelix.eb.api.EBChatManager;
import net.galvelix.service.entity.ChatRoomRichMsg;

/**
 * Sends the data of picture, voice and file messages one message at a time, on its own thread.
 * A message counts as sending until removeQueue is called for it (its data was checked as
 * received, or it failed or was cancelled) or its status shows that it ended. A file (type 111)
 * is sent only once the receiver has accepted it (status 10); files still waiting do not hold
 * up the messages behind them.
 */
public class PicSendQueue {

	private static final PicSendQueue instance = new PicSendQueue();

	/** How often waiting messages are looked at again, since status changes come without notice. */
	private static final long RECHECK_MILLIS = 500L;

	private final LinkedList<Item> queue = new LinkedList<Item>();
	/** The message whose data is being sent, or null. */
	private Item current;
	private Thread worker;

	private static class Item {
		final Long from_uid;
		final Long chat_id;
		final Long msg_id;
		final ChatRoomRichMsg msg;
		final EBChatManager manager;

		Item(Long from_uid, Long chat_id, Long msg_id, ChatRoomRichMsg msg, EBChatManager manager) {
			this.from_uid = from_uid;
			this.chat_id = chat_id;
			this.msg_id = msg_id;
			this.msg = msg;
			this.manager = manager;
		}
	}

	private PicSendQueue() {
	}

	public static PicSendQueue getInstance() {
		return instance;
	}

	public void addQueue(Long from_uid, Long chat_id, Long msg_id, ChatRoomRichMsg msg, EBChatManager manager) {
		// The queue's monitor guards queue, current and worker.
		synchronized (queue) {
			queue.add(new Item(from_uid, chat_id, msg_id, msg, manager));
			if (worker == null) {
				worker = new Thread(new Runnable() {
					@Override
					public void run() {
						work();
					}
				}, "eb-pic-send");
				worker.setDaemon(true);
				worker.start();
			}
			// Wakes the worker so it does not sit out the rest of RECHECK_MILLIS.
			queue.notifyAll();
		}
	}

	/**
	 * Drops the message from the queue; when it is the one being sent, the next one may start.
	 */
	public void removeQueue(Long msgid) {
		if (msgid == null) {
			return;
		}
		synchronized (queue) {
			Iterator<Item> it = queue.iterator();
			while (it.hasNext()) {
				if (msgid.equals(it.next().msg_id)) {
					it.remove();
				}
			}
			if (current != null && msgid.equals(current.msg_id)) {
				current = null;
			}
			// Lets the worker pick the next message at once.
			queue.notifyAll();
		}
	}

	/** Forgets every message (on logout). */
	public void clear() {
		synchronized (queue) {
			queue.clear();
			current = null;
			queue.notifyAll();
		}
	}

	private void work() {
		while (true) {
			Item next = null;
			synchronized (queue) {
				while (next == null) {
					// Status is read again on every pass, so a message that ended without
					// removeQueue frees the slot within about RECHECK_MILLIS.
					if (current != null && ended(current.msg)) {
						current = null;
					}
					Iterator<Item> it = queue.iterator();
					while (it.hasNext()) {
						if (ended(it.next().msg)) {
							it.remove();
						}
					}
					if (current == null) {
						for (Item item : queue) {
							// A file not yet accepted stays queued and is skipped. The first other
							// message in order is taken instead.
							if (item.msg.getType() != ChatRoomRichMsg.TYPE_FILE || item.msg.getStatus() == 10) {
								next = item;
								break;
							}
						}
					}
					if (next == null) {
						try {
							queue.wait(RECHECK_MILLIS);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				// current is set under the lock before sending. eb_ds_send runs outside the lock,
				// so removeQueue from reply callbacks is never blocked by it.
				queue.remove(next);
				current = next;
			}
			try {
				next.manager.eb_ds_send(next.from_uid, next.chat_id, next.msg_id, next.msg);
			} catch (RuntimeException e) {
				LogUtils.e("发送消息数据失败：" + e.getMessage());
				removeQueue(next.msg_id);
			}
		}
	}

	/**
	 * Received (2), failed (3, 12), cancelled or refused (8, 13), file done (11), moved to an
	 * offline send (14).
	 */
	private static boolean ended(ChatRoomRichMsg msg) {
		switch (msg.getStatus()) {
		case 2:
		case 3:
		case 8:
		case 11:
		case 12:
		case 13:
		case 14:
			return true;
		default:
			return false;
		}
	}
}
