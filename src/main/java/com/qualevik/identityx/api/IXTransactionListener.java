package com.qualevik.identityx.api;

/**
 * A listener for responding to transaction requests.
 */
public interface IXTransactionListener {

	/**
	 * Invoked when a transaction request fails.
	 * @param request The transaction.
	 * @param error Details of the error.
	 */
	void transactionFailed(IXTransaction request, IXError error);

	/**
	 * Invoked when a transaction is submitted.
	 * @param request The transaction.
	 */
	void transactionSubmitted(IXTransaction request);

	/**
	 * Invoked when a transaction request succeeds.
	 * @param request The transaction.
	 * @param result Result information.
	 */
	void transactionSucceeded(IXTransaction request, IXResponse result);

}
