package com.ixrorio.hsp.ui;

/**
 * The device's screen as the game uses it.
 */
public final class DeviceController {

	private DeviceController() {
	}

	/** The orientation the game activity asks for, to be asked for by the platform's activities. */
	public static int getOrientation() {
		// Read on each call, so a later change by the game activity is followed.
		return ResourceUtil.getActivity().getRequestedOrientation();
	}
}
