package net.evtenia.call

import android.os.SystemClock
import org.json.JSONObject

internal class JoinedUiState(
    private val r: JSONObject,
    private val m: JSONObject,
    private val me: Meetings.Member,
    private val chat: List<Meetings.Line>,
    private val lobby: List<Meetings.Knock>,
) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Clears any earlier error. roomName keeps its current value when r has no "name". spotlight
     * defaults to 0 and locked to false. since is monotonic, so clock changes don't
     * affect it.
     */
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        return it.copy(
            phase = Meetings.Phase.In,
            roomName = r.optString("name", it.roomName),
            error = "",
            people = m.optJSONArray("people").objs().map { p -> Meetings.member(p) },
            chat = chat,
            lobby = lobby,
            since = SystemClock.elapsedRealtime(),
            me = me,
            perms = Meetings.perms(m.optJSONObject("perms")),
            spotlight = m.optLong("spotlight", 0),
            locked = r.optBoolean("locked", false),
        )
    }
}
