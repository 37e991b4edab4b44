// Stand-in for the WebRTC library's ScreenCapturerAndroid (no media): keeps the permission result and
// capture state and tells its observer, but records no screen.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
  private final Intent permissionData;
  private final MediaProjection.Callback callback;
  private CapturerObserver observer;
  private boolean running;
  private boolean disposed;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    permissionData = mediaProjectionPermissionResultData;
    callback = mediaProjectionCallback;
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
    check();
    if (observer == null) throw new RuntimeException("capturerObserver not set.");
    if (helper == null) throw new RuntimeException("surfaceTextureHelper not set.");
    this.observer = observer;
  }

  /**
   * No MediaProjection or virtual display is made here and the projection callback is never
   * called, unlike the library, which captures the screen into the helper's texture.
   */
  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    check();
    running = true;
    observer.onCapturerStarted(true);
  }

  @Override
  public synchronized void stopCapture() {
    check();
    if (!running) return;
    running = false;
    observer.onCapturerStopped();
  }

  @Override
  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
    check();
  }

  @Override
  public synchronized void dispose() {
    disposed = true;
  }

  private void check() {
    if (disposed) throw new RuntimeException("capturer is disposed.");
  }
}
