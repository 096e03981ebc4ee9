package com.qualevik.identityx.api.network;

/**
 * RequestListener defines the listener interface for requests.
 * 
 *
 */
public interface RequestListener {
	/**
	 * requestFailed may also run synchronously inside addRequest when no network is available.
	 */
	void requestCancelled();
	void requestFailed(Response response);	
	void requestSent();
	void requestStatus(String message);
	void requestSucceeded(Response response);
}
