package com.nhn.nni;

import com.nhn.nni.network.NNIConnectedData;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The push client's settings and shared values. The lookup server's address is a setting; the
 * push server's address is the one the lookup server answered with. The two address fields cache
 * the resolved addresses and are cleared to resolve again.
 */
public final class NNIConstant {

	public static String VERSION_NAME = "2.0.0";

	/** The lookup server's host and port. */
	public static String lookupHost = "lookup.nni.example";
	public static int lookupPort = 7001;

	public static InetSocketAddress lookupServerAddress;
	public static InetSocketAddress nPushServerAddress;

	/** Wake-lock holds taken for received packets and not yet released. */
	public static final AtomicInteger wakeLockRefCount = new AtomicInteger();

	private NNIConstant() {
	}

	/**
	 * Built once, and constructing it resolves the host name, which may block. Changes to host or
	 * port apply only after lookupServerAddress is cleared.
	 */
	public static InetSocketAddress getLookupServerHost() {
		if (lookupServerAddress == null) {
			lookupServerAddress = new InetSocketAddress(lookupHost, lookupPort);
		}
		return lookupServerAddress;
	}

	/** The push server's address, or null while the lookup server has not given one. */
	public static InetSocketAddress getServerHost() {
		NNIConnectedData data = NNIConnectedData.getInstance();
		// Cached after the first build. Clear nPushServerAddress when the lookup server gives a
		// new host.
		if (nPushServerAddress == null && data.getPushHost() != null) {
			nPushServerAddress = new InetSocketAddress(data.getPushHost(), data.getPushPort());
		}
		return nPushServerAddress;
	}
}
