/*
 * Jackson data holder that pairs a folder and an Integer uid with that message's JFlags.
 */
package io.garvilin.android.json;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JFlag {
	private String _folder;
	private Integer _uid;
	private JFlags _flags;

	/**
	 * Jackson uses this no-argument constructor to create the object before calling the setters.
	 */
	public JFlag(){

	}

	public JFlags getFlags() {
		return _flags;
	}

	public void setFlags(JFlags _flags) {
		this._flags = _flags;
	}

	public Integer getUid() {
		return _uid;
	}

	public void setUid(Integer _uid) {
		this._uid = _uid;
	}

	public String getFolder() {
		return _folder;
	}

	public void setFolder(String _folder) {
		this._folder = _folder;
	}
}
