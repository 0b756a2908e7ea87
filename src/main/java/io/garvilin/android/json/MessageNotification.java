/*
 * Holds a message push notification, filled either by Jackson or from an Intent's string extras.
 * Setting the alert derives the sender and message fields from it, so those two are left out of
 * JSON handling.
 */
package io.garvilin.android.json;

import android.content.Intent;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(value = {"fromEmail", "message"}, ignoreUnknown = true)
public class MessageNotification {
	private String mAlert;
	private String mFromEmail;
	private String mMessage;
	private String mUid;
	private String mFrom;
	private String mCollapseKey;
	private String mAccountId;

	public MessageNotification(){

	}

	public MessageNotification(Intent intent){
		// Goes through setAlert so that the sender and message fields are derived as well.
		setAlert(intent.getStringExtra("alert"));
		mUid = intent.getStringExtra("uid");
		mFrom = intent.getStringExtra("from");
		mCollapseKey = intent.getStringExtra("collapse_key");
		mAccountId = intent.getStringExtra("account_id");
	}

	public String getAlert() {
		return mAlert;
	}

	// First line of the alert is the sender, the remaining lines form the message
	public void setAlert(String mAlert) {
		this.mAlert = mAlert;
		// StringUtils.split drops empty tokens, so "a\n\nb\nc" gives sender "a" and message
		// "b\nc". A null alert returns null, and an empty alert returns an empty array; in both
		// cases the sender and message keep their old values.
		String[] splitMessage = StringUtils.split(mAlert, "\n");
		if(splitMessage != null && splitMessage.length > 0){
			mFromEmail = splitMessage[0];
			// A one-line alert leaves the message as an empty string.
			mMessage = "";
			for(int i = 1; i < splitMessage.length; i++){
				if(i != 1)
					mMessage = mMessage + "\n";
				mMessage = mMessage + splitMessage[i];
			}
		}
	}

	public String getFromEmail() {
		return mFromEmail;
	}

	public void setFromEmail(String fromEmail) {
		this.mFromEmail = fromEmail;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		this.mUid = uid;
	}

	public String getFrom() {
		return mFrom;
	}

	public void setFrom(String from) {
		this.mFrom = from;
	}

	public String getCollapseKey() {
		return mCollapseKey;
	}

	public void setCollapseKey(String collapseKey) {
		this.mCollapseKey = collapseKey;
	}

	public String getAccountId() {
		return mAccountId;
	}

	public void setAccountId(String accountId) {
		this.mAccountId = accountId;
	}


}
