// Stand-in for the WebRTC library's MediaStream (no media): only a type for PeerConnection.Observer.
package org.webrtc;

public class MediaStream {}
