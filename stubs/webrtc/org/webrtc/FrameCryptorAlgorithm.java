// Stand-in for the WebRTC library's FrameCryptorAlgorithm (no media): the frame cipher choice.
package org.webrtc;

public enum FrameCryptorAlgorithm { AES_GCM }
