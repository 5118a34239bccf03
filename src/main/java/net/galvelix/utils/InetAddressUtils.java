package net.galvelix.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressUtils {
	private static final InetAddressUtils INSTANCE = new InetAddressUtils();

	public static InetAddressUtils getInstance() {
		return INSTANCE;
	}

	/** @return the address, or null when the name does not resolve (Client reports that as no network) */
	public InetAddress getInetAddress(String host) {
		try {
			// Only UnknownHostException becomes null; other exceptions from the lookup pass
			// through.
			return InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			Log.err("cannot resolve " + host);
			return null;
		}
	}
}
