package com.jalnetia.util;

import java.util.regex.Pattern;

public final class ParsingUtils {

    /**
     * Three or more dotted groups of digits, e.g. "4.1.0".
     */
    private static final Pattern VERSION_NUMBER = Pattern.compile("\\d+\\.\\d+\\.\\d+(\\.\\d+)*");

    private ParsingUtils() {
    }

    /**
     * True when the whole text, leading and trailing white space aside, is a version number.
     */
    public static boolean isValidVersionNumber(String version) {
        return version != null && VERSION_NUMBER.matcher(version.trim()).matches();
    }
}
