/*
 * Gives interval milliseconds from System.nanoTime, counted from class loading.
 */
package calrinor.util;

/**
 * Milliseconds from a clock that never goes back, for measuring intervals. Values start above zero.
 */
public final class MonotonicTimeUtil {
	/**
	 * Captured once, when the class is first loaded.
	 */
	private static final long base = System.nanoTime();

	private MonotonicTimeUtil() {
	}

	public static long currentTimeMillis() {
		// Whole milliseconds since base, plus 1, so the first call gives 1, never 0.
		return (System.nanoTime() - base) / 1000000L + 1;
	}
}
