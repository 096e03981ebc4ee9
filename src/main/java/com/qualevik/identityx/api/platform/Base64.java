package com.qualevik.identityx.api.platform;

import java.io.IOException;

/**
 * A static class for handling Base64 Encoding
 */
public class Base64 {
	/**
	 * Creates a byte array of base64 encoded data from raw data
	 * @param data The raw data
	 * @return base64 encoded data
	 */
	public static byte[] encode(byte[] data) {
		return B64.encodeBytesToBytes(data);
	}

	/**
	 * Creates a base64 encoded string from raw data
	 * @param data The raw data
	 * @return base64 encoded string
	 */
	public static String encodeAsString(byte[] data) {
		return B64.encodeBytes(data);
	}
	
	/**
	 * Turns base64 encoded data String into raw data
	 * @param s The base64 encoded string
	 * @return raw data, or null if it could not be decoded
	 */
	public static byte[] decode(String s) {
		byte [] b = null;
		try {
			b = B64.decode(s);
		} catch (IOException e) {
		}
		return b;
	}
}
