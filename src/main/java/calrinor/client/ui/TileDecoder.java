package calrinor.client.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;

/**
 * Decodes the images of the view renderers: whole JPEG and PNG frames, and the motion-JPEG
 * ("AVI1") tiles of image/x-tile frames.
 */
public class TileDecoder {

	/**
	 * The standard Huffman tables, as a DHT segment; motion-JPEG frames leave them out.
	 */
	private static final byte[] StandardHuffmanTables = createStandardHuffmanTables();

	public BufferedImage decodeJpeg(final byte[] data) throws IOException {
		return decode(data);
	}

	public BufferedImage decodePng(final byte[] data) throws IOException {
		return decode(data);
	}

	/**
	 * Decodes a motion-JPEG frame, adding the standard Huffman tables when the frame has none.
	 */
	public BufferedImage decodeAvi1(final byte[] data) throws IOException {
		return decode(hasHuffmanTables(data) ? data : insertHuffmanTables(data));
	}

	private static BufferedImage decode(final byte[] data) throws IOException {
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null)
			throw new IOException("Unsupported image data");
		return image;
	}

	/**
	 * Walks the marker segments up to the start of scan, looking for a DHT segment.
	 */
	private static boolean hasHuffmanTables(final byte[] data) {
		int offset = 2; // after SOI
		while (offset + 4 <= data.length && (data[offset] & 0xff) == 0xff) {
			final int marker = data[offset + 1] & 0xff;
			if (marker == 0xc4)
				return true;
			if (marker == 0xda)
				return false;
			offset += 2 + (((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff));
		}
		return false;
	}

	private static byte[] insertHuffmanTables(final byte[] data) {
		final byte[] result = new byte[data.length + StandardHuffmanTables.length];
		System.arraycopy(data, 0, result, 0, 2);
		System.arraycopy(StandardHuffmanTables, 0, result, 2, StandardHuffmanTables.length);
		System.arraycopy(data, 2, result, 2 + StandardHuffmanTables.length, data.length - 2);
		return result;
	}

	private static byte[] createStandardHuffmanTables() {
		final JPEGHuffmanTable[] tables = { JPEGHuffmanTable.StdDCLuminance, JPEGHuffmanTable.StdACLuminance,
				JPEGHuffmanTable.StdDCChrominance, JPEGHuffmanTable.StdACChrominance };
		// table class (0 = DC, 1 = AC) in the high nibble, table id in the low one
		final int[] classAndId = { 0x00, 0x10, 0x01, 0x11 };
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < tables.length; i++) {
			body.write(classAndId[i]);
			for (final short length : tables[i].getLengths())
				body.write(length);
			for (final short value : tables[i].getValues())
				body.write(value);
		}
		final int segmentLength = body.size() + 2;
		final ByteArrayOutputStream segment = new ByteArrayOutputStream();
		segment.write(0xff);
		segment.write(0xc4);
		segment.write(segmentLength >> 8);
		segment.write(segmentLength & 0xff);
		segment.write(body.toByteArray(), 0, body.size());
		return segment.toByteArray();
	}
}
