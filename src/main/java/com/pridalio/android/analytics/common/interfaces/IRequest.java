package com.pridalio.android.analytics.common.interfaces;

/**
 * A request to one of the SDK's servers: it sends and answers the server's reply.
 */
public interface IRequest {

	/**
	 * Returns the server's reply and throws on any failure.
	 */
	String request() throws Exception;

	/**
	 * RequestOperation calls this after every request, whether it succeeded or failed.
	 */
	void close();
}
