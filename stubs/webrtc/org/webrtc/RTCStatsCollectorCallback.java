// Stand-in for the WebRTC library's RTCStatsCollectorCallback (no media): receives a stats report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
