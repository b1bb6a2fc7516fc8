/*
 * Turns the bytes of one image tile into a Bitmap on Android.
 */
package calrinor.android.client.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes the image of one tile of an image/x-tile frame: the frame's common data followed by the
 * tile's own bytes.
 */
class TileDecoder {

  /**
   * Static use only.
   */
  private TileDecoder() {
  }

  static Bitmap decode(byte[] data) {
    // Decodes the whole array; BitmapFactory returns null when it cannot read the data.
    return BitmapFactory.decodeByteArray(data, 0, data.length);
  }
}
