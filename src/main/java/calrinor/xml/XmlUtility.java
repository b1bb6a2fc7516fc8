package calrinor.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import calrinor.util.StringUtil;
import calrinor.util.UUIDUtil;

/**
 * Contains helper methods for parsing serialized XML.
 */
public class XmlUtility {

	static final String OrderedChildName = "OrderedChildName";
	static final String TypelessPrefix = "typeless";
	static final String TypelessUri = "http://jalnetia.com/typeless/2008";
	static final Namespace TypelessNamespace = Namespace.getNamespace(TypelessPrefix, TypelessUri);
	private static final Pattern NonNumericPattern = Pattern.compile("[^0-9]");
	private static final AtomicLong globalVersion = new AtomicLong(1);
	/**
	 * Maps both boxed and primitive classes to the same converter kind so getTextAs works with
	 * int.class as well as Integer.class. The map is not synchronized; converters are expected to
	 * be added before concurrent use.
	 */
	private static Map<Class<?>, TypeConverter<?>> converters = new HashMap<Class<?>, TypeConverter<?>>();
	/**
	 * Set once in the static initializer and read by createSAXBuilder.
	 */
	private static boolean isAndroid;

	static {
		addConverter(Boolean.class, new TypeConverter.BooleanConverter());
		addConverter(boolean.class, new TypeConverter.BooleanConverter());
		addConverter(Byte.class, new TypeConverter.ByteConverter());
		addConverter(byte.class, new TypeConverter.ByteConverter());
		addConverter(Character.class, new TypeConverter.CharacterConverter());
		addConverter(char.class, new TypeConverter.CharacterConverter());
		addConverter(Integer.class, new TypeConverter.IntegerConverter());
		addConverter(int.class, new TypeConverter.IntegerConverter());
		addConverter(Short.class, new TypeConverter.ShortConverter());
		addConverter(short.class, new TypeConverter.ShortConverter());
		addConverter(Long.class, new TypeConverter.LongConverter());
		addConverter(long.class, new TypeConverter.LongConverter());
		addConverter(Float.class, new TypeConverter.FloatConverter());
		addConverter(float.class, new TypeConverter.FloatConverter());
		addConverter(Double.class, new TypeConverter.DoubleConverter());
		addConverter(double.class, new TypeConverter.DoubleConverter());
		addConverter(BigDecimal.class, new TypeConverter.BigDecimalConverter());
		addConverter(Date.class, new TypeConverter.DateConverter());
		addConverter(String.class, new TypeConverter.StringConverter());
		addConverter(UUID.class, new TypeConverter.UUIDConverter());
		addConverter(CDATA.class, new TypeConverter.CDATAConverter());

		// Detect whether we are running on Android
		try {
			// Only the presence of this Android class is checked; no Android code is called.
			Class.forName("android.os.Environment");
			isAndroid = true;
		} catch (ClassNotFoundException e) {
			isAndroid = false;
		}
	}

	private XmlUtility() {
	}

	/**
	 * Register a new type converters for the specified type.
	 * 
	 * @param c
	 *            the type
	 * @param converter
	 *            the converter to add
	 */
	public static <T> void addConverter(Class<T> c, TypeConverter<T> converter) {
		converters.put(c, converter);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Parsing
	// //////////////////////////////////////////////////////////////////////////////////
	/**
	 * <p>
	 * Converts <code>xml</code> to a nicely formatted XML string, using four spaces for indentation and omitting the
	 * XML declaration (e.g. &lt;?xml version="1.0" ?&gt;.
	 * </p>
	 * 
	 * @param element
	 *            the root element to format
	 * @return the formated XML text
	 */
	public static String format(Element element) {
		return format(element, "    ", true);
	}

	/**
	 * Converts <code>xml</code> to a pretty formatted XML string.
	 * 
	 * @param element
	 *            the root element to format
	 * @param indentStr
	 *            the string to use for indentation at each level
	 * @param omitDeclaration
	 *            indicates whether the XML declaration should be omitted
	 * @return the XML text
	 */
	public static String format(Element element, String indentStr, boolean omitDeclaration) {
		if (element == null) {
			return "";
		}
		Format format = Format.getPrettyFormat();
		format.setOmitDeclaration(omitDeclaration);
		format.setIndent(indentStr);
		final XMLOutputter outputter = new XMLOutputter(format);
		final String result = outputter.outputString(element);
		return result;
	}

	/**
	 * Parses an XML document as a string of characters that represents a full XML document or fragment.
	 * 
	 * @param text
	 *            a string of character to parse
	 * @return the root element
	 * @throws JDOMException
	 * @throws IOException
	 */
	public static Element parse(final String text) throws JDOMException, IOException {
		if (text == null) {
			throw new IllegalArgumentException("text cannot be null");
		}
		final SAXBuilder builder = createSAXBuilder();
		final Element root = builder.build(new StringReader(text)).getRootElement();
		return root;
	}

	/**
	 * Parses an XML document from a byte array.
	 * 
	 * @param bytes
	 *            the byte array
	 * @return the root element
	 * @throws IOException
	 * @throws JDOMException
	 */
	public static Element parse(final byte[] bytes) throws JDOMException, IOException {
		// A null array gets length 0 here but is still rejected by the overload it calls.
		return parse(bytes, 0, bytes != null ? bytes.length : 0);
	}

	/**
	 * Parses an XML document from a byte array.
	 * 
	 * @param bytes
	 *            the XML bytes
	 * @param offset
	 *            the offset at which to start parsing
	 * @param length
	 *            the number of bytes to parse
	 * @return root the root element
	 * @throws IOException
	 * @throws JDOMException
	 */
	public static Element parse(final byte[] bytes, int offset, int length) throws JDOMException, IOException {
		if (bytes == null) {
			throw new IllegalArgumentException("bytes cannot be null");
		}
		// offset and length follow ByteArrayInputStream rules: a length past the end is clipped to
		// the array size.
		return parse(new ByteArrayInputStream(bytes, offset, length));
	}

	/**
	 * Parses an XML document from an input stream.
	 * 
	 * @param stream
	 *            the input stream to read from
	 * @return the root element
	 * @throws JDOMException
	 * @throws IOException
	 */
	public static Element parse(final InputStream stream) throws JDOMException, IOException {
		final SAXBuilder builder = createSAXBuilder();
		final Element root = builder.build(stream).getRootElement();
		return root;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// XML Element Helpers
	// //////////////////////////////////////////////////////////////////////////////////

	// **************************************************
	// Methods to get and set text child of the element.
	// **************************************************

	/**
	 * Sets the text of the XML Element.
	 * 
	 * @param value
	 *            the text to set - can be a CDATA or regular text
	 */
	public static void setText(Element element, Object value) {
		if (element == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		// A value with a registered converter is written in that converter's format, so it reads
		// back through getTextAs with the same class; null becomes an empty string.
		String text = XmlUtility.toString(value);
		if (text == null) {
			text = "";
		}

		replaceText(element, text);
	}

	/**
	 * Creates or updates the specified element as a child of the parent identified by the specified value.
	 * <p>
	 * The path is always relative to <code>parent</code>.
	 * 
	 * @param parent
	 *            the parent element
	 * @param childPath
	 *            the path to the element containing the text
	 * @param content
	 *            the content
	 * @return the child element
	 */
	public static Element setText(final Element parent, final String childPath, final Object content) {
		if (parent == null) {
			throw new IllegalArgumentException("parent cannot be null");
		}
		if (childPath == null) {
			throw new IllegalArgumentException("childPath cannot be null");
		}
		if (content == null) {
			throw new IllegalArgumentException("content cannot be null");
		}

		final Element child = resolvePath(parent, childPath, true);
		setText(child, content);

		return child;
	}

	/**
	 * Gets the simple text of the element.
	 * 
	 * @param element
	 *            the XML element
	 * @return the text of the element
	 */
	public static String getText(Element element) {
		if (element == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		final String text = element.getTextTrim();
		return text;
	}

	/**
	 * Gets the simple text of the element.
	 * 
	 * @param parent
	 *            the parent XML element
	 * @param path
	 *            the path to the child containing the text
	 * @return the text of the child or null if path cannot be resolved
	 */
	public static String getText(Element parent, String path) {
		if (parent == null) {
			throw new IllegalArgumentException("parent cannot be null");
		}

		final Element child = resolvePath(parent, path, false);
		return child == null ? null : getText(child);
	}

	/**
	 * Gets the simple text of the element and converts it into the corresponding type <code>cls</code>.
	 * 
	 * @param cls
	 *            the class used to interpret the XML text
	 * @param parent
	 *            the parent XML element
	 * @param path
	 *            the path to the child containing the text
	 * @return the converted value or null if <code>cls</code> is unsupported
	 */
	public static <T> T getTextAs(Class<T> cls, Element parent, String path) {
		if (parent == null) {
			throw new IllegalArgumentException("parent cannot be null");
		}

		final Element child = resolvePath(parent, path, false);
		return child == null ? null : getTextAs(cls, child);
	}

	/**
	 * Gets the simple text of the element and converts it into the corresponding type <code>cls</code>.
	 * 
	 * @param cls
	 *            the class used to interpret the XML text
	 * @param parent
	 *            the parent XML element
	 * @param path
	 *            the path to the child containing the text
	 * @param defaultValue
	 *            the default value to return if cannot get converted value of node containing path
	 * @return the converted value, defaultValue if path does not exist or <code>cls</code> is unsupported
	 */
	public static <T> T getTextAs(Class<T> cls, Element parent, String path, T defaultValue) {
		if (parent == null) {
			throw new IllegalArgumentException("parent cannot be null");
		}

		final Element child = resolvePath(parent, path, false);
		return child != null ? getTextAs(cls, child, defaultValue) : defaultValue;
	}

	/**
	 * Gets the simple text of the <code>element</code> and converts it into the corresponding type <code>cls</code>
	 * <p>
	 * If the converter for the specified <code>cls</code> has not been registered, or the conversion fails,
	 * <code>null</code> is returned.
	 * 
	 * @param cls
	 *            the class used to interpret the XML text
	 * @param element
	 *            the element with the text
	 * @return the resulting value of the converted object
	 */
	public static <T> T getTextAs(Class<T> cls, Element element) {
		return getTextAs(cls, element, (T) null);
	}

	/**
	 * Gets the simple text of the <code>element</code> and converts it into the corresponding type <code>cls</code>
	 * <p>
	 * If the converter for the specified <code>cls</code> has not been registered, nothing is done and
	 * <code>defaultValue</code> is returned.
	 * <p>
	 * If the converter for the specified <code>cls</code> throws an exception, <code>defaultValue</code> is returned.
	 * 
	 * @param cls
	 *            the class used to interpret the XML text
	 * @param element
	 *            the element with the text
	 * @param defaultValue
	 *            the default value to return if the resulting value is set to <code>null</code>
	 * @return the resulting value of the converted object
	 */
	public static <T> T getTextAs(Class<T> cls, Element element, T defaultValue) {
		final ResultRef<T> resultRef = new ResultRef<T>();
		return tryGetTextAs(cls, element, resultRef) ? resultRef.result : defaultValue;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> boolean tryGetTextAs(final Class<T> cls, final Element element, final ResultRef<T> resultRef) {
		if (cls == null) {
			throw new IllegalArgumentException("cls cannot be null");
		}
		if (element == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		boolean found = false;
		// Unlike getText, this uses the untrimmed text, so surrounding whitespace reaches the
		// converter.
		final String text = element.getText();
		if (text != null) {
			try {
				// Lookup is by exact class; a subclass of a registered type finds no converter.
				// Enums need no registration and are matched by constant name, which is case
				// sensitive and uses the untrimmed text.
				final TypeConverter<T> converter = (TypeConverter<T>) converters.get(cls);
				if (converter != null) {
					resultRef.result = converter.convertFromString(text);
					// A converter returning null counts as not found, so the caller's default is
					// used.
					found = resultRef.result != null;
				} else if (cls.isEnum()) {
					resultRef.result = (T) Enum.valueOf((Class) cls, text);
					found = resultRef.result != null;
				}
			} catch (Throwable e) {
			}
		}

		return found;
	}

	static void replaceText(Element element, String text) {
		if (element == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}
		// All direct text children, CDATA included since it is a Text subtype, are removed before
		// the new text is added, so repeated calls replace rather than append. Child elements are
		// kept.
		element.removeContent(new TextFilter());
		element.addContent(text);
	}

	// **************************************************
	// Element Manipulation Methods
	// **************************************************

	/**
	 * Moves the child elements from one element to another.
	 * 
	 * @param element
	 *            the destination element
	 * @param other
	 *            the source element
	 */
	public static void moveElementsFrom(Element element, Element other) {
		if (element == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}
		if (other == null) {
			throw new IllegalArgumentException("other cannot be null");
		}

		// The children are copied first because detaching each child changes the live list
		// returned by getChildren, which would otherwise skip elements or fail during iteration.
		// Only element children move; text, comments and other content stay in the source.
		for (final Element child : new ArrayList<Element>(other.getChildren())) {
			child.getParent().removeContent(child);
			element.addContent(child);
			assert child.getParent() == element;
		}
	}

	/**
	 * Creates a response root element.
	 * 
	 * @return the response root element
	 */
	@Deprecated
	public static Element createResponseRoot() {
		final Element root = new Element("Root", TypelessNamespace);
		// The root is marked so "#n" paths beneath it address its Response children.
		setOrderedChildName(root, "Response");
		return root;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Path Manipulation Methods
	// //////////////////////////////////////////////////////////////////////////////////

	/**
	 * A path is just a relative form of an XPATH expression. A path looks like "/Dog/Cat", etc. and always begins with a
	 * slash.
	 * <p />
	 * This method normalizes the path as well so that it always starts with a single slash, has no trailing slash, etc.
	 * 
	 * @param path
	 *            the path to normalize
	 * @return the normalized path
	 */
	public static String normalizePath(String path) {
		// Empty, null and "/" all normalize to "/". Repeated and trailing slashes collapse, e.g.
		// "Dog//Cat/" becomes "/Dog/Cat".
		if (StringUtil.isNullOrEmpty(path) || path.equals("/")) {
			return "/";
		}

		final StringTokenizer tokenizer = new StringTokenizer(path, "/");
		final StringBuilder builder = new StringBuilder();
		while (tokenizer.hasMoreTokens()) {
			final String token = tokenizer.nextToken();
			if (StringUtil.isNullOrEmpty(token)) {
				continue;
			}

			builder.append("/");
			builder.append(token);
		}

		return builder.length() == 0 ? "/" : builder.toString();
	}

	/**
	 * Gets the components of the specified path.
	 * <p>
	 * For example, /Dog/Cat/With/Slashes yeilds ["Dog", "Cat", "With", "Slashes"].
	 * 
	 * @param path
	 *            the path to split
	 * @return the components of the path
	 */
	public static List<String> getPathComponents(String path) {
		final List<String> components = new ArrayList<String>();

		if (path != null) {
			final StringTokenizer tokenizer = new StringTokenizer(path, "/");
			while (tokenizer.hasMoreTokens()) {
				components.add(tokenizer.nextToken());
			}
		}

		return components;
	}

	/**
	 * Gets the value of path from an the document starting at an optional starting element.
	 * <p />
	 * Each component of the path identifies a child element. If the end of the path is reached, the current element is the
	 * result. A path must always start with a forward slash, for example: "/This/Is/Example". Any non-existent portion
	 * of the path will be created automatically.
	 * 
	 * @param element
	 *            the element to start from for searching the path
	 * @param path
	 *            the path to follow
	 * @return the element at the specified path
	 */
	public static Element resolvePath(Element element, String path) {
		return resolvePath(element, path, true, false);
	}

	/**
	 * Gets the value of path from an the document starting at an optional starting element.
	 * <p />
	 * Each component of the path identifies a child element. If the end of the path is reached, the current element is the
	 * result. A path must always start with a forward slash, for example: "/This/Is/Example". If <code>create</code> is
	 * true, any non-existent portion of the path will be created automatically.
	 * 
	 * @param element
	 *            the element to start from for searching the path
	 * @param path
	 *            the path to follow
	 * @param create
	 *            indicates whether any non-existent elements in the path should automatically be created
	 * @return the value of the specified path or null if the path cannot be resolved
	 */
	public static Element resolvePath(Element element, String path, boolean create) {
		return resolvePath(element, path, create, false);
	}

	/**
	 * Gets the value of path from an the document starting at an optional starting element.
	 * <p />
	 * Each component of the path identifies a child element. If the end of the path is reached, the current element is the
	 * result. A path must always start with a forward slash, for example: "/This/Is/Example". If <code>create</code> is
	 * true, any non-existent portion of the path will be created automatically.
	 * 
	 * @param element
	 *            the element to start from for searching the path
	 * @param path
	 *            the path to follow
	 * @param create
	 *            indicates whether any non-existent elements in the path should automatically be created
	 * @param isNormalized
	 *            indicates whether <code>path</code> has already been normalized
	 * @return the value of the specified path or null if the path cannot be resolved
	 */
	public static Element resolvePath(Element element, String path, boolean create, boolean isNormalized) {
		// An empty or "/" path resolves to element itself, since the tokenizer yields no tokens.
		if (element == null) {
			throw new IllegalArgumentException("parent cannot be null");
		}

		// Passing isNormalized = true skips normalization, so the caller must supply a path with
		// single slashes; the tokenizer would still skip empty tokens, but the ordinal and name
		// handling assume clean tokens.
		final String normalizedPath = isNormalized ? path : normalizePath(path);

		final StringTokenizer tokenizer = new StringTokenizer(normalizedPath, "/");
		Element cursor = element;
		while (tokenizer.hasMoreTokens()) {
			final String token = tokenizer.nextToken();
			// A token like "#3" addresses the fourth child named by the cursor's ordered child
			// name; any other token is used directly as a child element name and always takes the
			// first match.
			int ordinal = XmlUtility.parseOrdinal(token);

			String name;
			boolean isOrdinal = ordinal >= 0;
			if (isOrdinal) {
				// This token is an ordered element, get the name
				name = XmlUtility.getOrderedChildName(cursor);
				// Without an OrderedChildName attribute and with no repeated child name there is
				// nothing to index into, so an ordinal token on such an element is an error rather
				// than a miss.
				if (name == null) {
					throw new IllegalArgumentException("Unable to determine ordered child for element '" + cursor.getName()
							+ "'");
				}
			} else {
				ordinal = 0;
				name = token;
			}

			Element child = null;
			if (isOrdinal) {
				final List<Element> children = cursor.getChildren(name);
				int pos = children.size();
				if (ordinal < pos) {
					child = children.get(ordinal);
				}

				if (child == null) {
					if (create) {
						// HACK We need to create all elements up to the specified index
						int count = ordinal - pos + 1;
						child = cursor;
						for (int i = 0; i < count; i++) {
							child = new VersionedElement(name);
							cursor.addContent(child);
							if (pos != ordinal) {
								child = cursor;
							}
							pos++;
						}
					} else {
						return null;
					}
				}
			} else {
				child = cursor.getChild(name);
				if (child == null) {
					if (create) {
						child = new VersionedElement(name);
						cursor.addContent(child);
					} else {
						return null;
					}
				}
			}

			cursor = child;
		}

		return cursor;
	}

	static ParentChild resolveParent(Element parent, String path, boolean create) {
		ParentChild result = new ParentChild();

		path = normalizePath(path);
		int pathLen = path.length();

		// After normalization the path always starts with '/', so the -1 branch is only reached if
		// normalization is bypassed. For "/Dog/#2", parentPath is "/Dog", and the child name comes
		// from Dog's ordered child name with ordinal 2.
		int lastSlashPos = path.lastIndexOf('/');
		if (lastSlashPos == -1) {
			result.parentPath = "";
			result.childName = path;
			result.parent = parent;
			result.ordinal = 0;
		} else {
			if (lastSlashPos > 0) {
				result.parentPath = path.substring(0, lastSlashPos);
			} else {
				result.parentPath = "";
			}
			// The parent path is passed as already normalized because it is a prefix of a
			// normalized path.
			result.parent = resolvePath(parent, result.parentPath, create, true);
			int childStartIdx = lastSlashPos + 1;
			String childName = path.substring(childStartIdx, pathLen);
			int childIdx = parseOrdinal(childName);
			if (childIdx < 0) {
				result.childName = childName;
				result.ordinal = 0;
			} else {
				// When create is false and the parent does not exist, parent stays null and an
				// ordinal child name cannot be found, so that case throws.
				if (result.parent != null) {
					result.childName = getOrderedChildName(result.parent);
				}
				if (result.childName == null) {
					throw new IllegalArgumentException(
							"Unable to determine the ordered child name for the specified path '"
									+ path
									+ "'.");
				}
				result.ordinal = childIdx;
			}
		}

		return result;
	}

	/**
	 * Gets the parent path of the specified path.
	 * <p>
	 * For example /Dog/Cat yeilds /Dog. A null value for input path <code>path</code> will result in null for the output
	 * parameter - <code>parent</code>.
	 * 
	 * @param path
	 *            the relative path from which to extract the parent
	 * @param canModifyPath
	 *            indicates whether <code>path</code> has already been normalized
	 * @return the parent path
	 */
	static String getParentPath(String path, boolean canModifyPath) {
		// Callers must pass canModifyPath = true only for paths that are already normalized. For
		// "/Dog/Cat" the result is "/Dog"; for "/Dog" it is "/".
		if (path == null || path.length() == 0 || path.equals("/")) {
			return null;
		}
		if (!canModifyPath) {
			path = normalizePath(path);
		}

		// Search backward to the first '/'
		String result = null;
		int lastSlashPos = path.lastIndexOf('/');

		if (lastSlashPos <= 0) {
			result = "/";
		} else {
			result = path.substring(0, lastSlashPos);
		}

		return result;
	}

	/**
	 * Determines if an element name is an node array element (starts with a '#').
	 * 
	 * @param name
	 *            the name of ordered child
	 * @return true if ordered child; false otherwise
	 */
	public static boolean isOrderedChildName(String name) {
		return parseOrdinal(name) != -1;
	}

	/**
	 * Parses an ordinal included in a path.
	 * <p />
	 * An ordinal has the form '#[0-9]+' and specifies the position of an item in an array.
	 * <p />
	 * <b>Example:</b> /#0 would refer to the first ordered child.
	 * <p />
	 * Returns -1 if the name is not of that form.
	 * 
	 * @param name
	 *            the name of the ordinal element
	 * @return the ordinal if this is an ordered child; otherwise -1
	 */
	public static int parseOrdinal(String name) {
		int result = -1;
		// Only '#' followed solely by ASCII digits counts. "#" alone, "#-1" and "#1a" give -1, as
		// does a number beyond int range since parseInt then fails.
		if (name != null && name.length() > 0 && name.charAt(0) == '#') {
			final String numStr = name.substring(1);
			// The regex rejects signs and other characters that parseInt would accept, such as
			// "+5".
			if (NonNumericPattern.matcher(numStr).find()) {
				return -1;
			}

			try {
				result = Integer.parseInt(numStr);
			} catch (NumberFormatException e) {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Gets the children of this XML element whose element name is equal to the specified name.
	 * 
	 * @param xml
	 *            the root XML element
	 * @param name
	 *            the name of the child element
	 * @return the children
	 */
	public static List<Element> getOrderedChildren(Element xml, final String name) {
		if (xml == null) {
			throw new IllegalArgumentException("xml");
		}

		List<Element> result = null;

		if (name != null) {
			// A copy is returned, so callers can add or remove children while iterating. A null
			// name gives null, not an empty list.
			result = new ArrayList<Element>((List<Element>) xml.getChildren(name));
		}

		return result;
	}

	/**
	 * Determines whether this element has an 'OrderedChildName' attribute in the typeless namespace.
	 * 
	 * @param xml
	 *            the XML element
	 * @return true if there is such an attribute; otherwise false
	 */
	public static boolean hasOrderedChildAttribute(Element xml) {
		if (xml == null) {
			throw new IllegalArgumentException("value cannot be null");
		}
		return xml.getAttribute(OrderedChildName, TypelessNamespace) != null;
	}

	/**
	 * Gets the 'OrderedChildName' attribute whether it is in the typeless namespace or not. If no 'OrderedChildName'
	 * attribute is found, the most common child element is used to determine the ordered child name. If no children exist,
	 * null is returned.
	 * 
	 * @param xml
	 *            the XML element
	 * @return the value of the 'OrderedChildName' attribute or null if none exists
	 */
	public static String getOrderedChildName(Element xml) {
		if (xml == null) {
			throw new IllegalArgumentException("value cannot be null");
		}

		String result = null;

		// The typeless-namespace attribute takes precedence over an unqualified attribute of the
		// same local name; values are trimmed before use.
		final Attribute attr = xml.getAttribute(OrderedChildName, TypelessNamespace);
		if (attr != null) {
			result = attr.getValue().trim();
		} else {
			// Attribute without a namespace
			final Attribute typelessAttr = xml.getAttribute(OrderedChildName);
			if (typelessAttr != null) {
				result = typelessAttr.getValue().trim();
			} else {
				// Fallback when no attribute is present: the child name that occurs more than once
				// is taken as the ordered name. Starting maxCount at 1 means a name seen only once
				// never qualifies, so an element whose children are all distinct returns null.
				int maxCount = 1;
				final Map<String, Integer> elementNameToCountMap = new HashMap<String, Integer>();
				@SuppressWarnings("unchecked")
				final List<Element> list = xml.getChildren();
				for (final Element e : list) {
					final String elementName = e.getName();

					// increment current count and update max count
					final Integer countInt = elementNameToCountMap.get(elementName);
					final int count = countInt == null ? 1 : countInt.intValue() + 1;
					elementNameToCountMap.put(elementName, count);
					if (count > maxCount) {
						maxCount = count;
						result = elementName;
					}

					// A second name reaching two occurrences while another name already leads
					// makes the choice ambiguous, so it fails instead of picking one. Example:
					// children A, A, B, B throws when the second B is counted.
					if (count > 1 && !elementName.equals(result) && result != null) {
						throw new IllegalArgumentException(String.format(
								"Too many ordered children candidates: '%s' and '%s'", result,
								elementName));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Sets the 'OrderedChildName' of <code>xml</code> to <code>name</code> if the specific attribute exists. Otherwise,
	 * adds a typeless:OrderedChildName attribute that is set to <code>name</code>.
	 * 
	 * @param xml
	 *            the XML element
	 * @param name
	 *            the name of the ordered child
	 */
	public static void setOrderedChildName(Element xml, String name) {
		if (xml == null) {
			throw new IllegalArgumentException("value cannot be null");
		}

		// Check for the attribute without a namespace as well as the typeless one
		Attribute oldAttr = xml.getAttribute(OrderedChildName);
		if (oldAttr != null) {
			oldAttr.setValue(name);
		} else {
			final Attribute newAttr = xml.getAttribute(OrderedChildName, TypelessNamespace);
			if (newAttr != null) {
				newAttr.setValue(name);
			} else {
				// The namespace declaration is added before the attribute so the output carries
				// the "typeless" prefix declaration on this element.
				addTypelessNamespace(xml);
				xml.setAttribute(new Attribute(OrderedChildName, name, TypelessNamespace));
			}
		}
	}

	/**
	 * Adds the typeless namespace in case it's not already there.
	 * 
	 * @param xml
	 *            the XML element
	 */
	public static void addTypelessNamespace(Element xml) {
		if (xml.getNamespace(TypelessPrefix) == null) {
			xml.addNamespaceDeclaration(TypelessNamespace);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// General Helper Methods
	// //////////////////////////////////////////////////////////////////////////////////
	/**
	 * Gets a value indicating whether this element has element children.
	 * 
	 * @return true if this element has element children; otherwise, false
	 */
	public static boolean hasElements(Element xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		return xml.getChildren().size() > 0;
	}

	/**
	 * Converts the specified <code>value</code> to a string.
	 * 
	 * @param value
	 *            the value to convert
	 * @return the string
	 */
	public static String toString(final Object value) {
		String result = null;
		if (value != null) {
			@SuppressWarnings("unchecked")
			TypeConverter<Object> converter = (TypeConverter<Object>) converters.get(value.getClass());
			if (converter != null) {
				result = converter.convertToString(value);
			} else {
				result = value.toString();
			}
		}
		return result;
	}

	static long getVersion(final Element xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		// Plain JDOM elements and attributes report version 1, the same as the counter's starting
		// value, so they compare as never changed.
		return xml instanceof VersionedElement ? ((VersionedElement) xml).getVersion() : 1;
	}

	static long getVersion(final Attribute xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		return xml instanceof VersionedAttribute ? ((VersionedAttribute) xml).getVersion() : 1;
	}

	static long updateVersion(final XmlVersionable xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		// Every change takes a fresh value from one shared counter, so versions increase across
		// all trees and a higher version always means a later change. The walk stamps the same
		// value on the item and each ancestor that is versionable, stopping at the first one that
		// is not.
		final long newVersion = globalVersion.incrementAndGet();
		XmlVersionable cursor = xml;
		while (cursor != null) {
			cursor.setVersion(newVersion);
			Object parent = cursor.getParentElement();
			cursor = parent instanceof XmlVersionable ? ((XmlVersionable) parent) : null;
		}

		return newVersion;
	}

	static long updateVersion(final Element xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		if (!(xml instanceof XmlVersionable)) {
			throw new IllegalArgumentException("xml does not implement XmlVersionable");
		}

		return updateVersion((XmlVersionable) xml);
	}

	static long updateVersion(final Attribute xml) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		if (!(xml instanceof XmlVersionable)) {
			throw new IllegalArgumentException("xml does not implement XmlVersionable");
		}

		return updateVersion((XmlVersionable) xml);
	}

	static void setVersionRecursive(final Element xml, final long version) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		if (!(xml instanceof XmlVersionable)) {
			throw new IllegalArgumentException("xml does not implement XmlVersionable");
		}

		setVersionRecursive((XmlVersionable) xml, version);
	}

	static void setVersionRecursive(final XmlVersionable xml, final long version) {
		if (xml == null) {
			throw new IllegalArgumentException("xml cannot be null");
		}

		// Set version for this item
		xml.setVersion(version);

		// Return early if we aren't a versioned element
		if (!(xml instanceof VersionedElement)) {
			return;
		}

		// Recursively set the version for all contents
		final VersionedElement xmlElement = (VersionedElement) xml;
		@SuppressWarnings("unchecked")
		final List<Object> list = xmlElement.getAttributes();
		// Attributes are stamped directly rather than recursed into, since attributes have no
		// children.
		for (int i = 0; i < list.size(); i++) {
			final Object object = list.get(i);
			if (object instanceof XmlVersionable) {
				((XmlVersionable) object).setVersion(version);
			}
		}

		final int contentSize = xmlElement.getContentSize();
		// Content that is not versionable, such as plain text nodes, is skipped without error.
		for (int i = 0; i < contentSize; i++) {
			final Object obj = xmlElement.getContent(i);
			if (obj instanceof XmlVersionable) {
				setVersionRecursive((XmlVersionable) obj, version);
			}
		}
	}

	/**
	 * Creates a new element containing the specified element.
	 * 
	 * @param name
	 *            the element name.
	 * @param data
	 *            the data for the new element
	 */
	public static Element createElement(String name, Element data) {
		final Element result = new Element(name);
		result.addContent(data);
		return result;
	}

	/**
	 * Creates a new element containing the specified text.
	 * 
	 * @param name
	 *            the element name.
	 * @param data
	 *            the data for the new element
	 */
	public static Element createElement(String name, String data) {
		final Element result = new Element(name);
		result.setText(data);
		return result;
	}

	/**
	 * Determines whether a child element exists at 'path'.
	 * <p/>
	 * An element can exist but have null or empty contents.
	 * 
	 * @param element
	 *            the root XML element
	 * @param path
	 *            the path to the child element
	 * @return true if the child exists. Otherwise false.
	 */
	public static boolean childExists(Element element, String path) {
		return resolvePath(element, path, false) != null;
	}

	/**
	 * Gets the name of the session element
	 * 
	 * @param sessionId
	 *            the session id
	 * @return the name of the session element
	 */
	public static String getSessionElementName(UUID sessionId) {
		// The session ID is stored in lower case
		return String.format("/Sessions/SessionId-%s", sessionId.toString().toLowerCase());
	}

	/**
	 * Gets the session id based on an element name
	 * 
	 * @param elementName
	 *            the name of the session element
	 * @return the session Id value retrieved; returns UUIDUtil.EmptyUUID if formatting not correct
	 */
	public static UUID getSessionId(String elementName) {
		UUID sessionId;
		try {
			// Skips the first 10 characters, the length of "SessionId-", so this expects the bare
			// element name, not the full path from getSessionElementName. A null name or one
			// shorter than 10 characters throws StringIndexOutOfBoundsException or
			// NullPointerException, which are not caught here.
			sessionId = UUID.fromString(elementName.substring(10));
		} catch (IllegalArgumentException e) {
			sessionId = UUIDUtil.EmptyUUID;
		}

		return sessionId;
	}

	/**
	 * Gets the session element of the session
	 * 
	 * @param xml
	 *            the document root element
	 * @param sessionId
	 *            the session id
	 * @return the session element
	 */
	public static Element getSessionElement(final Element xml, final UUID sessionId) {
		return getSessionElement(xml, sessionId, true);
	}

	/**
	 * Gets the session element of the session
	 * 
	 * @param xml
	 *            the document root element
	 * @param sessionId
	 *            the session id
	 * @param createPath
	 *            indicates whether to create the element if it doesn't exist
	 */
	public static Element getSessionElement(final Element xml, final UUID sessionId, final boolean createPath) {
		// Normalization is skipped because getSessionElementName already builds a normalized path.
		return resolvePath(xml, getSessionElementName(sessionId), createPath, true);
	}

	/**
	 * Determines whether a character is a first xml name character.
	 * 
	 * @param ch
	 *            the code point of the character to check
	 * @return true if the character is a valid xml starting character; false otherwise.
	 */
	public static boolean isXmlNameStartChar(int ch) {
		// The ranges are Unicode code points for characters allowed to start an XML name, e.g. 58
		// is ':', 65 to 90 'A' to 'Z', 95 '_'.
		return ch == 58 ||
				ch >= 65 && ch <= 90 ||
				ch == 95 ||
				ch >= 97 && ch <= 122 ||
				ch >= 192 && ch <= 214 ||
				ch >= 216 && ch <= 246 ||
				ch >= 248 && ch <= 767 ||
				ch >= 880 && ch <= 893 ||
				ch >= 895 && ch <= 8191 ||
				ch >= 8204 && ch <= 8205 ||
				ch >= 8304 && ch <= 8591 ||
				ch >= 11264 && ch <= 12271 ||
				ch >= 12289 && ch <= 55295 ||
				ch >= 63744 && ch <= 64975 ||
				ch >= 65008 && ch <= 65533;
	}

	/**
	 * Determines whether a character is a valid xml name character.
	 * 
	 * @param ch
	 *            the code point of the character to check.
	 * @param isStartChar
	 *            to check for start char or not
	 * @return true if the character is a valid xml name character; false otherwise.
	 */
	public static boolean isXmlNameChar(int ch, boolean isStartChar) {
		boolean result = false;
		if (isXmlNameStartChar(ch)) {
			result = true;
		} else if (!isStartChar && (
				ch == 45 ||
				ch == 46 ||
				ch >= 48 && ch <= 57 ||
				ch == 183 ||
				ch >= 768 && ch <= 879 ||
				ch >= 8255 && ch <= 8256)) {
			result = true;
		}
		return result;
	}

	/**
	 * Determines whether a name is a valid XML element name.
	 * 
	 * @param name
	 *            the name to examine
	 * @return true if the name is a valid; otherwise false
	 */
	private static boolean isValidXmlName(String name) {
		boolean result = false;
		if (StringUtil.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("name cannot be null or empty");
		} else if (isXmlNameStartChar(name.charAt(0))) {
			result = true;
			for (int i = 1; i < name.length(); i++) {
				// i starts at 1, so i == 0 is always false here and later characters are checked
				// as non-start characters.
				if (!isXmlNameChar(name.charAt(i), i == 0)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Makes the character xml name safe.
	 * 
	 * @param ch
	 *            the character to make xml safe
	 * @param isStartChar
	 *            indicates whether we expect to use this character as the first character in a name
	 * @return an xml name safe string
	 */
	private static String makeValidXmlNameChar(char ch, boolean isStartChar) {
		// An underscore is doubled and any other invalid character becomes "_x" plus its hex code
		// and "_", e.g. a space (32) becomes "_x20_". This keeps the mapping reversible by
		// decodeElementName. A digit in first position is encoded, since digits are not start
		// characters.
		return isXmlNameChar(ch, isStartChar) ? (ch == '_' ? "__" : String.valueOf(ch)) : String.format("_x%X_",
				(int) ch);
	}

	private static Map<String, String> nameEncoderMap = new HashMap<String, String>();
	/**
	 * Matches "__", "_x20_" style hex escapes, and "_" + decimal digits + "_".
	 */
	private static Pattern decodeElementNamePattern = Pattern.compile("_(x[0-9A-F]+|[0-9]+)?_");

	/**
	 * Encodes an arbitrary string into a safe XML name.
	 * <p>
	 * <i>Important:</i> Only the caller should encode the element name. If the caller blindly passes an element name to
	 * this method in since it is uncertain it has already been encoded, the element will be doubly encoded. Differing code
	 * paths could lead to calls to this method where an element name has already been encoded and where an element name
	 * has not been encoded. It is the caller's responsibility to control this behavior.
	 * 
	 * @param name
	 *            the name to make safe
	 * @return the safe name
	 */
	public static String encodeElementName(String name) {
		if (StringUtil.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("name cannot be null or empty");
		}

		String result;
		// The cache is read and written under its own lock, but the encoding runs outside it, so
		// two threads may encode the same name at once; both produce the same result, so the
		// duplicate put is harmless. The cache is never trimmed.
		synchronized (nameEncoderMap) {
			result = nameEncoderMap.get(name);
		}

		if (result == null) {
			final StringBuilder builder = new StringBuilder();

			builder.append(makeValidXmlNameChar(name.charAt(0), true));
			for (int i = 1; i < name.length(); i++) {
				builder.append(makeValidXmlNameChar(name.charAt(i), false));
			}

			result = builder.toString();
			assert (isValidXmlName(result));

			synchronized (nameEncoderMap) {
				nameEncoderMap.put(name, result);
			}
		}

		return result;
	}

	/**
	 * Decodes the provided string to restore special characters.
	 * 
	 * @param elementName
	 *            the element name to decode
	 * @return the decoded element name
	 */
	public static String decodeElementName(String elementName) {
		if (StringUtil.isNullOrEmpty(elementName)) {
			throw new IllegalArgumentException("elementName cannot be null or empty");
		}

		final Matcher m = decodeElementNamePattern.matcher(elementName);
		final StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(decodeCharSequence(m.group(1))));
		}
		m.appendTail(sb);

		return sb.toString();
	}

	private static String decodeCharSequence(String sequence) {
		String v;
		// An empty group comes from "__" and restores a single underscore.
		if (StringUtil.isNullOrEmpty(sequence)) {
			v = "_";
		} else {
			String parsePart = sequence;
			if (sequence.charAt(0) == 'x') {
				parsePart = sequence.substring(1);
			}

			v = "";
			try {
				// The sequence is always parsed as a hexadecimal code point
				int[] codePoints = { Integer.parseInt(parsePart, 16) };
				// Values above the Unicode maximum would make the String constructor throw
				// IllegalArgumentException, which is not caught here.
				v = new String(codePoints, 0, codePoints.length);
			} catch (NumberFormatException e) {
			}
		}

		return v;
	}

	/**
	 * Gets a properly configured SAXBuilder to prevent XXE injection.
	 * 
	 * @return the SAX builder
	 */
	private static SAXBuilder createSAXBuilder() {
		final SAXBuilder sb = new SAXBuilder();
		sb.setIgnoringBoundaryWhitespace(true);

		// The feature name is a Xerces parser feature; setting it makes any document containing a
		// DOCTYPE fail to parse with a JDOMException.
		if (!isAndroid) {
			// Disable XXE injection
			sb.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}

		return sb;
	}

	private static class TextFilter implements Filter {
		public boolean matches(Object o) {
			return o instanceof Text;
		}
	}

	private static class ResultRef<T> {
		T result;
	}

}
