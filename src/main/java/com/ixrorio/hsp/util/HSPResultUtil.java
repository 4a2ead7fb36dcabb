package com.ixrorio.hsp.util;

import android.content.DialogInterface;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.ResourceUtil;

public final class HSPResultUtil {

	private HSPResultUtil() {
	}

	/** Tells the user that a request failed, with the result's detail or its code. */
	public static void showErrorAlertDialog(HSPResult result, DialogInterface.OnClickListener listener) {
		// Falls back to the numeric code when the result has no detail. The dialog can't be
		// cancelled, and the listener runs when OK is pressed.
		String message = result.getDetail() != null ? result.getDetail() : String.valueOf(result.getCode());
		DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.common.error"), message, listener);
	}
}
