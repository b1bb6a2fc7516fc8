package calrinor.encoder;

import org.jdom.Element;

/**
 * Configuration object that contains all of the individual encoder settings required to
 * configure an encoder.
 */
public class EncoderConfiguration {
    private final EncoderFormat interactiveFormat;
    private final EncoderFormat fullQualityFormat;

    /**
     * Initializes a new instance of {@link EncoderConfiguration}.
     * 
     * @param interactiveFormat
     *            Interactive format to use.
     * @param fullQualityFormat
     *            Full quality format to use.
     */
    public EncoderConfiguration(final EncoderFormat interactiveFormat, final EncoderFormat fullQualityFormat) {
        // Both formats are required, so toXml can call each of them without null checks.
        if (interactiveFormat == null) {
            throw new IllegalArgumentException("interactiveQuality cannot be null");
        }
        if (fullQualityFormat == null) {
            throw new IllegalArgumentException("fullQuality cannot be null");
        }

        this.interactiveFormat = interactiveFormat;
        this.fullQualityFormat = fullQualityFormat;
    }

    /**
     * Gets the interactive encoder format.
     * 
     * @return The interactive encoder format.
     */
    public EncoderFormat getInteractiveFormat() {
        return this.interactiveFormat;
    }

    /**
     * Gets the full-quality encoder format.
     * 
     * @return The full-quality encoder format.
     */
    public EncoderFormat getFullQualityFormat() {
        return this.fullQualityFormat;
    }

    /**
     * Converts this encoder configuration to an XML element.
     * 
     * @return A new XML element.
     */
    public Element toXml() {
        final Element root = new Element("EncoderConfiguration");

        root.addContent(this.interactiveFormat.toXml("InteractiveFormat"));
        root.addContent(this.fullQualityFormat.toXml("FullQualityFormat"));

        return root;
    }

    /**
     * Creates a new {@link EncoderConfiguration} object from the specified XML element.
     * 
     * @param element
     *            Element to convert.
     * @return The new {@link EncoderConfiguration} object.
     */
    public static EncoderConfiguration fromXml(final Element element) {
        // A missing child element makes EncoderFormat.fromXml return null, which the constructor
        // then rejects with IllegalArgumentException.
        final EncoderFormat interactiveFormat = EncoderFormat.fromXml(element.getChild("InteractiveFormat"));
        final EncoderFormat fullQualityFormat = EncoderFormat.fromXml(element.getChild("FullQualityFormat"));

        // The formats read from XML are used directly in the new configuration, without being
        // copied.
        return new EncoderConfiguration(interactiveFormat, fullQualityFormat);
    }
}
