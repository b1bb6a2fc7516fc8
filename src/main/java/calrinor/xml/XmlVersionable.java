/*
 * Interface for XML nodes that track a version.
 */
package calrinor.xml;

import org.jdom.Element;

/**
 * A node that carries the version of its last change.
 */
interface XmlVersionable {
	/**
	 * The version of the node's last change.
	 */
	long getVersion();

	void setVersion(long value);

	Element getParentElement();
}
