/*
 * Moves vault files between local storage and remote URLs over HTTP, encrypting on the way up and
 * decrypting on the way down. upload encrypts the plaintext into a sibling ".enc" file and PUTs
 * it. download fetches into an ".enc" file and decrypts it to the final path. Each call runs on
 * its own thread and reports progress and one of three outcomes (completed, cancelled or failed)
 * through the listener. The cancel flag is shared with the copy loops, and cancel() also reaches
 * the Cryptography objects held in the two fields. The ".enc" file is deleted whatever the
 * outcome.
 */
package com.qualevik.identityx.model.impl;

import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;

import com.qualevik.api.FileEntityWithProgress;
import com.qualevik.identityx.CancelEnabled;
import com.qualevik.identityx.Cryptography;
import com.qualevik.identityx.FileUtils;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.vaultx.api.VaultItem;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.api.VaultTransfer;
import com.qualevik.vaultx.api.VaultTransferListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

public class S3 extends CancelEnabled implements VaultTransfer 
{
	/**
	 * Overwritten by each transfer thread and read by cancel() from another thread, so only the
	 * most recent transfer's crypto object can be stopped.
	 */
	Cryptography downloadCrypto;
	Cryptography uploadCrypto;
	
	/**
	 * Returns at once; key is the Base64 text of the encryption key and localPath the plaintext
	 * file, which is left in place.
	 */
	public void upload(final VaultItem file, final String key, final String url, String localPath, final VaultTransferListener listener)
	{
		// Runs the transfer on a background thread to avoid blocking the caller.
		Thread t = new Thread()
		{
			public void run() 
			{
				// Resets any earlier cancel request so this transfer is not stopped at its first
				// check.
				clearCancel();
				
				File encFile = null;
				
				try
				{
					// Encrypt the file before upload
					String encryptedFilePath = localPath + ".enc";
					// Assigned before encryption starts so the finally block can delete a partly
					// written ".enc" file.
					encFile = new File(encryptedFilePath);
					
					uploadCrypto = new Cryptography(Base64.decode(key, Base64.DEFAULT), listener);
					String hash = uploadCrypto.encrypt(localPath, encryptedFilePath);
					
					// Stays 0 when the HTTP helper logged and swallowed an exception, which sends
					// control to the failure branch.
					int responseCode = 0;
					
					// API 11 and above use HttpURLConnection; older devices use the Apache client.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						responseCode = upload(url, encFile, listener);
					else
						responseCode = uploadLegacy(url, encFile, listener);
					
					// Only 200 counts as success; for example 201 or 403 is reported as a failure
					// with ERROR_FILE_CREATE and an empty message.
					if (responseCode == HttpURLConnection.HTTP_OK)
						listener.vaultTransferCompleted(file, encFile.length(), hash);
					else
						listener.vaultTransferFailed(file, new IXError(VaultStore.ERROR_FILE_CREATE, ""));				
				}
				catch (UserCancelTransferException e1)
				{
					listener.vaultTransferCancelled(file);
				}
				catch (Exception e)
				{
					Log.error(e.getLocalizedMessage());
					listener.vaultTransferFailed(file, new IXError(1, e.getLocalizedMessage()));
				}
				finally
				{
					// Runs on success, cancel and failure alike, so no encrypted copy is left
					// behind.
					if (encFile != null)
						encFile.delete();			
				}
			}
		};
		t.start();
	}
	
	@Override
	public void cancel()
	{
		// Sets the inherited flag checked by the copy loops, then forwards to both crypto objects
		// so a cancel during encryption or decryption also takes effect.
		super.cancel();
		
		if (downloadCrypto != null)
			downloadCrypto.cancel();
		
		if (uploadCrypto != null)
			uploadCrypto.cancel();
	}
	
	/**
	 * localPath is a target directory, not a file; null selects the public Downloads directory.
	 */
	public void download(final VaultItem item, final String key, final String url, String localPath, final VaultTransferListener listener)
	{
		// Runs the transfer on a background thread to avoid blocking the caller.
		Thread t = new Thread()
		{
			public void run() 
			{
				clearCancel();
				
				File file = null;
							
				try
				{
					// Without a target directory, download to the public Downloads directory under a unique name.
					String fullPath;
					if (localPath == null)
					{
						File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						fullPath = FileUtils.getNonDuplicateName(dir.getAbsolutePath() + "/" + item.getDeviceCompatibleName());
						// Checked against the assembled path, so an item name containing ".." that
						// resolves outside the directory throws IOException before anything is
						// written.
						checkInsideDirectory(dir.getAbsolutePath(), fullPath);
					}
					else
					{
						fullPath = localPath + "/" + item.getDeviceCompatibleName();
						checkInsideDirectory(localPath, fullPath);
					}

					// Raw bytes go to a sibling ".enc" file; decrypt then writes the plaintext to
					// fullPath.
					file = new File(fullPath + ".enc");

					// The item size is used only to compute the progress fraction.
					download(url, file, item.getSize(), listener);
					
					downloadCrypto = new Cryptography(Base64.decode(key, Base64.DEFAULT), listener);
					String hash = downloadCrypto.decrypt(fullPath + ".enc", fullPath);

					// Reports the item's declared size, not the number of bytes written.
					listener.vaultTransferCompleted(item, item.getSize(), hash);
				}
				catch (UserCancelTransferException e1)
				{
					listener.vaultTransferCancelled(item);
				}
				catch (Exception e)
				{
					Log.error(e.getMessage());
					listener.vaultTransferFailed(item, new IXError(1, e.getLocalizedMessage()));
				}
				finally
				{
					if (file != null)
						file.delete();
				}
			}
			
		};
		t.start();
	}

	/**
	 * Returns the MD5 of the file, or the empty string if reading it throws IOException.
	 */
	public String getHash(String localPath)
	{
		String hash = "";
		
		try
		{
			hash = Cryptography.md5(new File(localPath));
		}
		catch (IOException e)
		{
			Log.error("MD5: " + e.getLocalizedMessage());
		}
		return hash;
	}
	
	/**
	 * Turns HTML-escaped text into plain text, e.g. "a&amp;b" becomes "a&b"; on any exception the
	 * input is returned unchanged.
	 */
	public String decode(String value)
	{
		try
		{
			Spanned spanned = Html.fromHtml(value);
			value = spanned.toString();
		}
		catch (Exception ex)
		{
		}

		return value;
	}
	
	/**
	 * The inverse of decode: "a&b" becomes "a&amp;b"; on any exception the input is returned
	 * unchanged.
	 */
	public String encode(String value)
	{
		try
		{
			value = TextUtils.htmlEncode(value);
		}
		catch (Exception ex)
		{
		}

		return value;
	}
	
	/**
	 * Both paths are canonicalized, which resolves "..". The trailing separator makes the prefix
	 * test a directory boundary: with base "/data/dl/", the target "/data/dl2/x" is rejected even
	 * though "/data/dl" is a string prefix of it.
	 */
	private static void checkInsideDirectory(String dir, String path) throws IOException
	{
		String base = new File(dir + "/").getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		String target = new File(path).getCanonicalPath();
		if (!target.startsWith(base))
			throw new IOException("Invalid file name: " + path);
	}

	/**
	 * Streams the URL body into the file in 1 KB reads and checks for a cancel request before
	 * writing each chunk.
	 */
	private void download(String url, File file, long size, VaultTransferListener listener) throws IOException, UserCancelTransferException
	{
		InputStream input = null;
	    FileOutputStream  output = null;
	    
	    try 
	    {
	    	input = new URL(url).openStream();
	        output = new FileOutputStream(file);

	        byte data[] = new byte[1024];
	        int total = 0;
	        int count;
	        
	        while ((count = input.read(data)) != -1) 
	        {
	        	if (isCancelTransferRequested())
					throw new UserCancelTransferException();
	        	
	            total += count;
	            output.write(data, 0, count);
	            
	        	// Progress fires only when the running total is a multiple of 100. With full
	        	// 1024-byte reads that is every 25th chunk (25600 bytes). A size of 0 gives
	        	// infinity and is never reported, and values of 1.0 or more are left to the
	        	// completed callback.
	        	if (listener != null && total % 100 == 0) 
	            {
	        		double progress = (double)total / (double)size;
	        		if (progress < 1.0d)
	        			listener.vaultTransferProgress(DOWNLOAD, progress);
	            }
	        }
	        
	        output.flush();
	    }
	    finally
	    {
	        if (input != null) 
	        	input.close();
	        
	        if (output != null) 
	        	output.close();
	    }
	}

	/**
	 * Sends the file as an HTTP PUT and returns the status code; any exception or Error other than
	 * cancellation is logged and yields 0.
	 */
	private int upload(String urlString, File file, VaultTransferListener listener) throws IOException, UserCancelTransferException
	{
		HttpURLConnection con = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		int responseCode = 0;
		
		try 
		{
			long fileLength = file.length();

		    URL url = new URL(urlString);
		    con = (HttpURLConnection)url.openConnection();
		    con.setDoOutput(true);
		    // Streams the body without buffering it in memory; the declared length must equal the
		    // bytes written.
		    con.setFixedLengthStreamingMode((int)fileLength);
		    con.setRequestMethod("PUT");
		    con.setRequestProperty("content-type", "");
		    con.setRequestProperty("Accept-Encoding", "");

		    outputStream = con.getOutputStream();

		    inputStream = new BufferedInputStream(new FileInputStream(file));
        	byte data[] = new byte[32768];
        	
	        int total = 0;
	        int count;
	        
	        while ((count = inputStream.read(data)) != -1) 
	        {
	        	if (isCancelTransferRequested())
					throw new UserCancelTransferException();
	        	
	            total += count;
	            outputStream.write(data, 0, count);
	            
	        	// With full 32768-byte reads the total is a multiple of 100 only every 25th chunk,
	        	// i.e. every 819200 bytes.
	        	if (listener != null && total % 100 == 0) 
	            {
	        		double progress = (double)total / (double)fileLength;
	        		if (progress < 1.0d)
	        			listener.vaultTransferProgress(UPLOAD, progress);
	            }
	        }
		    outputStream.flush();

		    // Blocks until the server answers the request.
		    responseCode = con.getResponseCode();
		}
		catch (UserCancelTransferException e)
		{
			// Rethrown so the upload thread reports a cancel rather than a failure.
			throw e;
		}
		catch (Error ex)
		{
			Log.error("Upload error " + ex.getMessage());
		} 
		catch (Exception ex) 
		{
			Log.error("Upload exception " + ex.getMessage());
		}
		finally
		{
			try
			{
				// Cleanup failures are ignored so they cannot replace the result or the cancel
				// exception.
				if (con != null)
					con.disconnect();
				
				if (outputStream != null)
					outputStream.close();
				
				if (inputStream != null)
					inputStream.close();
			}
			catch (Exception ex)
			{
			}
		}
		
		return responseCode;
	}

	// Upload through the Apache HTTP client, used on devices below API 11.
	private int uploadLegacy(String urlString, File file, VaultTransferListener listener) throws IOException, UserCancelTransferException
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response;
		int responseCode = 0;
		
		try 
		{
		    URL url = new URL(urlString);
		    HttpPut httpPut = new HttpPut(url.toURI());

		    File f = new File(file.getAbsolutePath());
		    FileEntityWithProgress entity = new FileEntityWithProgress(f, "", listener, this);
		    
		    httpPut.setEntity(entity);
		    httpPut.addHeader("Content-Type", "");
		    httpPut.addHeader("Accept-Encoding", "");
		    
		    response = httpclient.execute(httpPut);
		    StatusLine statusLine = response.getStatusLine();
		    // Any exception other than cancellation is logged and leaves 0, which the caller
		    // treats as failure.
		    responseCode = statusLine.getStatusCode();
		    
		}
		catch (UserCancelTransferException e)
		{
			throw e;
		}
		catch (Error ex)
		{
			Log.error("Upload error " + ex.getMessage());
		} 
		catch (Exception ex) 
		{
			Log.error("Upload exception " + ex.getMessage());
		}
		
		return responseCode;
	}
}
