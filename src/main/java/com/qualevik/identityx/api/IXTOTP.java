package com.qualevik.identityx.api;

import com.qualevik.identityx.api.platform.TOTP;

/**
 * Defines a time-based OTP.
 */
public class IXTOTP {
	private byte[] secret;
	private String pin;
	private TOTP totp;

	IXTOTP(String pin, byte[] secret) {
		this.totp = new TOTP();
		this.pin = pin;
		this.secret = secret;
	}

	/**
	 * Generates the time-based OTP.
	 * @return The OTP.
	 */
	public String getOTP() {
		// Generates a new code on every call rather than caching one.
		this.totp.generate(this.pin, this.secret);
		return this.totp.getOTP();
	}

	/**
	 * The time to live.
	 * @return The time to live of the OTP.
	 */
	public int getTTL() {
		return this.totp.getTTL();
	}

}
