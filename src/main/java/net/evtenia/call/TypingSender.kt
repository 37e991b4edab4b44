/*
 * Sends a chat.typing notice to uid over the signalling socket, ignoring whether it went out.
 */
package net.evtenia.call

import org.json.JSONObject

class TypingSender(private val uid: Long) : () -> Unit {
    override fun invoke() {
        Signal.send(JSONObject().put("t", "chat.typing").put("to", uid))
    }
}
