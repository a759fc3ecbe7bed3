/*
 * Turns text into a 32-character hex digest, two digits per digest byte, high digit first.
 */
package com.lorrotor.androidplugin.network;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/** lower-case hex MD5 of the text's UTF-8 bytes */
	public static String compute(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes(Charset.forName("utf-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask undoes sign extension, so the byte 0xAB gives 'a' and then 'b'.
				sb.append(Character.forDigit((b & 0xF0) >> 4, 16));
				sb.append(Character.forDigit(b & 0x0F, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must offer MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
