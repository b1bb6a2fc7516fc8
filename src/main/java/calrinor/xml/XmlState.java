package calrinor.xml;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.StringUtil;

/**
 * Wraps an XML tree that fires notification events upon all mutations and implements access by xpath
 * like paths.
 */
public class XmlState {

	private Document					xml;
	private final MultiCastEventHandler<EventHandler<XmlChangedEventArgs>, XmlChangedEventArgs>	changed;

	/**
	 * Creates an XmlState object.
	 */
	public XmlState() {
		// The state always starts with a versioned ApplicationState root, so getVersion and
		// difference() have a version to compare from the outset.
		xml = new Document(new VersionedElement("ApplicationState"));
		XmlUtility.updateVersion(xml.getRootElement());
		changed = new MultiCastEventHandler<EventHandler<XmlChangedEventArgs>, XmlChangedEventArgs>();
	}

	@Override
	public String toString() {
		return XmlUtility.format(xml.getRootElement());
	}

	/**
	 * Adds an object and method that will listen for XMLChanged event and receive a
	 * XmlChangedEventArgs object.
	 * 
	 * @param handler
	 *            Object and its corresponding method that will event XmlChanged.
	 */
	public void addXMLChangedEventHandler(EventHandler<XmlChangedEventArgs> handler) {
		changed.add(handler);
	}

	/**
	 * Removes and object and method that will no longer listen for XMLChanged event.
	 * 
	 * @param handler
	 *            Object and its corresponding method that will event XmlChanged.
	 */
	public void removeXMLChangedEventHandler(EventHandler<XmlChangedEventArgs> handler) {
		changed.remove(handler);
	}

	/**
	 * Gets the root element.
	 * 
	 * @return The root element.
	 */
	public Element getRoot() {
		return xml.getRootElement();
	}

	/**
	 * Gets the version of the document's root element.
	 * 
	 * @return The document's root element version.
	 */
	public long getVersion() {
		return XmlUtility.getVersion(xml.getRootElement());
	}

	/**
	 * Gets the value at the specified path.
	 * 
	 * @param path
	 *            The path where the value is located.
	 * @return The value at the specified path.
	 */
	public String getValue(String path) {
		return XmlUtility.getText(xml.getRootElement(), path);
	}

	/**
	 * Sets the value at the specified path.
	 * 
	 * @param path
	 *            The path where the value is located.
	 * @param value
	 *            An object to set.
	 */
	public void setValue(String path, Object value) {
		modify(path, XmlUtility.toString(value));
	}

	/**
	 * Gets the value at the specified path interpreted as the specified type.
	 * 
	 * @param <T>
	 *            A generic type.
	 * @param clazz
	 *            A generic class.
	 * @param path
	 *            The path where the value is located.
	 * @return The value at the specified path interpreted as the specified type.
	 */
	public <T> T getValueAs(Class<T> clazz, String path) {
		return XmlUtility.getTextAs(clazz, xml.getRootElement(), path);
	}

	/**
	 * Gets the value at the specified path interpreted as the specified type; if the value is not
	 * found or cannot be converted, return the provided default value.
	 * 
	 * @param <T>
	 *            A generic type.
	 * @param clazz
	 *            A generic class.
	 * @param path
	 *            The path where the value might be located
	 * @param defaultValue
	 *            A default value to return if data not found/cannot be converted.
	 * @return Either the value cast to provided class type or the provided default value.
	 */
	public <T> T getValueAs(Class<T> clazz, String path, T defaultValue) {
		return XmlUtility.getTextAs(clazz, xml.getRootElement(), path, defaultValue);
	}

	/**
	 * Gets a subtree of the xml at the specified path.
	 * 
	 * @param path
	 *            The path where the tree is located.
	 * @return A cloned copy of the subtree of the xml at the specified path.
	 */
	public Element getTree(String path) {
		// With create set to true the path is built if it is missing, so a clone is always
		// returned. Creating the path mutates the state without firing an event.
		return (Element) XmlUtility.resolvePath(xml.getRootElement(), path, true, false).clone();
	}

	/**
	 * Gets a subtree of the xml at the specified path; optionally the xml at the path can be created.
	 * 
	 * @param path
	 *            The path where the tree is located.
	 * @param create
	 *            Create the item at the path if it doesn't exist.
	 * @return A cloned copy of the subtree of the xml at the specified path.
	 */
	public Element getTree(String path, boolean create) {
		Element element = XmlUtility.resolvePath(xml.getRootElement(), path, create, false);
		return (Element) (element == null ? null : element.clone());
	}

	/**
	 * Sets the subtree at the provided path to the provided tree value.
	 * 
	 * @param path
	 *            Target path where to set the value.
	 * @param tree
	 *            The XML value of the subtree to insert at the specified path.
	 * @param notifyListeners
	 *            Set to false to disable notification events.
	 */
	public void setTree(String path, Element tree, boolean notifyListeners) {
		List<EventHandler<XmlChangedEventArgs>> list = null;

		if (!notifyListeners) {
			// Listeners are detached for the call and restored afterwards. If
			// setTreeImplementation throws, they are not restored.
			list = changed.getInvocationList();
			changed.removeAll();
		}

		setTreeImplementation(path, tree);

		if (!notifyListeners)
			changed.addAll(list);
	}

	/**
	 * Sets the subtree at the peovided path to the provided tree value.
	 * 
	 * @param path
	 *            Target path where to set the value.
	 * @param tree
	 *            The XML value of the subtree to insert at the specific path.
	 */
	public void setTree(String path, Element tree) {
		setTree(path, tree, true);
	}

	/**
	 * Deletes the subtree at the specific path.
	 * 
	 * @param path
	 *            Target path where to extract the value.
	 */
	public void deleteTree(String path) {
		// A null tree routes to remove(), which fires a Deletion event.
		setTree(path, null, true);
	}

	/**
	 * Implementation of the SetTree method that does not account for the notify parameter.
	 * 
	 * @param path
	 *            Target path where to set the value.
	 * @param tree
	 *            The XML value of the subtree to insert at the provided path.
	 */
	private void setTreeImplementation(String path, Element tree) {
		if (tree == null)
			remove(path);
		else
			insert(path, tree);
	}

	/**
	 * Returns the actual tree at the specified path.
	 * 
	 * @param path
	 *            Target path where to extract the value.
	 * @return Element that is the value at the specified path.
	 */
	Element getElement(String path) {
		return XmlUtility.resolvePath(xml.getRootElement(), path);
	}

	/**
	 * Returns the actual tree at the specified path.
	 * 
	 * @param path
	 *            Target path where to extract the value.
	 * @param create
	 *            If true, create the intermediate nodes leading up to the node at the specified path.
	 * @return Element that is the value at the specified path.
	 */
	Element getElement(String path, boolean create) {
		return XmlUtility.resolvePath(xml.getRootElement(), path, create);
	}

	/**
	 * Deletes all data under the current XML state.
	 */
	public void clear() {
		remove("/");
	}

	/**
	 * Merges the diff script with the current xml state but firing event with paths relative to the
	 * xml state parent node provided in order to ensure that the paths are always based off of the XML
	 * state node rather than the oreintation of the parent node.
	 * 
	 * @param parent
	 *            Node which acts as the xml source for merging the difference script.
	 * @param parentPath
	 *            Path leading to the parent.
	 * @param diffScript
	 *            The difference script that will be applied to the parent to mutate it to the new xml
	 *            state.
	 */
	private void merge(Element diffScript, Element parent, String parentPath) {
		if (parent == null)
			throw new IllegalArgumentException("parent cannot be null");

		if (parentPath == null)
			throw new IllegalArgumentException("parentPath cannot be null");

		if (diffScript == null)
			throw new IllegalArgumentException("diffScript cannot be null");

		if (!diffScript.getName().equals("DiffScript"))
			throw new IllegalArgumentException("Invalid DiffScript XML.");

		List<XmlChangedEventArgs> list = new ArrayList<XmlChangedEventArgs>();
		XmlDifference.mergeInPlace(parent, diffScript, list);

		// adjust path and fire events
		for (XmlChangedEventArgs args : list) {
			// Paths from mergeInPlace are relative to the merged parent. "/" maps to parentPath
			// itself, and an empty result maps back to "/".
			if (!args.getPath().equals("/"))
				args.setPath(parentPath + args.getPath());
			else
				args.setPath(parentPath);

			if (args.getPath().length() == 0)
				args.setPath("/");

			changed.invoke(this, args);
		}
	}

	/**
	 * Merges the diff script with the current xml state.
	 * 
	 * @param diffScript
	 *            The difference script that will be applied to the current xml state to mutate it to
	 *            the new xml state.
	 */
	public void merge(Element diffScript) {
		merge(diffScript, xml.getRootElement(), "");
	}

	/**
	 * Computes the difference between the current XML state and another version newer than the provided
	 * version.
	 * 
	 * @param other
	 *            Current XML state.
	 * @param version
	 *            Version by which we detect changes.
	 * @return The difference script between the current object and another version newer than the
	 *         provided version.
	 */
	public Element difference(Element other, long version) {
		if (other == null)
			throw new IllegalArgumentException("other cannot be null");

		return XmlDifference.difference(xml.getRootElement(), other, version);
	}

	/**
	 * Given a new XML element, clears any existing state and initializes the state to the new value.
	 * 
	 * @param state
	 *            The XML state used to initialize the contents of this object.
	 */
	public void initialize(Element state) {
		if (state == null)
			throw new IllegalArgumentException("state cannot be null");

		// set the xml
		xml = new Document(VersionedElement.cloneFrom(state));

		// assign versions post deserialization
		long updateVersion = XmlUtility.updateVersion(xml.getRootElement());

		// Every node gets the same fresh version, making the whole new tree newer than any version
		// a client already holds.
		XmlUtility.setVersionRecursive(xml.getRootElement(), updateVersion);

		// Add the typeless namespace and the ordered child attributes
		// if they are not already there.
		XmlUtility.addTypelessNamespace(xml.getRootElement());

		XmlChangedEventArgs args = new XmlChangedEventArgs(xml.getRootElement(), "/", false, XmlUtility
				.getText(xml.getRootElement()), XmlChangeType.Insertion);
		changed.invoke(this, args);
	}

	/**
	 * Deletes the value at the provided path.
	 * 
	 * @param path
	 *            Target path where to extract the value.
	 */
	public void remove(String path) {
		String normalizedPath = XmlUtility.normalizePath(path);

		Element element = XmlUtility.resolvePath(xml.getRootElement(), normalizedPath, false, true);
		if (element != null) {
			// The root cannot be detached from the Document, so removing it only empties its
			// content. Its attributes are kept, unlike a "Removed" diff for "/".
			if (element != xml.getRootElement()) {
				Element parentElement = element.getParentElement();

				// The parent's version is bumped so difference() descends to it and emits the
				// removal.
				if (parentElement != null)
					XmlUtility.updateVersion(parentElement);

				element.detach();
				element = null;
			} else {
				xml.getRootElement().removeContent();
				XmlUtility.updateVersion(xml.getRootElement());
			}
		}

		// The Deletion event fires even when nothing was found at the path.
		XmlChangedEventArgs args = new XmlChangedEventArgs(element, normalizedPath, false, null, XmlChangeType.Deletion);

		changed.invoke(this, args);

	}

	/**
	 * Inserts the provided XML value into the current state at the provided path.
	 * 
	 * @param path
	 *            Target path where to insert the values.
	 * @param node
	 *            The XML value to insert at the provided path.
	 */
	public void insert(String path, Element node) {
		if (node == null)
			throw new IllegalArgumentException("node cannot be null");

		String normalizedPath = XmlUtility.normalizePath(path);
		Element target = XmlUtility.resolvePath(xml.getRootElement(), normalizedPath, true, true);
		Element clonedNode = VersionedElement.cloneFrom(node);

		// copy attributes first
		ArrayList list = new ArrayList();

		// Attributes are cloned into new versioned attributes because the originals still belong
		// to clonedNode and cannot be attached to a second element.
		for (Attribute attribute : (List<Attribute>) clonedNode.getAttributes())
			list.add(VersionedAttribute.cloneFrom(attribute));

		// This replaces the target's whole attribute set and then its whole content, so the path
		// ends up holding exactly the inserted node.
		target.setAttributes(list);

		// copy elements
		target.removeContent();
		target.setContent(clonedNode.removeContent());
		XmlUtility.setVersionRecursive(target, XmlUtility.updateVersion(target));

		// post oldValue, newValue of the inserted node
		XmlChangedEventArgs args = new XmlChangedEventArgs(target, normalizedPath, false, XmlUtility.getText(target),
				XmlChangeType.Insertion);
		changed.invoke(this, args);

	}

	/**
	 * Modifies the provided path with the provided value.
	 * 
	 * @param path
	 *            Target path where to set the value.
	 * @param value
	 *            The String value to set at the specific path.
	 */
	public void modify(String path, String value) {
		String normalizedPath = XmlUtility.normalizePath(path);

		Element element = XmlUtility.resolvePath(xml.getRootElement(), normalizedPath, true, true);

		// Setting an equal value changes nothing, so the version is not bumped and no event fires.
		if (!StringUtil.equal(XmlUtility.getText(element), value)) {
			XmlUtility.replaceText(element, value);
			XmlUtility.updateVersion(element);

			// post oldValue, newValue of the modified node
			XmlChangedEventArgs args = new XmlChangedEventArgs(element, normalizedPath, false, XmlUtility
					.getText(element), XmlChangeType.ValueModification);
			changed.invoke(this, args);
		}
	}

}
