package net.galvelix.sotp.api;

import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

/**
 * Keeps sent packets that asked for an ACK, by Seq, until the ACK arrives.
 */
public class RewireDataManager {
	private final ConcurrentHashMap<Integer, SendData> list = new ConcurrentHashMap<Integer, SendData>();

	/**
	 * This is the live map, not a copy, so a caller's changes alter what is pending.
	 */
	public ConcurrentHashMap<Integer, SendData> getList() {
		return list;
	}

	public void addSendData(SendData data) {
		// A second packet with the same Seq replaces the first one.
		list.put(data.getSeq(), data);
	}

	public void acceptACK(Response res) {
		// Only an ACK clears an entry; any other packet with the same Seq leaves it pending.
		if (SOTPConstants.ACK.equals(res.getHeadType())) {
			list.remove(res.getSeq());
		}
	}

	public void clear() {
		list.clear();
	}
}
