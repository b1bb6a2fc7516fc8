/*
 * Parses version strings of three dot-separated numbers into integer major, minor and build parts
 * and compares them part by part. compare checks major, then minor, then build, and returns the
 * first difference seen from the first argument's side. isSameOrNewerThan collapses that result
 * into a boolean.
 */
package com.jalnetia.resmd.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionNumber {
    /**
     * find() searches anywhere in the string, so "v1.2.3-beta" parses as 1.2.3 and any text around
     * the first match is ignored, while "1.2" does not match.
     */
    private static Pattern regex = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    private int major;
    private int minor;
    private int build;

    public enum CompareResult {
        EQUAL_TO,
        MAJOR_GREATER_THAN,
        MAJOR_LESS_THAN,
        MINOR_GREATER_THAN,
        MINOR_LESS_THAN,
        BUILD_GREATER_THAN,
        BUILD_LESS_THAN
    }

    /**
     * The first differing part decides, so 2.0.0 against 1.9.9 is MAJOR_GREATER_THAN even though
     * its minor and build are smaller.
     */
    public static CompareResult compare(VersionNumber one, VersionNumber two) {
        if(one.major > two.major)
            return CompareResult.MAJOR_GREATER_THAN;
        else if(one.major < two.major)
            return CompareResult.MAJOR_LESS_THAN;
        else if(one.minor > two.minor)
            return CompareResult.MINOR_GREATER_THAN;
        else if(one.minor < two.minor)
            return CompareResult.MINOR_LESS_THAN;
        else if(one.build > two.build)
            return CompareResult.BUILD_GREATER_THAN;
        else if(one.build < two.build)
            return CompareResult.BUILD_LESS_THAN;
        else
            return CompareResult.EQUAL_TO;
    }

    public static boolean isValidVersionNumber(String versionString) {
        return versionString == null ? false : regex.matcher(versionString).find();
    }

    /**
     * Integer.parseInt throws NumberFormatException, a subclass of IllegalArgumentException, for a
     * digit run too large for an int.
     */
    public VersionNumber(String versionString) throws IllegalArgumentException {
        if(versionString == null) {
            throw new IllegalArgumentException("Version string cannot be null.");
        }

        Matcher matcher = regex.matcher(versionString);
        if (matcher.find()) {
            major = Integer.parseInt(matcher.group(1).toString());
            minor = Integer.parseInt(matcher.group(2).toString());
            build = Integer.parseInt(matcher.group(3).toString());
        } else {
            throw new IllegalArgumentException("Version string cannot be parsed.");
        }
    }

    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public int getBuild() { return build; }

    public CompareResult compareTo(VersionNumber other) {
        return compare(this, other);
    }

    /**
     * True for an equal result or any GREATER_THAN result, e.g. 2.3.1 against 2.3.0 is true and
     * 2.2.9 is false.
     */
    public boolean isSameOrNewerThan(VersionNumber threshold) {
        boolean result;

        switch(compareTo(threshold)) {
            case MAJOR_GREATER_THAN:
            case MINOR_GREATER_THAN:
            case BUILD_GREATER_THAN:
            case EQUAL_TO:
                result = true;
                break;
            case MAJOR_LESS_THAN:
            case BUILD_LESS_THAN:
            case MINOR_LESS_THAN:
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public String toString() {
        // Text outside the matched digits is dropped and leading zeros vanish, so "v1.02.3"
        // becomes "1.2.3".
        return major + "." + minor + "." + build;
    }
}
