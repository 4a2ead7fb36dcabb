package com.ixrorio.hsp.util.contact;

/**
 * A person in the device's contacts, with one phone number.
 */
public final class Contact {

	private final String mName;
	private final String mPhoneNum;

	/**
	 * Package-private, so contacts are only created inside this package. Either value may be null
	 * when the provider has none.
	 */
	Contact(String name, String phoneNum) {
		mName = name;
		mPhoneNum = phoneNum;
	}

	public String getName() {
		return mName;
	}

	public String getPhoneNum() {
		return mPhoneNum;
	}
}
