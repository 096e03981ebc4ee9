/*
 * Base for requests run by RequestManager: method is left null here for a subclass to set, write
 * sends the body and read turns the reply stream into a Response.
 */
package com.qualevik.identityx.api.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Request is the abstract base class for making requests using the RequestManager.
 * 
 *
 */
public abstract class Request {

	/**
	 * Zero until setId; each Response copies it, so chunk callbacks map back to their block.
	 */
	protected int id = 0;	
	protected Hashtable properties = new Hashtable();;
	protected String method;
	protected String url;
	
	public Request(String url) {
		this.url = url;
	}
	public int getId() {
		return id;
	}
	public String getMethod() {
		return method;
	}
	public Hashtable getProperties() {
		return properties;
	}
	public String getUrl() {
		return url;
	}
	public abstract Response read(InputStream in, long contentLength) throws IOException;
	public void setId(int id) {
		this.id = id;
	}
	public abstract void write(OutputStream out) throws IOException;
}
