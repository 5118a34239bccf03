package net.galvelix.sotp.api;

import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

/**
 * Events a {@link Client} reports to its owner.
 */
public interface ClientCallBack {

	/** A CALL reply or push with a code of 0 or more. */
	void receive(Response res);

	/** A CALL reply with a negative code. */
	void onError(Response res);

	/** The server answered ACTIVE with -102/-103: the session is gone and its ids are cleared, so the owner can open a new one. */
	void detectInvaildSessionAndReopen(Response res);

	/** A CALL got no reply within the timeout. */
	void overTime(SendData data);

	/** Writing a packet failed. */
	void sendErrorNetwork(SendData data);

	void noNetwork();

	void network();
}
