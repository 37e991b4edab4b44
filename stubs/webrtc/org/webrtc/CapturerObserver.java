// Stand-in for the WebRTC library's CapturerObserver (no media): what a capturer reports to its source.
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
