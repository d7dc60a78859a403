package com.oblezo.miniphone;

import java.security.SecureRandom;

/**
 * Small helpers of the library.
 */
public class MiniphoneUtils {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** A new random From/To tag. */
	public static String generateTag() {
		// 64 random bits in hex without leading zeros, so 1 to 16 characters.
		return Long.toHexString(RANDOM.nextLong());
	}
}
