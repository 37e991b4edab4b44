// Stand-in for the WebRTC library's PeerConnectionFactory (no media): makes peer connections,
// sources and tracks, and runs every peer connection's work and callbacks on one signalling thread.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      private Builder() {}

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private Builder() {}

    /**
     * These setters ignore their argument in this stub, while the library builds the factory with
     * the given audio device module and codec factories.
     */
    public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
      return this;
    }

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      return new PeerConnectionFactory();
    }
  }

  private static volatile boolean initialized;
  private volatile Thread signalingThread;
  private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "signaling_thread");
    t.setDaemon(true);
    signalingThread = t;
    return t;
  });

  private PeerConnectionFactory() {}

  /**
   * Only a flag is set here; the library's initialize also loads its native code and applies the
   * options.
   */
  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return new PeerConnection(this, config, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id, source);
  }

  void post(Runnable task) {
    signaling.execute(task);
  }

  /** Runs [task] on the signalling thread and waits for it, as the real library's blocking calls do. */
  <T> T call(Callable<T> task) {
    try {
      if (Thread.currentThread() == signalingThread) return task.call();
      return signaling.submit(task).get();
    } catch (ExecutionException e) {
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }
}
