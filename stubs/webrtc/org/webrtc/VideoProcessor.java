// Stand-in for the WebRTC library's VideoProcessor (no media): sits between a capturer and its
// source, and hands processed frames to the sink the source gives it.
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {
  void setSink(VideoSink sink);
}
