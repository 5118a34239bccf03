package net.galvelix.sotp.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.Response;

/**
 * Remembers the Seq of received packets for a minute so a resent packet is handled once.
 */
public class RepeatDataManager {
	private static final long KEEP_TIME = 60000L;

	// seq -> time it was first seen
	private final ConcurrentHashMap<Integer, Long> seqs = new ConcurrentHashMap<Integer, Long>();

	/**
	 * @return true if the packet is a duplicate and must be dropped; ACK packets never are
	 */
	public boolean checkRepeat(Response res) {
		// ACKs are never recorded, so an ACK never counts as a duplicate and an ACK Seq does not
		// shadow a data packet with the same Seq.
		if (SOTPConstants.ACK.equals(res.getHeadType())) {
			return false;
		}
		long now = System.currentTimeMillis();
		// putIfAbsent checks and records in one step, so two threads handling the same Seq cannot
		// both see it as new.
		Long seen = seqs.putIfAbsent(res.getSeq(), now);
		if (seen == null) {
			return false;
		}
		if (now - seen < KEEP_TIME) {
			return true;
		}
		// A Seq last seen a minute or more ago counts as new again and starts a fresh window.
		seqs.put(res.getSeq(), now);
		return false;
	}

	public void clearOverTime() {
		long now = System.currentTimeMillis();
		for (Map.Entry<Integer, Long> e : seqs.entrySet()) {
			if (now - e.getValue() >= KEEP_TIME) {
				// The two-argument remove leaves the entry if checkRepeat refreshed its time after
				// this loop read it.
				seqs.remove(e.getKey(), e.getValue());
			}
		}
	}

	public void clear() {
		seqs.clear();
	}
}
