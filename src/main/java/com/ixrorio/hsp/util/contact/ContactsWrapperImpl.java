/*
 * Queries the contacts provider's phone-number table, sorted by display name, and builds one
 * Contact per row, so a person with two numbers appears twice.
 */
package com.ixrorio.hsp.util.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads every phone number of the device's contacts, with its contact's name.
 */
public final class ContactsWrapperImpl extends ContactsWrapper {

	@Override
	List<Contact> loadContacts(Context context) {
		List<Contact> contacts = new ArrayList<>();
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER},
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		// query can return null; then an empty list is returned, not null.
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// Columns 0 and 1 follow the projection order: name, then number.
					contacts.add(new Contact(cursor.getString(0), cursor.getString(1)));
				}
			} finally {
				// The finally block closes the cursor even when reading a row throws.
				cursor.close();
			}
		}
		return contacts;
	}
}
