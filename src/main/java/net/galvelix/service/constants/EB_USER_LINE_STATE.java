package net.galvelix.service.constants;

/**
 * A user's line state. Members sort by ascending value, so online users come first and offline
 * users last.
 */
public enum EB_USER_LINE_STATE {
	EB_LINE_STATE_ONLINE(1), // 在线
	/**
	 * ContactInfo.state starts here. A new state must take a value that fits this sort order.
	 */
	EB_LINE_STATE_OFFLINE(4); // 离线

	private final int value;

	EB_USER_LINE_STATE(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
