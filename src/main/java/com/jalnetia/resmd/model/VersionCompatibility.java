/*
 * Decides how a client and a server can work together by parsing the server's protocol string into
 * a VersionNumber and comparing it against fixed thresholds; when the protocol is null or empty,
 * the server's legacy software version is used instead. checkClientServerCompatibility turns that
 * comparison into a CompatibilityResult, while each doesServerSupport... predicate gates one
 * feature on a minimum protocol. An instance also records the last connected server's version in
 * private SharedPreferences. checkIfServerVersionChanged must run before
 * setLastConnectedServerVersion to see the previous value. Null or unparseable version strings
 * surface as IllegalArgumentException from VersionNumber.
 */
package com.jalnetia.resmd.model;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionCompatibility {
    /**
     * Compared with a server protocol in checkProtocolCompatibility and used as the threshold in
     * doesServerSupportLicensedFeatures; servers below MINIMUM_PROTOCOL are rejected outright.
     */
    public static String CLIENT_PROTOCOL = "4.1.0";
    public static String MINIMUM_PROTOCOL = "2.3.0";



    /**
     * Name of the private preferences file, and the key under which the last server version is
     * stored as "major.minor.build" text.
     */
    private static String PREFERENCES = "Versioning";
    private static String LAST_CONNECTED_SERVER_VERSION = "LastConnectedServerVersion";

    private final VersionNumber minimumProtocol;
    private final VersionNumber clientProtocol;
    /**
     * Compared only with servers that report no protocol.
     */
    private final VersionNumber clientLegacyVersion;

    /**
     * Both static protocol strings are parsed here, so later changes to CLIENT_PROTOCOL or
     * MINIMUM_PROTOCOL do not affect an existing instance.
     */
    public VersionCompatibility(VersionNumber clientLegacyVersion) {
        minimumProtocol = new VersionNumber(VersionCompatibility.MINIMUM_PROTOCOL);
        clientProtocol = new VersionNumber(VersionCompatibility.CLIENT_PROTOCOL);

        // The assert only runs when Java assertions are enabled, so callers must pass a non-null
        // version.
        assert(clientLegacyVersion != null);
        this.clientLegacyVersion = clientLegacyVersion;
    }

    /**
     * The protocol wins whenever it is non-null and non-empty; otherwise the legacy version is
     * parsed, and a null or unparseable string makes the VersionNumber constructor throw
     * IllegalArgumentException.
     */
    private VersionNumber getServerProtocolOrLegacyVersion(Server server) {

        VersionNumber serverVersion;

        String serverProtocolString = server.getProtocol();
        if(serverProtocolString != null && serverProtocolString.length() > 0)
            serverVersion = new VersionNumber(serverProtocolString);
        else {
            String serverVersionString = server.getLegacySoftwareVersion();
            serverVersion = new VersionNumber(serverVersionString);
        }

        return serverVersion;
    }

    /**
     * Returns true when no valid version was stored yet, or when the major, minor or build part
     * differs from the current server's; e.g. a stored "4.0.2" against a server at 4.0.3 gives
     * true. It reads what setLastConnectedServerVersion stored, so calling that first would hide
     * the change.
     */
    public boolean checkIfServerVersionChanged(Context context, Server server) throws IllegalArgumentException {

        boolean changed = false;

        VersionNumber currentVersion = getServerProtocolOrLegacyVersion(server);
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);

        String lastVersionStr = "";
        // A stored value of another type throws ClassCastException, which is ignored; no valid
        // version is then found, so the method reports a change.
        try {
            lastVersionStr = pref.getString(LAST_CONNECTED_SERVER_VERSION, "");
        } catch (ClassCastException ex) {}

        // isValidVersionNumber uses the same pattern as the constructor, so the parse below cannot
        // fail on format.
        if(VersionNumber.isValidVersionNumber(lastVersionStr)) {
            VersionNumber lastVersion = new VersionNumber(lastVersionStr);
            if(lastVersion.getMajor() != currentVersion.getMajor() || lastVersion.getMinor() != currentVersion.getMinor() || lastVersion.getBuild() != currentVersion.getBuild()) {
                changed = true;
            }
        }
        else {
            changed = true;
        }

        return changed;
    }

    /**
     * Servers that report a protocol are judged by the protocol rules, others by the legacy
     * version rules; both compare from the client's side.
     */
    public CompatibilityResult checkClientServerCompatibility(Server server) throws IllegalArgumentException {
    	 String serverProtocol = server.getProtocol();
    	 CompatibilityResult result;
    	 if(serverProtocol != null && serverProtocol.length() > 0)
    		 result = checkProtocolCompatibility(serverProtocol);
    	 else
    		 result = checkLegacyVersionCompatibility(server.getLegacySoftwareVersion());
    	 return result;
    }

    private CompatibilityResult checkProtocolCompatibility(String serverProtocolString) {
        VersionNumber serverProtocol = new VersionNumber(serverProtocolString);
        CompatibilityResult result;

        // Anything below MINIMUM_PROTOCOL is rejected before the client comparison, e.g. server
        // 2.2.9 is INCOMPATIBLE.
        if(!serverProtocol.isSameOrNewerThan(minimumProtocol))
            result = CompatibilityResult.INCOMPATIBLE;
        else {
            // The result is phrased as client versus server, so a GREATER_THAN result means the
            // server is older.
            VersionNumber.CompareResult compareResult = clientProtocol.compareTo(serverProtocol);

            // With client 4.1.0, server 4.1.7 differs only in build and is COMPATIBLE_EQUAL.
            // Server 4.0.0 (MINOR_GREATER_THAN) and 3.5.0 (MAJOR_GREATER_THAN) are both
            // COMPATIBLE_OLDER_SERVER. Server 4.2.0 is COMPATIBLE_NEWER_SERVER, and 5.0.0 is
            // INCOMPATIBLE.
            switch(compareResult) {
                case EQUAL_TO:
                case BUILD_GREATER_THAN:
                case BUILD_LESS_THAN:
                    result = CompatibilityResult.COMPATIBLE_EQUAL;
                    break;
                case MAJOR_GREATER_THAN:
                case MINOR_GREATER_THAN:
                    result = CompatibilityResult.COMPATIBLE_OLDER_SERVER;
                    break;
                case MINOR_LESS_THAN:
                    result = CompatibilityResult.COMPATIBLE_NEWER_SERVER;
                    break;
                case MAJOR_LESS_THAN:
                default:
                    result = CompatibilityResult.INCOMPATIBLE;
                    break;
            }
        }

        return result;
    }

    private CompatibilityResult checkLegacyVersionCompatibility(String serverLegacyVersionString) {
        VersionNumber serverLegacyVersion = new VersionNumber(serverLegacyVersionString);
        CompatibilityResult result;

        // Unlike the protocol path, there is no minimum threshold, and a major difference in
        // either direction is INCOMPATIBLE; only minor differences produce the older or newer
        // server results.
        VersionNumber.CompareResult compareResult = clientLegacyVersion.compareTo(serverLegacyVersion);

        switch(compareResult) {
            case EQUAL_TO:
            case BUILD_GREATER_THAN:
            case BUILD_LESS_THAN:
                result = CompatibilityResult.COMPATIBLE_EQUAL;
                break;
            case MINOR_GREATER_THAN:
                result = CompatibilityResult.COMPATIBLE_OLDER_SERVER;
                break;
            case MINOR_LESS_THAN:
                result = CompatibilityResult.COMPATIBLE_NEWER_SERVER;
                break;
            case MAJOR_GREATER_THAN:
            case MAJOR_LESS_THAN:
            default:
                result = CompatibilityResult.INCOMPATIBLE;
                break;

        }

        return result;
    }

    /**
     * Stores the normalized "major.minor.build" text of the protocol, or of the legacy version,
     * for checkIfServerVersionChanged to compare with next time; commit writes synchronously
     * before returning.
     */
    public void setLastConnectedServerVersion(Context context, Server server) {
        VersionNumber serverVersion = getServerProtocolOrLegacyVersion(server);

        SharedPreferences pref = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(LAST_CONNECTED_SERVER_VERSION, serverVersion.toString());
        editor.commit();
    }

    /**
     * Requires a non-empty protocol, whereas doesServerSupportCine and doesServerSupportMultiPacs
     * accept any non-null protocol, including an empty one.
     */
    public static boolean doesServerSupportNewQualityTags(Server server) {
        String serverProtocol = server.getProtocol();
        return (serverProtocol != null && serverProtocol.length() > 0);
    }

    public static boolean doesServerSupportCine(Server server) {
    	return (server.getProtocol() != null);
    }
    
    /**
     * Needs a server at or above CLIENT_PROTOCOL; there is no null check, so a null or unparseable
     * protocol makes the constructor throw IllegalArgumentException.
     */
    public static boolean doesServerSupportLicensedFeatures(Server server) {
    	String serverProtocol = server.getProtocol();
    	VersionNumber serverVersion = new VersionNumber(serverProtocol);
    	VersionNumber clientVersion = new VersionNumber(CLIENT_PROTOCOL);
    
    	return serverVersion.isSameOrNewerThan(clientVersion);
    }
    
    /**
     * The threshold 2.1.0 lies below MINIMUM_PROTOCOL; a null protocol throws here as in
     * doesServerSupportLicensedFeatures.
     */
    public static boolean doesServerSupportCollaboration(Server server) {
    	String serverProtocol = server.getProtocol();
    	VersionNumber serverVersion = new VersionNumber(serverProtocol);
    	VersionNumber clientVersion = new VersionNumber("2.1.0");
    
    	return serverVersion.isSameOrNewerThan(clientVersion);
    }
    
    public static boolean doesServerSupportMultiPacs(Server server) {
    	return (server.getProtocol() != null);
    }

    /**
     * The following predicates share one shape: false when the protocol is null, otherwise true
     * when it is at or above a fixed threshold, e.g. server 2.1.9 against 2.2.0 gives false. An
     * empty protocol passes the null check and makes VersionNumber throw IllegalArgumentException.
     */
    public static boolean doesServerSupportGsps(Server server) {
        boolean supported;

        if(server.getProtocol() == null) {
            supported = false;
        }
        else {
            VersionNumber gspsProtocol = new VersionNumber("2.2.0");
            VersionNumber currentProtocol = new VersionNumber(server.getProtocol());

            supported = currentProtocol.isSameOrNewerThan(gspsProtocol);
        }

        return supported;
    }

    public static boolean doesServerSupportAmbientLightTest(Server server) {
        boolean supported;

        if(server.getProtocol() == null) {
            supported = false;
        }
        else {
            VersionNumber requiredProtocol = new VersionNumber("2.3.0");
            VersionNumber currentProtocol = new VersionNumber(server.getProtocol());

            supported = currentProtocol.isSameOrNewerThan(requiredProtocol);
        }

        return supported;
    }

    public boolean doesServerSupportRegulatoryQueries(Server server) {
        boolean supported;

        if(server.getProtocol() == null) {
            supported = false;
        }
        else {
            VersionNumber regulatoryProtocol = new VersionNumber("2.2.0");
            VersionNumber currentProtocol = new VersionNumber(server.getProtocol());

            supported = currentProtocol.isSameOrNewerThan(regulatoryProtocol);
        }

        return supported;
    }

    public static boolean doesServerSupportImplicitWildcardSearches(Server server) {
        boolean supported;

        if(server.getProtocol() == null) {
            supported = false;
        }
        else {
            VersionNumber requiredProtocol = new VersionNumber("2.2.0");
            VersionNumber currentProtocol = new VersionNumber(server.getProtocol());

            supported = currentProtocol.isSameOrNewerThan(requiredProtocol);
        }

        return supported;
    }

    public static boolean doesServerSupportSimplifiedCollaborationUrl(Server server) {
        boolean supported;

        if(server.getProtocol() == null) {
            supported = false;
        }
        else {
            VersionNumber requiredProtocol = new VersionNumber("3.0.0");
            VersionNumber currentProtocol = new VersionNumber(server.getProtocol());

            supported = currentProtocol.isSameOrNewerThan(requiredProtocol);
        }

        return supported;
    }

    /**
     * The inverse of the threshold pattern: true only for a reported protocol below 2.3.0. For
     * example, 2.2.5 gives true and 2.3.0 gives false, while a null protocol gives false.
     */
    public static boolean doesServerUsePW_3_0(Server server) {
        boolean supported = false;

        if(server.getProtocol() != null) {
            VersionNumber requiredProtocol = new VersionNumber("2.3.0");
            VersionNumber currentProtocol = new VersionNumber(server.getProtocol());

            if(!currentProtocol.isSameOrNewerThan(requiredProtocol)) {
                supported = true;
            }
        }

        return supported;
    }

    /**
     * True when the server reports no protocol at all, or one below 2.3.0.
     */
    public static boolean doesServerUseLegacyGuidFormat(Server server) {
        return (server.getProtocol() == null) || doesServerUsePW_3_0(server);
    }


    public static boolean doesServerSupportHTMLDocs(Server server) {
        boolean supported;

        if(server.getProtocol() == null) {
            supported = false;
        }
        else {
            VersionNumber requiredProtocol = new VersionNumber("2.4.0");
            VersionNumber currentProtocol = new VersionNumber(server.getProtocol());

            supported = currentProtocol.isSameOrNewerThan(requiredProtocol);
        }

        return supported;
    }


    public static boolean doesServerSupportNonDicomQueries(Server server) {
        boolean supported;

        if(server.getProtocol() == null) {
            supported = false;
        }
        else {
            VersionNumber requiredProtocol = new VersionNumber("2.4.0");
            VersionNumber currentProtocol = new VersionNumber(server.getProtocol());

            supported = currentProtocol.isSameOrNewerThan(requiredProtocol);
        }

        return supported;
    }

    public static boolean doesServerSupportImageStacks(Server server) {
        boolean supported;

        if(server.getProtocol() == null) {
            supported = false;
        }
        else {
            VersionNumber requiredProtocol = new VersionNumber("3.0.0");
            VersionNumber currentProtocol = new VersionNumber(server.getProtocol());

            supported = currentProtocol.isSameOrNewerThan(requiredProtocol);
        }

        return supported;
    }


    public static boolean doesServerSupportHTMLRegulatory(Server server) {
        boolean supported;

        if(server.getProtocol() == null) {
            supported = false;
        }
        else {
            VersionNumber requiredProtocol = new VersionNumber("3.1.0");
            VersionNumber currentProtocol = new VersionNumber(server.getProtocol());

            supported = currentProtocol.isSameOrNewerThan(requiredProtocol);
        }

        return supported;
    }


    public static boolean doesServerSupportDeltaImageTranslation(Server server) {
        boolean supported;

        if(server.getProtocol() == null) {
            supported = false;
        }
        else {
            VersionNumber requiredProtocol = new VersionNumber("3.1.0");
            VersionNumber currentProtocol = new VersionNumber(server.getProtocol());

            supported = currentProtocol.isSameOrNewerThan(requiredProtocol);
        }

        return supported;
    }

    /**
     * True only for exactly 3.0.0, since EQUAL_TO requires the build to match too; 3.0.1 gives
     * BUILD_GREATER_THAN and so false, while 3.1.0 and above fall to
     * doesServerSupportDeltaImageTranslation.
     */
    public static boolean isServerSupportForDeltaImageTranslationUndefined(Server server) {
        boolean undefined = false;

        if(server.getProtocol() != null) {
            VersionNumber undefinedProtocol = new VersionNumber("3.0.0");
            VersionNumber currentProtocol = new VersionNumber(server.getProtocol());

            if(currentProtocol.compareTo(undefinedProtocol) == VersionNumber.CompareResult.EQUAL_TO) {
                undefined = true;
            }
        }

        return undefined;
    }


    /**
     * Outcome of checkClientServerCompatibility, named from the server's side relative to the
     * client.
     */
    public enum CompatibilityResult {
        COMPATIBLE_EQUAL,
        COMPATIBLE_NEWER_SERVER,
        COMPATIBLE_OLDER_SERVER,
        INCOMPATIBLE
    }
}
