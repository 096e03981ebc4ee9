package com.qualevik.identityx;

import com.qualevik.identityx.api.util.Log;

import java.io.IOException;

/**
 * Makes long-running transfers cancellable via the cancel method.
 * The cancel method is for use by an external thread to interrupt a
 * running transfer.
 * The worker thread uses the isCancelTransferRequested method to
 * determine when to stop.
 *
 */
public class CancelEnabled {

	
	/**
	 * Set by cancel from another thread and polled by the worker. It stays set until clearCancel
	 * is called, so a reused instance must be cleared before the next transfer.
	 */
	private volatile boolean cancelTransferRequested = false;
	
	public void cancel() {
		this.cancelTransferRequested=true;
	}
	
	public void clearCancel() {
		cancelTransferRequested=false;
	}
	
	public class UserCancelTransferException extends IOException {};
	
	public boolean isCancelTransferRequested() {
		if (cancelTransferRequested) {
			Log.debug("********Transfer request cancelled by user");
		}
		return cancelTransferRequested;
	}
}
