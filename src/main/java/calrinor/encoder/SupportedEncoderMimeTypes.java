package calrinor.encoder;

/** Class that represents the encoder mimetypes supported. */
public class SupportedEncoderMimeTypes {
    /** Indicates the image will be encoded to the tiles format. */
    public static final String Tiles = "image/x-tile";

    /** Indicates the image will be encoded as a Png. */
    public static final String Png = "image/png";

    /** Indicates the image will be encoded as a Jpeg. */
    public static final String Jpeg = "image/jpeg";

    /**
     * Checks to see whether a given mimetype is supported.
     * 
     * @param mimeType
     *            A candidate mimetype.
     * @return True if the mimetype is supported, false otherwise.
     */
    public static boolean isSupported(final String mimeType) {
        // Uses constant.equals(mimeType), so a null argument returns false instead of throwing.
        return (SupportedEncoderMimeTypes.Tiles.equals(mimeType)) || (SupportedEncoderMimeTypes.Jpeg.equals(mimeType)) || (SupportedEncoderMimeTypes.Png.equals(mimeType));
    }
}
