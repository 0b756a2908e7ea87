/*
 * Jackson data holder for a message's address lists: from, to, cc, bcc and reply-to. Each is a
 * list of JAddress and stays null when its key is absent from the JSON.
 */
package io.garvilin.android.json;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * Unknown JSON keys are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JAddresses {
	private ArrayList<JAddress> _from, _to, _cc, _bcc, _reply_to;

	public void setFrom(ArrayList<JAddress> from){
		this._from = from;
	}

	public ArrayList<JAddress> getFrom(){
		return _from;
	}

	public void setTo(ArrayList<JAddress> to){
		this._to = to;
	}

	public ArrayList<JAddress> getTo(){
		return _to;
	}

	public void setCc(ArrayList<JAddress> cc){
		this._cc = cc;
	}

	public ArrayList<JAddress> getCc(){
		return _cc;
	}

	public void setBcc(ArrayList<JAddress> bcc){
		this._bcc = bcc;
	}

	public ArrayList<JAddress> getBcc(){
		return _bcc;
	}

	/**
	 * By Jackson's naming, this setter binds the JSON key reply_to, while the getter is named
	 * getReplyTo in camel case.
	 */
	public void setReply_to(ArrayList<JAddress> reply_to){
		this._reply_to = reply_to;
	}

	public ArrayList<JAddress> getReplyTo(){
		return _reply_to;
	}

}
