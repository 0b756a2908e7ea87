/*
 * Jackson data holder for one attachment: file name, URL, file id, content type and size.
 */
package io.garvilin.android.json;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JAttachment {
	private String _filename, _url, _file_id, _content_type;
	/**
	 * Size is boxed, so a missing key leaves null rather than zero.
	 */
	private Integer _size;

	public String getFilename() {
		return _filename;
	}

	public void setFilename(String _filename) {
		this._filename = _filename;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		this._url = url;
	}

	public Integer getSize() {
		return _size;
	}

	public void setSize(Integer size) {
		this._size = size;
	}

	public String getFileId() {
		return _file_id;
	}

	/**
	 * The underscored setter names bind the JSON keys file_id and content_type, while the getters
	 * use camel case names.
	 */
	public void setFile_id(String file_id) {
		this._file_id = file_id;
	}

	public String getContentType() {
		return _content_type;
	}

	public void setContent_type(String content_type) {
		this._content_type = content_type;
	}


}
