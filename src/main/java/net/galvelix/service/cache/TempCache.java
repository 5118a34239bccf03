package net.galvelix.service.cache;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.service.entity.FileCache;
import net.galvelix.sotp.entity.Response;

/**
 * Short-lived data of the running session: pending callbacks, incoming transfers and counters.
 */
public class TempCache {

	/** Callbacks of sent requests, by call key (CallBackUtils.getCallBackKey). */
	private final ConcurrentHashMap<String, EBCallBack> callBacks = new ConcurrentHashMap<String, EBCallBack>();
	/** When a callback last got a reply; EBClient drops callbacks 15 s after that. */
	private final ConcurrentHashMap<String, Long> callBackTimes = new ConcurrentHashMap<String, Long>();
	/** Ids of messages already announced (sign_fcm_msg is handled once per id). */
	private final Vector<Long> msgIds = new Vector<Long>();
	/** Ids of messages whose transfer has been completed. */
	private final Vector<Long> msgFinishIds = new Vector<Long>();
	/** Incoming transfers by message id. */
	private final Map<Long, FileCache> msgdatas = new ConcurrentHashMap<Long, FileCache>();
	/** Chunks that arrived before their message. */
	private final Vector<Response> fd_send_temp = new Vector<Response>();
	/** Failed data checks per message id. */
	private final Map<Long, Integer> ds_check_times = new ConcurrentHashMap<Long, Integer>();
	private Integer emotionsNum;

	/**
	 * Returns the live map, not a copy: UIHandler stamps and removes entries through it.
	 */
	public ConcurrentHashMap<String, EBCallBack> getCallBacks() {
		return callBacks;
	}

	public ConcurrentHashMap<String, Long> getCallBackTimes() {
		return callBackTimes;
	}

	/**
	 * Vector: each call is synchronized, but a check followed by an add over two calls is not
	 * atomic.
	 */
	public Vector<Long> getMsgIds() {
		return msgIds;
	}

	public Vector<Long> getMsgFinishIds() {
		return msgFinishIds;
	}

	public Map<Long, FileCache> getMsgdatas() {
		return msgdatas;
	}

	public Vector<Response> getFd_send_temp() {
		return fd_send_temp;
	}

	/**
	 * merge adds atomically, so counts from concurrent threads are not lost. The first failure
	 * stores 1, and a null id is ignored.
	 */
	public void addDs_check_times(Long msg_id) {
		if (msg_id != null) {
			ds_check_times.merge(msg_id, 1, Integer::sum);
		}
	}

	/**
	 * 0 for a null id or for an id with no recorded failure.
	 */
	public int getDs_check_times(Long msg_id) {
		Integer times = msg_id == null ? null : ds_check_times.get(msg_id);
		return times == null ? 0 : times;
	}

	public void setEmotionsNum(Integer emotionsNum) {
		this.emotionsNum = emotionsNum;
	}

	/**
	 * Callbacks dropped here never get success or failure.
	 */
	public void clear() {
		callBacks.clear();
		callBackTimes.clear();
		msgIds.clear();
		msgFinishIds.clear();
		msgdatas.clear();
		fd_send_temp.clear();
		ds_check_times.clear();
		emotionsNum = null;
	}
}
