// Stand-in for the WebRTC library's RtpParameters (no media): a sender's encoding limits.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Only encodings are kept; the library's class also carries codecs and a transaction id.
 */
public class RtpParameters {
  public static class Encoding {
    public boolean active = true;
    public Integer maxBitrateBps;
    public Integer maxFramerate;

    Encoding copy() {
      Encoding e = new Encoding();
      e.active = active;
      e.maxBitrateBps = maxBitrateBps;
      e.maxFramerate = maxFramerate;
      return e;
    }
  }

  public final List<Encoding> encodings;

  RtpParameters(List<Encoding> encodings) {
    this.encodings = encodings;
  }

  RtpParameters copy() {
    List<Encoding> list = new ArrayList<>();
    for (Encoding e : encodings) list.add(e.copy());
    return new RtpParameters(list);
  }
}
