// Stand-in for the WebRTC library's AudioTrack (no media: no audio is captured or played).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, "audio");
  }
}
