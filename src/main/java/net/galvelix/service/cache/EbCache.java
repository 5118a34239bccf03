package net.galvelix.service.cache;

import android.content.Context;
import android.os.Handler;

import net.galvelix.eb.api.EBClient;
import net.galvelix.eb.api.runnable.DownLoadQueue;
import net.galvelix.eb.api.runnable.PicSendQueue;
import net.galvelix.service.EbClientService;

/**
 * Holds the library's context, caches and main-thread handler. The application calls
 * init(Context) once before anything else.
 */
public class EbCache {

	private static final EbCache instance = new EbCache();

	private Context context;
	private UIHandler handler;
	private Handler.Callback callback;
	private final SysDataCache sysDataCache = new SysDataCache();
	private final ChatCache chatCache = new ChatCache();
	private final TempCache tempCache = new TempCache();

	private EbCache() {
	}

	public static EbCache getInstance() {
		return instance;
	}

	/**
	 * Must run before any other use, since getContext() returns null until then.
	 */
	public void init(Context context) {
		Context app = context.getApplicationContext();
		// Keeps the application context so no Activity is held for the process's life, and falls
		// back to the given context when there is none.
		this.context = app != null ? app : context;
		sysDataCache.init(context);
		getHandler();
	}

	public Context getContext() {
		return context;
	}

	/** The handler on the main looper (made on first use if init has not made it yet). */
	public synchronized UIHandler getHandler() {
		// Synchronized so that racing callers share one handler.
		if (handler == null) {
			handler = new UIHandler();
		}
		return handler;
	}

	/** Gets the notices the library posts for the app (the README lists them); null drops them. */
	public void setCallback(Handler.Callback callback) {
		this.callback = callback;
	}

	Handler.Callback getCallback() {
		return callback;
	}

	public SysDataCache getSysDataCache() {
		return sysDataCache;
	}

	public ChatCache getChatCache() {
		return chatCache;
	}

	public TempCache getTempCache() {
		return tempCache;
	}

	/**
	 * On logout: leaves and forgets the chats, drops the user's data and the session's temporary
	 * data and queues, and closes every server connection. App-level data (app info, addresses,
	 * account history) is kept.
	 */
	public void clear() {
		// Must run before the user is dropped below, because only a logged-in session leaves its
		// chats rather than just forgetting them.
		if (sysDataCache.getUser() != null) {
			chatCache.exitAllChats();
		} else {
			chatCache.clear();
		}
		sysDataCache.clear();
		sysDataCache.setUser(null);
		tempCache.clear();
		PicSendQueue.getInstance().clear();
		DownLoadQueue.getInstance().clear();
		// No automatic re-logon after a logout.
		EBClient.reOnline = false;
		EbClientService.getInstance().getEbServiceCache().closeAll();
	}
}
