package calrinor.xml;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

import calrinor.util.StringUtil;

/**
 * Class for producing and consuming the XML difference script used for synchronizing XML state.
 */
public class XmlDifference {

	/**
	 * Create a new XmlDifference object.
	 */
	private XmlDifference() {
	}

	/**
	 * Calculates the difference script between oldXml and newXml such as if it were given to the
	 * Merge function, oldXml would be transformed into newXml.
	 * 
	 * @param newXml
	 *            Existing XML tree that was large version since version.
	 * @param oldXml
	 *            Tree to subtract from existing to produce a difference script.
	 * @param version
	 *            Version by which we detect changes.
	 * @return Difference XML.
	 */
	public static Element difference(Element newXml, Element oldXml, long version) {
		if (newXml == null)
			throw new IllegalArgumentException("newXml cannot be null");

		if (oldXml == null)
			throw new IllegalArgumentException("oldXml cannot be null");

		Element diffScript = new Element("DiffScript");
		diff("/", newXml, oldXml, diffScript, version);
		return diffScript;
	}

	/**
	 * Merges a difference script with an existing XML tree.
	 * 
	 * @param oldXml
	 *            Existing XML tree that to merge into.
	 * @param diffScript
	 *            Difference script to apply to existing XML tree.
	 * @param changes
	 *            List of objects associated to the changes that were applied.
	 * @return Object that is the merge of input XML and difference script.
	 */
	public static Element merge(Element oldXml, Element diffScript, List<XmlChangedEventArgs> changes) {
		if (oldXml == null)
			throw new IllegalArgumentException("oldXml cannot be null.");

		if (diffScript == null)
			throw new IllegalArgumentException("diffScript cannot be null.");

		if (!diffScript.getName().equals("DiffScript"))
			throw new IllegalArgumentException("Invalid DiffScript XML.");

		// Works on a clone so the caller's tree is left untouched; if any diff throws part-way,
		// the original is still intact, unlike mergeInPlace.
		Element merged = (Element) oldXml.clone();
		for (Element diff : (List<Element>) diffScript.getChildren("Diff")) {
			applyDiff(merged, diff, changes);
		}

		return merged;
	}

	/**
	 * Merges a difference script with an existing XML tree, modifying the original XML tree.
	 * 
	 * @param xml
	 *            Existing XML tree that to merge into. (Will be modified as a result of the merge.)
	 * @param diffScript
	 *            Difference script to apply to existing XML tree.
	 * @param changes
	 *            List of objects associated to the changes that were applied.
	 */
	public static void mergeInPlace(Element xml, Element diffScript, List<XmlChangedEventArgs> changes) {
		if (xml == null)
			throw new IllegalArgumentException("xml cannot be null.");

		if (diffScript == null)
			throw new IllegalArgumentException("diffScript cannot be null.");

		if (!diffScript.getName().equals("DiffScript"))
			throw new IllegalArgumentException("Invalid DiffScript XML.");

		// Diffs are applied in document order. Ordered-child removals are emitted from the last
		// index down, so each "#i" path is still valid when it is applied.
		for (Element diff : (List<Element>) diffScript.getChildren("Diff")) {
			applyDiff(xml, diff, changes);
		}
	}

	/**
	 * Applies a 'diff' to an XML tree.
	 * 
	 * @param target
	 *            XML tree to apply the diff to.
	 * @param diff
	 *            XML describing a diff.
	 * @param changes
	 *            List of objects associated to the changes that were applied.
	 */
	private static void applyDiff(Element target, Element diff, List<XmlChangedEventArgs> changes) {
		Element typeElement = diff.getChild("Type");
		if (typeElement == null)
			throw new IllegalArgumentException("Missing Type element in diff XML.");

		// Only "Modified", "Inserted" and "Removed" are accepted. Any other value, including an
		// empty Type, is rejected before the tree is touched.
		String type = typeElement.getTextTrim();
		if (!type.equals("Modified") && !type.equals("Inserted") && !type.equals("Removed"))
			throw new IllegalArgumentException("Invalid Type value '" + type + "' in diff XML.");

		Element pathElement = diff.getChild("Path");
		if (pathElement == null)
			throw new IllegalArgumentException("Missing Path element in diff XML.");

		// An empty normalized path refers to the root, so it is mapped to "/" rather than failing
		// resolution.
		String path = XmlUtility.normalizePath(pathElement.getTextTrim());
		if (StringUtil.isNullOrEmpty(path))
			path = "/";

		Element valueElement = diff.getChild("Value");
		if (type.equals("Modified")) {
			if (valueElement == null)
				throw new IllegalArgumentException("Missing Value element in diff XML.");

			// Attribute diffs resolve the parent element and look the attribute up by name. A
			// Modified diff never creates a missing attribute; it throws instead.
			if (isAttribute(diff)) {
				ParentChild parentChild = XmlUtility.resolveParent(target, path, false);
				if (parentChild.parent == null)
					throw new IllegalArgumentException("Unable to resolve diff parent path '"
							+ parentChild.parentPath + "'.");

				String text = valueElement.getText();
				Attribute attribute = parentChild.parent.getAttribute(parentChild.childName);
				if (attribute == null)
					throw new IllegalArgumentException("Unable to resolve diff path '" + path + "'.");
				attribute.setValue(text);

				if (changes != null)
					changes.add(new XmlChangedEventArgs(attribute, path, true, text,
							XmlChangeType.ValueModification));

				if (parentChild.parent instanceof XmlVersionable)
					XmlUtility.updateVersion(parentChild.parent);
			} else {
				Element clonedValue = VersionedElement.cloneFrom(valueElement);

				Element node = XmlUtility.resolvePath(target, path, true);
				if (node == null)
					throw new IllegalArgumentException("Unable to resolve diff path '" + path + "'.");

				XmlChangeType changeType = XmlChangeType.ValueModification;
				// A value with no children and no attributes is treated as plain text and replaces
				// the node's text. Anything richer replaces the node's attributes and content
				// wholesale and is reported as an Insertion.
				if (clonedValue.getChildren().size() == 0 && clonedValue.getAttributes().size() == 0)
					XmlUtility.replaceText(node, clonedValue.getText());
				else {
					changeType = XmlChangeType.Insertion;
					// attributes must be detached from the clone before they can be added to the node
					List<Attribute> attributes = new ArrayList<Attribute>(clonedValue.getAttributes());
					for (Attribute attribute : attributes)
						clonedValue.removeAttribute(attribute);
					node.setAttributes(attributes);
					node.setContent(clonedValue.removeContent());
				}

				if (node instanceof XmlVersionable)
					XmlUtility.setVersionRecursive(node, XmlUtility.updateVersion(node));

				if (changes != null) {
					String text = XmlUtility.getText(node);
					changes.add(new XmlChangedEventArgs(node, path, false, text, changeType));
				}
			}
		} else if (type.equals("Removed")) {
			// Resolves without creating anything; a missing parent surfaces as a null parent
			// below.
			ParentChild parentChild = XmlUtility.resolveParent(target, path, false);

			if (isAttribute(diff)) {
				Attribute attribute = parentChild.parent.getAttribute(parentChild.childName);
				// Falls back to the typeless namespace only for OrderedChildName. Any other
				// unqualified name that is absent throws.
				if (null == attribute && parentChild.childName.equals("OrderedChildName"))
					attribute = parentChild.parent.getAttribute(parentChild.childName,
							XmlUtility.TypelessNamespace);

				if (null == attribute)
					throw new IllegalArgumentException(String.format(
							"Unable to resolve attribute %s for removal with path %s",
							parentChild.childName, path));

				parentChild.parent.removeAttribute(attribute);

				if (changes != null)
					changes.add(new XmlChangedEventArgs(attribute, path, true, null, XmlChangeType.Deletion));

				if (parentChild.parent instanceof XmlVersionable)
					XmlUtility.updateVersion(parentChild.parent);
			} else {
				// Removing "/" empties the target in place instead of detaching it, because the
				// root has no parent to detach from.
				if (parentChild.parent == target && path.equals("/")) {
					target.setAttributes(null);
					target.removeContent();

					if (target instanceof XmlVersionable)
						XmlUtility.updateVersion(target);

					if (changes != null)
						changes.add(new XmlChangedEventArgs(target, "/", false, null, XmlChangeType.Deletion));
				} else if (parentChild.parent != null) {
					// The sibling list is copied so that detaching from it does not disturb the
					// live content list.
					List children = new ArrayList(parentChild.parent.getChildren(parentChild.childName));

					// An out-of-range ordinal is silently ignored, so removing an already-missing
					// ordered child does not throw and fires no event.
					if (parentChild.ordinal < children.size()) {
						((Element) children.get(parentChild.ordinal)).detach();

						if (parentChild.parent instanceof XmlVersionable)
							XmlUtility.updateVersion(parentChild.parent);

						if (changes != null)
							changes.add(new XmlChangedEventArgs(null, path, false, null, XmlChangeType.Deletion));
					}
				}
			}
		} else if (type.equals("Inserted")) {
			if (valueElement == null)
				throw new IllegalArgumentException("Missing Value element in diff XML.");

			if (isAttribute(diff)) {
				ParentChild parentChild = XmlUtility.resolveParent(target, path, false);
				if (parentChild.parent == null)
					throw new IllegalArgumentException("Unable to resolve diff parent path '"
							+ parentChild.parentPath + "'.");

				String text = valueElement.getText();
				// Namespace declarations ("xmlns...") are never inserted as attributes; such diffs
				// are dropped without an error or an event.
				if (!parentChild.childName.startsWith("xmlns")) {
					// The prefixed name produced by diffAttributes for the typeless namespace is
					// routed through setOrderedChildName, so the attribute lands in that
					// namespace.
					if (parentChild.childName.equals("typeless:OrderedChildName")) {
						XmlUtility.setOrderedChildName(parentChild.parent, text);

						if (changes != null) {
							Attribute attribute = parentChild.parent.getAttribute("OrderedChildName",
									XmlUtility.TypelessNamespace);
							changes.add(new XmlChangedEventArgs(attribute, path, true, text,
									XmlChangeType.Insertion));
						}

						if (parentChild.parent instanceof XmlVersionable)
							XmlUtility.updateVersion(parentChild.parent);
					} else {
						VersionedAttribute attribute = new VersionedAttribute(parentChild.childName, text);
						parentChild.parent.setAttribute(attribute);

						if (changes != null)
							changes.add(new XmlChangedEventArgs(attribute, path, true, text,
									XmlChangeType.Insertion));

						if (parentChild.parent instanceof XmlVersionable)
							XmlUtility.updateVersion(parentChild.parent);
					}
				}
			} else {
				Element node = XmlUtility.resolvePath(target, path, true);
				if (node == null)
					throw new IllegalArgumentException("Unable to resolve diff path '" + path + "'.");

				// copy attributes
				Element clonedValue = VersionedElement.cloneFrom(valueElement);

				// Unlike a Modified diff, an insert adds attributes onto the existing ones rather
				// than replacing the whole attribute set.
				for (Attribute attribute : new ArrayList<Attribute>(clonedValue.getAttributes())) {
					clonedValue.removeAttribute(attribute);
					node.setAttribute(attribute);
				}

				// copy child content
				node.setContent(clonedValue.removeContent());

				if (node instanceof XmlVersionable)
					XmlUtility.setVersionRecursive(node, XmlUtility.updateVersion(node));

				if (changes != null) {
					String text = XmlUtility.getText(node);
					changes.add(new XmlChangedEventArgs(node, path, false, text, XmlChangeType.Insertion));
				}
			}
		} else
			throw new IllegalArgumentException("Invalid Type value '" + type + "' in diff XML.");
	}

	/**
	 * Performs difference calculations and recursion for nodes newer than the given version.
	 * 
	 * @param path
	 *            The path through the original document tree.
	 * @param newNode
	 *            A node in the more recent xml.
	 * @param oldNode
	 *            A node in the older xml.
	 * @param diffScript
	 *            The current aggregated difference script.
	 * @param version
	 *            The version number that will give us the difference between the two.
	 */
	private static void diff(String path, Element newNode, Element oldNode, Element diffScript, long version) {
		if (StringUtil.isNullOrEmpty(path))
			throw new IllegalArgumentException("Path cannot be null or empty.");

		// Whole subtrees whose version is not newer than the given version are skipped. For
		// version 5, a node at version 5 emits nothing, even if it differs from oldNode.
		if (XmlUtility.getVersion(newNode) > version) {
			String path2 = path;
			// Ensures a trailing separator so child names can be appended directly, e.g. "/a"
			// becomes "/a/" and then "/a/b".
			if (path.charAt(path.length() - 1) != '/')
				path2 += '/';

			// diff
			diffValue(path2, newNode, oldNode, diffScript);
			diffAttributes(path2, newNode, oldNode, diffScript);
			diffElements(path2, newNode, oldNode, diffScript, version);
		}
	}

	/**
	 * Difference between all the attributes (Modified, Inserted or Removed).
	 * 
	 * @param path
	 *            The path through the original document tree.
	 * @param newNode
	 *            A node in the more recent xml.
	 * @param oldNode
	 *            A node in the older xml.
	 * @param diffScript
	 *            The current aggregated difference script.
	 */
	private static void diffAttributes(String path, Element newNode, Element oldNode, Element diffScript) {
		// in order to correctly diff, we need to put the old ordered child
		// name into the new node
		// if the old node has it without the attribute and the new node doesn't have it.
		if (XmlUtility.getOrderedChildName(oldNode) != null && !XmlUtility.hasOrderedChildAttribute(oldNode)
				&& XmlUtility.getOrderedChildName(newNode) == null)
			XmlUtility.setOrderedChildName(newNode, XmlUtility.getOrderedChildName(oldNode));

		// find removed
		for (Object attr : oldNode.getAttributes()) {
			Object second = attr;
			String name = ((Attribute) attr).getName();

			// Lookup is by name plus namespace, so an attribute that changed namespace appears as
			// both removed and inserted.
			if (newNode.getAttribute(name, ((Attribute) second).getNamespace()) == null)
				appendRemoveDiff(path + name, true, diffScript);
		}

		// find new subtracted by old
		for (Attribute attribute : (List<Attribute>) newNode.getAttributes()) {
			Attribute oldAttribute = oldNode.getAttribute(attribute.getName(), attribute.getNamespace());

			if (oldAttribute == null) {
				Element attributeNode = new Element("AttributeNode");

				attributeNode.setText(attribute.getValue());

				String namespacePrefix = attribute.getNamespacePrefix();
				// Keeps the prefix in the path so a namespaced attribute can be recognised when
				// the diff is merged, e.g. "typeless:OrderedChildName".
				if (StringUtil.isNullOrEmpty(namespacePrefix))
					appendInsertDiff(path + attribute.getName(), true, attributeNode, diffScript);
				else
					appendInsertDiff(path + namespacePrefix + ":" + attribute.getName(), true, attributeNode,
							diffScript);
			} else {
				if (!attribute.getValue().equals(oldAttribute.getValue()))
					appendModifyDiff(path + attribute.getName(), true, attribute.getValue(), diffScript);
			}
		}
	}

	/**
	 * Difference between the current elements values (Modified or Empty).
	 * 
	 * @param path
	 *            The path through the original document tree.
	 * @param newNode
	 *            A node in the more recent xml.
	 * @param oldNode
	 *            A node in the older xml.
	 * @param diffScript
	 *            The current aggregated difference script.
	 */
	private static void diffValue(String path, Element newNode, Element oldNode, Element diffScript) {
		String text = XmlUtility.getText(newNode);
		// A node whose text became empty yields a Modified diff with an empty Value element
		// instead of no diff.
		if (!text.equals(XmlUtility.getText(oldNode))) {
			if (!StringUtil.isNullOrEmpty(text))
				appendModifyDiff(path, false, text, diffScript);
			else
				appendModifyDiff(path, false, null, diffScript);
		}
	}

	/**
	 * Differencing of Elements that either precede or inherit the ordered child.
	 * 
	 * @param path
	 *            The path through the original document tree.
	 * @param newNode
	 *            A node in the more recent xml.
	 * @param oldNode
	 *            A node in the older xml.
	 * @param diffScript
	 *            The current aggregated difference script.
	 * @param version
	 *            The version number that will give us the difference between the two.
	 */
	private static void diffElements(String path, Element newNode, Element oldNode, Element diffScript,
			long version) {
		// the ordered child is inherited from either the new or
		// old node.
		String orderedChildName = XmlUtility.getOrderedChildName(newNode);
		String orderedChildName1 = XmlUtility.getOrderedChildName(oldNode);
		String orderedChildName2 = orderedChildName1;

		// The ordered child name may come from either side; if both sides name it and the names
		// differ, the trees cannot be diffed and an exception is thrown.
		if (!StringUtil.equal(orderedChildName, orderedChildName1)) {
			if (orderedChildName != null) {
				if (orderedChildName1 != null)
					throw new IllegalArgumentException("Cannot reconcile ordered child names '"
							+ orderedChildName + "' and '" + orderedChildName1 + "'.");

				orderedChildName2 = orderedChildName;
			}
		} else
			orderedChildName2 = orderedChildName;

		// DIFFORDEREDCHILDREN
		diffOrderedChildren(path, newNode, oldNode, orderedChildName2, diffScript, version);

		// DIFNAMEDCHILDREN
		diffNamedChildren(path, newNode, oldNode, orderedChildName2, diffScript, version);
	}

	/**
	 * Differences all the ordered children elements.
	 * 
	 * @param path
	 *            The path through the original document tree.
	 * @param newNode
	 *            A node in the more recent xml.
	 * @param oldNode
	 *            A node in the older xml.
	 * @param orderedChildName
	 *            The name of ordered children.
	 * @param diffScript
	 *            The current aggregated difference script.
	 * @param version
	 *            The version number that will give us the difference between the two.
	 */
	private static void diffOrderedChildren(String path, Element newNode, Element oldNode,
			String orderedChildName, Element diffScript, long version) {
		// ordered children don't accept insert/delete but entire
		// subtrees may be added or removed at the end of the
		// ordered children list.
		List<Element> newChildren = XmlUtility.getOrderedChildren(newNode, orderedChildName);
		int newCount = 0;
		if (newChildren != null)
			newCount = newChildren.size();

		List<Element> oldChildren = XmlUtility.getOrderedChildren(oldNode, orderedChildName);
		int oldCount = 0;
		if (oldChildren != null)
			oldCount = oldChildren.size();

		// Ordered children are matched only by position. With 5 old and 3 new, removals are
		// emitted for #4 then #3; with 3 old and 5 new, inserts are emitted for #3 and #4.
		int countDelta = oldCount - newCount;
		if (countDelta > 0) {
			// reverse order since we work from
			// last element to 1st.
			for (int i = oldCount - 1; i >= newCount; i--)
				appendRemoveDiff(String.format("%1$s#%2$s", path, i), false, diffScript);
		} else if (countDelta < 0) {
			// write the inserted items
			for (int i = oldCount; i < newCount; i++)
				appendInsertDiff(String.format("%1$s#%2$s", path, i), false, newChildren.get(i), diffScript);
		}

		// recurse the union in order
		int min = Math.min(newCount, oldCount);
		// Only indices present on both sides recurse; the tails were already covered by the insert
		// and remove diffs.
		for (int i = 0; i < min; i++)
			diff(String.format("%1$s#%2$s", path, i), newChildren.get(i), oldChildren.get(i), diffScript,
					version);
	}

	/**
	 * Differences all the named children elements.
	 * 
	 * @param path
	 *            The path through the original document tree.
	 * @param newNode
	 *            A node in the more recent xml.
	 * @param oldNode
	 *            A node in the older xml.
	 * @param orderedChildName
	 *            The name of the ordered children.
	 * @param diffScript
	 *            The current aggregated difference script.
	 * @param version
	 *            The version number that will give us the difference between the two.
	 */
	private static void diffNamedChildren(String path, Element newNode, Element oldNode,
			String orderedChildName, Element diffScript, long version) {
		List children = newNode.getChildren();
		List oldChildren = oldNode.getChildren();

		// Matching uses getChild, so only the first child of each qualified name is compared.
		// Repeated same-named siblings outside the ordered set are not matched individually.
		for (int i = 0; i < oldChildren.size(); i++) {
			String qualifiedName = ((Element) oldChildren.get(i)).getQualifiedName();

			// delete elements that old has but new does not, ignore
			// the ordered child since that's already taken care of.
			if (!qualifiedName.equals(orderedChildName) && newNode.getChild(qualifiedName) == null)
				appendRemoveDiff(path + qualifiedName, false, diffScript);
		}

		for (int i = 0; i < children.size(); i++) {
			Element child = (Element) children.get(i);
			String qualifiedName = child.getQualifiedName();

			// recurse union but ignore ordered child since
			// that's already taken care of.
			if (!qualifiedName.equals(orderedChildName)) {
				Element oldChild = oldNode.getChild(qualifiedName);

				if (oldChild != null)
					diff(path + qualifiedName, child, oldChild, diffScript, version);
				else
					appendInsertDiff(path + qualifiedName, false, child, diffScript);
			}
		}
	}

	/**
	 * Helper function used to append diff script.
	 * 
	 * @param path
	 *            The location where the diff is to occur.
	 * @param isAttribute
	 *            Determines whether the modification is for an attribute or an element.
	 * @param value
	 *            A representation or the the new contents to assign to the matched node.
	 * @param diffScript
	 *            The current aggregated difference script.
	 */
	static void appendModifyDiff(String path, boolean isAttribute, String value, Element diffScript) {
		if (StringUtil.isNullOrEmpty(path))
			throw new IllegalArgumentException("Path cannot be null or empty.");

		if (diffScript == null)
			throw new IllegalArgumentException("diffScript cannot be null.");

		Element diff = new Element("Diff");

		Element typeElement = new Element("Type");
		typeElement.addContent("Modified");
		diff.addContent(typeElement);

		Element pathElement = new Element("Path");
		pathElement.addContent(XmlUtility.normalizePath(path));
		diff.addContent(pathElement);

		if (isAttribute)
			markAsAttribute(diff);

		if (value == null)
			diff.addContent(new Element("Value"));
		else
			diff.addContent(XmlUtility.createElement("Value", value.length() == 0 ? "<!CDATA[]]>" : value));

		diffScript.addContent(diff);
	}

	/**
	 * Helper function used to append diff script.
	 * 
	 * @param path
	 *            The location where the diff is to occur.
	 * @param isAttribute
	 *            Determines whether the modification is for an attribute or an element.
	 * @param diffScript
	 *            The current aggregated difference script.
	 */
	static void appendRemoveDiff(String path, boolean isAttribute, Element diffScript) {
		if (StringUtil.isNullOrEmpty(path))
			throw new IllegalArgumentException("Path cannot be null or empty.");

		if (diffScript == null)
			throw new IllegalArgumentException("diffScript cannnot be null.");

		Element diff = new Element("Diff");

		Element typeElement = new Element("Type");
		typeElement.addContent("Removed");
		diff.addContent(typeElement);

		Element pathElement = new Element("Path");
		// Unlike appendModifyDiff, this path is not normalized here; applyDiff normalizes it when
		// the diff is read.
		pathElement.addContent(path);
		diff.addContent(pathElement);

		if (isAttribute)
			markAsAttribute(diff);

		diffScript.addContent(diff);
	}

	/**
	 * Helper function used to append diff script.
	 * 
	 * @param path
	 *            The location where the diff is to occur.
	 * @param isAttribute
	 *            Determines whether the modification is for an attribute or an element.
	 * @param value
	 *            A representation or the the new contents to assign to the matched node.
	 * @param diffScript
	 *            The current aggregated difference script.
	 */
	static void appendInsertDiff(String path, boolean isAttribute, Element value, Element diffScript) {
		if (StringUtil.isNullOrEmpty(path))
			throw new IllegalArgumentException("Path cannot be null or empty.");

		if (value == null)
			throw new IllegalArgumentException("value cannot be null.");

		if (diffScript == null)
			throw new IllegalArgumentException("diffScript cannot be null.");

		Element diff = new Element("Diff");

		Element typeElement = new Element("Type");
		typeElement.addContent("Inserted");
		diff.addContent(typeElement);

		// path
		Element pathElement = new Element("Path");
		pathElement.addContent(path);
		diff.addContent(pathElement);

		// value
		Element valueElement = new Element("Value");

		if (isAttribute) {
			markAsAttribute(diff);

			// Only care about attribute text.
			valueElement.setText(value.getText());
		} else {
			// copy
			Element clonedValue = (Element) value.clone();

			// copy attributes first
			for (Attribute attribute : new ArrayList<Attribute>(clonedValue.getAttributes())) {
				clonedValue.removeAttribute(attribute);
				valueElement.setAttribute(attribute);
			}

			// copy child content
			valueElement.setContent(clonedValue.removeContent());
		}
		diff.addContent(valueElement);

		diffScript.addContent(diff);
	}

	/**
	 * Helper function used to mark a diff element as an attribute diff (as opposed to element diff as
	 * default).
	 * 
	 * @param diff
	 *            Element being marked as filled (or ready to be filled) with attribute diff data.
	 */
	static void markAsAttribute(Element diff) {
		// The attribute flag lives as a child element of Path. isAttribute reads it back and
		// treats its absence as an element diff.
		XmlUtility.resolvePath(diff, "Path/IsAttribute", true).setText("true");
	}

	/**
	 * Helper function used to check whether a diff element is marked as an attribute diff (as opposed
	 * to element diff as default).
	 * 
	 * @param diff
	 *            Element to check for attribute diff marking.
	 */
	static boolean isAttribute(Element diff) {
		Element isAttributeElement = XmlUtility.resolvePath(diff, "Path/IsAttribute", false);
		// Only the exact text "true" marks an attribute diff; any other text, or no marker at all,
		// means an element diff.
		return isAttributeElement != null ? "true".equals(isAttributeElement.getText()) : false;
	}

}
