// Stand-in for the WebRTC library's RtpTransceiver (no media): a sender/receiver pair bound to one
// m-line (mid) with a wanted direction.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;
    final List<String> streamIds;

    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
      this.direction = direction;
      this.streamIds = new ArrayList<>(streamIds);
    }
  }

  private final MediaStreamTrack.MediaType mediaType;
  private final RtpSender sender;
  private final RtpReceiver receiver;
  private final PeerConnection pc;
  volatile String mid;
  volatile RtpTransceiverDirection direction;
  // What the last local description said for this m-line, and what the remote offered when this
  // side answered (null when it offered).
  String localSdpDirection;
  String remoteOfferDirection;
  boolean receiving;

  RtpTransceiver(PeerConnection pc, MediaStreamTrack.MediaType mediaType, MediaStreamTrack track,
      RtpTransceiverInit init, String remoteTrackId) {
    this.pc = pc;
    this.mediaType = mediaType;
    this.direction = init.direction;
    this.sender = new RtpSender(track, init.streamIds);
    String rid = remoteTrackId != null ? remoteTrackId : UUID.randomUUID().toString();
    this.receiver = new RtpReceiver(
        mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? new VideoTrack(rid, null) : new AudioTrack(rid));
  }

  public MediaStreamTrack.MediaType getMediaType() {
    return mediaType;
  }

  public String getMid() {
    return mid;
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }

  public boolean setDirection(RtpTransceiverDirection d) {
    direction = d;
    pc.updateNegotiationNeeded();
    return true;
  }
}
