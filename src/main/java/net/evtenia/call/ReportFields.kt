/*
 * add the reason and details fields to the given JSON object, in place
 */
package net.evtenia.call

import org.json.JSONObject

internal class ReportFields(private val reason: String, private val details: String) : (JSONObject) -> Unit {
    override fun invoke(host: JSONObject) {
        host.put("reason", reason).put("details", details)
    }
}
