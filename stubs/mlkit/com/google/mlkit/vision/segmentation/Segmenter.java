// Stand-in for ML Kit's selfie Segmenter (ML Kit is not served from Maven Central; no model runs).
// The foreground is estimated without a model: the mean colour of the image border is taken as the
// background, and each pixel's confidence grows with its colour distance from it. In stream mode
// each mask is averaged with the previous one of the same size, smoothing it over frames. The
// result is handed back as a completed play-services Task.
package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Segmenter {
  private final boolean stream;
  private float[] previous;

  Segmenter(boolean stream) {
    this.stream = stream;
  }

  public synchronized Task<SegmentationMask> process(InputImage image) {
    try {
      Bitmap b = image.getBitmapInternal();
      if (image.getRotationDegrees() != 0) {
        Matrix m = new Matrix();
        m.postRotate(image.getRotationDegrees());
        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
      }
      int w = b.getWidth(), h = b.getHeight();
      int[] px = new int[w * h];
      b.getPixels(px, 0, w, 0, 0, w, h);
      long r = 0, g = 0, bl = 0, n = 0;
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          if (y != 0 && y != h - 1 && x != 0 && x != w - 1) continue;
          int c = px[y * w + x];
          r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; bl += c & 0xFF; n++;
        }
      }
      r /= Math.max(1, n); g /= Math.max(1, n); bl /= Math.max(1, n);
      float[] mask = new float[w * h];
      for (int i = 0; i < mask.length; i++) {
        int c = px[i];
        double d = Math.sqrt(sq(((c >> 16) & 0xFF) - r) + sq(((c >> 8) & 0xFF) - g) + sq((c & 0xFF) - bl));
        mask[i] = (float) Math.max(0, Math.min(1, (d - 24) / 48));
      }
      if (stream && previous != null && previous.length == mask.length) {
        for (int i = 0; i < mask.length; i++) mask[i] = (mask[i] + previous[i]) / 2;
      }
      previous = stream ? mask : null;
      ByteBuffer buf = ByteBuffer.allocateDirect(mask.length * 4).order(ByteOrder.nativeOrder());
      for (float f : mask) buf.putFloat(f);
      buf.rewind();
      return Tasks.forResult(new SegmentationMask(buf, w, h));
    } catch (RuntimeException e) {
      return Tasks.forException(e);
    }
  }

  private static double sq(double v) {
    return v * v;
  }
}
