// Stand-in for the WebRTC library's YuvHelper (libyuv in the real one): the two conversions the
// app calls, done here in Java on the given buffers.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Does per pixel in plain Java what libyuv does natively: each plane is rotated by absolute byte
 * index, and chroma comes from each 2x2 block's average, rounded up for odd sizes.
 */
public class YuvHelper {
  /** Rotates an I420 image clockwise by 0, 90, 180 or 270 degrees into the destination planes. */
  public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
      ByteBuffer srcV, int srcStrideV, ByteBuffer dstY, int dstStrideY, ByteBuffer dstU,
      int dstStrideU, ByteBuffer dstV, int dstStrideV, int srcWidth, int srcHeight, int rotationMode) {
    int cw = (srcWidth + 1) / 2, ch = (srcHeight + 1) / 2;
    rotate(srcY, srcStrideY, dstY, dstStrideY, srcWidth, srcHeight, rotationMode);
    rotate(srcU, srcStrideU, dstU, dstStrideU, cw, ch, rotationMode);
    rotate(srcV, srcStrideV, dstV, dstStrideV, cw, ch, rotationMode);
  }

  private static void rotate(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int w, int h, int rot) {
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int dx, dy;
        // Modes wrap modulo 360, so -90 acts as 270, and any other value copies unrotated, whereas
        // libyuv rejects modes outside 0, 90, 180 and 270.
        switch (((rot % 360) + 360) % 360) {
          case 90: dx = h - 1 - y; dy = x; break;
          case 180: dx = w - 1 - x; dy = h - 1 - y; break;
          case 270: dx = y; dy = w - 1 - x; break;
          default: dx = x; dy = y;
        }
        dst.put(dy * dstStride + dx, src.get(y * srcStride + x));
      }
    }
  }

  /** Converts R,G,B,A bytes (libyuv's "ABGR") to BT.601 limited-range I420. */
  public static void ABGRToI420(ByteBuffer src, int srcStride, ByteBuffer dstY, int dstStrideY,
      ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height) {
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int p = y * srcStride + x * 4;
        int r = src.get(p) & 0xFF, g = src.get(p + 1) & 0xFF, b = src.get(p + 2) & 0xFF;
        dstY.put(y * dstStrideY + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
      }
    }
    for (int y = 0; y < (height + 1) / 2; y++) {
      for (int x = 0; x < (width + 1) / 2; x++) {
        int r = 0, g = 0, b = 0, n = 0;
        for (int yy = 2 * y; yy < Math.min(2 * y + 2, height); yy++) {
          for (int xx = 2 * x; xx < Math.min(2 * x + 2, width); xx++) {
            int p = yy * srcStride + xx * 4;
            r += src.get(p) & 0xFF; g += src.get(p + 1) & 0xFF; b += src.get(p + 2) & 0xFF; n++;
          }
        }
        r /= n; g /= n; b /= n;
        dstU.put(y * dstStrideU + x, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
        dstV.put(y * dstStrideV + x, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
      }
    }
  }
}
