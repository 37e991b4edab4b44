/*
 * Merges a received JSON object into the call UI state: peerId is always replaced, while name and
 * avatar are kept unless supplied.
 */
package net.evtenia.call

import org.json.JSONObject

internal class IncomingUpdate(private val f: JSONObject) : (Calls.Ui) -> Calls.Ui {
    override fun invoke(it: Calls.Ui) = it.copy(
        peerId = f.optLong("id"),
        peerName = f.optString("display", it.peerName),
        peerAvatar = f.optString("avatar").takeIf { a -> a.isNotBlank() && a != "null" } ?: it.peerAvatar
    )
}
