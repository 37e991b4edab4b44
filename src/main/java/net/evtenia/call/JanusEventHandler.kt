/*
 * Routes one Janus message by its janus type and sender handle: publisher events update feeds and
 * the talking set, subscriber events map streams and answer offers, and a publisher hangup while
 * in the call triggers publishing again.
 */
package net.evtenia.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** Trata os eventos Janus do publisher e do subscriber. */
internal suspend fun CoroutineScope.handleJanusEvent(m: JSONObject) {
    val t = m.optString("janus"); val sender = m.optLong("sender")
    val pd = m.optJSONObject("plugindata")
    val data = pd?.optJSONObject("data")

    if (t == "event" && sender == Meetings.pubH && data != null) {
        // Unpublished and leaving ids are dropped only when the field holds a number.
        Meetings.addFeeds(data.optJSONArray("publishers"))
        (data.opt("unpublished") as? Number)?.let { Meetings.dropFeed(it.toLong()) }
        (data.opt("leaving")     as? Number)?.let { Meetings.dropFeed(it.toLong()) }
        val ev = data.optString("videoroom")
        if (ev == "talking" || ev == "stopped-talking") {
            // A missing id reads as 0, which JanusTalkingUpdate treats as clearing everyone.
            val fid = data.optLong("id"); val talking = data.optString("videoroom") == "talking"
            Meetings.set(JanusTalkingUpdate(fid, talking))
        }
    }
    // evento do subscriber: mapeia os streams e responde à oferta
    if (t == "event" && sender == Meetings.subH && data != null) {
        Meetings.mapStreams(data.optJSONArray("streams"))
        val jsep = m.optJSONObject("jsep")
        if (jsep != null && jsep.optString("type") == "offer") {
            // subLock serializa as respostas às ofertas
            Meetings.subLock.withLock {
                Meetings.subAnswer(jsep)
            }
        }
    }
    if (t == "hangup" && sender == Meetings.pubH && Meetings.ui.value.phase == Meetings.Phase.In) {
        // Waits one second before publishing again; any failure of that attempt is swallowed.
        delay(1000); runCatching { Meetings.publish() }
    }
}
