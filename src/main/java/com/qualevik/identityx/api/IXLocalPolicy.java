/*
 * Builds a policy marked local, storing a fixed "NA" provider user ID and the given policy
 * identifier in the inherited dictionary.
 */
package com.qualevik.identityx.api;

public class IXLocalPolicy extends IXPolicy {

    public IXLocalPolicy(String policyIdentifier) {
        super();
        dictionary.put("IsLocal", "true");
        dictionary.put("ServiceProviderUserIID", "NA");
        dictionary.put("PolicyIdentifier", policyIdentifier);
    }
}
