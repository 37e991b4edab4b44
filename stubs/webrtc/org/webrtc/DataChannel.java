// Stand-in for the WebRTC library's DataChannel (no media): only a type for PeerConnection.Observer.
package org.webrtc;

public class DataChannel {}
