/*
 * Static helpers that store a JSONObject as text in the app's private files through Context and
 * read it back. The writer serializes with toString, and the reader collects the whole file before
 * parsing it. Both use the platform default charset and log IO errors before rethrowing them.
 * readJSONObjectFromFile checks fileExists first, so an absent file, or a null context, yields
 * null instead of an exception.
 */
package it.gartevo.mkplayer.model;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSystemUtils
{
	/**
	 * The file is created or replaced in MODE_PRIVATE. Write errors, including those of the flush
	 * that takes the text to the file, are logged and rethrown; a close error is only logged.
	 */
	public static void writeJSONObjectToFile(final Context pContext, final String pFilename, JSONObject pJSONObject)
			throws IOException
	{
		Writer writer = null;
		try
		{
			FileOutputStream fos = pContext.openFileOutput(pFilename, Context.MODE_PRIVATE);
			writer = new OutputStreamWriter(fos);
			writer.write(pJSONObject.toString());
			writer.flush();
		}
		catch (IOException ioe)
		{
			Log.d(mTAG, "got an IO exception in writeJSONObjectToFile()", ioe);
			throw ioe;
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException e)
				{
					Log.v(mTAG, "unable to close writer, forcing the close", e);
				}
			}
		}
	}

	
	/**
	 * Returns null when the file is absent. A read error is logged and rethrown.
	 */
	public static JSONObject readJSONObjectFromFile(final Context pContext, final String pFilename)
			throws JSONException, IOException
	{
		JSONObject jsonObject = null;
		
		if (fileExists(pContext, pFilename))
		{
			StringBuilder buffer = new StringBuilder();
			Reader reader = null;
			try
			{	
				FileInputStream fis = pContext.openFileInput(pFilename);
				reader = new InputStreamReader(fis);
	
				// Reads in 4096-char chunks until read returns -1. Only nRead chars are appended,
				// because the last chunk is usually partly filled.
				final char[] asCharBuffer = new char[4096];
				int nRead = reader.read(asCharBuffer);
				while(nRead != -1)
				{
	          buffer.append(asCharBuffer, 0, nRead);
	          nRead = reader.read(asCharBuffer);
				}
			}
			catch (IOException ioe)
			{
				Log.d(mTAG, "got an IO exception in readJSONObjectFromFile()", ioe);
				throw ioe;
			}
			finally
			{
	    	if (reader != null)
	    	{
	        try
	        {
            reader.close();
	        }
	        catch (IOException e)
	        {
	        	Log.v(mTAG, "unable to close reader, forcing the close", e);
	        }
	    	}
			}
			Log.d(mTAG, "readJSONObjectFromFile parsing data read from " + pFilename);
			// Parsing runs after the reader is closed; malformed text throws JSONException to the
			// caller.
			jsonObject = new JSONObject(buffer.toString());
		}
		else
		{
			Log.d(mTAG, String.format("readJSONObjectFromFile - file %s not found: returning null JSon", pFilename));
		}

		return jsonObject;
	}

	
	/**
	 * Exact name match against Context.fileList(); a null context gives false instead of throwing.
	 */
	public static boolean fileExists(final Context pContext, final String pFilename)
	{
		boolean exists = false;
		if (pContext != null)
		{
			for(String file : pContext.fileList())
			{
				if (file.equals(pFilename))
				{
					exists = true;
					break;
				}
			}
		}
		return exists;
	}

	
	private static final String mTAG = FileSystemUtils.class.getSimpleName();
}
