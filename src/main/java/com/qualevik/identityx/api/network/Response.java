package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.IXDictionary;

/**
 * Response extends IXDictionary for supporting response status from an HTTP request.
 * 
 *
 */
public class Response extends IXDictionary {	
	
	private int requestId = 0;
	
	public Response(Request request) {
		super();
		// A null request leaves the id at 0, the same as an unassigned Request.
		if (request != null) this.requestId = request.getId();
	}

	public int getCode() {
		return getIntegerFromString("code");
	}
	
	public String getMessage() {
		return getString("message");
	}
	
	public int getRequestId() {
		return requestId;
	}

	public boolean isValid() {
		// Base responses always count as failures; request types override this to report success.
		return false;  // if default response overridden, Threads will perform follow-on action
	}
	
	public void setCode(int code) {
		// Stored as a string; getCode parses it back.
		put("code", String.valueOf(code));
	}
	
	public void setMessage(String message) {
		if (message != null) {
			put("message", message);
		}
	}
}
