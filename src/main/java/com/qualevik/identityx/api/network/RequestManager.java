package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.platform.Connection;
import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.api.util.StopWatch;
import com.qualevik.identityx.api.util.ThreadQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * RequestManager manages the processing of HTTP requests.
 * 
 *
 */
public class RequestManager {
	
	private static final String CATEGORY = "Request";  // Statistics category
	private static final String CATEGORY_WIFI = "Request-WiFi";  // Statistics category over wifi
	
	private Vector requests = null;
	private ThreadQueue queue = null;
	private String session = null;	
	private String category;

	/**
	 * Holder class: the instance is created on the first getInstance call, made thread-safe by
	 * class initialisation.
	 */
	private static class Singleton {
		public static final RequestManager instance = new RequestManager();
    }

	private RequestManager() {
		super();
		this.requests = new Vector();
		// Sampled once when the singleton is created; a later switch to or from WiFi does not
		// change the statistics category.
		category = (Device.isWifiAvailable() ? CATEGORY_WIFI : CATEGORY);
	}
	
	public static String getIPAddress() {
		return Device.getIPAddress();
	}	
	
	public static RequestManager getInstance() {
		return Singleton.instance;
	}

	/**
	 * Check that device has network connectivity before sending request.
	 * @param request the request to be sent
	 * @param listener notified of the failure if there is no network
	 * @return true if the network is available
	 */
	private boolean hasNetworkConnection(Request request, RequestListener listener) {
		boolean isConnected = true;
		if (!Device.isNetworkAvailable()) {
			isConnected = false;
			if (listener != null) {
				Response response = new Response(request);
				// Code 1 marks the offline case; the listener hears of it before addRequest
				// returns null.
				response.setCode(1);
				response.setMessage("No network");
				listener.requestFailed(response);
			}
		}
		return isConnected;
	}
	
	/**
	 * Determine if the specified thread is cancelled.
	 * @param thread a thread returned by addRequest
	 * @return true if the thread's request was cancelled
	 */
	public static boolean isCancelled(Thread thread) {
		// The cast assumes a thread returned by addRequest; any other Thread subclass throws
		// ClassCastException.
		return (thread == null ? false : ((RequestThread)thread).isCancelled());
	}
	
	/**
	 * Adds a new request to the queue.
	 * @param request the request to send
	 * @param listener Callback method. If null, the request is just made without any additional 
	 * error processing or tracking.
	 * @return the thread the sends the request, or null if not queued.
	 */
	public Thread addRequest(final Request request, final RequestListener listener) {
		if (request == null) {
			return null;  // invalid request
		}
		if (!hasNetworkConnection(request, listener)) {
			return null;
		}
		RequestThread thread = null; 
		// Failures here are only logged; if the constructor threw, null is returned.
		try {
			thread = new RequestThread(request, listener);	
			requests.addElement(thread);					
			thread.start();			
		}
		catch(Exception e) {
			Log.exception(e, false);
		}
		return thread;
	}
	
	/**
	 * Cancel all running requests.
	 */
	public void cancel() {
		Enumeration e = requests.elements();
		while(e.hasMoreElements()) {
			RequestThread thread = (RequestThread)e.nextElement();
			if (thread != null) {
				Log.debug("Cancel: " + thread.getName());
				thread.cancel();
			}
		}
		// Finished threads also remove themselves at the end of run.
		requests.removeAllElements();
	}
	
	public void closeSession() {
		session = null;
	}
	
	/**
	 * Returns the current session id, or generates it if not previously set.
	 * @return the session id
	 */
	public String getSession() {
		if (session == null) {
			// Created lazily, one UUID per session until closeSession clears it.
			session = Device.createUUID();
		}
		return session;
	}	
	
	// Inner class to process threads specifically
	private class RequestThread extends Thread {
		
		/**
		 * Two retries after the first attempt means up to three executions, spaced 5 s apart.
		 */
		private static final int MAX_RETRIES = 2;  
		private static final int RETRY_DELAY = 5000;  // msec between attempts
		
		private Request req;
		private RequestListener listener;
		private Response error = null;
		private boolean done = false;
		private boolean cancelled = false;
		private int retryAttempts;
		private Connection con = null;
		private OutputStream out = null;
		private InputStream in = null;
				
		public RequestThread(Request req, int retryAttempts, RequestListener listener) {
			super();
			this.req = req;
			this.retryAttempts = retryAttempts;
			this.listener = listener;
		}
		
		public RequestThread(Request req, RequestListener listener) {
			this(req, MAX_RETRIES, listener);
		}
		
		public void cancel() {
			// Both flags end the retry loop. Closing the streams and connection aborts a read or
			// write blocked in the worker thread.
			done = cancelled = true;
			try {
				if (out != null) out.close();
				if (in != null) in.close();
				if (con != null) con.close();
			}
			catch(Exception e) {
				Log.debug(e.getMessage());
			}
			if (listener != null) listener.requestCancelled();
		}
		
		// Synchronously execute the request.
		public Response execute(final Request request) throws IOException {
			
			Response response = null;

			// Time each phase of the request
			StopWatch stopWatch = new StopWatch();
			String tag = request.toString();
			
			try {												
				stopWatch.start();
				con = new Connection(request.getUrl(),
									 request.getMethod(),
									 request.getProperties(),
									 IXService.getInstance().isCloseHttpConnectionAfterRequest());
				// Cancellation is rechecked between phases so a cancel skips the remaining steps.
				if ((con != null) && (!cancelled)) {				

		            // If not a GET, create the output stream and write the data
		            if (!"GET".equals(request.getMethod())) {
		            	out = con.getOutputStream();
		            	if ((out != null) && (!cancelled)) {
		            		stopWatch.stop(category, "Connect", tag);
		            		stopWatch.start();
		            		request.write(out);
		            		// In debug mode write is called a second time, into memory, to echo
		            		// the body.
		            		if (IXService.getInstance().isDebugMode()) {
		            			// Echo the written request to the console.
		            			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		            			request.write(bos);
		            			System.out.println(bos.toString());
		            		}
		            	}
		            }            				            			            				
	            	
	            	// Send the request.
	            	if (listener != null) listener.requestSent();
				
	            	// On a valid response, create the input stream to allow response access
					if (con.isValidResponse()) { 
						stopWatch.stop(category, "Send", tag);
						stopWatch.start();
						in = con.getInputStream();
						if (in != null) {
							response = request.read(in, con.getContentLength());  // NOTE: content length irrelevant for GET as we return the entire stream
						}
					}
					else {
						// A non-valid HTTP status becomes a non-null response whose isValid is
						// false. run then reports failure without retrying.
						Response inError = new Response(request);
						inError.setCode(con.getResponseCode());
						inError.setMessage(con.getResponseMessage());
						response = inError;
					}
				}			
				
			} 
			catch(Error e) {
				error = new Response(request);
				error.setMessage(e.getMessage());
				Log.error("RequestManager: Error: " + e.getMessage());
			} 
			catch(Exception e) {
				error = new Response(request);
				error.setMessage(e.getMessage());
				Log.exception(e, false);
			}
			
		    finally {
		    	if (out != null) out.close();
		    	if (in != null) in.close();
		        if (con != null) con.close();
				stopWatch.stop(category, "Read", tag);
		    }
			
			// Null means no usable answer: something was thrown, the request was cancelled, or
			// there was no input stream.
			return response;
		}
						
		public boolean isCancelled() {
			return cancelled;
		}			
		
		public void run () {
			
			try {
				
				// Execute request (with retry capability)
				int currentAttempt = 0;
				while ((!done) && (!cancelled)) {
					Response response = execute(req);
					if (response != null) {
						done = true;  // no need to retry again
						if (!cancelled) {
							if (response.isValid()) {
								if (listener != null) listener.requestSucceeded(response);
							}
							else {
								if (response.getCode() == -1) Log.error(response.toString());  // invalid code (not HTTP response)
								if (listener != null) listener.requestFailed(response);
							}
						}
					}
					else {
						// Restart connection if retry value, otherwise quit and generate error
						if (!cancelled) {
							// With retryAttempts 2, attempts 0 and 1 retry and attempt 2 gives up,
							// so execute runs three times.
							done = (currentAttempt++ >= retryAttempts);
							if (done) {
								// A null response without a caught error still reports a failure
								// with an empty Response.
								if (error == null) error = new Response(req);
								if (listener != null) listener.requestFailed(error);
							}
							else {
								String message = "Connecting... Retry " + currentAttempt + " of " + retryAttempts;
								Log.debug(message);
								if (listener != null) listener.requestStatus(message);	
								synchronized(this) {
									// Pauses RETRY_DELAY ms before the next attempt; waiting requires
									// holding this thread's monitor.
									wait(RETRY_DELAY);
								}
							}
						}
					}
				}
				
			} 
			
	        catch (Exception e) {
				Log.exception(e, false);
			}
			
			if (cancelled) {
				Log.debug(req.toString() + " was cancelled.");
			}
			// Removal keeps cancel() from reaching threads that have already finished.
			requests.removeElement(this);
		}		
	}

}
