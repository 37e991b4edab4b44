// Stand-in for the WebRTC library's RTCStatsReport (no media): the stats objects of one getStats call.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final long timestampUs;
  private final Map<String, RTCStats> stats;

  RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
    this.timestampUs = timestampUs;
    this.stats = stats;
  }

  public long getTimestampUs() { return timestampUs; }
  public Map<String, RTCStats> getStatsMap() { return stats; }

  @Override
  public String toString() {
    return "{ timestampUs: " + timestampUs + ", stats: " + stats.values() + " }";
  }
}
