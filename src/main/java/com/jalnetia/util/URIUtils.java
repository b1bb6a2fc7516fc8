/*
 * Static helper that turns a parameter map into a query string, encoding each name and value with
 * URLEncoder; the pairs come in the map's iteration order.
 */
package com.jalnetia.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class URIUtils {

    private URIUtils() {
    }

    /**
     * Builds "?name=value&name=value" with names and values form-encoded in UTF-8, ready to append
     * to a path. Entries whose value is null are left out; with none left the result is "".
     */
    public static String buildQueryString(Map<String, String> parameters) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (parameter.getValue() == null) {
                continue;
            }
            // The first kept pair opens with '?' and every later one with '&', and a skipped null
            // does not use up the '?'. For example, {a=1, b=null, c=x y} iterated in that order
            // gives "?a=1&c=x+y".
            query.append(query.length() == 0 ? '?' : '&');
            query.append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
        }
        return query.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
