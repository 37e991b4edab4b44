// Stand-in for the WebRTC library's VideoSink (no media): receives video frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
