package com.ixrorio.hsp.util.contact;

import android.content.Context;

import java.util.List;

/**
 * Reads the device's contacts through the implementation that is set.
 */
public abstract class ContactsWrapper {

	/**
	 * Call setImpl before contacts are loaded. While this is null, loadAllContacts reports a
	 * failure.
	 */
	private static ContactsWrapper sImpl;

	public static void setImpl(ContactsWrapper impl) {
		sImpl = impl;
	}

	static ContactsWrapper getImpl() {
		return sImpl;
	}

	abstract List<Contact> loadContacts(Context context);
}
