/*
 * Holds a display name, an email address and a recipient type, which is one of the TO, CC or BCC
 * constants. It can be filled from raw values, from an EVOAddress, or by setters after the empty
 * constructor, and it offers a static check for whether a list already holds an address.
 */
package io.garvilin.android.pojo;

import io.garvilin.android.EVOAddress;

import java.util.List;

public class Address {
	private String mName;
	private String mAddress;
	private Integer mType;

	public static final int TO = 0;
	public static final int CC = 1;
	public static final int BCC = 2;

	
	public static boolean exists(List<Address> addresses, String address) {
		for (Address currentAddress : addresses) {
			// Compares only the address, exactly and case-sensitively. An entry with a null
			// address throws here, and an empty list gives false.
			if (currentAddress.getAddress().equals(address)) {
				return true;
			}
		}
		return false;
	}
	public Address() {

	}

	public Address(String name, String address, int type) {
		this.mName = name;
		this.mAddress = address;
		this.mType = type;
	}

	public Address(EVOAddress evoAddress, int type) {
		this.mName = evoAddress.getName();
		this.mAddress = evoAddress.getEmail();
		this.mType = type;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

	public Integer getType() {
		return mType;
	}

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getName() {
		return mName;
	}
}
