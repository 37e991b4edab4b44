package net.evtenia.call

import org.json.JSONObject

/**
 * Host: update per-guest capabilities (chat / share / unmute / video). Only the fields
 * that were passed are written into the host message.
 */
internal class SetPermsBlock(private val chat: String?, private val share: String?,
                    private val unmute: Boolean?, private val video: Boolean?) : (JSONObject) -> Unit {
  override fun invoke(host: JSONObject) {
    // A null argument leaves its key out, so one call can change only some capabilities.
    if (chat != null)   host.put("chat", chat)
    if (share != null)  host.put("share", share)
    if (unmute != null) host.put("unmute", unmute)
    if (video != null)  host.put("video", video)
  }
}
