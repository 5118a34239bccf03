package net.galvelix.eb.api;

/**
 * Holds the connection (EBClient) of one manager to one server address. The session's pop name
 * follows the kind of manager.
 */
public abstract class EBBaseManager implements EBBaseManagerInterface {

	protected EBClient clientService;

	public EBBaseManager(String addr) {
		// popOf runs in the constructor on the new object, so only its class decides the pop name;
		// any other subclass throws IllegalArgumentException before a client exists.
		clientService = new EBClient(addr, popOf(this));
	}

	private static String popOf(EBBaseManager manager) {
		if (manager instanceof EBLogonCenter) {
			return "POPLogonCenter";
		} else if (manager instanceof EBUserManager) {
			return "POPUserManager";
		} else if (manager instanceof EBChatManager) {
			return "POPChatManager";
		}
		throw new IllegalArgumentException("unknown manager " + manager.getClass().getName());
	}

	@Override
	public void start() {
		clientService.start();
	}

	@Override
	public void stop() {
		clientService.stop();
	}

	/** Whether a request on this connection still waits for its reply. */
	public boolean isWaiting() {
		return clientService.isWaiting();
	}
}
