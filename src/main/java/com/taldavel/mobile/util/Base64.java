package com.taldavel.mobile.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 helpers backed by java.util.Base64. Text is converted with UTF-8, the charset the server
 * and the .NET side use for PINs and other encoded strings.
 */
public class Base64 {

	/**
	 * Encodes the bytes as one line of standard Base64 with padding.
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decodes Base64 text. Line breaks and other whitespace, as found in XML element text, are
	 * skipped. Text that is not valid Base64 is reported as an IOException.
	 */
	public static byte[] decode(String source) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(source);
		} catch (IllegalArgumentException ex) {
			throw new IOException("Base64:" + ex.getMessage(), ex);
		}
	}

	/**
	 * Encodes the UTF-8 bytes of the text. A null text gives null.
	 */
	public static String encodeString(String source) {
		if (source == null) {
			return null;
		}
		return encodeBytes(source.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decodes Base64 text into a UTF-8 string. A null text gives null. Invalid Base64 throws
	 * IllegalArgumentException.
	 */
	public static String decodeToString(String source) {
		if (source == null) {
			return null;
		}
		return new String(java.util.Base64.getMimeDecoder().decode(source), StandardCharsets.UTF_8);
	}
}
