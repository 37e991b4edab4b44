// Stand-in for the WebRTC library's PeerConnection (no media flows, no packets are sent). The
// signalling state machine is real: offers and answers are SDP text built from the transceivers
// (audio opus / video VP8 m-lines, ICE credentials, a DTLS fingerprint), descriptions are checked
// against the signalling state, remote offers create transceivers and remote tracks, and after the
// local description is set one loopback host candidate is gathered. Once both descriptions are set
// and candidates are known on both sides, ICE goes CHECKING -> CONNECTED. Callbacks run on the
// factory's signalling thread, as in the real library.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  /**
   * This stub has no HAVE_LOCAL_PRANSWER or HAVE_REMOTE_PRANSWER, which the library's enum has, so
   * provisional answers cannot be set.
   */
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

  public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public enum SdpSemantics { UNIFIED_PLAN }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
        this.urls = new ArrayList<>(urls);
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    /**
     * The ICE servers are never contacted in this stub, so no server-reflexive or relay candidate
     * is gathered, as the library would with STUN or TURN servers.
     */
    public List<IceServer> iceServers;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  private final PeerConnectionFactory factory;
  private final RTCConfiguration config;
  private final Observer observer;
  // Everything below is read and changed on the factory's signalling thread only.
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<IceCandidate> localCandidates = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  /**
   * Random bytes here, not the hash of a DTLS certificate as in the library, so it matches no
   * certificate.
   */
  private final String fingerprint = randomFingerprint();
  private final String cname = random(16);
  private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
  private int sessionVersion = 1;
  private String ufrag;
  private String pwd;
  private String localUfrag;
  private String localFirstMid;
  private String gatheredUfrag;
  private String remoteUfrag;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private Sdp remoteSdp;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceState = IceConnectionState.NEW;
  private boolean restartPending;
  private boolean negotiationNeeded;
  private boolean closed;

  PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
    this.factory = factory;
    this.config = config;
    this.observer = observer;
    newCredentials();
  }

  public SignalingState signalingState() {
    return factory.call(() -> signalingState);
  }

  public SessionDescription getLocalDescription() {
    return factory.call(() -> localDescription);
  }

  public SessionDescription getRemoteDescription() {
    return factory.call(() -> remoteDescription);
  }

  public List<RtpTransceiver> getTransceivers() {
    return factory.call(() -> new ArrayList<>(transceivers));
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
    if (track == null) throw new NullPointerException("No MediaStreamTrack specified for addTransceiver.");
    MediaStreamTrack.MediaType type = track.kind().equals("video")
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    return add(track, type, init);
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    return add(null, mediaType, init);
  }

  private RtpTransceiver add(MediaStreamTrack track, MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver.RtpTransceiverInit i = init != null ? init
        : new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV, Collections.emptyList());
    return factory.call(() -> {
      if (closed) throw new IllegalStateException("C++ addTransceiver failed.");
      RtpTransceiver t = new RtpTransceiver(this, type, track, i, null);
      transceivers.add(t);
      checkNegotiationNeeded();
      return t;
    });
  }

  /**
   * The constraints are ignored in this stub, as in createAnswer; the library reads keys such as
   * IceRestart from them.
   */
  public void createOffer(SdpObserver obs, MediaConstraints constraints) {
    factory.post(() -> {
      if (closed) {
        obs.onCreateFailure("CreateOffer called when PeerConnection is closed.");
        return;
      }
      if (restartPending && ufrag.equals(gatheredUfrag)) newCredentials();
      for (RtpTransceiver t : transceivers) if (t.mid == null) t.mid = freeMid();
      obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, build(null)));
    });
  }

  public void createAnswer(SdpObserver obs, MediaConstraints constraints) {
    factory.post(() -> {
      if (closed) obs.onCreateFailure("CreateAnswer called when PeerConnection is closed.");
      else if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        obs.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
      } else obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, build(remoteSdp)));
    });
  }

  /** The parsed description, or null after telling the observer why it can't be set now. */
  private Sdp accept(SdpObserver obs, SessionDescription desc, String side, SignalingState peerOffer) {
    String what = "Failed to set " + side + " " + desc.type.name().toLowerCase() + " sdp: ";
    boolean offer = desc.type == SessionDescription.Type.OFFER;
    try {
      Sdp sdp = Sdp.parse(desc.description);
      if (!closed && (offer ? signalingState != peerOffer : signalingState == peerOffer)) return sdp;
      obs.onSetFailure(what + "Called in wrong state: " + signalingState.name().toLowerCase());
    } catch (IllegalArgumentException e) {
      obs.onSetFailure(what + e.getMessage());
    }
    return null;
  }

  public void setLocalDescription(SdpObserver obs, SessionDescription desc) {
    factory.post(() -> {
      boolean offer = desc.type == SessionDescription.Type.OFFER;
      Sdp sdp = accept(obs, desc, "local", SignalingState.HAVE_REMOTE_OFFER);
      if (sdp == null) return;
      localFirstMid = null;
      for (Sdp.Media m : sdp.media) {
        RtpTransceiver t = byMid(m.mid);
        if (t != null) {
          t.localSdpDirection = m.port == 0 ? "inactive" : m.direction;
          if (offer) t.remoteOfferDirection = null;
        }
        if (localFirstMid == null && m.port != 0) {
          localFirstMid = m.mid;
          localUfrag = sdp.ufragOf(m);
        }
      }
      localDescription = desc;
      if (offer) restartPending = false;
      setSignaling(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
      obs.onSetSuccess();
      factory.post(this::gather);
      checkNegotiationNeeded();
    });
  }

  public void setRemoteDescription(SdpObserver obs, SessionDescription desc) {
    factory.post(() -> {
      boolean offer = desc.type == SessionDescription.Type.OFFER;
      Sdp sdp = accept(obs, desc, "remote", SignalingState.HAVE_LOCAL_OFFER);
      if (sdp == null) return;
      String what = "Failed to set remote " + desc.type.name().toLowerCase() + " sdp: ";
      for (Sdp.Media m : sdp.media) {
        if (m.port == 0) continue;
        if (sdp.ufragOf(m) == null) {
          obs.onSetFailure(what + "Called with SDP without ice-ufrag and ice-pwd.");
          return;
        }
        if (sdp.fingerprintOf(m) == null) {
          obs.onSetFailure(what + "Called with SDP without DTLS fingerprint.");
          return;
        }
      }
      if (!offer) {
        List<Sdp.Media> mine = Sdp.parse(localDescription.description).media;
        boolean same = mine.size() == sdp.media.size();
        for (int i = 0; same && i < mine.size(); i++) same = String.valueOf(mine.get(i).mid).equals(String.valueOf(sdp.media.get(i).mid));
        if (!same) {
          obs.onSetFailure(what + "The order of m-lines in answer doesn't match order in offer. Rejecting answer.");
          return;
        }
      }
      List<RtpTransceiver> started = new ArrayList<>();
      String firstUfrag = null;
      for (int i = 0; i < sdp.media.size(); i++) {
        Sdp.Media m = sdp.media.get(i);
        if (m.mid == null) m.mid = String.valueOf(i);
        RtpTransceiver t = byMid(m.mid);
        boolean known = m.kind.equals("audio") || m.kind.equals("video");
        if (offer && t == null && known) {
          t = new RtpTransceiver(this, m.kind.equals("video") ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
              : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, null, new RtpTransceiver.RtpTransceiverInit(
              RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, Collections.emptyList()), m.msidTrack);
          t.mid = m.mid;
          transceivers.add(t);
        }
        if (m.port != 0 && firstUfrag == null) firstUfrag = sdp.ufragOf(m);
        for (String c : m.candidates) remoteCandidates.add(new IceCandidate(m.mid, i, c));
        if (t == null) continue;
        if (offer) t.remoteOfferDirection = m.port == 0 ? "inactive" : m.direction;
        boolean sends = m.port != 0 && Sdp.sends(m.direction);
        if (sends && !t.receiving) started.add(t);
        t.receiving = sends;
      }
      if (offer && remoteUfrag != null && !remoteUfrag.equals(firstUfrag)) newCredentials();
      remoteUfrag = firstUfrag;
      remoteDescription = desc;
      remoteSdp = sdp;
      setSignaling(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
      for (RtpTransceiver t : started) {
        // No streams are passed here, where the library passes the streams that the remote a=msid
        // lines name.
        observer.onAddTrack(t.getReceiver(), new MediaStream[0]);
        observer.onTrack(t);
      }
      obs.onSetSuccess();
      checkConnected();
      checkNegotiationNeeded();
    });
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    return factory.call(() -> {
      if (closed || remoteSdp == null || candidate == null || candidate.sdp == null) return false;
      String line = candidate.sdp.startsWith("a=") ? candidate.sdp.substring(2) : candidate.sdp;
      boolean found = false;
      for (int i = 0; i < remoteSdp.media.size(); i++) {
        found |= candidate.sdpMid != null && !candidate.sdpMid.isEmpty()
            ? candidate.sdpMid.equals(remoteSdp.media.get(i).mid) : candidate.sdpMLineIndex == i;
      }
      if (!found || !line.startsWith("candidate:")) return false;
      remoteCandidates.add(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, line));
      factory.post(this::checkConnected);
      return true;
    });
  }

  public void restartIce() {
    factory.post(() -> {
      if (closed) return;
      restartPending = true;
      checkNegotiationNeeded();
    });
  }

  /**
   * The report holds only candidate and candidate-pair entries; the library's also has transport,
   * codec and RTP stream stats.
   */
  public void getStats(RTCStatsCollectorCallback callback) {
    factory.post(() -> callback.onStatsDelivered(stats()));
  }

  public void dispose() {
    factory.call(() -> {
      if (!closed) {
        closed = true;
        setSignaling(SignalingState.CLOSED);
        setIce(IceConnectionState.CLOSED, PeerConnectionState.CLOSED);
      }
      for (RtpTransceiver t : transceivers) {
        try {
          t.getReceiver().track().dispose();
        } catch (IllegalStateException alreadyDisposed) {
          // the receiver's track was disposed before
        }
      }
      return null;
    });
  }

  void updateNegotiationNeeded() {
    factory.post(this::checkNegotiationNeeded);
  }

  /** Raises onRenegotiationNeeded once while, in a stable state, the transceivers differ from what was negotiated. */
  private void checkNegotiationNeeded() {
    if (closed || signalingState != SignalingState.STABLE) return;
    boolean needed = restartPending;
    for (RtpTransceiver t : transceivers) {
      String want = Sdp.of(t.direction);
      if (t.remoteOfferDirection != null) want = Sdp.answer(t.remoteOfferDirection, want);
      needed |= t.mid == null || !want.equals(t.localSdpDirection);
    }
    if (!needed || negotiationNeeded) {
      negotiationNeeded = needed;
      return;
    }
    negotiationNeeded = true;
    factory.post(() -> {
      if (negotiationNeeded && !closed && signalingState == SignalingState.STABLE) observer.onRenegotiationNeeded();
    });
  }

  /** Gathers the one host candidate for the local description's ICE credentials. */
  private void gather() {
    if (closed || localFirstMid == null || localUfrag == null || localUfrag.equals(gatheredUfrag)) return;
    gatheredUfrag = localUfrag;
    setGathering(IceGatheringState.GATHERING);
    // Any other IceTransportsType gathers nothing in this stub, so ICE never leaves NEW; the
    // library with NOHOST or RELAY still gathers candidates from its STUN or TURN servers.
    if (config.iceTransportsType == IceTransportsType.ALL) {
      // Port 9 is only written into the line; no socket is bound, unlike the library's host
      // candidates.
      IceCandidate c = new IceCandidate(localFirstMid, 0, "candidate:" + (RANDOM.nextInt() & Integer.MAX_VALUE)
          + " 1 udp 2122260223 127.0.0.1 9 typ host generation 0 ufrag " + localUfrag + " network-id 1");
      localCandidates.add(c);
      observer.onIceCandidate(c);
    }
    if (config.continualGatheringPolicy != ContinualGatheringPolicy.GATHER_CONTINUALLY) setGathering(IceGatheringState.COMPLETE);
    checkConnected();
  }

  private void checkConnected() {
    if (closed || localDescription == null || remoteDescription == null
        || localCandidates.isEmpty() || remoteCandidates.isEmpty()) return;
    // No connectivity check is run in this stub, so ICE never reaches COMPLETED, DISCONNECTED or
    // FAILED, states the library reports from its checks.
    if (iceState == IceConnectionState.NEW) setIce(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
    if (iceState == IceConnectionState.CHECKING) setIce(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
  }

  private void setSignaling(SignalingState s) {
    if (signalingState == s) return;
    signalingState = s;
    observer.onSignalingChange(s);
  }

  private void setIce(IceConnectionState s, PeerConnectionState c) {
    iceState = s;
    observer.onIceConnectionChange(s);
    observer.onConnectionChange(c);
  }

  private void setGathering(IceGatheringState s) {
    observer.onIceGatheringChange(s);
  }

  private RtpTransceiver byMid(String mid) {
    for (RtpTransceiver t : transceivers) if (t.mid != null && t.mid.equals(mid)) return t;
    return null;
  }

  private String freeMid() {
    for (int i = 0; ; i++) if (byMid(String.valueOf(i)) == null) return String.valueOf(i);
  }

  private void newCredentials() {
    ufrag = random(4);
    pwd = random(24);
  }

  /** The offer (remote == null) or the answer to [remote]. */
  private String build(Sdp remote) {
    StringBuilder body = new StringBuilder();
    List<String> bundle = new ArrayList<>();
    if (remote == null) {
      for (RtpTransceiver t : transceivers) {
        boolean video = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        media(body, t, Sdp.of(t.direction), video ? "96" : "111", video ? "VP8/90000" : "opus/48000/2",
            video ? null : "minptime=10;useinbandfec=1", "actpass");
        bundle.add(t.mid);
      }
    } else {
      for (Sdp.Media m : remote.media) {
        RtpTransceiver t = byMid(m.mid);
        String pt = m.port == 0 || t == null ? null : Sdp.pick(m);
        if (pt == null) {
          line(body, "m=" + m.kind + " 0 " + m.proto + " " + m.formats.get(0));
          line(body, "c=IN IP4 0.0.0.0");
          line(body, "a=mid:" + m.mid);
          line(body, "a=inactive");
          continue;
        }
        media(body, t, Sdp.answer(m.direction, Sdp.of(t.direction)), pt, m.rtpmap.get(pt), m.fmtp.get(pt), "active");
        bundle.add(m.mid);
      }
    }
    StringBuilder b = new StringBuilder();
    line(b, "v=0");
    line(b, "o=- " + sessionId + " " + (++sessionVersion) + " IN IP4 127.0.0.1");
    line(b, "s=-");
    line(b, "t=0 0");
    if (!bundle.isEmpty()) line(b, "a=group:BUNDLE " + String.join(" ", bundle));
    return b.append(body).toString();
  }

  /**
   * Each m-line carries one codec and no RTX, RED or a=extmap header extensions, where the
   * library's offers list several codecs and extensions.
   */
  private void media(StringBuilder b, RtpTransceiver t, String dir, String pt, String rtpmap, String fmtp, String setup) {
    line(b, "m=" + (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio") + " 9 UDP/TLS/RTP/SAVPF " + pt);
    line(b, "c=IN IP4 0.0.0.0");
    line(b, "a=rtcp:9 IN IP4 0.0.0.0");
    line(b, "a=ice-ufrag:" + ufrag);
    line(b, "a=ice-pwd:" + pwd);
    line(b, "a=ice-options:trickle");
    line(b, "a=fingerprint:sha-256 " + fingerprint);
    line(b, "a=setup:" + setup);
    line(b, "a=mid:" + t.mid);
    line(b, "a=" + dir);
    RtpSender s = t.getSender();
    if (Sdp.sends(dir)) line(b, "a=msid:" + (s.streams().isEmpty() ? "-" : s.streams().get(0)) + " " + trackId(s));
    line(b, "a=rtcp-mux");
    line(b, "a=rtpmap:" + pt + " " + rtpmap);
    if (fmtp != null) line(b, "a=fmtp:" + pt + " " + fmtp);
    if (Sdp.sends(dir)) line(b, "a=ssrc:" + s.ssrc + " cname:" + cname);
  }

  private static String trackId(RtpSender s) {
    try {
      MediaStreamTrack track = s.track();
      return track != null ? track.id() : s.id();
    } catch (IllegalStateException disposed) {
      return s.id();
    }
  }

  private static void line(StringBuilder b, String l) {
    b.append(l).append("\r\n");
  }

  private RTCStatsReport stats() {
    long now = System.currentTimeMillis() * 1000;
    Map<String, RTCStats> map = new LinkedHashMap<>();
    for (int i = 0; i < localCandidates.size(); i++) candidate(map, now, "local-candidate", "I" + i, localCandidates.get(i));
    for (int i = 0; i < remoteCandidates.size(); i++) candidate(map, now, "remote-candidate", "R" + i, remoteCandidates.get(i));
    if (!localCandidates.isEmpty() && !remoteCandidates.isEmpty()) {
      boolean up = iceState == IceConnectionState.CONNECTED;
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("transportId", "T01");
      m.put("localCandidateId", "I0");
      m.put("remoteCandidateId", "R0");
      m.put("state", up ? "succeeded" : "in-progress");
      m.put("nominated", up);
      map.put("CPI0_R0", new RTCStats(now, "candidate-pair", "CPI0_R0", m));
    }
    return new RTCStatsReport(now, map);
  }

  private static void candidate(Map<String, RTCStats> map, long now, String type, String id, IceCandidate c) {
    // candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type> ...
    String[] t = c.sdp.split(" ");
    Map<String, Object> m = new LinkedHashMap<>();
    try {
      m.put("protocol", t[2]);
      m.put("priority", Long.parseLong(t[3]));
      m.put("address", t[4]);
      m.put("port", Integer.parseInt(t[5]));
      m.put("candidateType", t[7]);
    } catch (RuntimeException malformed) {
      // a candidate line the stats cannot read keeps what was read of it
    }
    map.put(id, new RTCStats(now, type, id, m));
  }

  private static String random(int n) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < n; i++) b.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
    return b.toString();
  }

  private static String randomFingerprint() {
    byte[] d = new byte[32];
    RANDOM.nextBytes(d);
    StringBuilder b = new StringBuilder();
    for (byte x : d) b.append(b.length() == 0 ? "" : ":").append(String.format("%02X", x));
    return b.toString();
  }
}
