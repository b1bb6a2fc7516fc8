/*
 * Stand-in for the image server: writes the XML documents it answers with, compactly (no
 * whitespace between tags, which the app's about-page parser needs) and with every element the
 * caller gives, empty ones too.
 */
package imageserver;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

public final class Xml {
	private final StringBuilder out = new StringBuilder();
	private final Deque<String> open = new ArrayDeque<>();

	public Xml(String root) {
		open(root);
	}

	public Xml open(String name) {
		out.append('<').append(name).append('>');
		open.push(name);
		return this;
	}

	public Xml close() {
		out.append("</").append(open.pop()).append('>');
		return this;
	}

	public Xml el(String name, Object value) {
		out.append('<').append(name).append('>').append(escape(String.valueOf(value == null ? "" : value)))
				.append("</").append(name).append('>');
		return this;
	}

	public Xml fields(Map<String, String> fields) {
		fields.forEach(this::el);
		return this;
	}

	/** An empty element with attributes, e.g. Modality Name="CT". */
	public Xml empty(String name, String... attributes) {
		out.append('<').append(name);
		for (int i = 0; i < attributes.length; i += 2) {
			out.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
		}
		out.append("/>");
		return this;
	}

	@Override
	public String toString() {
		while (!open.isEmpty()) {
			close();
		}
		return out.toString();
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
