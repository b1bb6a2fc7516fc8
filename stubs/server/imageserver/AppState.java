/*
 * Stand-in for the image server: the state tree of one application session (the XML each client
 * mirrors as its application state), as plain DOM. Every change, the server's own or a client's,
 * is a diff (Modified, Inserted or Removed at a path such as /A/#2/B); the server's own diffs are
 * kept until the session sends them out as a diff script.
 */
package imageserver;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class AppState {
	static final String TYPELESS = "http://jalnetia.com/typeless/2008";

	final Element root;
	private final List<Element> diffs = new ArrayList<>();

	AppState() {
		root = parse("<ApplicationState/>");
	}

	/** The text at path, or null when there is no such element. */
	synchronized String get(String path) {
		Element e = node(path, false);
		return e == null ? null : e.getTextContent();
	}

	synchronized int getInt(String path, int otherwise) {
		try {
			return (int) Math.round(Double.parseDouble(get(path)));
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/** Sets the text at path (a Modified diff), unless it already holds it. */
	synchronized void set(String path, Object value) {
		String text = String.valueOf(value);
		Element e = node(path, false);
		if (e == null || !text.equals(e.getTextContent()) || children(e, null).size() > 0) {
			change("Modified", path, "<Value>" + Xml.escape(text) + "</Value>");
		}
	}

	/** Gives path the attributes and content of value, a Value element's XML (an Inserted diff). */
	synchronized void insert(String path, String value) {
		change("Inserted", path, value);
	}

	synchronized void remove(String path) {
		if (node(path, false) != null) {
			change("Removed", path, null);
		}
	}

	/** The index of the first child of the element at path whose child named key holds text. */
	synchronized int indexOf(String path, String key, String text) {
		Element list = node(path, false);
		if (list != null) {
			List<Element> items = children(list, orderedChildName(list));
			for (int i = 0; i < items.size(); i++) {
				Element k = first(items.get(i), key);
				if (k != null && text.equalsIgnoreCase(k.getTextContent())) {
					return i;
				}
			}
		}
		return -1;
	}

	/** The names of the child elements at path. */
	synchronized List<String> childNames(String path) {
		List<String> names = new ArrayList<>();
		Element e = node(path, false);
		if (e != null) {
			for (Element c : children(e, null)) {
				names.add(c.getNodeName());
			}
		}
		return names;
	}

	/** The server's diffs since the last call, as a DiffScript element's XML, or null. */
	synchronized String takeDiffs() {
		if (diffs.isEmpty()) {
			return null;
		}
		StringBuilder script = new StringBuilder("<DiffScript>");
		for (Element d : diffs) {
			script.append(toXml(d));
		}
		diffs.clear();
		return script.append("</DiffScript>").toString();
	}

	/** The whole tree, as the ApplicationState part carries it. */
	synchronized String document() {
		return "<State>" + toXml(root) + "</State>";
	}

	private void change(String type, String path, String value) {
		Element diff = parse("<Diff><Type>" + type + "</Type><Path>" + Xml.escape(path) + "</Path>"
				+ (value == null ? "" : value) + "</Diff>");
		apply(diff);
		diffs.add(diff);
	}

	/** Applies one Diff element, as the client's XmlDifference merges it. */
	synchronized void apply(Element diff) {
		String type = first(diff, "Type").getTextContent().trim();
		Element pathElement = first(diff, "Path");
		StringBuilder pathText = new StringBuilder();
		for (Node n = pathElement.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				pathText.append(n.getNodeValue());
			}
		}
		String path = pathText.toString().trim();
		boolean isAttribute = first(pathElement, "IsAttribute") != null;
		Element value = first(diff, "Value");
		String text = value == null ? null : value.getTextContent();
		if ("<!CDATA[]]>".equals(text)) {
			text = "";
		}
		int slash = path.lastIndexOf('/');
		String parentPath = slash <= 0 ? "/" : path.substring(0, slash);
		String last = path.substring(slash + 1);
		if (isAttribute) {
			Element parent = node(parentPath, false);
			if (type.equals("Removed")) {
				parent.removeAttribute(last);
				parent.removeAttributeNS(TYPELESS, last.replace("typeless:", ""));
			} else if (last.startsWith("typeless:")) {
				parent.setAttributeNS(TYPELESS, last, text);
			} else if (!last.startsWith("xmlns")) {
				parent.setAttribute(last, text);
			}
		} else if (type.equals("Removed")) {
			if (path.equals("/") || path.isEmpty()) {
				clear(root);
			} else {
				Element parent = node(parentPath, false);
				int ordinal = last.startsWith("#") ? Integer.parseInt(last.substring(1)) : 0;
				List<Element> siblings = parent == null ? List.of()
						: children(parent, last.startsWith("#") ? orderedChildName(parent) : last);
				if (ordinal < siblings.size()) {
					parent.removeChild(siblings.get(ordinal));
				}
			}
		} else {
			Element node = node(path, true);
			boolean plain = children(value, null).isEmpty() && value.getAttributes().getLength() == 0;
			if (type.equals("Modified") && plain) {
				clear(node);
				node.setTextContent(text);
			} else {
				if (type.equals("Modified")) {
					clear(node);
				} else {
					while (node.getFirstChild() != null) {
						node.removeChild(node.getFirstChild());
					}
				}
				NamedNodeMap attributes = value.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					Attr a = (Attr) attributes.item(i);
					if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
						node.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
					}
				}
				for (Node n = value.getFirstChild(); n != null; n = n.getNextSibling()) {
					node.appendChild(root.getOwnerDocument().importNode(n, true));
				}
			}
		}
	}

	/** The element at path ("/" is the root; "#i" is the i-th ordered child), made when create. */
	synchronized Element node(String path, boolean create) {
		Element cursor = root;
		for (String step : path.split("/")) {
			if (step.isEmpty()) {
				continue;
			}
			boolean ordinal = step.startsWith("#");
			String name = ordinal ? orderedChildName(cursor) : step;
			int index = ordinal ? Integer.parseInt(step.substring(1)) : 0;
			List<Element> matches = name == null ? List.of() : children(cursor, name);
			if (index < matches.size()) {
				cursor = matches.get(index);
			} else if (!create || name == null) {
				return null;
			} else {
				for (int i = matches.size(); i <= index; i++) {
					Element child = root.getOwnerDocument().createElement(name);
					cursor.appendChild(child);
					matches = List.of(child);
				}
				cursor = matches.get(0);
			}
		}
		return cursor;
	}

	/** The name of the repeated children, from typeless:OrderedChildName or the most frequent name. */
	private static String orderedChildName(Element e) {
		String named = e.getAttributeNS(TYPELESS, "OrderedChildName");
		if (named.isEmpty()) {
			named = e.getAttribute("OrderedChildName");
		}
		if (!named.isEmpty()) {
			return named.trim();
		}
		Map<String, Integer> counts = new HashMap<>();
		String best = null;
		for (Element c : children(e, null)) {
			int n = counts.merge(c.getNodeName(), 1, Integer::sum);
			if (best == null || n > counts.get(best)) {
				best = c.getNodeName();
			}
		}
		return best;
	}

	private static void clear(Element e) {
		while (e.getFirstChild() != null) {
			e.removeChild(e.getFirstChild());
		}
		while (e.getAttributes().getLength() > 0) {
			e.removeAttributeNode((Attr) e.getAttributes().item(0));
		}
	}

	static List<Element> children(Element parent, String name) {
		return DataSet.children(parent, name);
	}

	static Element first(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	static String text(Element parent, String name) {
		Element e = first(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	static Element parse(String xml) {
		return parse(xml.getBytes(StandardCharsets.UTF_8));
	}

	static Element parse(byte[] xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
			return doc.getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("not XML: " + new String(xml, StandardCharsets.UTF_8), e);
		}
	}

	static String toXml(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
