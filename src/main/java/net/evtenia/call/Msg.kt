/*
 * Holds one chat message parsed from a server JSON object; from builds it, spreading the nested
 * file object over flat fields and turning the optional reply object into a Reply.
 */
package net.evtenia.call

import org.json.JSONObject

/**
 * Campi letti dal JSON del server:
 *   file: { id, name, mime, size, url }
 *   read: null se non letto
 */
data class Msg(
    val id: Long,
    val from: Long,
    val kind: String,
    val body: String,
    val created: Long,
    val read: Boolean,
    val deleted: Boolean,
    val fileUrl: String?,
    val reply: Reply? = null,
    val fileId: String = "",
    val fileName: String = "",
    val fileMime: String = "",
    val fileSize: Long = 0L
) {
    /**
     * Either test suffices: a file named "Scan.PDF" with an empty mime still counts, since the
     * suffix check ignores case.
     */
    val isPdf: Boolean get() = fileMime == "application/pdf" || fileName.endsWith(".pdf", true)
    companion object {
        fun from(j: JSONObject): Msg {
            val sender = j.optJSONObject("from")
            // When "from" is an object its id is used; the top-level number is read only when no
            // object is there.
            val fid = sender?.optLong("id") ?: j.optLong("from")
            // read is true for any non-null "read" value, and false when the key is missing.
            // Without a file object, fileUrl is null while the other file fields fall back to
            // empty or 0.
            return Msg(
                id = j.optLong("id"),
                from = fid,
                kind = j.optString("kind"),
                body = j.optString("body"),
                created = j.optLong("created"),
                read = !j.isNull("read"),
                deleted = j.optBoolean("deleted"),
                fileUrl = j.optJSONObject("file")?.optString("url"),
                fileId = j.optJSONObject("file")?.optString("id") ?: "",
                fileName = j.optJSONObject("file")?.optString("name") ?: "",
                fileMime = j.optJSONObject("file")?.optString("mime") ?: "",
                fileSize = j.optJSONObject("file")?.optLong("size") ?: 0L,
                reply = j.optJSONObject("reply")?.let {
                    // The reply sender is read only as a plain number, never as a nested object.
                    Reply(it.optLong("id"), it.optLong("from"), it.optString("body"), it.optBoolean("deleted"))
                }
            )
        }
    }
}
