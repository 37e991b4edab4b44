// Stand-in for the WebRTC library's DefaultVideoDecoderFactory (no media: nothing is decoded).
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
