/*
 * Decodes one whole encoded image into a Bitmap and draws it fitted and centred in the view.
 * loadBytes decodes, computes one uniform scale and the centring offsets, stores them on the base
 * class, and swaps in the new bitmap, recycling the old one; renderView replays those transforms
 * and returns the context map from the latest successful load. A failed decode leaves the previous
 * image and parameters in place, and clear recycles the bitmap and drops the parameters.
 */
package calrinor.android.client.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageRenderer extends ViewRendererBase {

  private static final Logger log = LoggerFactory.getLogger("ImageRenderer");
  private final RenderResult renderResult = new RenderResult();
  private final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

  public ImageRenderer() {
    // A 0x20000-byte (128 KiB) scratch buffer kept in the options and reused by every decode.
    bitmapOptions.inTempStorage = new byte[0x20000];
    bitmapOptions.inPurgeable = true;
    bitmapOptions.inInputShareable = true;
  }

  @Override
  public void loadBytes(final String contentType, final byte[] data,
                        final Map<String, String> context) throws Exception {
    Bitmap bitmap = null;
    try {
      bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
    } catch (Throwable ex) {
      log.error("Bitmap decoding failed!", ex);
      System.gc();
    }

    if (bitmap == null) {
      return;
    }

    int bmpWidth = bitmap.getWidth();
    int bmpHeight = bitmap.getHeight();
    int viewWidth = getViewWidth();
    int viewHeight = getViewHeight();

    // The smaller ratio fits the whole image: a 1000x500 bitmap in a 400x400 view gives min(0.4,
    // 0.8) = 0.4, drawn 400x200, with offsets 0 and 100.
    float scale = Math.min(viewWidth / (float) bmpWidth, viewHeight / (float) bmpHeight);
    int width = (int) Math.floor(bmpWidth * scale);
    int height = (int) Math.floor(bmpHeight * scale);

    setSourceWidth(bmpWidth);
    setSourceHeight(bmpHeight);
    setScaleX(scale);
    setScaleY(scale);
    setOffsetX((int) Math.round((viewWidth - width) / 2.0));
    setOffsetY((int) Math.round((viewHeight - height) / 2.0));

    // The old bitmap is recycled only after the new one decoded, so a failed load still leaves
    // something to draw.
    if (renderResult.bitmap != null) {
      renderResult.bitmap.recycle();
    }

    renderResult.bitmap = bitmap;
    renderResult.parameters = context;
  }

  @Override
  public Map<String, String> renderView(Canvas canvas) {
    if (renderResult.bitmap != null) {
      // Translating before scaling keeps the offsets in view pixels while the bitmap is drawn at
      // its own size and then scaled.
      canvas.translate(getOffsetX(), getOffsetY());
      canvas.scale(getScaleX(), getScaleY());
      canvas.drawBitmap(renderResult.bitmap, 0, 0, null);
    }

    return renderResult.parameters;
  }

  @Override
  public void clear() {
    if (renderResult.bitmap != null) {
      renderResult.bitmap.recycle();
      renderResult.bitmap = null;
    }
    renderResult.parameters = null;
  }

  private class RenderResult {
    Bitmap bitmap;
    Map<String, String> parameters;
  }
}
