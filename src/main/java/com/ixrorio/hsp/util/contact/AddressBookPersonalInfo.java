package com.ixrorio.hsp.util.contact;

/**
 * An address-book entry as the game receives it: a name and a phone number.
 */
public final class AddressBookPersonalInfo {

	private String mName;
	private String mPhoneNo;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getPhoneNo() {
		return mPhoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		mPhoneNo = phoneNo;
	}

	@Override
	public String toString() {
		// Either field prints as "null" while it is unset.
		return mName + " " + mPhoneNo;
	}
}
