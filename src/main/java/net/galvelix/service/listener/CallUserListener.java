package net.galvelix.service.listener;

/**
 * Progress of a call: onCalling when the call starts, onCallAlerting once the server has made the
 * call, onFailure otherwise.
 */
public interface CallUserListener {

	/**
	 * No ids yet; they first arrive with onCallAlerting.
	 */
	void onCalling();

	void onCallAlerting(Long uid, Long callid);

	void onFailure(String errMsg);
}
