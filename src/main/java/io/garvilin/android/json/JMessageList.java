/*
 * Jackson root object for a message-list response. It holds the JMessages page, total and unread
 * counts, a latest released version string and the recent uids, with nothing beyond get and set.
 */
package io.garvilin.android.json;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JMessageList {
	private JMessages _messages;
	/**
	 * The counts are boxed, so an absent key gives null rather than zero; callers should check
	 * before unboxing.
	 */
	private Integer _total_count, _unread_count;
	private String _latest_released_version;
	/**
	 * Recent uids arrive as their own JRecentUids object, bound from the nested JSON value.
	 */
	private JRecentUids _recent_uids;

	public JMessageList(){

	}

	public JMessages getMessages() {
		return _messages;
	}

	public void setMessages(JMessages _messages) {
		this._messages = _messages;
	}

	public Integer getTotalCount() {
		return _total_count;
	}

	public void setTotal_count(Integer total_count) {
		this._total_count = total_count;
	}

	public Integer getUnreadCount() {
		return _unread_count;
	}

	public void setUnread_count(Integer unread_count) {
		this._unread_count = unread_count;
	}

	public String getLatestReleasedVersion() {
		return _latest_released_version;
	}

	public void setLatest_released_version(String v) {
		this._latest_released_version = v;
	}

	public JRecentUids getRecentUids(){
		return _recent_uids;
	}

	public void setRecent_uids(JRecentUids uids){
		this._recent_uids = uids;
	}
}
