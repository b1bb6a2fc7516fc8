/*
 * Immutable event data for a change at a watched path.
 */
package calrinor.xml;

import calrinor.event.EventArgs;

/**
 * A change seen by a path handler: the matched path, its value now (null if absent) and the kind
 * of change.
 */
public class ValueChangedEventArgs implements EventArgs {
	/**
	 * The concrete path that matched.
	 */
	private final String path;
	/**
	 * Null when the node is absent, for example after a removal.
	 */
	private final String newValue;
	private final XmlChangeType xmlChangeType;

	public ValueChangedEventArgs(String path, String newValue, XmlChangeType xmlChangeType) {
		this.path = path;
		this.newValue = newValue;
		this.xmlChangeType = xmlChangeType;
	}

	public String getPath() {
		return path;
	}

	public String getNewValue() {
		return newValue;
	}

	/**
	 * Says what kind of change happened.
	 */
	public XmlChangeType getXmlChangeType() {
		return xmlChangeType;
	}
}
