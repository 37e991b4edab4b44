// Stand-in for the WebRTC library's RtpSender (no media): holds the track to send, its stream ids
// and its encoding parameters.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RtpSender {
  private final String id = UUID.randomUUID().toString();
  final long ssrc = 1 + (long) (Math.random() * 0xFFFFFFFEL);
  private volatile MediaStreamTrack track;
  private volatile List<String> streams;
  private RtpParameters parameters = new RtpParameters(new ArrayList<>(Collections.singletonList(new RtpParameters.Encoding())));

  RtpSender(MediaStreamTrack track, List<String> streams) {
    this.track = track;
    this.streams = new ArrayList<>(streams);
  }

  public String id() {
    return id;
  }

  public MediaStreamTrack track() {
    return track;
  }

  /**
   * takeOwnership is ignored and the result is always true in this stub; the library can return
   * false when the native call fails.
   */
  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    this.track = track;
    return true;
  }

  public void setStreams(List<String> streamIds) {
    streams = new ArrayList<>(streamIds);
  }

  List<String> streams() {
    return streams;
  }

  public synchronized RtpParameters getParameters() {
    return parameters.copy();
  }

  public synchronized boolean setParameters(RtpParameters p) {
    if (p.encodings.size() != parameters.encodings.size()) return false;
    parameters = p.copy();
    return true;
  }
}
