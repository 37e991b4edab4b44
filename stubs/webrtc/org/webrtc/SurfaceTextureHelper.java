// Stand-in for the WebRTC library's SurfaceTextureHelper (no media): a named handle capturers are
// given; no texture or thread is made.
package org.webrtc;

public class SurfaceTextureHelper {
  private final String threadName;
  private boolean disposed;

  private SurfaceTextureHelper(String threadName) {
    this.threadName = threadName;
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public void dispose() {
    disposed = true;
  }
}
