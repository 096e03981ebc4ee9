package com.qualevik.identityx.api.network;

/**
 * RequestAdapter encapsulates the default implementation of RequestListener for 
 * modal or blocking calls, where closure of the outer API method is required.
 * 
 *
 */
public class RequestAdapter implements RequestListener {

	private RequestListener listener;

	/**
	 * With no delegate, every callback does nothing.
	 */
	public RequestAdapter() {
		this(null);
	}	
	
	/**
	 * Forwards each callback unchanged when a delegate is given. Subclasses can override only the
	 * events they care about and keep forwarding the rest.
	 */
	public RequestAdapter(RequestListener listener) {
		this.listener = listener;
	}

	/*
	 * @see com.qualevik.identityx.api.network.RequestListener#requestCancelled()
	 */
	public void requestCancelled() {
		if (listener != null) {
			listener.requestCancelled();
		}
	}

	/*
	 * @see com.qualevik.identityx.api.network.RequestListener#requestFailed(com.qualevik.identityx.api.network.Response)
	 */
	public void requestFailed(Response response) {
		if (listener != null) {
			listener.requestFailed(response);
		}
	}

	/*
	 * @see com.qualevik.identityx.api.network.RequestListener#requestSent()
	 */
	public void requestSent() {
		if (listener != null) {
			listener.requestSent();
		}
	}

	/*
	 * @see com.qualevik.identityx.api.network.RequestListener#requestStatus(java.lang.String)
	 */
	public void requestStatus(String message) {
		if (listener != null) {
			listener.requestStatus(message);
		}
	}

	/*
	 * @see com.qualevik.identityx.api.network.RequestListener#requestSucceeded(com.qualevik.identityx.api.network.Response)
	 */
	public void requestSucceeded(Response response) {
		if (listener != null) {
			listener.requestSucceeded(response);
		}
	}
}
