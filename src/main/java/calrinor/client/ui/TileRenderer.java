/*
 * Parses a little-endian binary payload. It begins with a 24-byte header of six ints: source
 * width, source height, view width, view height, tile count and shared AVI header length. The
 * shared header bytes follow, then each tile as a 20-byte record (x, y, two skipped ints, frame
 * length) plus its frame bytes. Each frame is prefixed with the shared header and decoded to an
 * image. Tiles are kept by position, so a new tile replaces the one at the same point while the
 * others stay. renderView draws every kept tile under the inherited transform.
 */
package calrinor.client.ui;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TileRenderer extends ViewRendererBase {

	private final TileDecoder decoder;

	private final RenderResult renderResult;

	/**
	 * The constructor for this class.
	 */
	public TileRenderer() {
		decoder = new TileDecoder();
		renderResult = new RenderResult();
	}

	/** {@inheritDoc} */
	@Override
	public void loadBytes(final String mimeType, final byte[] bytes, final Map<String, String> parameters) throws Exception {
		// Only absolute reads are used, so the buffer position never matters.
		final ByteBuffer entityBuffer = ByteBuffer.wrap(bytes);
		entityBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// getInt32 throws on negative values, so every size, count and length below is
		// non-negative.
		final int sourceWidth = getInt32(entityBuffer, 0);
		final int sourceHeight = getInt32(entityBuffer, 4);
		final int viewWidth = getInt32(entityBuffer, 8);
		final int viewHeight = getInt32(entityBuffer, 12);
		final int numberOfTiles = getInt32(entityBuffer, 16);
		final int aviHeaderLength = getInt32(entityBuffer, 20);
		// A zero-sized view drops all tiles and ignores the rest of the payload.
		if ((viewWidth == 0) || (viewHeight == 0))
			clear();
		else {
			final int offset = 24;
			// For example, a 100-byte payload with a header length of 80 leaves 76 bytes after the
			// 24-byte header, so it throws.
			if (aviHeaderLength > bytes.length - offset)
				throw new RuntimeException("Header length exceeds multipart data");
			final byte[] aviHeader = new byte[aviHeaderLength];
			System.arraycopy(bytes, offset, aviHeader, 0, aviHeaderLength);

			int bufferOffset = offset + aviHeaderLength;
			// This only guarantees 20 record bytes per tile; for example, 70 remaining bytes allow
			// at most 3 tiles. Frame bytes are checked per tile further down.
			if (numberOfTiles > (bytes.length - bufferOffset) / 20)
				throw new RuntimeException("Tile count exceeds multipart data");
			// This compares against the sizes stored by the previous updateTransform, so it must
			// run before updateTransform overwrites them.
			if ((sourceWidth != getSourceWidth()) || (sourceHeight != getSourceHeight()))
				clear();

			updateTransform(sourceWidth, sourceHeight, viewWidth, viewHeight);

			// decode the tiles into BufferedImages
			final ArrayList<Tile> tiles = new ArrayList<>(numberOfTiles);
			for (int i = 0; i < numberOfTiles; i++) {
				final int x = getInt32(entityBuffer, bufferOffset);
				bufferOffset += 4;
				final int y = getInt32(entityBuffer, bufferOffset);
				bufferOffset += 4;
				// These two fields are read only so getInt32 rejects negatives, then skipped.
				getInt32(entityBuffer, bufferOffset);
				bufferOffset += 4;
				getInt32(entityBuffer, bufferOffset);
				bufferOffset += 4;
				final int frameLength = getInt32(entityBuffer, bufferOffset);
				bufferOffset += 4;
				if (frameLength > bytes.length - bufferOffset)
					throw new RuntimeException("Frame length exceeds multipart data");
				final byte[] aviData = new byte[aviHeaderLength + frameLength];
				System.arraycopy(aviHeader, 0, aviData, 0, aviHeaderLength);
				System.arraycopy(bytes, bufferOffset, aviData, aviHeaderLength, frameLength);
				bufferOffset += frameLength;

				// Point equality is by coordinates, so a tile at an existing origin replaces the
				// old entry.
				final Point point = new Point(x, y);
				final Tile tile = new Tile();
				tile.point = point;
				tile.image = decoder.decodeAvi1(aviData);
				tiles.add(tile);
			}

			// only swap out tiles if there were updates
			if (!tiles.isEmpty())
				for (final Tile tile : tiles)
					renderResult.tiles.put(tile.point, tile);
			// Parameters are updated even when the payload carried no tiles.
			renderResult.parameters = parameters;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> renderView(final Graphics2D graphics) {
		// render the map of tiles to the canvas
		final AffineTransform oldTransform = graphics.getTransform();
		graphics.transform(transformRef.get());
		// Iteration follows first-insertion order, and replacing a key keeps its old place, so
		// overlapping tiles draw in the order their positions first appeared.
		for (final Tile tile : renderResult.tiles.values())
			graphics.drawImage(tile.image, tile.point.x, tile.point.y, null);
		graphics.setTransform(oldTransform);
		return renderResult.parameters;
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		renderResult.tiles.clear();
		renderResult.parameters = null;
	}

	private static class RenderResult {

		Map<String, String> parameters;

		/**
		 * Keyed by tile origin in source coordinates, which the transform maps into the view.
		 */
		private final LinkedHashMap<Point, Tile> tiles;

		public RenderResult() {
			tiles = new LinkedHashMap<>();
		}

	}

	private static class Tile {

		BufferedImage image;

		Point point;

	}

}
