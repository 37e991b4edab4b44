/*
 * User profile record parsed from JSON by from; absent fields take opt* defaults, and presence
 * defaults to online.
 */
package net.evtenia.call

import org.json.JSONObject

data class Me(
    val id: Long, val username: String, val display: String, val email: String,
    val avatar: String?, val ext: Int?, val presence: String, val sso: Boolean,
    val gender: String = ""
) {
    companion object {
        /**
         * Avatar becomes null when blank or the literal text null; ext stays null when JSON null.
         */
        fun from(j: JSONObject) = Me(
            j.optLong("id"), j.optString("username"), j.optString("display"),
            j.optString("email"), j.optString("avatar").ifBlank { null }.takeIf { it != "null" },
            if (j.isNull("ext")) null else j.optInt("ext"), j.optString("presence", "online"),
            j.optBoolean("sso"), j.optString("gender"),
        )
    }
}
