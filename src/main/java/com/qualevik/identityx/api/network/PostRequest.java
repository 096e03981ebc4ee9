package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PostRequest extends Request by specializing in uploading a file stream.
 * 
 *
 */
public class PostRequest extends Request {
	
	private InputStream in;
	
	public PostRequest(String url, InputStream in) {
		super(url);
		// Uploads use the HTTP PUT method.
		this.method = "PUT";
		this.in = in;
	}
	
	/*
	 * @see com.qualevik.identityx.api.network.Request#read(java.io.InputStream, long)
	 */
	public Response read(InputStream in, long contentLength) throws IOException {
		// The reply body is not read; reaching read is enough to count as success.
		return new Response(this) {
			public boolean isValid() {
				return true;  // always valid if request made
			}
		};
	}
	
	/*
	 * @see com.qualevik.identityx.api.network.Request#write(java.io.OutputStream)
	 */
	public void write(OutputStream out) throws IOException {
		int count;
		byte[] buffer = new byte[1024];        
		try {
			// read returns -1 at end of stream; a zero-byte read writes nothing and continues.
			while ((count = in.read(buffer)) >= 0) { 				
				out.write(buffer, 0, count); 
			}            
		}
		catch(Exception e) {
			// Copy errors are logged and rethrown, so the request fails.
			Log.error("Post error: " + e.getMessage());
			throw e;
		}
		finally {
			// The source stream is consumed once and closed here whatever happens.
			in.close();
		}
	}
}
