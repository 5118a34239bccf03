package net.galvelix.service.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.galvelix.eb.callback.EBCallBack;
import net.galvelix.service.constants.EB_STATE_CODE;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.utils.CallBackUtils;

/**
 * Runs request callbacks on the main thread. what 0: a reply (Response) for a registered
 * callback; what 3 and 4: a failed request (the SendData that timed out or could not be sent,
 * or a Response with a negative code). Other codes, and a what-0 Response that answers no
 * request (a push), are notices for the application, handed to the callback set with
 * EbCache.setCallback.
 */
public class UIHandler extends Handler {

	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread sends the
	 * message.
	 */
	public UIHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// A what-0 message whose obj is not a Response reaches neither a callback nor the
			// application.
			if (msg.obj instanceof Response && !reply((Response) msg.obj)) {
				toApplication(msg);
			}
			break;
		case 3:
		case 4:
			failed(msg.obj);
			break;
		default:
			toApplication(msg);
			break;
		}
	}

	private void toApplication(Message msg) {
		Handler.Callback callback = EbCache.getInstance().getCallback();
		// With no callback set, notices are dropped.
		if (callback != null) {
			callback.handleMessage(msg);
		}
	}

	/** @return false when the Response answers no request (a push) */
	private boolean reply(Response res) {
		String key = CallBackUtils.getCallBackKey(res);
		if (key == null) {
			return false;
		}
		TempCache tempCache = EbCache.getInstance().getTempCache();
		EBCallBack callBack = tempCache.getCallBacks().get(key);
		if (callBack == null) {
			return false;
		}
		// Kept for further replies (list loads); EBClient removes it 15 s after the last one.
		tempCache.getCallBackTimes().put(key, System.currentTimeMillis());
		callBack.success(res);
		return true;
	}

	/**
	 * A Response reports its own code's message, a SendData always reports a timeout, and any
	 * other obj is ignored.
	 */
	private void failed(Object obj) {
		String key;
		String message;
		if (obj instanceof Response) {
			Response res = (Response) obj;
			key = CallBackUtils.getCallBackKey(res);
			message = EB_STATE_CODE.getMessage(res.getCode());
		} else if (obj instanceof SendData) {
			key = CallBackUtils.getCallBackKey((SendData) obj);
			message = EB_STATE_CODE.EB_STATE_TIMEOUT_ERROR.getMessage();
		} else {
			return;
		}
		if (key == null) {
			return;
		}
		TempCache tempCache = EbCache.getInstance().getTempCache();
		// Removed, so failure comes once. A later reply under this key finds no callback and
		// reaches the application as a push.
		EBCallBack callBack = tempCache.getCallBacks().remove(key);
		tempCache.getCallBackTimes().remove(key);
		if (callBack != null) {
			callBack.failure(message);
		}
	}
}
