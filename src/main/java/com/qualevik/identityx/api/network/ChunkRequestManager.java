package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.util.Log;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ChunkRequestManager handles the requests for submitting uploading/downloading chunks.
 * It is expected that this class is used with a listener to allow the transaction 
 * to know when all chunks have been successfully sent and the status so that 
 * resubmission can be performed if desired.
 *
 */
public class ChunkRequestManager implements RequestListener {

	private static final String KEY_BLOCK_ID_SEQUENCE    = "data_block_identifier_sequence";
	/**
	 * States are compared with ==, so only these three instances may ever be stored in blocks.
	 */
	private static Integer PENDING = new Integer(0);
	private static Integer SUCCESS = new Integer(1);
	private static Integer FAIL    = new Integer(2);
			
	private Hashtable blocks = new Hashtable();
	private IXTransaction transaction;
	private ChunkRequestListener listener;
	private Vector requests = new Vector();
	private boolean stopped = true;
	private final Object semaphore = new Object();
	
	public ChunkRequestManager(IXTransaction transaction, ChunkRequestListener listener) {
		this.transaction = transaction;
		this.listener = listener;
	}
	
	class Block {
		int id;
		int state;
		
		public Block(int id, int state) {
			this.id = id;
			this.state = state;
		}
	}
	
	/**
	 * Joins successful chunk ids in submission order, e.g. "0,2" when chunk 1 failed; returns null
	 * when none succeeded.
	 */
	private String getBlockIdentifiers() {
		String identifiers = null;
		int count = requests.size();
		for (int cnt = 0;cnt < count;cnt++) {
			String key = (String)requests.elementAt(cnt);
			Integer state = getState(key);
			if (state == SUCCESS) {
				identifiers = (identifiers == null ? key : identifiers + "," + key);
			}
		}
		return identifiers;
	}

	private Hashtable getMetadata() {
		Hashtable metadata = new Hashtable();
		String identifiers = getBlockIdentifiers();
		// The key is left out entirely when no chunk succeeded, so the listener gets an empty
		// table.
		if (identifiers != null) metadata.put(KEY_BLOCK_ID_SEQUENCE, identifiers);
		return metadata;
	}

	private Integer getState(String key) {
		Integer state = (Integer)blocks.get(key);
		// A missing entry counts as failed, never as pending, so it cannot hold up waitForData.
		return (state == null ? FAIL : state);
	}

	private boolean hasSentAllBlocks() {
		// Completion is only reported after stop(); until then more chunks may still be added.
		if (stopped) {
			Enumeration keys = blocks.keys();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				Log.debug("CRM Block: " + key + ", " + getState(key));
				if (getState(key) == PENDING) {
					return false;  // Still waiting for at least 1 block
				}
			}
			return true;
		}
		return false;
	}	
	
	private void setState(int requestId, Integer state) {
		try {
			blocks.put(String.valueOf(requestId), state);
		}
		catch(Exception e) {
			;
		}
	}	
	
	/**
	 * Add another file chunk to the request queue. The chunk is processed 
	 * asynchronously and results are obtained by checking the results
	 * @param factor The factor whose chunk is being submitted at present.
	 * @param stream The stream to write to be transmitted. Must include headers.
	 */
	public void addChunk(IXFactor factor, DataInputStream stream) {
		// Chunks are ignored unless start() has been called and stop() has not since.
		if ((transaction != null) && (listener != null) && (factor != null) && (!stopped)) {
			Log.debug("CRM addChunk");
			RequestManager requestManager = RequestManager.getInstance();
			if (requestManager != null) {
				// The id is the number of chunks added since start(), so ids run 0, 1, 2.
				// Callbacks report it back as the request id. If request creation fails, the next
				// chunk reuses the id.
				int block = blocks.size();
				Request request = transaction.createChunkRequest(factor, stream, block, this);
				if (request != null) {
					request.setId(block);
					String key = String.valueOf(block);
					// Marked pending before submission: with no network, addRequest calls
					// requestFailed synchronously, and that FAIL must overwrite PENDING, not the
					// reverse.
					blocks.put(key, PENDING);
					requests.addElement(key);
					Log.debug("CRM Submit Block: " + key);
					requestManager.addRequest(request, this);
				}
			}
		}
	}
	
	/*
	 * @see com.qualevik.identityx.api.network.RequestListener#requestCancelled()
	 */
	public void requestCancelled() {
		;
	}

	/*
	 * @see com.qualevik.identityx.api.network.RequestListener#requestFailed(com.qualevik.identityx.api.network.Response)
	 */
	public void requestFailed(Response response) {
		// The state is updated under the semaphore so waitForData rechecks only after the change.
		synchronized(semaphore) {
			setState(response.getRequestId(), FAIL);
			semaphore.notifyAll();
		}
	}

	/*
	 * @see com.qualevik.identityx.api.network.RequestListener#requestSent()
	 */
	public void requestSent() {
		;
	}

	/*
	 * @see com.qualevik.identityx.api.network.RequestListener#requestStatus(java.lang.String)
	 */
	public void requestStatus(String message) {
		;
	}

	/*
	 * @see com.qualevik.identityx.api.network.RequestListener#requestSucceeded(com.qualevik.identityx.api.network.Response)
	 */
	public void requestSucceeded(Response response) {
		synchronized(semaphore) {
			setState(response.getRequestId(), SUCCESS);
			semaphore.notifyAll();
		}
	}

	/**
	 * Clears all bookkeeping; must run before addChunk, which rejects chunks while stopped.
	 */
	public void start() {
		stopped = false;
		blocks.clear();
		requests.removeAllElements();		
	}
	
	public void stop() {
		Log.debug("CRM Stop");
		stopped = true;
		synchronized(semaphore) {
			semaphore.notifyAll();
		}
	}
	
	/**
	 * Blocks until stop() has been called and no chunk is pending. It never calls the listener
	 * when no chunk was added.
	 */
	public void waitForData() throws InterruptedException {
		int count = blocks.size();
		if (count > 0) {
			synchronized(semaphore) {
				// Looping rechecks after every wakeup; stop() and each result callback notify.
				while(!hasSentAllBlocks()) {
					Log.debug("CRM Wait for chunks");
					semaphore.wait();
				}
			}
			listener.chunkRequestsCompleted(getMetadata());
		}
	}
}
