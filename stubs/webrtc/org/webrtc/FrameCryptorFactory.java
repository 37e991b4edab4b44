// Stand-in for the WebRTC library's FrameCryptorFactory (no media): makes key providers and the
// cryptors attached to senders and receivers.
package org.webrtc;

public class FrameCryptorFactory {
  public static FrameCryptorKeyProvider createFrameCryptorKeyProvider(boolean sharedKey, byte[] ratchetSalt,
      int ratchetWindowSize, byte[] uncryptedMagicBytes, int failureTolerance, int keyRingSize,
      boolean discardFrameWhenCryptorNotReady) {
    return new FrameCryptorKeyProvider(keyRingSize);
  }

  public static FrameCryptor createFrameCryptorForRtpSender(PeerConnectionFactory factory, RtpSender rtpSender,
      String participantId, FrameCryptorAlgorithm algorithm, FrameCryptorKeyProvider keyProvider) {
    return new FrameCryptor(participantId);
  }

  public static FrameCryptor createFrameCryptorForRtpReceiver(PeerConnectionFactory factory, RtpReceiver rtpReceiver,
      String participantId, FrameCryptorAlgorithm algorithm, FrameCryptorKeyProvider keyProvider) {
    return new FrameCryptor(participantId);
  }
}
