/*
 * An immutable call record with a factory that builds it from JSON.
 */
package net.evtenia.call

import org.json.JSONObject

/** A single call record. */
data class CallLog(
    val id: String,
    val media: String,
    val direction: String,
    val status: String,
    val missed: Boolean,
    val started: Long,
    val duration: Long,
    val peer: Person,
    val room: Boolean
) {
    companion object {
        /**
         * Missing fields become empty strings, false or 0, and an absent peer is parsed from an
         * empty object; room is true only when the key exists and is not JSON null.
         */
        fun from(j: JSONObject) = CallLog(
            j.optString("id"), j.optString("media"), j.optString("direction"),
            j.optString("status"), j.optBoolean("missed"), j.optLong("started"),
            j.optLong("duration"), Person.from(j.optJSONObject("peer") ?: JSONObject()),
            !j.isNull("room")
        )
    }
}
