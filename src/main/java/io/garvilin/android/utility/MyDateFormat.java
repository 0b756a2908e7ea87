/*
 * Derives a compact date formatter from the device's locale date pattern, or uses a fixed
 * month/day/two-digit-year pattern otherwise.
 */
package io.garvilin.android.utility;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class MyDateFormat {
	
	public static SimpleDateFormat getDateFormat(Context context) {
		
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		
		SimpleDateFormat sdf = null;
		
		if(dateFormat instanceof SimpleDateFormat) {
			String pattern = ((SimpleDateFormat)dateFormat).toPattern();
			
			// Only a literal yyyy run is shortened, so d/M/yyyy becomes d/M/yy.
			pattern = pattern.replace("yyyy", "yy");
			
			sdf = new SimpleDateFormat(pattern);
		}
		else {
			sdf = new SimpleDateFormat("M/d/yy");
		}
		
		return sdf;
	}
}
