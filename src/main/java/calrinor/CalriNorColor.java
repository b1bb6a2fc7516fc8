/*
 * Holds one packed ARGB int and converts it to and from text and known colours. Instances never
 * change, so equality and hashing rest on that int alone, and toString always writes eight hex
 * digits that parseColor reads back unchanged.
 */
package calrinor;

/**
 * An ARGB colour. {@link #toString()} gives "#AARRGGBB", which {@link #parseColor(String)} reads back.
 */
public final class CalriNorColor {
	/**
	 * Alpha sits in bits 24-31, then red, green and blue; the getters shift and mask these bits
	 * out.
	 */
	private final int argb;

	private CalriNorColor(int argb) {
		this.argb = argb;
	}

	public static CalriNorColor fromKnownColor(CalriNorKnownColor color) {
		return new CalriNorColor(color.toArgb());
	}

	/**
	 * Reads "#AARRGGBB", "#RRGGBB" (opaque) or a known colour name. Throws IllegalArgumentException
	 * on null or text it cannot read.
	 */
	public static CalriNorColor parseColor(String text) {
		if (text == null) {
			throw new IllegalArgumentException("text cannot be null");
		}
		String s = text.trim();
		// Only exactly 6 or 8 characters after '#' are read as hex; any other text falls through
		// to the name lookup. A non-hex digit throws NumberFormatException, which is an
		// IllegalArgumentException.
		if (s.startsWith("#") && (s.length() == 7 || s.length() == 9)) {
			// Parsed as a long so that eight digits with the top bit set, such as "80FF0000", fit;
			// the cast then keeps the low 32 bits.
			int value = (int) Long.parseLong(s.substring(1), 16);
			// "#FF0000" parses to 0x00FF0000, and forcing the alpha gives 0xFFFF0000, the same
			// value as Red.
			return new CalriNorColor(s.length() == 7 ? 0xFF000000 | value : value);
		}
		for (CalriNorKnownColor known : CalriNorKnownColor.values()) {
			if (known.name().equalsIgnoreCase(s)) {
				return fromKnownColor(known);
			}
		}
		throw new IllegalArgumentException("Not a color: " + text);
	}

	public int getAlpha() {
		return (argb >>> 24) & 0xFF;
	}

	public int getRed() {
		return (argb >>> 16) & 0xFF;
	}

	public int getGreen() {
		return (argb >>> 8) & 0xFF;
	}

	public int getBlue() {
		return argb & 0xFF;
	}

	public int toArgb() {
		return argb;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof CalriNorColor) && ((CalriNorColor) obj).argb == argb;
	}

	@Override
	public int hashCode() {
		return argb;
	}

	@Override
	public String toString() {
		// Black prints as "#FF000000".
		return String.format("#%08X", argb);
	}
}
