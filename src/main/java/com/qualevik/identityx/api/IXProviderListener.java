package com.qualevik.identityx.api;

import java.util.Vector;

/**
 * A listener for responding to accessiblity of resources for a provider.
 * @see IXService#getProviders()
 */
public interface IXProviderListener {

	/**
	 * Invoked when the provider resources are received.
	 * @param providers List of providers.
	 */
	void providerListReceived(Vector providers);

	/**
	 * Invoked when a resource request for a provider failed.
	 */
	void providerRequestFailed(IXError error);

}
