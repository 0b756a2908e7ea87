/*
 * Jackson data holder that pairs a folder and uid with a JFlags set for one recent-uid entry.
 */
package io.garvilin.android.json;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JRecentUid {
	/**
	 * Unlike in JUid and JFlag, the uid here is a String, so matching it against those needs a
	 * conversion.
	 */
	private String _folder, _uid;
	private JFlags _flags;

	public String getFolder() {
		return _folder;
	}

	public void setFolder(String _folder) {
		this._folder = _folder;
	}

	public String getUid() {
		return _uid;
	}

	public void setUid(String _uid) {
		this._uid = _uid;
	}

	public JFlags getFlags() {
		return _flags;
	}

	public void setFlags(JFlags _flags) {
		this._flags = _flags;
	}

}
