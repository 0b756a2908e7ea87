/*
 * Jackson bean with name and address properties bound through its getters and setters. JSON keys
 * it does not know are ignored rather than failing.
 */
package io.garvilin.android.json;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JAddress {
	private String _name, _address;

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public String getAddress() {
		return _address;
	}

	public void setAddress(String _address) {
		this._address = _address;
	}

}
