package io.garvilin.android.utility;

import io.garvilin.android.EVOActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

public class Asset 
{
	/**
	 * Reads a file from the assets folder
	 *
	 * @param fileName The relative path of the file in the assets folder
	 * @return The contents of the asset file
     */
	public static String readFile(String fileName)
	{
		String contents;
		
        try 
        {
        	InputStream inp = EVOActivity.getActivity().getAssets().open(fileName);      
        	StringWriter writer = new StringWriter();
        	// Bytes are decoded with the platform default charset.
        	IOUtils.copy(inp, writer);
        	inp.close();
        	contents =  writer.toString();
        }
        catch (IOException e)
        {
        	// A missing or unreadable asset yields null rather than an exception, so callers must
        	// check for null.
        	contents = null;
        	e.printStackTrace();
        }

        return contents;
	}
}
