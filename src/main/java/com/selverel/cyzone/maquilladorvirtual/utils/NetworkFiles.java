/*
 * Fetches text over HTTP with a blocking OkHttp call and writes it to a file in the app's internal
 * files directory. getCacheFile creates an empty file if there is none, printing and ignoring
 * creation errors. fetchText asks for plain text or JSON through the Accept header and throws
 * IOException on a non-2xx response.
 */
package com.selverel.cyzone.maquilladorvirtual.utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.selverel.utils.AppKeys;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class NetworkFiles
{
	public static File getCacheFile(String name)
	{
		File result = new File(AppKeys.getContext().getFilesDir(), name);

		if(!result.exists())
		{
			try
			{
				result.createNewFile();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	// result is a local copy of the downloaded text
	// throws the exception if the download or the write fails
	public static File downloadToFile(OkHttpClient client, String url, String filename, boolean plainText) throws IOException
	{
		String jsonContent = fetchText(url, client, plainText);
		File tempFile = getCacheFile(filename);
		// Overwrites any earlier contents of the file with the downloaded text.
		FileUtils.writeStringToFile(tempFile, jsonContent);
		return tempFile;
	}

	public static String fetchText(String url, OkHttpClient client, boolean plainText) throws IOException
	{
		Request request = new Request.Builder().header("Accept", (plainText ? "text/plain" : "application/json")).url(url).build();
		// execute() blocks the calling thread, and Android rejects network calls on the main
		// thread.
		Response response = client.newCall(request).execute();
		if(!response.isSuccessful())
		{
			response.close();
			throw new IOException("Unexpected response code " + response.code() + " for " + url);
		}
		// Reads the whole body into memory as one string.
		return response.body().string();
	}
}
