// Stand-in for the WebRTC library's VideoFrame (no media is captured, but frames handed in are real
// pixel buffers): a buffer with its rotation and timestamp.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
  public interface Buffer {
    int getWidth();

    int getHeight();

    /** Returns an I420 copy or reference, or null when the conversion fails. */
    I420Buffer toI420();

    void release();

    Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
  }

  public interface I420Buffer extends Buffer {
    ByteBuffer getDataY();

    ByteBuffer getDataU();

    ByteBuffer getDataV();

    int getStrideY();

    int getStrideU();

    int getStrideV();
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    if (buffer == null) throw new IllegalArgumentException("buffer not allowed to be null");
    if (rotation % 90 != 0) throw new IllegalArgumentException("rotation must be a multiple of 90");
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }
}
