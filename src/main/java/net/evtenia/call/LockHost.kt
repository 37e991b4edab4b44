/*
 * Sets the "on" flag of a host JSON object to the captured value, changing that object in place.
 */
package net.evtenia.call

import org.json.JSONObject

private class LockHost(private val on: Boolean) : (JSONObject) -> Unit {
    override fun invoke(host: JSONObject) {
        host.put("on", on)
    }
}
