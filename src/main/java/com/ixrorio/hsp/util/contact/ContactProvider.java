/*
 * Reads the device's contacts on a pool thread through whichever ContactsWrapper implementation is
 * set, then posts the list and an HSPResult to the callback on the UI thread. On failure the list
 * passed on is null and the result carries CONTACTS_FAIL with the exception's message.
 */
package com.ixrorio.hsp.util.contact;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;

import java.util.List;

/**
 * Loads the device's contacts off the main thread and hands them over on it.
 */
public final class ContactProvider {

	private static final String TAG = "ContactProvider";
	/** The contacts can't be read, for example without the READ_CONTACTS permission. */
	private static final int CONTACTS_FAIL = 61441;

	public interface LoadContactsCB {
		void onLoadContacts(List<Contact> contacts, HSPResult result);
	}

	private ContactProvider() {
	}

	public static void loadAllContacts(final LoadContactsCB callback) {
		HSPThreadPoolManager.execute(new Runnable() {
			@Override
			public void run() {
				List<Contact> contacts = null;
				HSPResult result;
				try {
					contacts = ContactsWrapper.getImpl().loadContacts(ResourceUtil.getContext());
					result = HSPResult.getSuccessResult("ETC");
				} catch (RuntimeException e) {
					Log.e(TAG, "contacts can't be read", e);
					result = HSPResult.getResult("ETC", CONTACTS_FAIL, e.getMessage());
				}
				// Copied into finals because the UI-thread runnable can only capture effectively
				// final locals; both branches above have assigned result.
				final List<Contact> loaded = contacts;
				final HSPResult answer = result;
				UiThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onLoadContacts(loaded, answer);
					}
				});
			}
		});
	}
}
