/*
 * Rebuilds an image from tiles sent in a little-endian binary message and draws them with one
 * shared scale and centring offset. loadBytes reads a 24-byte header, then a common data block
 * placed before each tile's bytes when decoding, then tile records keyed by position; a tile at a
 * position already held replaces and recycles the old one, so later messages can update parts of
 * the image. A change of view size or source image size drops all cached tiles first. renderView
 * draws the tiles in insertion order.
 */
package calrinor.android.client.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

public class TileRenderer extends ViewRendererBase {

  private int lastViewWidth = 0;
  private int lastViewHeight = 0;
  private final RenderResult renderResult = new RenderResult();

  @Override
  public void loadBytes(final String contentType, final byte[] data,
                        final Map<String, String> context) throws Exception {
    // Cached tiles were placed for the previous view size, so a resize discards them all before
    // the new ones are read.
    int viewWidth = getViewWidth();
    int viewHeight = getViewHeight();
    if (viewWidth != lastViewWidth || viewHeight != lastViewHeight) {
      clear();
      lastViewWidth = viewWidth;
      lastViewHeight = viewHeight;
    }

    ByteBuffer buffer = ByteBuffer.wrap(data);
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    // The header is six 32-bit values in bytes 0 to 23: image size, maximum display size, tile
    // count and common data length.
    int imageWidth = getInt32(buffer, 0);
    int imageHeight = getInt32(buffer, 4);
    int maxWidth = getInt32(buffer, 8);
    int maxHeight = getInt32(buffer, 12);
    int numTiles = getInt32(buffer, 16);
    int commonDataSize = getInt32(buffer, 20);
    // Rejects a common block that would run past the end of data, before it is copied.
    checkLength(data, 24, commonDataSize);

    byte[] commonData = new byte[commonDataSize];
    System.arraycopy(data, 24, commonData, 0, commonDataSize);

    // Tile records start right after the common block, each being 20 header bytes followed by
    // tileDataSize bytes.
    int tileStartIndex = 24 + commonDataSize;

    if (imageWidth != getSourceWidth() || imageHeight != getSourceHeight()) {
      clear();
    }

    setSourceWidth(imageWidth);
    setSourceHeight(imageHeight);

    // Scales to maxWidth and maxHeight, not the view: a 2000x1000 image with max 800x800 gives
    // min(0.4, 0.8) = 0.4, spanning 800x400; in a 1000x600 view both offsets are 100.
    float scaleFactor = (float) Math.min(maxWidth / (double) imageWidth, maxHeight / (double) imageHeight);
    setScaleX(scaleFactor);
    setScaleY(scaleFactor);

    float effectiveImageWidth = imageWidth * scaleFactor;
    float effectiveImageHeight = imageHeight * scaleFactor;
    setOffsetX((int) Math.round((viewWidth - effectiveImageWidth) / 2.0));
    setOffsetY((int) Math.round((viewHeight - effectiveImageHeight) / 2.0));

    for (int i = 0; i < numTiles; i++) {
      int xpos = getInt32(buffer, tileStartIndex);
      tileStartIndex += 4;
      int ypos = getInt32(buffer, tileStartIndex);
      tileStartIndex += 4;
      int width = getInt32(buffer, tileStartIndex);
      tileStartIndex += 4;
      int height = getInt32(buffer, tileStartIndex);
      tileStartIndex += 4;
      int tileDataSize = getInt32(buffer, tileStartIndex);
      tileStartIndex += 4;
      // A truncated tile throws IllegalArgumentException before its copy; tiles already stored
      // during this call stay in the cache.
      checkLength(data, tileStartIndex, tileDataSize);

      // The decoder gets the common data followed by this tile's bytes, so 100 common bytes and
      // 400 tile bytes make a 500-byte array.
      int tempSize = tileDataSize + commonDataSize;
      byte[] tileData = new byte[tempSize];
      System.arraycopy(commonData, 0, tileData, 0, commonDataSize);
      System.arraycopy(data, tileStartIndex, tileData, commonDataSize, tileDataSize);
      tileStartIndex += tileDataSize;

      // Positions are in source pixels; renderView draws each tile there after scaling.
      PointFWithHash xy = new PointFWithHash(xpos, ypos);
      Bitmap tile = renderResult.tiles.get(xy);
      if (tile != null) {
        tile.recycle();
      }

      renderResult.tiles.put(xy, TileDecoder.decode(tileData));
    }

    renderResult.parameters = context;
  }

  private static void checkLength(byte[] data, int offset, int length) {
    // Testing length > data.length - offset avoids computing offset + length, which could overflow
    // int.
    if (length < 0 || offset < 0 || offset > data.length || length > data.length - offset) {
      throw new IllegalArgumentException("Invalid tile data length: " + length);
    }
  }

  @Override
  public Map<String, String> renderView(Canvas canvas) {
    canvas.translate(getOffsetX(), getOffsetY());
    canvas.scale(getScaleX(), getScaleY());
    for (Map.Entry<PointFWithHash, Bitmap> e : renderResult.tiles.entrySet()) {
      PointF pt = e.getKey();
      Bitmap tile = e.getValue();
      canvas.drawBitmap(tile, pt.x, pt.y, null);
    }
    return renderResult.parameters;
  }

  @Override
  public void clear() {
    for (Bitmap b : renderResult.tiles.values()) {
      if (b != null) {
        b.recycle();
      }
    }
    renderResult.tiles.clear();
  }

  private static class PointFWithHash extends PointF {

    PointFWithHash(float x, float y) {
      super(x, y);
    }

    /**
     * Truncates coordinates to int, which agrees with equals for the whole-number positions
     * loadBytes creates; (2, 3) hashes to (173 + 2) * 173 + 3 = 30278.
     */
    @Override
    public int hashCode() {
      final int prime = 173;
      int hash = prime + (int) x;
      hash *= prime;
      hash += (int) y;
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      boolean equal = false;

      // Only another PointFWithHash with exactly equal float x and y counts as equal.
      if (obj instanceof PointFWithHash) {
        PointFWithHash other = (PointFWithHash) obj;
        if (x == other.x && y == other.y) {
          equal = true;
        }
      }

      return equal;
    }
  }

  private static class RenderResult {

    Map<String, String> parameters;
    /**
     * LinkedHashMap keeps first-insertion order, so a replaced tile keeps its place in the drawing
     * sequence.
     */
    private final LinkedHashMap<PointFWithHash, Bitmap> tiles = new LinkedHashMap<PointFWithHash, Bitmap>();
  }
}
