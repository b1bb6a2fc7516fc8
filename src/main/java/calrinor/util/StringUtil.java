/*
 * Static string helpers that treat null as a normal input.
 */
package calrinor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {
	/**
	 * Static use only.
	 */
	private StringUtil() {
	}

	/**
	 * True for null or "", not for whitespace.
	 */
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Case-sensitive equality; two nulls are equal.
	 */
	public static boolean equal(String a, String b) {
		// Null-safe: a null a equals only a null b.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Reads "true"/"false" in any case, or "1"/"0", around whitespace; anything else gives null.
	 */
	public static Boolean parseBoolean(String value) {
		if (value == null) {
			return null;
		}
		String s = value.trim();
		// " TRUE " and "1" give TRUE; "yes" or "" give null, so callers can tell unreadable text
		// from false.
		if (s.equalsIgnoreCase("true") || s.equals("1")) {
			return Boolean.TRUE;
		}
		if (s.equalsIgnoreCase("false") || s.equals("0")) {
			return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * Removes trailing whitespace only.
	 */
	public static String trimEnd(String value) {
		if (value == null) {
			return null;
		}
		int end = value.length();
		// Character.isWhitespace decides what is removed, so "ab \t" gives "ab".
		while (end > 0 && Character.isWhitespace(value.charAt(end - 1))) {
			end--;
		}
		return value.substring(0, end);
	}

	/**
	 * The URL-decoded query parameters of a URL; empty when it has none.
	 */
	public static Map<String, String> parseUrlQueryParameters(String url) {
		// LinkedHashMap keeps the parameters in the order they appear.
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (url == null || url.indexOf('?') < 0) {
			return result;
		}
		String query = url.substring(url.indexOf('?') + 1);
		// Any fragment after '#' is not part of the query.
		if (query.indexOf('#') >= 0) {
			query = query.substring(0, query.indexOf('#'));
		}
		// Empty pieces from "&&" or a trailing '&' are skipped.
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			// A key without '=' maps to "", and a repeated key keeps its last value:
			// "?a=1&b&c=%41&a=2" gives {a=2, b="", c="A"}.
			result.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return result;
	}

	static String decode(String value) {
		try {
			// URLDecoder turns '+' into a space and %XX into bytes read as UTF-8.
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Every Java platform must support UTF-8, so this is not reached.
			throw new IllegalStateException(ex);
		}
	}
}
