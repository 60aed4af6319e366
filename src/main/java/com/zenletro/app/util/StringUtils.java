/*
 * Offers blank checks that treat null and whitespace-only as blank, and random strings drawn from
 * letters and digits or digits only.
 */
package com.zenletro.app.util;

import java.util.Random;

public class StringUtils {
	private static final String DIGITS = "0123456789";
	private static final String LETTERS_AND_DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" + DIGITS;
	private static final Random RANDOM = new Random();

	public static boolean isBlank(String str) {
		// trim drops every character up to space, so tabs and newlines count as blank.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static String getRandomStr(int length) {
		return getRandom(LETTERS_AND_DIGITS, length);
	}

	public static String getRandomNumber(int length) {
		return getRandom(DIGITS, length);
	}

	/**
	 * Picks each character uniformly from chars with the shared Random; length 0 yields an empty
	 * string, and a negative length throws in the StringBuilder constructor.
	 */
	private static String getRandom(String chars, int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		return sb.toString();
	}
}
