/*
 * File-system helpers: choosing a storage root, reading and writing whole files as byte arrays,
 * and emptying or removing directories. getStorageDirectory uses the external storage root when it
 * is mounted and falls back to the app's internal files directory. clearCacheDirectories calls the
 * File overload of deleteDir for both cache directories. read and write log any failure and
 * rethrow it.
 */
package com.qualevik.identityx.api.platform;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Files
{
	public static boolean hasExternalStorage()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public static String getExternalStorageDirectory()
	{
		return getStorageDirectory(null);
	}
	
	/**
	 * The argument must be a Context. The result is null when external cache storage is
	 * unavailable.
	 */
	public static String getCacheDirectory(Object ctx)
	{
		Context context = (Context)ctx;
		File directory = context.getExternalCacheDir();
		
		String result = null;
		if(directory != null)
		{
			result = directory.getAbsolutePath();
		}
		return result;
	}
	
	public static String getInternalStorageDirectory(Context context)
	{
		String result = null;
		if(context != null)
		{
			result = context.getFilesDir().getAbsolutePath();	
		}			
		
		return result;
	}
	
	/**
	 * The external path ends with "/" but the internal path does not, and the internal path is
	 * null when context is null.
	 */
	public static String getStorageDirectory(Context context)
	{
		String result = "";
		if(hasExternalStorage())
		{
			result = Environment.getExternalStorageDirectory().getPath() + "/";
		}
		else
		{
			result = getInternalStorageDirectory(context);
		}
		
		return result;
	}
	
	public static void deleteDir(String pathname)
	{
		deleteDir(pathname, false);
	}
	
	public static void deleteDir(String pathname, boolean contentOnly)
	{
		if(pathname != null)
		{
			deleteDir(new File(pathname), contentOnly);
		}
	}
	
	/**
	 * Not recursive: only direct children are deleted. A non-empty child directory is left in
	 * place, since File.delete returns false for it, and then the directory itself stays too. With
	 * contentOnly the directory is kept and only its contents go.
	 */
	public static void deleteDir(File directory, boolean contentOnly)
	{
		if(directory.isDirectory())
        {
    		String[] children = directory.list();
            for(int i=0; i<children.length; i++)
            {
            	File f = new File(directory, children[i]);
            	f.delete();
            }
            if(!contentOnly)
            {
            	directory.delete();
            }
        }
	}
	
	/**
	 * Catches Error as well as Exception, so a failure here is only logged.
	 */
	public static void clearCacheDirectories(Context context)
	{
		try
		{
			File directory = null;

			directory = context.getCacheDir();
			if(directory != null)
			{
				deleteDir(directory, true);
			}
			directory = context.getExternalCacheDir();
			if(directory != null)
			{
				deleteDir(directory, true);
			}
		}
		catch(Error e)
		{
	  		Log.e("IdentityX", "Files: clearCacheDirectories: " + e.getMessage());
		}
		catch(Exception ex)
		{
	  		Log.e("IdentityX", "Files: clearCacheDirectories: " + ex.getMessage());
		}
	}

	public static InputStream getInputStream(String path) throws FileNotFoundException 
	{
        return new BufferedInputStream(new FileInputStream(path));
	}
	
	/**
	 * Reads the whole file with a single read call sized to the file length. If fewer bytes
	 * arrive, the result is null. A missing file also gives null rather than an exception.
	 */
	public static byte[] read(String path) throws IOException
	{
        int size;
        byte[] buffer = null; 

		DataInputStream dataIn = null;
		try
		{
	        File file = new File(path);
	        if(file.exists())
	        {
	            dataIn = new DataInputStream(new FileInputStream(file));
	            size = (int)file.length();
	            buffer = new byte[size];
	            size = dataIn.read(buffer, 0, size);
	            if(size < buffer.length)
	            {
	            	buffer = null;
	            }
	        }
		}
		catch(Exception e)
		{
	  		Log.e("IdentityX", "Files: Read: " + e.getMessage());
	  		throw e;
		}
		finally
		{
			if(dataIn != null) dataIn.close();
		}
		
		return buffer;
	}

	/**
	 * Creates the file if needed and opens it with append false, so existing contents are
	 * replaced.
	 */
	public static void write(String path, byte[] data) throws IOException
	{
		FileOutputStream fileOut = null;
		try
		{
			File file = new File(path);
			if(!file.exists())
			{
				file.createNewFile();
			}
			fileOut = new FileOutputStream(file, false);
			fileOut.write(data);
			fileOut.flush();
			fileOut.close();
		}
		catch(Exception e)
		{
	  		Log.e("IdentityX", "Files: Write: " + e.getMessage());
	  		throw e;
		}
		finally
		{
			if(fileOut != null) fileOut.close();
		}
	}
	
}
