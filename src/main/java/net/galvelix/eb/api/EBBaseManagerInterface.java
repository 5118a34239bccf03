package net.galvelix.eb.api;

/**
 * What every server manager offers: starting and stopping its connection.
 */
public interface EBBaseManagerInterface {

	/** Opens the connection to the server and its session. */
	public void start();

	/** Closes the connection. */
	public void stop();
}
