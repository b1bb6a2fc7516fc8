/*
 * Static UUID helpers.
 */
package calrinor.util;

import java.util.UUID;

/**
 * UUID helpers.
 */
public final class UUIDUtil {
	/**
	 * The all-zero UUID.
	 */
	public static final UUID EmptyUUID = new UUID(0L, 0L);

	/**
	 * Static use only.
	 */
	private UUIDUtil() {
	}

	/**
	 * The UUID of a numeric id: the id in the low 64 bits, so 0 gives {@link #EmptyUUID}.
	 */
	public static UUID createUUID(long value) {
		// The high 64 bits are always zero, so createUUID(5) and new UUID(0, 5) are equal.
		return new UUID(0L, value);
	}
}
