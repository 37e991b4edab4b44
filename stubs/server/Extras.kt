// Stand-in for the app's server (which can't be had): a meeting's captions and shared whiteboard, relayed in its room.
package stubserver

import org.json.JSONArray
import org.json.JSONObject

/** A room's whiteboard: the ops since its last snapshot, and the sockets whose board page asked for them. */
class Board {
    val log = ArrayList<String>()
    val open = LinkedHashSet<Conn>()
}

private val boards = HashMap<Meeting, Board>()

/** Ops kept before the server asks an open board for a snapshot that replaces them. */
const val BOARD_LOG_MAX = 50

/** `room.caption`, `room.board` and `room.board-sync` from [c], a member of a running meeting (Meeting.kt). */
fun Store.extras(c: Conn, m: JSONObject) {
    val mt = meetings.values.firstOrNull { mt -> mt.people.values.any { it.conn === c } } ?: return
    val pid = mt.people.values.first { it.conn === c }.pid
    val others = mt.people.values.filter { it.conn !== c }.map { it.conn }
    val b = boards.getOrPut(mt) { Board() }
    fun relay(o: JSONObject) = others.forEach { it.ws.send(o.toString()) }
    when (m.optString("t")) {
        // Text stays as sent (plain or sealed); the others see whose it is by pid.
        "room.caption" -> relay(JSONObject().put("t", "room.caption").put("pid", pid).put("text", m.optString("text")).put("final", m.optBoolean("final")))
        // A board page that opens gets what was drawn so far.
        "room.board-sync" -> { b.open += c; c.ws.send(JSONObject().put("t", "room.board-log").put("items", JSONArray(b.log)).toString()) }
        "room.board" -> if (m.optBoolean("snap")) { b.log.clear(); b.log += m.optString("body") } else {
            b.log += m.optString("body")
            relay(JSONObject().put("t", "room.board").put("body", m.optString("body")))
            if (b.log.size == BOARD_LOG_MAX) b.open.firstOrNull { it === c || it in others }
                ?.ws?.send(JSONObject().put("t", "room.board-snap").toString())
        }
    }
}
