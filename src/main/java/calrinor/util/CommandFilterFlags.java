package calrinor.util;

/**
 * Enumeration of types used to filter commands.
 */
public enum CommandFilterFlags
{
    /**
     * No command filtering is to take place.
     */
    None(0),
    /**
     * Any redundant InputEvent commands are filtered out.
     */
    RedundantInputEvents(1),
    /**
     * Any redundant ResizeView commands are filtered out (ignored).
     */
    RedundantResizeEvents(2),
    /**
     * Any redundant extra pings are filtered out.
     */
    RedundantPings(4);

    // The bit value is accepted but not stored.
    CommandFilterFlags(int value) {}
}
