/*
 * Enables or disables the audio track, stores micOn and sends the matching muted flag.
 */
package net.evtenia.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun CoroutineScope.toggleMic() = launch {
  val next = !Calls.ui.value.micOn
  Calls.audioTrack?.setEnabled(next)
  Calls.set(MicStateUpdate(next))
  Calls.state(JSONObject().put("muted", !next))
}
