/*
 * Mutable record of a path split into parent and last component.
 */
package calrinor.xml;

import org.jdom.Element;

/**
 * A path split into its resolved parent and its last component.
 */
class ParentChild {
	String parentPath;
	String childName;
	Element parent;
	/**
	 * Ordinal of the child.
	 */
	int ordinal;
}
