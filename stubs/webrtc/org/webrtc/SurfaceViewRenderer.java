// Stand-in for the WebRTC library's SurfaceViewRenderer (no GL drawing): a SurfaceView video sink
// that keeps its settings and reports first frame and resolution changes to its events listener.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private RendererCommon.RendererEvents events;
  private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
  private boolean initialized;
  private boolean mirror;
  private boolean hardwareScaler;
  private int frameWidth;
  private int frameHeight;
  private int frameRotation;
  private boolean firstFrame = true;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    if (initialized) throw new IllegalStateException("Already initialized");
    initialized = true;
    events = rendererEvents;
    firstFrame = true;
  }

  public void release() {
    initialized = false;
    events = null;
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    this.scalingType = scalingType;
    requestLayout();
  }

  public void setMirror(boolean mirror) {
    this.mirror = mirror;
  }

  public void setEnableHardwareScaler(boolean enabled) {
    hardwareScaler = enabled;
  }

  /**
   * Nothing is drawn in this stub, only the listener calls are made; the library renders the frame
   * with OpenGL before reporting it.
   */
  @Override
  public synchronized void onFrame(VideoFrame frame) {
    if (!initialized) return;
    RendererCommon.RendererEvents ev = events;
    int w = frame.getBuffer().getWidth(), h = frame.getBuffer().getHeight(), r = frame.getRotation();
    if (firstFrame) {
      firstFrame = false;
      if (ev != null) ev.onFirstFrameRendered();
    }
    if (w != frameWidth || h != frameHeight || r != frameRotation) {
      frameWidth = w;
      frameHeight = h;
      frameRotation = r;
      if (ev != null) ev.onFrameResolutionChanged(w, h, r);
    }
  }
}
