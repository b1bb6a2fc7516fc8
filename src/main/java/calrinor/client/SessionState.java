package calrinor.client;

/**
 * The state codes for the server client session.
 */
public enum SessionState {
    /**
     * The state is not known (or hasn't been set).
     */
    Unknown,

    /**
     * The connection to the CalriNor server has been severed.
     */
    Disconnected,

    /**
     * A new session is attempting to connect to the CalriNor server.
     */
    Connecting,

    /**
     * The application is interacting with the CalriNor server.
     */
    Active,

    /**
     * A temporary state allowing the application to cache any interaction
     * commands until the connection has been reestablished.
     */
    Stalled,

    /**
     * The CalriNor server failed to process the application.
     */
    Failed,

    /**
     * *OBSOLETE* -- Server no longer uses this <code>SessionState</code>.
     */
    @Deprecated
    Terminated,
    /**
     * fromString has no case for Unknown; it is the fallback for any value that does not match.
     */
    ;

    // *********************************************************************************
    // helpers
    // *********************************************************************************

    /**
     * Converts a string to a <code>SessionState</code> enumeration value.
     * @param value the value to convert
     * @return a <code>SessionState</code> enumeration value
     */
    public static SessionState fromString(String value) {
        // Matching ignores case, and any unrecognised string gives Unknown. A null value throws
        // NullPointerException.
        return
            value.equalsIgnoreCase(Disconnected.toString()) ? Disconnected :
            value.equalsIgnoreCase(Connecting.toString()) ? Connecting :
            value.equalsIgnoreCase(Active.toString()) ? Active :
            value.equalsIgnoreCase(Stalled.toString()) ? Stalled :
            value.equalsIgnoreCase(Failed.toString()) ? Failed :
            value.equalsIgnoreCase(Terminated.toString()) ? Terminated : Unknown;
    }
}
