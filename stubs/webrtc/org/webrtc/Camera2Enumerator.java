// Stand-in for the WebRTC library's Camera2Enumerator (no media): lists the cameras Android's
// CameraManager reports and makes capturers that track start/stop/switch state and tell their
// observer, but open no camera and deliver no frames.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.Arrays;

public class Camera2Enumerator {
  private final CameraManager manager;

  public Camera2Enumerator(Context context) {
    manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  public String[] getDeviceNames() {
    try {
      return manager.getCameraIdList();
    } catch (CameraAccessException e) {
      return new String[0];
    }
  }

  public boolean isFrontFacing(String deviceName) {
    try {
      Integer facing = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
      return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    } catch (CameraAccessException | IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * The events handler is ignored here; the library reports camera errors and freezes to it.
   */
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events) {
    return new Capturer(deviceName);
  }

  private final class Capturer implements CameraVideoCapturer {
    private String device;
    private CapturerObserver observer;
    private boolean running;

    Capturer(String device) {
      this.device = device;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
      this.observer = observer;
    }

    /**
     * No camera is opened and onFrameCaptured is never called; the library delivers frames to the
     * observer.
     */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
      if (observer == null) throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
      running = Arrays.asList(getDeviceNames()).contains(device);
      observer.onCapturerStarted(running);
    }

    @Override
    public synchronized void stopCapture() {
      if (!running) return;
      running = false;
      observer.onCapturerStopped();
    }

    /**
     * Does nothing here; the library restarts capture in the new format.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {}

    @Override
    public void dispose() {
      stopCapture();
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler handler) {
      String[] names = getDeviceNames();
      if (names.length < 2) {
        if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
        return;
      }
      if (!running) {
        if (handler != null) handler.onCameraSwitchError("Camera is not running.");
        return;
      }
      device = names[(Arrays.asList(names).indexOf(device) + 1) % names.length];
      if (handler != null) handler.onCameraSwitchDone(isFrontFacing(device));
    }
  }
}
