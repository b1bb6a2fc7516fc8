/*
 * Fixed named colours whose ARGB values CalriNorColor.fromKnownColor wraps and parseColor matches
 * by name.
 */
package calrinor;

/**
 * Named colours, with their ARGB values.
 */
public enum CalriNorKnownColor {
	/**
	 * White with zero alpha.
	 */
	Transparent(0x00FFFFFF),
	Black(0xFF000000),
	Red(0xFFFF0000);

	private final int argb;

	CalriNorKnownColor(int argb) {
		this.argb = argb;
	}

	int toArgb() {
		return argb;
	}
}
