// Stand-in for the WebRTC library's MediaStreamTrack (no media): id, kind, enabled flag, disposal.
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  private final String id;
  private final String kind;
  private volatile boolean enabled = true;
  private volatile boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    check();
    return id;
  }

  public String kind() {
    check();
    return kind;
  }

  public boolean enabled() {
    check();
    return enabled;
  }

  /**
   * Always true in this stub; the library returns what the native track reports.
   */
  public boolean setEnabled(boolean enable) {
    check();
    enabled = enable;
    return true;
  }

  public void dispose() {
    check();
    disposed = true;
  }

  void check() {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
  }
}
