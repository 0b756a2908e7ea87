package io.garvilin.android.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Strings {

	/**
	 * Returns a URL encode version of the string provided.
	 *             
	 * @param value Value to be encoded.
	 * @return Encoded string.
	 */
	public static String urlEncode(String value) {

		String encoded = "";
		
		try {
			encoded = URLEncoder.encode(value, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			DebugLog.e("URL Encode Error");
		}
		
		return encoded;
	}
	

	/**
	 * Returns a URI encode version of the string provided.
	 *             
	 * @param value Value to be encoded.
	 * @return Encoded string.
	 */
	public static String uriEncode(String value) {
		return urlEncode(value).replace("+", "%20");
	}
}
