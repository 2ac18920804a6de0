package com.so.network;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums for the request packets.
 */
public class Coder {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * The MD5 digest of data as 32 lowercase hex chars, returned as their ASCII bytes, so
	 * new String(encryptMD5("abc".getBytes())) is "900150983cd24fb0d6963f7d28e17f72".
	 */
	public static byte[] encryptMD5(byte[] data) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(data);
		byte[] hex = new byte[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			hex[i * 2] = (byte) HEX[(digest[i] >> 4) & 0x0f];
			hex[i * 2 + 1] = (byte) HEX[digest[i] & 0x0f];
		}
		return hex;
	}
}
