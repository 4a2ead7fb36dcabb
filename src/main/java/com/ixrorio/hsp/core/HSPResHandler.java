package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPResult;

/**
 * Receives the result of a platform request.
 */
public interface HSPResHandler {

	/**
	 * The context is the caller's tag and may be null. HandlerDelegator always passes null
	 * recData.
	 */
	void onReceive(Object context, HSPResult result, byte[] recData);
}
