// Stand-in for the WebRTC library's FrameCryptorKeyProvider (no media): keeps the shared keys of a
// key ring of fixed size.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

public class FrameCryptorKeyProvider {
  private final int keyRingSize;
  private final Map<Integer, byte[]> sharedKeys = new HashMap<>();
  private boolean disposed;

  FrameCryptorKeyProvider(int keyRingSize) {
    this.keyRingSize = keyRingSize;
  }

  public synchronized boolean setSharedKey(int index, byte[] key) {
    if (disposed || key == null || index < 0 || index >= keyRingSize) return false;
    sharedKeys.put(index, key.clone());
    return true;
  }

  public synchronized void dispose() {
    if (disposed) throw new IllegalStateException("FrameCryptorKeyProvider has been disposed.");
    disposed = true;
    sharedKeys.clear();
  }
}
