/*
 * Turns a Content-Parameters header into a map by reusing URL query parsing.
 */
package calrinor.net;

import java.util.HashMap;
import java.util.Map;

import calrinor.util.StringUtil;

/**
 * Parameters of a multipart part, read from its Content-Parameters header: "name=value" pairs
 * joined by '&' or ';', URL-encoded.
 */
public class ParameterMap {

	/**
	 * An empty map for null or empty text; a pair without '=' maps to "".
	 */
	public static Map<String, String> parse(String text) {
		// This empty map is a HashMap, unlike the ordered map returned below.
		if (StringUtil.isNullOrEmpty(text)) {
			return new HashMap<String, String>();
		}
		// Turning ';' into '&' and adding '?' makes the whole text the query, so "a=1;b=x%20y"
		// gives {a=1, b=x y}.
		return StringUtil.parseUrlQueryParameters("?" + text.replace(';', '&'));
	}
}
