/*
 * Adapts a Meetings receiver into a function that forwards each JSON event to onJanus.
 */
package net.evtenia.call

import org.json.JSONObject

private class JanusOnJanusRef(private val receiver: Meetings) : (JSONObject) -> Unit {
    override fun invoke(event: JSONObject) {
        receiver.onJanus(event)
    }
}
