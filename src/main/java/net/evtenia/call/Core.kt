package net.evtenia.call

import org.json.JSONArray
import org.json.JSONObject

// Причины жалобы: ключ и подпись.
val REPORT_REASONS = listOf(
    "harassment" to "Harassment or bullying",
    "spam" to "Spam or scam",
    "inappropriate" to "Inappropriate content",
    "impersonation" to "Pretending to be someone else",
    "threat" to "Threats or violence",
    "other" to "Something else",
)

/** JSONArray -> список JSONObject (элементы-не-объекты пропускаются). */
fun JSONArray?.objs(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
