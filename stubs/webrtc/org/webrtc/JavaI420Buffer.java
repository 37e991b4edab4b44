// Stand-in for the WebRTC library's JavaI420Buffer (no media flows, but the buffer is real): three
// I420 planes in direct ByteBuffers, with crop-and-scale done here in Java (nearest sample).
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideY;
  private final int strideU;
  private final int strideV;
  private final AtomicInteger refs = new AtomicInteger(1);

  private JavaI420Buffer(int width, int height, int strideY, int strideUv) {
    this.width = width;
    this.height = height;
    this.strideY = strideY;
    this.strideU = strideUv;
    this.strideV = strideUv;
    int chromaHeight = (height + 1) / 2;
    dataY = ByteBuffer.allocateDirect(strideY * height);
    dataU = ByteBuffer.allocateDirect(strideUv * chromaHeight);
    dataV = ByteBuffer.allocateDirect(strideUv * chromaHeight);
  }

  public static JavaI420Buffer allocate(int width, int height) {
    return new JavaI420Buffer(width, height, width, (width + 1) / 2);
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return dataY; }
  @Override public ByteBuffer getDataU() { return dataU; }
  @Override public ByteBuffer getDataV() { return dataV; }
  @Override public int getStrideY() { return strideY; }
  @Override public int getStrideU() { return strideU; }
  @Override public int getStrideV() { return strideV; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    refs.incrementAndGet();
    return this;
  }

  @Override
  public void release() {
    if (refs.decrementAndGet() < 0) throw new IllegalStateException("buffer released too often");
  }

  @Override
  public VideoFrame.Buffer cropAndScale(
      int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    // Always copies into a new buffer in this stub; when the crop size equals the scale size, the
    // library instead returns a view on these planes that keeps this buffer retained.
    JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
    scale(dataY, strideY, cropX, cropY, cropWidth, cropHeight, out.dataY, out.strideY, scaleWidth, scaleHeight);
    int cw = (scaleWidth + 1) / 2;
    int ch = (scaleHeight + 1) / 2;
    int sx = cropX / 2, sy = cropY / 2, sw = Math.max(1, (cropWidth + 1) / 2), sh = Math.max(1, (cropHeight + 1) / 2);
    scale(dataU, strideU, sx, sy, sw, sh, out.dataU, out.strideU, cw, ch);
    scale(dataV, strideV, sx, sy, sw, sh, out.dataV, out.strideV, cw, ch);
    return out;
  }

  private static void scale(ByteBuffer src, int srcStride, int x0, int y0, int w, int h,
      ByteBuffer dst, int dstStride, int dw, int dh) {
    for (int y = 0; y < dh; y++) {
      int row = (y0 + y * h / dh) * srcStride + x0;
      for (int x = 0; x < dw; x++) dst.put(y * dstStride + x, src.get(row + x * w / dw));
    }
  }
}
