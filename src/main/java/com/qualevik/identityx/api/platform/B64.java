package com.qualevik.identityx.api.platform;

import java.io.IOException;

/**
 * Base64 with the standard alphabet and no line breaks. Null in gives null out, because callers
 * pass null when an element is absent.
 *
 * @hide
 */
public class B64 {

	public static byte[] encodeBytesToBytes(byte[] source) {
		if (source == null) {
			return null;
		}
		return java.util.Base64.getEncoder().encode(source);
	}

	public static String encodeBytes(byte[] source) {
		if (source == null) {
			return null;
		}
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * White space (e.g. a wrapped line) is skipped; any other character outside the alphabet
	 * throws IOException.
	 */
	public static byte[] decode(String s) throws IOException {
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c)) {
				b.append(c);
			}
		}
		try {
			return java.util.Base64.getDecoder().decode(b.toString());
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad Base64 input: " + e.getMessage());
		}
	}
}
