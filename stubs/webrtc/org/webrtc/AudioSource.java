// Stand-in for the WebRTC library's AudioSource (no media: the microphone is not opened).
package org.webrtc;

public class AudioSource {
  private boolean disposed;

  AudioSource() {}

  public void dispose() {
    if (disposed) throw new IllegalStateException("MediaSource has been disposed.");
    disposed = true;
  }
}
