// Stand-in for the WebRTC library's JavaAudioDeviceModule (no media: the microphone is never
// recorded, so its callbacks are kept but not called).
package org.webrtc.audio;

import android.content.Context;

/**
 * The builder passes only its two callbacks to the private constructor; the context and the
 * hardware echo and noise settings are dropped.
 */
public class JavaAudioDeviceModule {
  public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String errorMessage);

    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioRecordError(String errorMessage);
  }

  public static class AudioSamples {
    private final int audioFormat;
    private final int channelCount;
    private final int sampleRate;
    private final byte[] data;

    public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
      this.audioFormat = audioFormat;
      this.channelCount = channelCount;
      this.sampleRate = sampleRate;
      this.data = data;
    }

    public int getAudioFormat() { return audioFormat; }
    public int getChannelCount() { return channelCount; }
    public int getSampleRate() { return sampleRate; }
    public byte[] getData() { return data; }
  }

  public interface SamplesReadyCallback {
    void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
  }

  public static class Builder {
    private AudioRecordErrorCallback errorCallback;
    private SamplesReadyCallback samplesCallback;

    private Builder() {}

    /**
     * The flag is ignored here, while the library's builder stores it to decide whether the
     * platform echo canceler is used.
     */
    public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }

    public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }

    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
      errorCallback = callback;
      return this;
    }

    public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
      samplesCallback = callback;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(errorCallback, samplesCallback);
    }
  }

  private final AudioRecordErrorCallback errorCallback;
  private final SamplesReadyCallback samplesCallback;

  private JavaAudioDeviceModule(AudioRecordErrorCallback errorCallback, SamplesReadyCallback samplesCallback) {
    this.errorCallback = errorCallback;
    this.samplesCallback = samplesCallback;
  }

  public static Builder builder(Context context) {
    return new Builder();
  }
}
