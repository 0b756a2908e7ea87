/*
 * Jackson data holder for a message's eight boolean flags, from starred and read through snoozed.
 * Each flag is stored and returned unchanged.
 */
package io.garvilin.android.json;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JFlags {
	/**
	 * These are boxed Booleans, so a missing key leaves null, which means unknown rather than
	 * false. Unboxing a getter's null result into a boolean throws NullPointerException.
	 */
	private Boolean _starred, _read, _replied, _forwarded, _deleted, _draft, _stamp, _snoozed;

	public Boolean getStarred() {
		return _starred;
	}
	public void setStarred(Boolean _starred) {
		this._starred = _starred;
	}
	public Boolean getRead() {
		return _read;
	}
	public void setRead(Boolean _read) {
		this._read = _read;
	}
	public Boolean getReplied() {
		return _replied;
	}
	public void setReplied(Boolean _replied) {
		this._replied = _replied;
	}
	public Boolean getForwarded() {
		return _forwarded;
	}
	public void setForwarded(Boolean _forwarded) {
		this._forwarded = _forwarded;
	}
	public Boolean getDeleted() {
		return _deleted;
	}
	public void setDeleted(Boolean _deleted) {
		this._deleted = _deleted;
	}
	public Boolean getDraft() {
		return _draft;
	}
	public void setDraft(Boolean _draft) {
		this._draft = _draft;
	}
	public Boolean getStamp() {
		return _stamp;
	}
	public void setStamp(Boolean _stamp) {
		this._stamp = _stamp;
	}
	public Boolean getSnoozed() {
		return _snoozed;
	}
	/**
	 * Snoozed only marks the state here; the snooze time itself lives in JMessage.
	 */
	public void setSnoozed(Boolean _snoozed) {
		this._snoozed = _snoozed;
	}

}
