// Stand-in helper for the WebRTC library stand-in (no media): parses the SDP fields the stand-in
// PeerConnection needs and picks codecs and answer directions.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Sdp {
  static final class Media {
    String kind;
    int port;
    String proto;
    final List<String> formats = new ArrayList<>();
    String mid;
    String direction = "sendrecv";
    String msidTrack;
    String ufrag;
    String fingerprint;
    final Map<String, String> rtpmap = new HashMap<>();
    final Map<String, String> fmtp = new HashMap<>();
    final List<String> candidates = new ArrayList<>();
  }

  private static final List<String> AUDIO = Arrays.asList("opus");
  private static final List<String> VIDEO = Arrays.asList("VP8", "VP9", "H264", "AV1");

  String ufrag;
  String fingerprint;
  final List<Media> media = new ArrayList<>();

  /**
   * Only the version line, m-lines and a few attributes are read, and other lines are skipped,
   * whereas the library's native parser checks the whole description.
   */
  static Sdp parse(String text) {
    if (text == null) throw new IllegalArgumentException("SessionDescription is NULL.");
    Sdp s = new Sdp();
    Media m = null;
    boolean first = true;
    for (String raw : text.split("\r?\n")) {
      String line = raw.trim();
      if (line.isEmpty()) continue;
      if (line.length() < 2 || line.charAt(1) != '=' || (first && !line.equals("v=0"))) {
        throw new IllegalArgumentException("Failed to parse SessionDescription. " + line);
      }
      first = false;
      if (line.startsWith("m=")) {
        String[] t = line.substring(2).split(" ");
        m = new Media();
        try {
          m.port = Integer.parseInt(t[1]);
        } catch (RuntimeException e) {
          throw new IllegalArgumentException("Failed to parse SessionDescription. " + line);
        }
        if (t.length < 4) throw new IllegalArgumentException("Failed to parse SessionDescription. " + line);
        m.kind = t[0];
        m.proto = t[2];
        m.formats.addAll(Arrays.asList(t).subList(3, t.length));
        s.media.add(m);
        continue;
      }
      if (!line.startsWith("a=")) continue;
      String a = line.substring(2);
      int c = a.indexOf(':');
      String name = c < 0 ? a : a.substring(0, c);
      String value = c < 0 ? "" : a.substring(c + 1);
      if (name.equals("ice-ufrag")) {
        if (m == null) s.ufrag = value; else m.ufrag = value;
      } else if (name.equals("fingerprint")) {
        if (m == null) s.fingerprint = value; else m.fingerprint = value;
      } else if (m == null) {
        continue;
      } else if (name.equals("mid")) {
        m.mid = value;
      } else if (Arrays.asList("sendrecv", "sendonly", "recvonly", "inactive").contains(name)) {
        m.direction = name;
      } else if (name.equals("msid")) {
        String[] p = value.split(" ");
        if (p.length > 1) m.msidTrack = p[1];
      } else if (name.equals("rtpmap") || name.equals("fmtp")) {
        int sp = value.indexOf(' ');
        if (sp > 0) (name.equals("rtpmap") ? m.rtpmap : m.fmtp).put(value.substring(0, sp), value.substring(sp + 1));
      } else if (name.equals("candidate")) {
        m.candidates.add(a);
      }
    }
    if (first) throw new IllegalArgumentException("Failed to parse SessionDescription. Expect line: v=");
    return s;
  }

  String ufragOf(Media m) {
    return m.ufrag != null ? m.ufrag : ufrag;
  }

  String fingerprintOf(Media m) {
    return m.fingerprint != null ? m.fingerprint : fingerprint;
  }

  /** The first offered payload type whose codec this side can handle, or null. */
  static String pick(Media m) {
    // Audio is limited to Opus here, while the library also negotiates codecs such as G722 and
    // PCMU.
    List<String> ok = m.kind.equals("audio") ? AUDIO : m.kind.equals("video") ? VIDEO : new ArrayList<>();
    for (String pt : m.formats) {
      String map = m.rtpmap.get(pt);
      if (map != null && ok.stream().anyMatch(n -> n.equalsIgnoreCase(map.split("/")[0]))) return pt;
    }
    return null;
  }

  /** The answer's direction for an m-line offered as [offered] on a transceiver that wants [local]. */
  static String answer(String offered, String local) {
    boolean send = local.startsWith("send") && (offered.equals("sendrecv") || offered.equals("recvonly"));
    boolean recv = (local.equals("sendrecv") || local.equals("recvonly"))
        && (offered.equals("sendrecv") || offered.equals("sendonly"));
    return send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
  }

  static boolean sends(String direction) {
    return direction.equals("sendrecv") || direction.equals("sendonly");
  }

  static String of(RtpTransceiver.RtpTransceiverDirection d) {
    switch (d) {
      case SEND_ONLY: return "sendonly";
      case RECV_ONLY: return "recvonly";
      case INACTIVE: return "inactive";
      default: return "sendrecv";
    }
  }
}
