/*
 * Turning the camera on needs a peer connection and restarts it, while turning it off stops
 * capture and disables the track. Then camOn is stored and camOff is sent.
 */
package net.evtenia.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun CoroutineScope.toggleCam() = launch {
  val turningOff = Calls.ui.value.camOn
  val next = !turningOff
  if (next) {
    val pcLocal = Calls.pc ?: return@launch
    Calls.camera(pcLocal, true)
  } else {
    Calls.capturer?.let { runCatching { it.stopCapture() } }
    Calls.videoTrack?.setEnabled(false)
  }
  Calls.set(CamStateUpdate(next))
  Calls.state(JSONObject().put("camOff", turningOff))
}
