package com.qualevik.identityx.api;

/**
 * A policy definition used to update the biometric profile of the user.
 */
public class IXUpdateProfilePolicy extends IXPolicy {

	/** Create an update policy using the data of a response.
	 * @param response A received response.
	 */
	public IXUpdateProfilePolicy(IXResponse response) {
        // Merges the response's entries first, so the two puts below override any same-named keys
        // from the response.
        this.dictionary.put(response.getAll());

        // Tag the policy as a profile update with a placeholder user ID
        this.dictionary.put("IsUpdateProfile", "true");
        // getCustomerIdentifier prefers this key, so "NA" hides any ServiceProviderUserIdentifier
        // value.
        this.dictionary.put("ServiceProviderUserIID", "NA");
	}

	/** Create an update policy using a policy identifier.
	 * @param policyIdentifier The identifier of the policy.
	 */
	public IXUpdateProfilePolicy(String policyIdentifier) {
        // Tag the policy as a profile update with a placeholder user ID
        this.dictionary.put("IsUpdateProfile", "true");
        this.dictionary.put("ServiceProviderUserIID", "NA");
        this.dictionary.put("PolicyIdentifier", policyIdentifier);
	}

}
