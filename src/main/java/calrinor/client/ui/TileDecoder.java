/*
 * All three public methods lead to one ImageIO.read call, which picks a reader from the bytes
 * themselves, not from the method called. A null result becomes an IOException, so callers never
 * get a null image.
 */
package calrinor.client.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Decodes the images of the view renderers: whole JPEG and PNG frames, and the motion-JPEG
 * ("AVI1") tiles of image/x-tile frames. The JPEG reader takes the standard Huffman tables for a
 * tile that leaves them out.
 */
public class TileDecoder {

	/**
	 * Same decoding as the other methods; the name only records which kind of data the caller
	 * expects.
	 */
	public BufferedImage decodeJpeg(final byte[] data) throws IOException {
		return decode(data);
	}

	public BufferedImage decodePng(final byte[] data) throws IOException {
		return decode(data);
	}

	/**
	 * The tile bytes are expected to be a complete image that ImageIO can read.
	 */
	public BufferedImage decodeAvi1(final byte[] data) throws IOException {
		return decode(data);
	}

	private static BufferedImage decode(final byte[] data) throws IOException {
		// ImageIO.read returns null when no installed reader recognises the data.
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null)
			throw new IOException("Unsupported image data");
		return image;
	}
}
