package calrinor.client.ui;

import java.util.Map;

/**
 * A renderer that turns image bytes received for a view into drawable content.
 *
 */
public interface ViewRenderer {

    /**
     * Injects the bytes of an image into the renderer.
     * @param mimeType The mime type of the image.
     * @param bytes The bytes of the image.
     * @param parameters A map of parameters associated with the image.
     * @throws Exception An exception occurred that prevented the bytes from loading successfully.
     */
    void loadBytes(String mimeType, byte[] bytes, Map<String, String> parameters) throws Exception;
}
