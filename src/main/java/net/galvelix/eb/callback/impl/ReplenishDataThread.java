package net.galvelix.eb.callback.impl;

import com.lidroid.xutils.util.LogUtils;

import java.util.List;

import net.galvelix.eb.api.runnable.DownLoadQueue;
import net.galvelix.service.EbClientService;
import net.galvelix.service.cache.EbCache;
import net.galvelix.service.entity.AccountInfo;
import net.galvelix.service.entity.ChatInfo;
import net.galvelix.service.entity.FileCache;

/**
 * Watches one incoming transfer. When chunks stop arriving before it is complete, it asks the
 * chat manager again for the missing chunks (eb_ds_ack with ack type ACK_TYPE_RESEND and the
 * missing indexes); it gives up after GIVE_UP_MILLIS without any new chunk.
 */
public class ReplenishDataThread implements Runnable {

	/** ack-type of eb_ds_ack: "is" lists chunk indexes (offset / pack length) still missing. */
	public static final int ACK_TYPE_RESEND = 1;
	/** At most this many indexes per request, as the sender sends at most 100 chunks per pass. */
	private static final int MAX_INDEXES = 100;
	private static final long CHECK_MILLIS = 1000L;
	/** Ask when no chunk has arrived for this long, and not more often than this. */
	private static final long QUIET_MILLIS = 3000L;
	private static final long GIVE_UP_MILLIS = 60000L;

	private final Long chat_id;
	private final Long msg_id;
	private final Long from_uid;
	private final FileCache fileCache;

	/**
	 * @param from_uid the sender of the data (the requests are made as the logged-on user)
	 */
	public ReplenishDataThread(Long chat_id, Long msg_id, Long from_uid, FileCache fileCache) {
		this.chat_id = chat_id;
		this.msg_id = msg_id;
		this.from_uid = from_uid;
		this.fileCache = fileCache;
	}

	@Override
	public void run() {
		// Starting at 0 lets the first ask go out as soon as the transfer has been quiet for
		// QUIET_MILLIS.
		long lastAsk = 0;
		while (!fileCache.checkFinish()) {
			try {
				Thread.sleep(CHECK_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
			// Finished, or dropped from the cache (finished elsewhere, or logout).
			if (fileCache.checkFinish()
					|| EbCache.getInstance().getTempCache().getMsgdatas().get(fileCache.getMsgId()) != fileCache) {
				return;
			}
			// idle counts from the last chunk. E.g. last chunk at 10 000 ms and now 13 500 gives
			// idle 3 500, so an ask goes out; at 70 000 the watcher gives up.
			long now = System.currentTimeMillis();
			long idle = now - fileCache.getCurReceiveTime();
			if (idle >= GIVE_UP_MILLIS) {
				LogUtils.e("接收数据超时，放弃补发请求：msg-id " + msg_id + "，发送者 " + from_uid);
				// Lets the next waiting download in DownLoadQueue start.
				DownLoadQueue.getInstance().removeQueue(msg_id);
				return;
			}
			if (idle >= QUIET_MILLIS && now - lastAsk >= QUIET_MILLIS) {
				lastAsk = now;
				askMissing();
			}
		}
	}

	private void askMissing() {
		List<Integer> missing = fileCache.getMissingIndexes();
		if (missing == null || missing.isEmpty()) {
			return;
		}
		StringBuilder is = new StringBuilder();
		// Only the first MAX_INDEXES are asked for. With 250 missing, one request lists 100 and
		// the rest wait for a later pass.
		for (int i = 0; i < missing.size() && i < MAX_INDEXES; i++) {
			if (i > 0) {
				is.append(',');
			}
			is.append(missing.get(i));
		}
		ChatInfo chat = EbCache.getInstance().getChatCache().getChatInfoFromChatId(chat_id);
		String cm_server = chat != null ? chat.getCm_server() : null;
		AccountInfo user = EbCache.getInstance().getSysDataCache().getUser();
		// The ask is skipped. lastAsk is already set, so the next try comes after QUIET_MILLIS.
		if (cm_server == null || user == null) {
			LogUtils.d("cm_server无法获取！");
			return;
		}
		// No callback: the reply is not awaited, and resent chunks show up through
		// getCurReceiveTime.
		EbClientService.getInstance().getEbServiceCache().getEBChatManager(cm_server)
				.eb_ds_ack(user.getUid(), chat_id, msg_id, ACK_TYPE_RESEND, is.toString(), null);
	}
}
