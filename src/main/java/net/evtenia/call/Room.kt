/*
 * Holds one meeting room's settings and live state, parsed from a JSON object by Room.from. The
 * scheduled flag is derived from nextAt, so a room counts as scheduled only when nextAt is
 * positive.
 */
package net.evtenia.call

import org.json.JSONObject

/**
 * The defaults describe an instant meeting: nextAt 0, a duration of 60, no recurrence, and joining
 * before the host allowed.
 */
data class Room(
    val id: String,
    val name: String,
    val owner: String, // display name of owner
    val mine: Boolean,
    val password: Boolean,
    val waiting: Boolean,
    val e2ee: Boolean,
    val guests: Boolean,
    val locked: Boolean,
    val url: String,
    val people: Int,
    val lastUsed: Long,
    val meetingId: String = "", // falls back to the upper-cased id
    val nextAt: Long = 0L, // 0 = instant meeting only; >0 = scheduled start
    val duration: Int = 60, // scheduled length
    val recurrence: String = "none",
    val description: String = "",
    val joinBeforeHost: Boolean = true,
    val hostHere: Boolean = false, // whether the host is in the call
) {
    /** A scheduled meeting, as opposed to an instant one. */
    val scheduled: Boolean get() = nextAt > 0L

    companion object {
        /**
         * When a key is missing, a fallback is used. Owner is empty without an owner object,
         * guests defaults to true, and lastUsed reads "created" when lastUsed is missing or null.
         * A blank meetingId becomes the upper-cased id, so id "ab12" gives "AB12", and a null
         * nextAt gives 0.
         */
        fun from(j: JSONObject) = Room(
            id = j.optString("id"),
            name = j.optString("name"),
            owner = j.optJSONObject("owner")?.optString("display").orEmpty(),
            mine = j.optBoolean("mine"),
            password = j.optBoolean("password"),
            waiting = j.optBoolean("waiting"),
            e2ee = j.optBoolean("e2ee"),
            guests = j.optBoolean("guests", true),
            locked = j.optBoolean("locked"),
            url = j.optString("url"),
            people = j.optInt("people"),
            lastUsed = j.optLong(if (j.isNull("lastUsed")) "created" else "lastUsed"),
            meetingId = j.optString("meetingId").ifBlank { j.optString("id").uppercase() },
            nextAt = if (j.isNull("nextAt")) 0L else j.optLong("nextAt"),
            duration = j.optInt("duration", 60),
            recurrence = j.optString("recurrence", "none"),
            description = j.optString("description"),
            joinBeforeHost = j.optBoolean("joinBeforeHost", true),
            hostHere = j.optBoolean("hostHere"),
        )
    }
}
