// Stand-in for the WebRTC library's EglBase (no media, no GL): a shared context handle.
package org.webrtc;

public class EglBase {
  public static class Context {}

  private final Context context = new Context();

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }
}
