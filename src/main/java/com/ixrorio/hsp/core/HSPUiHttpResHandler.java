package com.ixrorio.hsp.core;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.UiThreadUtil;

/**
 * An {@link HSPHttpResHandler} that receives its result on the main thread.
 */
public abstract class HSPUiHttpResHandler extends HSPHttpResHandler {

	@Override
	public void deliver(final Object tag, final HSPResult result, final int keyId, final Object retVal) {
		// The values are captured final for the posted task. onReceive runs on the UI thread, not
		// the caller's.
		UiThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onReceive(tag, result, keyId, retVal);
			}
		});
	}
}
