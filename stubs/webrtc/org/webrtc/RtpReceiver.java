// Stand-in for the WebRTC library's RtpReceiver (no media): the remote track of a transceiver.
package org.webrtc;

import java.util.UUID;

public class RtpReceiver {
  private final String id = UUID.randomUUID().toString();
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public String id() {
    return id;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
