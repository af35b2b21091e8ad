package com.minelia.core.utils;

/**
 * String helpers shared by the maker's libraries; univault needs only isBlank.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * @return true for null, empty or whitespace-only text
	 */
	public static boolean isBlank(final String text) {
		return text == null || text.isBlank();
	}

}
