/*
 * Event data naming which property changed.
 */
package calrinor.client;

import calrinor.event.EventArgs;

/**
 * Names the property whose value changed.
 */
public class PropertyChangedEventArgs implements EventArgs {
	/**
	 * The property's name as the raiser passes it.
	 */
	private final String propertyName;

	public PropertyChangedEventArgs(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyName() {
		return propertyName;
	}
}
