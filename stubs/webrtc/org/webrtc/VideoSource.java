// Stand-in for the WebRTC library's VideoSource (no media): takes a capturer's frames, passes them
// through its VideoProcessor when one is set, and hands them to the tracks made from it.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes capturer callbacks to the current processor when one is set; otherwise each captured
 * frame goes straight to every track, with no native scaling or cropping applied on the way.
 */
public class VideoSource {
  final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private volatile VideoProcessor processor;
  private boolean disposed;

  private final CapturerObserver observer =
      new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
          VideoProcessor p = processor;
          if (p != null) p.onCapturerStarted(success);
        }

        @Override
        public void onCapturerStopped() {
          VideoProcessor p = processor;
          if (p != null) p.onCapturerStopped();
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
          VideoProcessor p = processor;
          if (p != null) p.onFrameCaptured(frame);
          else deliver(frame);
        }
      };

  VideoSource() {}

  private void deliver(VideoFrame frame) {
    for (VideoTrack t : tracks) t.deliver(frame);
  }

  public CapturerObserver getCapturerObserver() {
    return observer;
  }

  public void setVideoProcessor(VideoProcessor newProcessor) {
    VideoProcessor old = processor;
    if (old != null) old.setSink(null);
    processor = newProcessor;
    if (newProcessor != null) newProcessor.setSink(this::deliver);
  }

  public void dispose() {
    if (disposed) throw new IllegalStateException("MediaSource has been disposed.");
    setVideoProcessor(null);
    disposed = true;
  }
}
