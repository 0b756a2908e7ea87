/*
 * Jackson data holder that names one message by its Integer uid and folder. It is the element type
 * of JFolderContainsUids.
 */
package io.garvilin.android.json;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JUid {
	private Integer _uid;
	private String _folder;

	public void setUid(Integer uid){
		this._uid = uid;
	}

	public Integer getUid(){
		return _uid;
	}

	public void setFolder(String folder){
		this._folder = folder;
	}

	public String getFolder(){
		return _folder;
	}
}
