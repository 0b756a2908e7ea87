/*
 * Jackson data holder for one message: addresses, header fields, account and folder, Gmail ids,
 * uid, snooze time, flags, attachments and a nested body. Setters use the JSON's underscore key
 * names, and getters use camel case. setFolder_name is the only setter that changes its input
 * before storing it.
 */
package io.garvilin.android.json;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JMessage {
	private JAddresses _addresses;
	/**
	 * The date stays as the raw JSON string and is not parsed here.
	 */
	private String _message_id, _date, _subject, _in_reply_to, _account_id, _folder_name, _gmail_conversation_id, _gmail_message_id;
	/**
	 * Both are boxed, so absent keys leave null. The snooze value is stored as an Integer and
	 * passed through unchanged.
	 */
	private Integer _uid, _snooze_until;
	private JFlags _flags;
	private ArrayList<JAttachment> _attachments;
	private JBody _body;

	public JBody getBody() {
		return _body;
	}

	public void setBody(JBody _body) {
		this._body = _body;
	}

	/**
	 * This class is static, so Jackson can create it without an enclosing JMessage. It holds the
	 * preview, plain-text and HTML forms of the body.
	 */
	public static class JBody{
		private String _preview, _plaintext, _html;

		public String getPlaintext() {
			return _plaintext;
		}

		public void setPlaintext(String _plaintext) {
			this._plaintext = _plaintext;
		}

		public String getPreview() {
			return _preview;
		}

		public void setPreview(String _preview) {
			this._preview = _preview;
		}

		public String getHtml() {
			return _html;
		}

		public void setHtml(String _html) {
			this._html = _html;
		}


	}

	public JAddresses getAddresses() {
		return _addresses;
	}

	public void setAddresses(JAddresses _addresses) {
		this._addresses = _addresses;
	}

	public void setAccount_id(String id){
		this._account_id = id;
	}

	public String getAccountId(){
		return _account_id;
	}

	// Gmail system folders arrive prefixed with "[Gmail]/"; store the bare name
	public void setFolder_name(String name){
		// Unlike the other setters, a null name throws NullPointerException here. The prefix is
		// removed wherever it occurs, not only at the start: for example, "[Gmail]/Sent Mail"
		// becomes "Sent Mail".
		this._folder_name = name.replace("[Gmail]/", "");
	}

	public String getFolderName(){
		return _folder_name;
	}

	public void setMessage_id(String id){
		this._message_id = id;
	}

	public String getMessageId(){
		return _message_id;
	}

	public void setDate(String date){
		this._date = date;
	}

	public String getDate(){
		return _date;
	}

	public void setSubject(String subject){
		this._subject = subject;
	}

	public String getSubject(){
		return _subject;
	}

	public void setIn_reply_to(String reply){
		this._in_reply_to = reply;
	}

	public String getInReplyTo(){
		return _in_reply_to;
	}

	public void setGmail_message_id(String id){
		this._gmail_message_id = id;
	}

	public String getGmailMessageId(){
		return _gmail_message_id;
	}

	public void setGmail_conversation_id(String id){
		this._gmail_conversation_id = id;
	}

	public String getGmailConversationId(){
		return _gmail_conversation_id;
	}

	public void setUid(Integer uid){
		this._uid = uid;
	}

	public Integer getUid(){
		return _uid;
	}

	public void setSnooze_until(Integer date){
		this._snooze_until = date;
	}

	public Integer getSnoozeUntil(){
		return _snooze_until;
	}

	public void setFlags(JFlags flags){
		this._flags = flags;
	}

	public JFlags getFlags(){
		return _flags;
	}

	/**
	 * The list is stored as given, so a missing key leaves null rather than an empty list.
	 */
	public void setAttachments(ArrayList<JAttachment> attachments){
		this._attachments = attachments;
	}

	public ArrayList<JAttachment> getAttachments(){
		return _attachments;
	}
}
