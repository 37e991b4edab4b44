// Stand-in for the WebRTC library's MediaConstraints (no media): key/value constraint lists.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  /**
   * The library's pair also offers getKey, getValue and equals.
   */
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public String toString() {
      return key + ": " + value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();
}
