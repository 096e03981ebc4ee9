package com.qualevik.vaultx.api;

import com.qualevik.identityx.api.IXError;

/**
 * Receives progress and the outcome of a transfer. Every callback except progress names the item
 * concerned.
 */
public interface VaultTransferListener {

	/**
	 * Notification method to indicate progress of the transfer.
	 * 
	 * @param percentage Percentage complete information.
	 */
	public abstract void vaultTransferProgress(int type, double percentage);

	/**
	 * Notification method for transfer completed event.
	 * 
	 * @param resultingHash The hash associated to the transferred item.
	 */
	public abstract void vaultTransferCompleted(VaultItem item, long bytes, String resultingHash);

	/**
	 * Notification method for transfer cancelled.
	 */
	public abstract void vaultTransferCancelled(VaultItem item);

	/**
	 * Notification method for transfer error.
	 * 
	 * @param err Error associated with the event.
	 */
	void vaultTransferFailed(VaultItem item, IXError err);

}
