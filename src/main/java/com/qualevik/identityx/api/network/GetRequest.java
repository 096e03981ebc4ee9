package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.util.Streams;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * GetRequest extends Request by specializing in downloading a file stream.
 * 
 *
 */
public class GetRequest extends Request {
	
	public GetRequest(String url) {
		super(url);
		this.method = "GET";
	}
	
	/*
	 * @see com.qualevik.identityx.api.network.Request#read(java.io.InputStream, long)
	 */
	public Response read(InputStream in, long contentLength) throws IOException {
		// Any response that reaches read counts as success. A non-valid HTTP status never gets
		// here, because execute builds a plain Response for it.
		Response response = new Response(this) {
			public boolean isValid() {
				return true;  // always valid if request made
			}
		};		
		// The whole body is stored under "data"; contentLength is ignored.
		response.put("data", Streams.read(new DataInputStream(in)));
		return response;
	}
	/*
	 * @see com.qualevik.identityx.api.network.Request#write(java.io.OutputStream)
	 */
	public void write(OutputStream out) throws IOException {
		// No body is sent; execute never calls write for GET.
		;
	}
}
