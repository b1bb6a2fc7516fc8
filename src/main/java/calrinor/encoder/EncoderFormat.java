package calrinor.encoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.StringUtil;
import calrinor.xml.XmlUtility;

/** Class that represents the available encoder formats. */
public class EncoderFormat {
    /**
     * Every setter fires the changed handlers, including setMimeType when it is called during
     * construction.
     */
    private String mimeType;
    private int quality;
    /**
     * Quality defaults to 0, and this flag records whether it was ever explicitly set.
     */
    private boolean qualityIsSet;
    private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> encoderFormatChanged = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
    private final Map<String, String> parameters;

    /**
     * Initializes a new instance of {@link EncoderFormat}.
     * 
     * @param mimeType
     *            Mime type to encode with.
     */
    public EncoderFormat(final String mimeType) {
        // The mime type is validated before the parameter map is created, so an unsupported type
        // throws before any other state is built.
        setMimeType(mimeType);
        this.parameters = new HashMap<String, String>();
    }

    /**
     * Initializes a new instance of {@link EncoderFormat}.
     * 
     * @param mimeType
     *            Mime type to encode with.
     * @param quality
     *            Encoding quality.
     */
    public EncoderFormat(final String mimeType, final int quality) {
        this(mimeType);
        setQuality(quality);
    }

    /*
     * Quality
     */

    /**
     * Gets a value indicating whether the {@linkplain #getQuality}
     * property is set or not.
     * 
     * <p>
     * Not all encoders support quality and so not all encoders require quality to be set (e.g.
     * Png). Use this to verify whether you can access the Quality property.
     * </p>
     * 
     * @return <c>True</c> if this property is set; otherwise, <c>false</c>.
     */
    public boolean isQualitySet() {
        return this.qualityIsSet;
    }

    /**
     * Gets the quality for this encoder format.
     * 
     * <p>
     * Use {@linkplain #isQualitySet} to verify whether this property is set or not before accessing
     * it.
     * </p>
     * 
     * @return The quality for this encoder format.
     */
    public int getQuality() {
        return this.quality;
    }

    /**
     * Sets the quality for this encoder format. The value must be between <c>0</c> and <c>100</c> inclusive.
     * 
     * @param value
     *            Quality value.
     */
    public void setQuality(final int value) {
        // Values outside 0 to 100 throw before any field changes, so a rejected value leaves the
        // format untouched.
        if (value < 0 || value > 100) {
            throw new IllegalArgumentException("Quality must be between 0 and 100 inclusive.");
        }

        this.qualityIsSet = true;
        this.quality = value;
        fireChangedHandler();
    }

    /*
     * Mime type
     */

    /**
     * Gets the encoder image mime type.
     * <p>
     * See the static properties of {@link SupportedEncoderMimeTypes} class for supported values.
     * </p>
     * 
     * @return The encoder image mime type.
     */
    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * Sets the encoder image mime type.
     * <p>
     * See the static properties of the {@link SupportedEncoderMimeTypes} class for supported values.
     * </p>
     * 
     * @param value
     *            Mime type to set.
     */
    public void setMimeType(final String value) {
        if (StringUtil.isNullOrEmpty(value)) {
            throw new IllegalArgumentException("mimeType cannot be null or empty");
        }

        // Matching is exact and case-sensitive against the constants in SupportedEncoderMimeTypes.
        if (!SupportedEncoderMimeTypes.isSupported(value)) {
            throw new IllegalArgumentException("Unsupported mimetype: " + value);
        }

        this.mimeType = value;
        fireChangedHandler();
    }

    /*
     * Parameters
     */

    /**
     * Gets the value for the specified encoder parameter name. If the parameter is not set, this function returns <c>null</c>.
     * 
     * @param parameterName
     *            Encoder parameter name.
     * @return The parameter value or <c>null</c>.
     */
    public String getParameter(final String parameterName) {
        return this.parameters.get(parameterName);
    }

    /**
     * Sets the value for the specified encoder parameter.
     * 
     * @param parameterName
     *            Encoder parameter name.
     * @param value
     *            Value for the encoder parameter.
     */
    public void setParameter(final String parameterName, final String value) {
        // Fires the changed handlers even when the value is the same as before; a null value is
        // stored as given.
        this.parameters.put(parameterName, value);
        fireChangedHandler();
    }

    /**
     * Gets the encoder parameters.
     * 
     * @return A new list of encoder parameters.
     */
    public List<EncoderParameter> getParameters() {
        // Returns a snapshot, so changing the list does not change this format.
        final List<EncoderParameter> items = new ArrayList<EncoderParameter>();
        for (final Map.Entry<String, String> item : this.parameters.entrySet()) {
            items.add(new EncoderParameter(item.getKey(), item.getValue()));
        }
        return items;
    }

    /*
     * Changed handlers
     */

    /**
     * Adds an encoder format changed handler to this encoder format. An encoder changed handler will be called whenever
     * this {@link EncoderFormat} changes for any reason.
     * 
     * @param handler
     *            Handler to be called when this {@link EncoderFormat} changes.
     */
    public final void addEncoderFormatChangedHandler(final EventHandler<EmptyArgs> handler) {
        this.encoderFormatChanged.add(handler);
    }

    /**
     * Removes an encoder format changed handler from this encoder format.
     * 
     * @param handler
     *            Handler to remove.
     */
    public final void removeEncoderFormatChangedHandler(final EventHandler<EmptyArgs> handler) {
        this.encoderFormatChanged.remove(handler);
    }

    /**
     * Fires the encoder format changed handler if any registered handlers exist.
     */
    private void fireChangedHandler() {
        if (this.encoderFormatChanged.size() > 0) {
            this.encoderFormatChanged.invoke(this, EmptyArgs.getInstance());
        }
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;

        if (obj instanceof EncoderFormat) {
            final EncoderFormat encoderFormat = (EncoderFormat) obj;
            // The qualityIsSet flag is not part of equality, so an unset quality equals an
            // explicitly set quality of 0.
            equal = (encoderFormat.quality == this.quality) && StringUtil.equal(encoderFormat.mimeType, this.mimeType) && (encoderFormat.parameters == this.parameters || encoderFormat.parameters.equals(this.parameters));
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal formats have equal hash codes.
        int hashCode = this.quality * 397;
        hashCode ^= (this.mimeType != null ? this.mimeType.hashCode() : 0);
        hashCode *= 397;
        hashCode ^= (this.parameters != null ? this.parameters.hashCode() : 0);
        return hashCode;
    }

    /**
     * Converts this encoder format to an XML element.
     * 
     * @param rootName
     *            Root element name.
     * @return A new XML element.
     */
    public Element toXml(final String rootName) {
        if (StringUtil.isNullOrEmpty(rootName)) {
            throw new IllegalArgumentException("rootName cannot be null or empty");
        }

        final Element root = new Element(rootName);
        root.addContent(XmlUtility.createElement("Quality", Integer.toString(this.quality)));
        // Written so fromXml can tell an unset quality apart from a quality of 0.
        root.addContent(XmlUtility.createElement("QualityIsSet", Boolean.toString(this.qualityIsSet)));
        root.addContent(XmlUtility.createElement("MimeType", this.mimeType));

        // The Parameters element is left out when there are no parameters, and fromXml treats it
        // as optional.
        if (this.parameters.size() > 0) {
            final Element parameters = new Element("Parameters");
            root.addContent(parameters);

            for (final Map.Entry<String, String> item : this.parameters.entrySet()) {
                // Parameter names are encoded so they form valid XML element names; fromXml
                // decodes them with decodeElementName.
                parameters.addContent(XmlUtility.createElement(XmlUtility.encodeElementName(item.getKey()), item.getValue()));
            }
        }

        return root;
    }

    /**
     * Converts the specified encoder format XML element to an {@link EncoderFormat} instance.
     * 
     * @param element
     *            Encoder format XML to convert.
     * @return The converted {@link EncoderFormat} instance, or <c>null</c> if the element is <c>null</c>.
     */
    @SuppressWarnings("unchecked")
    public static EncoderFormat fromXml(final Element element) {
        EncoderFormat encoderFormat = null;

        if (element != null) {
            final String mimeType = XmlUtility.getText(element, "/MimeType");
            final boolean qualityIsSet = XmlUtility.getTextAs(boolean.class, element, "/QualityIsSet");

            // Quality is read only when the flag is set, so an unset quality stays unset after a
            // round trip.
            if (qualityIsSet) {
                final int quality = XmlUtility.getTextAs(int.class, element, "/Quality");
                encoderFormat = new EncoderFormat(mimeType, quality);
            } else {
                encoderFormat = new EncoderFormat(mimeType);
            }

            final Element parameters = element.getChild("Parameters");
            if (parameters != null) {
                final List<Element> children = parameters.getChildren();
                for (final Element child : children) {
                    // Each parameter goes through setParameter and so fires the changed handlers,
                    // but none can be registered yet on this new instance.
                    encoderFormat.setParameter(XmlUtility.decodeElementName(child.getName()), XmlUtility.getText(child));
                }
            }
        }

        return encoderFormat;
    }
}
