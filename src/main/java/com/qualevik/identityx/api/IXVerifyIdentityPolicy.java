package com.qualevik.identityx.api;

/**
 * A policy definition used to verify the identity of the user.
 */
public class IXVerifyIdentityPolicy extends IXPolicy {

	public IXVerifyIdentityPolicy(String policyIdentifier) {
        // Tag the policy as verify identity with a placeholder user ID
        this.dictionary.put("IsVerifyIdentity", "true");
        // getCustomerIdentifier prefers this key, so "NA" is what it returns.
        this.dictionary.put("ServiceProviderUserIID", "NA");
        this.dictionary.put("PolicyIdentifier", policyIdentifier);
	}

}
