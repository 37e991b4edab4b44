/*
 * Builds the in-call Compose screen from a Calls.Ui snapshot plus optional WebRTC video tracks.
 * CallScreen first picks one full-screen layer: remote video, local camera, or BrandBackdrop. It
 * then stacks the identity block, advisories and a control area chosen by phase over that layer.
 * Taps leave only through the callback parameters, and the screen's only local state is whether
 * the safety code is revealed. VideoView connects a track to a SurfaceViewRenderer for as long as
 * it stays composed. The call timer is computed from the `now` argument, so it only advances when
 * the caller recomposes with a new value.
 */
package net.evtenia.call.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.Hearing
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import net.evtenia.call.Calls
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Renders a [VideoTrack] on a [SurfaceViewRenderer].
 */
@Composable
fun VideoView(
  track: VideoTrack?,
  egl: EglBase,
  modifier: Modifier = Modifier,
  mirror: Boolean = false,
  /** Draw the surface above other video surfaces (self-view over the remote feed). */
  overlay: Boolean = false,
  /** Show the whole frame (SCALE_ASPECT_FIT) instead of filling. */
  fit: Boolean = false,
) {
  // A one-slot array rather than Compose state, so the factory can hand its renderer to the effect
  // below without triggering recomposition. If the slot is still empty when the effect runs, no
  // sink is added until `track` changes.
  val holder = remember { arrayOfNulls<SurfaceViewRenderer>(1) }
  AndroidView(
    modifier = modifier,
    factory = { ctx ->
      SurfaceViewRenderer(ctx).apply {
        // The renderer is bound to the shared EGL context before any frame reaches it; null means
        // no renderer-events listener.
        init(egl.eglBaseContext, null)
        // The factory runs once per view, so changes to `fit` or `overlay` after creation are not
        // applied. Only `mirror` is re-applied, in `update`.
        setScalingType(
          if (fit) RendererCommon.ScalingType.SCALE_ASPECT_FIT
          else RendererCommon.ScalingType.SCALE_ASPECT_FILL,
        )
        setEnableHardwareScaler(true)
        // Lets this surface stack above another video SurfaceView, which is how the self-view
        // stays visible over the full-screen remote feed.
        if (overlay) setZOrderMediaOverlay(true)
        holder[0] = this
      }
    },
    onRelease = { try { it.release() } catch (_: Throwable) {} },
    update = { it.setMirror(mirror) },
  )
  // Keyed on the track, so switching tracks detaches the old sink before the new one is attached.
  // `r` is captured at start, so dispose removes the sink from the same renderer. Failures are
  // swallowed because the view may already be released, and `onRelease` also ignores errors.
  DisposableEffect(track) {
    val r = holder[0]
    if (track != null && r != null) track.addSink(r)
    onDispose {
      try { if (track != null && r != null) track.removeSink(r) } catch (_: Throwable) {}
    }
  }
}

/**
 * Integer division drops partial seconds. Hours appear only from 3600 s: 3,725,000 ms gives
 * "1:02:05" and 65,000 ms gives "1:05".
 */
private fun clock(ms: Long): String {
  val s = ms / 1000
  return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** In-call screen: full-bleed video when the call has it, the brand backdrop
 *  for voice, large layered controls and pulsing states. */
@Composable
fun CallScreen(
  u: Calls.Ui,
  local: VideoTrack?,
  remote: VideoTrack?,
  egl: EglBase?,
  now: Long,
  onAnswer: (String) -> Unit,
  onDecline: () -> Unit,
  onHangup: () -> Unit,
  onMic: () -> Unit,
  onCam: () -> Unit,
  onFlip: () -> Unit,
  onSpeaker: () -> Unit,
  onMinimize: () -> Unit,
  /** In-call volume control. */
  onVolume: () -> Unit = {},
) {
  // Remote video fills the screen only once the call is Active, an EGL context exists, and the
  // peer's camera is on. Otherwise the voice layout is used.
  val hasRemote = egl != null && remote != null && u.phase == Calls.Phase.Active && !u.peerCamOff
  // False whenever remote video shows, so at most one full-screen surface exists. In that case the
  // local camera moves to the picture-in-picture box at the bottom.
  val hasLocal = egl != null && local != null && u.camOn && !hasRemote
  // Toggles the encrypted chip between its label and `u.safety`. The value is kept only across
  // recompositions.
  var showCode by remember { mutableStateOf(false) }

  // Box children draw in order: the backdrop first, then the scrim, the content column, and
  // finally the picture-in-picture preview on top.
  Box(Modifier.fillMaxSize().background(Brand.night)) {

    // ── Backdrop: live video, or the brand backdrop for voice calls ────────────
    if (hasRemote) VideoView(remote, egl!!, Modifier.fillMaxSize())
    else if (hasLocal) VideoView(local, egl!!, Modifier.fillMaxSize(), mirror = u.frontCam)
    else BrandBackdrop()

    // Scrim over video.
    if (hasRemote || hasLocal) {
      // Darkens the top and bottom edges of the video so the white text and controls above it stay
      // readable.
      Box(
        Modifier.fillMaxSize().background(
          Brush.verticalGradient(
            listOf(Color(0x99000000), Color.Transparent, Color.Transparent, Color(0xAA000000)),
          ),
        ),
      )
    }

    Column(
      Modifier.fillMaxSize().systemBarsPadding(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // ── Top bar: minimize · encrypted chip ────────────────────────────────────
      Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The minimise button is hidden while a call is incoming, so the answer and decline
        // choices stay in focus.
        if (u.phase != Calls.Phase.Incoming) {
          RoundIcon(
            androidx.compose.material.icons.Icons.Rounded.KeyboardArrowDown, "Minimise", Color.White.copy(0.14f),
            Color.White, 42.dp, onMinimize,
          )
        }
        // Takes all the spare row width, pushing the encrypted chip to the trailing edge.
        Spacer(Modifier.weight(1f))
        // The chip appears only when a safety code is present. Tapping it flips `showCode`.
        if (u.safety.isNotBlank()) {
          Row(
            Modifier.clip(CircleShape).background(Color.White.copy(0.14f))
              .clickable { showCode = !showCode }
              .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Icon(Icons.lock, null, Modifier.size(14.dp), tint = Color(0xFF86EFAC))
            Spacer(Modifier.width(6.dp))
            Text(
              if (showCode) u.safety else "Encrypted",
              color = Color.White, style = MaterialTheme.typography.labelMedium,
            )
          }
        }
      }

      // ── Identity block ───────────────────────────────────────────────────────
      if (hasRemote) {
        // Video call: name floats over the feed.
        Column(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
          // Over video, only a compact name and status line are shown, leaving the feed visible.
          Text(u.peerName, color = Color.White, style = MaterialTheme.typography.titleMedium)
          Text(status(u, now), color = Color.White.copy(0.8f), style = MaterialTheme.typography.bodySmall)
        }
      } else {
        // This 0.6 weight and the weight-1 spacer further down split the column's free height 0.6
        // to 1. The avatar block therefore sits above centre: 37.5% of spare space above it and
        // 62.5% below.
        Spacer(Modifier.weight(0.6f))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
          // Avatar with a pulsing aura while ringing/connecting.
          val ringing = u.phase == Calls.Phase.Incoming || u.phase == Calls.Phase.Ringing ||
            u.phase == Calls.Phase.Dialing
          // The avatar pulses only in the Incoming, Ringing and Dialing phases. It is static in
          // every other phase.
          if (ringing) Pulse { Avatar(u.peerName, u.peerAvatar, 112.dp) }
          else Avatar(u.peerName, u.peerAvatar, 112.dp)
          Spacer(Modifier.height(22.dp))
          // A blank peer name falls back to a fixed title, while the avatar still receives the
          // blank name.
          Text(
            u.peerName.ifBlank { "AlphaCall" },
            color = Color.White, style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 24.dp),
          )
          Spacer(Modifier.height(8.dp))
          Text(status(u, now), color = Color.White.copy(0.75f), style = MaterialTheme.typography.bodyLarge)
          // This covers an active video call where remote video was dropped because the peer
          // turned the camera off. The pill explains why the voice layout is showing.
          if (u.phase == Calls.Phase.Active && u.peerCamOff && u.media == "video") {
            Spacer(Modifier.height(10.dp))
            Pill("Camera off", Color.White, Color.White.copy(0.12f), Icons.video)
          }
        }
      }

      // ── Session advisories ──────────────────────────────────────────────────
      if (u.reconnecting) {
        Spacer(Modifier.height(12.dp))
        Row(
          Modifier.align(Alignment.CenterHorizontally).clip(CircleShape)
            .background(Brand.warn).padding(horizontal = 14.dp, vertical = 7.dp),
        ) { Text("Reconnecting…", color = Color.White, style = MaterialTheme.typography.labelMedium) }
      }
      // Warn when our own microphone is not sending sound.
      if (u.micSilent && u.phase == Calls.Phase.Active) {
        Spacer(Modifier.height(10.dp))
        Row(
          Modifier.align(Alignment.CenterHorizontally).padding(horizontal = 24.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Brand.err)
            .padding(horizontal = 14.dp, vertical = 8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(androidx.compose.material.icons.Icons.Rounded.MicOff, null,
            Modifier.size(16.dp), tint = Color.White)
          Spacer(Modifier.width(8.dp))
          Text(
            "Your microphone isn't sending sound — close other apps using it, or check it isn't blocked.",
            color = Color.White, style = MaterialTheme.typography.labelMedium,
          )
        }
      }
      if (u.peerMuted && u.phase == Calls.Phase.Active) {
        Spacer(Modifier.height(10.dp))
        Row(
          Modifier.align(Alignment.CenterHorizontally)
            .clip(CircleShape).background(Color.Black.copy(0.4f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(androidx.compose.material.icons.Icons.Rounded.MicOff, null, Modifier.size(14.dp), tint = Color.White)
          Spacer(Modifier.width(6.dp))
          // Uses the text before the first space; a name without a space is used whole. A blank
          // name leaves just " is muted".
          Text(u.peerName.substringBefore(' ') + " is muted",
            color = Color.White, style = MaterialTheme.typography.labelMedium)
        }
      }

      Spacer(Modifier.weight(1f))

      // ── Controls ────────────────────────────────────────────────────────────
      when (u.phase) {
        // A video offer gets three buttons (decline, voice, video) and a voice offer gets two.
        // SpaceBetween pins the outer buttons to the padded edges.
        Calls.Phase.Incoming -> Column(
          Modifier.fillMaxWidth().padding(bottom = 36.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Row(
            Modifier.fillMaxWidth().padding(horizontal = 40.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
          ) {
            Labeled("Decline") {
              RoundIcon(androidx.compose.material.icons.Icons.Rounded.CallEnd, "Decline", Brand.err, Color.White, 72.dp, onDecline)
            }
            if (u.media == "video") {
              // Answering with voice always passes "audio", even though the offer was video.
              Labeled("Voice") {
                RoundIcon(androidx.compose.material.icons.Icons.Rounded.Call, "Answer with voice", Color.White.copy(0.16f),
                  Color.White, 72.dp) { onAnswer("audio") }
              }
            }
            Labeled(if (u.media == "video") "Video" else "Answer") {
              RoundIcon(
                if (u.media == "video") androidx.compose.material.icons.Icons.Rounded.Videocam
                else androidx.compose.material.icons.Icons.Rounded.Call,
                "Answer", Brand.ok, Color.White, 72.dp,
              ) { onAnswer(u.media) }
            }
          }
        }
        // After the call ends, the control area is replaced by the end note.
        Calls.Phase.Ended -> Text(
          u.note, Modifier.align(Alignment.CenterHorizontally).padding(bottom = 64.dp),
          color = Color.White, style = MaterialTheme.typography.titleMedium,
        )
        Calls.Phase.Idle -> Unit
        else -> Row(
          Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(bottom = 30.dp)
            .clip(RoundedCornerShape(30.dp)).background(Color.Black.copy(0.35f))
            .padding(vertical = 14.dp),
          horizontalArrangement = Arrangement.SpaceEvenly,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // `active` is the inverse of `micOn`, so a muted mic is the highlighted state. The
          // camera toggle below works the same way.
          Toggle(
            if (u.micOn) androidx.compose.material.icons.Icons.Rounded.Mic
            else androidx.compose.material.icons.Icons.Rounded.MicOff,
            "Microphone", !u.micOn, onMic,
          )
          Toggle(
            if (u.camOn) androidx.compose.material.icons.Icons.Rounded.Videocam
            else androidx.compose.material.icons.Icons.Rounded.VideocamOff,
            "Camera", !u.camOn, onCam,
          )
          if (u.camOn) Toggle(androidx.compose.material.icons.Icons.Rounded.Cameraswitch, "Switch camera", false, onFlip)
          // Here the highlighted state means the speaker is on.
          Toggle(
            if (u.speaker) androidx.compose.material.icons.Icons.Rounded.VolumeUp
            else androidx.compose.material.icons.Icons.Rounded.Hearing,
            "Speaker", u.speaker, onSpeaker, activeIsGood = true,
          )
          // Volume last of the routing toggles, shown only while the camera is off.
          if (!u.camOn) Toggle(androidx.compose.material.icons.Icons.Rounded.Tune, "Volume", false, onVolume)
          // Hang up — rightmost.
          RoundIcon(androidx.compose.material.icons.Icons.Rounded.CallEnd, "Hang up", Brand.err, Color.White, 60.dp, onHangup)
        }
      }
    }

    // ── PiP preview of the local camera while the peer's video fills the screen ─
    if (hasRemote && local != null && u.camOn && egl != null) {
      // Requires the same conditions as the remote layer, plus the camera being on. The top
      // padding of 70 dp keeps the preview below the top bar.
      Box(
        Modifier.align(Alignment.TopEnd).systemBarsPadding().padding(top = 70.dp, end = 14.dp)
          .size(width = 108.dp, height = 156.dp)
          .shadow(12.dp, RoundedCornerShape(18.dp)).clip(RoundedCornerShape(18.dp))
          .border(1.5.dp, Color.White.copy(0.5f), RoundedCornerShape(18.dp)),
      ) {
        // `overlay = true` makes this surface draw above the remote video surface beneath it.
        VideoView(local, egl, Modifier.fillMaxSize(), mirror = u.frontCam, overlay = true)
      }
    }
  }
}

/** Expanding ripple rings around content. */
@Composable
private fun Pulse(content: @Composable () -> Unit) {
  // `p` rises linearly from 0 to 1 every 1800 ms, then jumps back to 0.
  val t = rememberInfiniteTransition(label = "pulse")
  val p = t.animateFloat(
    0f, 1f,
    infiniteRepeatable(
      tween(1800, easing = LinearEasing),
    ),
    label = "p",
  )
  Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
    // Two rings are offset by half a cycle and wrap with `% 1`. At p = 0.7, ring 0 has phase 0.7
    // (scale 1.63, alpha 0.105) and ring 1 has phase 0.2 (scale 1.18, alpha 0.28). The largest
    // ring, 112 × 1.9 = 212.8 dp, fits inside the 220 dp box.
    for (i in 0..1) {
      val phase = (p.value + i * 0.5f) % 1f
      Box(
        Modifier.size(112.dp).scale(1f + 0.9f * phase).alpha(0.35f * (1f - phase))
          .clip(CircleShape).background(Color.White),
      )
    }
    // Content is drawn after the rings, so the avatar sits on top of them.
    content()
  }
}

@Composable
private fun Labeled(label: String, content: @Composable () -> Unit) {
  // Puts the caption 10 dp below the button, centred on it.
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    content()
    Spacer(Modifier.height(10.dp))
    Text(label, color = Color.White, style = MaterialTheme.typography.labelLarge)
  }
}

@Composable
fun RoundIcon(icon: ImageVector, desc: String, bg: Color, fg: Color, size: Dp, onClick: () -> Unit) {
  // Clipping before `background` and `clickable` keeps both the fill and the touch ripple inside
  // the circle. The icon is 42% of the size, so a 72 dp button carries a 30.24 dp icon.
  Box(
    Modifier.size(size).clip(CircleShape).background(bg).clickable(onClick = onClick),
    contentAlignment = Alignment.Center,
  ) { Icon(icon, desc, Modifier.size(size * 0.42f), tint = fg) }
}

@Composable
private fun Toggle(icon: ImageVector, desc: String, active: Boolean, onClick: () -> Unit, activeIsGood: Boolean = false) {
  // Every toggle is 54 dp. An active toggle gets a solid white fill with a Brand.ink icon, and an
  // inactive one gets a translucent fill with a white icon.
  RoundIcon(
    icon, desc,
    bg = if (active && activeIsGood) Color.White else if (active) Color.White else Color.White.copy(0.16f),
    fg = if (active) Brand.ink else Color.White,
    size = 54.dp, onClick = onClick,
  )
}

/**
 * During an Active call, the status is the elapsed time since `activeSince`, plus a relay suffix.
 * For example, 65,000 ms relayed gives "1:05 · relayed". Other phases show `u.note`, and Incoming
 * falls back to a default when the note is blank.
 */
private fun status(u: Calls.Ui, now: Long): String = when (u.phase) {
  Calls.Phase.Active -> clock(now - u.activeSince) + if (u.relay) " · relayed" else ""
  Calls.Phase.Incoming -> u.note.ifBlank { "Incoming call" }
  else -> u.note
}
