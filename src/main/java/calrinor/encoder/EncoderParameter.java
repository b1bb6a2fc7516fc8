/*
 * Immutable name and value pair for an encoder.
 */
package calrinor.encoder;

/**
 * A named encoder setting.
 */
public class EncoderParameter {
	private final String name;
	private final String value;

	/**
	 * Both are kept as plain strings.
	 */
	public EncoderParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
