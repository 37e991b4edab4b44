// Stand-in for the WebRTC library's VideoTrack (no media): hands the frames its source delivers to
// its sinks while enabled; remote tracks have no source, so their sinks get nothing.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private final VideoSource source;

  VideoTrack(String id, VideoSource source) {
    super(id, "video");
    this.source = source;
    if (source != null) source.tracks.add(this);
  }

  public void addSink(VideoSink sink) {
    if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    check();
    sinks.addIfAbsent(sink);
  }

  public void removeSink(VideoSink sink) {
    check();
    sinks.remove(sink);
  }

  void deliver(VideoFrame frame) {
    if (!enabled()) return;
    for (VideoSink s : sinks) s.onFrame(frame);
  }

  @Override
  public void dispose() {
    super.dispose();
    sinks.clear();
    if (source != null) source.tracks.remove(this);
  }
}
