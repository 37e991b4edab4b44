// Stand-in for the WebRTC library's FrameCryptor (no media: no frame is ever encrypted, so no state
// change is reported): keeps its participant, key index, enabled flag and observer.
package org.webrtc;

public class FrameCryptor {
  public enum FrameCryptionState { NEW, OK, ENCRYPTIONFAILED, DECRYPTIONFAILED, MISSINGKEY, KEYRATCHETED, INTERNALERROR }

  public interface Observer {
    void onFrameCryptionStateChanged(String participantId, FrameCryptionState newState);
  }

  private final String participantId;
  private int keyIndex;
  private boolean enabled;
  private Observer observer;
  private boolean disposed;

  FrameCryptor(String participantId) {
    this.participantId = participantId;
  }

  public synchronized void setEnabled(boolean enabled) {
    check();
    this.enabled = enabled;
  }

  public synchronized void setKeyIndex(int index) {
    check();
    keyIndex = index;
  }

  public synchronized void setObserver(Observer observer) {
    check();
    this.observer = observer;
  }

  public synchronized void dispose() {
    check();
    disposed = true;
    observer = null;
  }

  private void check() {
    if (disposed) throw new IllegalStateException("FrameCryptor has been disposed.");
  }
}
