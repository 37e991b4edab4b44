// Stand-in for the WebRTC library's RTCStats (no media): one stats object by id, type and members.
package org.webrtc;

import java.util.Map;

public class RTCStats {
  private final long timestampUs;
  private final String type;
  private final String id;
  private final Map<String, Object> members;

  RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
    this.timestampUs = timestampUs;
    this.type = type;
    this.id = id;
    this.members = members;
  }

  public long getTimestampUs() { return timestampUs; }
  public String getType() { return type; }
  public String getId() { return id; }
  public Map<String, Object> getMembers() { return members; }

  @Override
  public String toString() {
    return "{ timestampUs: " + timestampUs + ", type: " + type + ", id: " + id + ", " + members + " }";
  }
}
