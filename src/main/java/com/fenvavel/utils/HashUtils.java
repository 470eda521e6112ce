package com.fenvavel.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA digests, and bytes written as lower-case hex.
 */
public class HashUtils {

	public static String convertToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// "& 0xff" keeps negative bytes from sign-extending: -1 gives "ff", and 10 is padded
			// to "0a".
			sb.append(String.format("%02x", b & 0xff));
		}

		return sb.toString();
	}

	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");

		// Encoding in UTF-8 makes the digest the same on every platform; the result is 40 hex
		// characters.
		return convertToHex(md.digest(text.getBytes("UTF-8")));
	}

	/**
	 * The 32-byte digest, for example as an AES-256 key.
	 */
	public static byte[] SHA256(byte[] data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");

		return md.digest(data);
	}
}
