package com.qualevik.identityx.api;

import java.util.Vector;

/**
 * A listener for identity transaction requests.
 */
public interface IXServiceListener {

	/**
	 * Invoked when the processing of a transaction is cancelled.
	 */
	void cancel();

	/**
	 * Invoked when the initialize operation has successfully completed.
	 * @param user The user account name.
	 * @param profileExists Whether the profile exists.
	 */
	void initializeComplete(String user, boolean profileExists);

	/**
	 * Invoked when the initialize operation has failed.
	 * @param error Details of the error.
	 */
	void initializeFailed(IXError error);

	/**
	 * Invoked when the key refresh operation has successfully completed.
	 */
	void keyRefreshComplete();

	/**
	 * Invoked when the key refresh operation has failed.
	 * @param error Details of the error.
	 */
	void keyRefreshFailed(IXError error);

	/**
	 * Supplies the ready status of operation progress.
	 * @param info Status message suitable for display to user.
	 */
	void progress(String info);

	/**
	 * Invoked when the outstanding transactions are received.
	 * @param transactions List of transactions.
	 */
	void transactionListReceived(Vector transactions);

	/**
	 * Invoked when a request for a transaction is received.
	 * @param request The transaction request.
	 */
	void transactionReceived(IXTransaction request);

}
