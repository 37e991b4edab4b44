package net.evtenia.call

import org.json.JSONObject

/** Spotlight a tile for everyone: writes the person id into the host message. */
internal class SpotlightBlock(private val pid: Long) : (JSONObject) -> Unit {
  override fun invoke(host: JSONObject) {
    // The id is written as a JSON number, not a string.
    host.put("pid", pid)
  }
}
