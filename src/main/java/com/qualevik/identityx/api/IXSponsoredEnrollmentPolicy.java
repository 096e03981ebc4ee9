package com.qualevik.identityx.api;

/**
 * A policy definition used to enroll a new user into your service provider through a sponsor.
 */
public class IXSponsoredEnrollmentPolicy extends IXPolicy {

	/**
	 * Writes into the passed dictionary itself, replacing any existing IsSponsoredEnrollment or
	 * SponsorCode values there.
	 */
	public IXSponsoredEnrollmentPolicy(IXDictionary policy, String code) {
        super(policy);

        // Tag the policy as a sponsored enrollment
        policy.put("IsSponsoredEnrollment", "true");

        // Associate the policy with the given sponsor code
        policy.put("SponsorCode", code);
	}

}
