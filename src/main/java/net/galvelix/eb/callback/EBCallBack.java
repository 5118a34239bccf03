package net.galvelix.eb.callback;

import net.galvelix.sotp.entity.Response;

/**
 * Callback of one server call. success gets the reply (whatever its code, unless the caller turns
 * a bad code into a failure); failure gets an error or time-out message; receiveTemp gets each
 * item of a reply that comes as a list, before the reply that ends the list.
 */
public abstract class EBCallBack {

	public abstract void success(Response res);

	/**
	 * failure and receiveTemp do nothing unless overridden, so a subclass has to implement only
	 * success.
	 */
	public void failure(String msg) {
	}

	public void receiveTemp(Response res) {
	}
}
