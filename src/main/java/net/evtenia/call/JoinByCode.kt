/*
 * Fetches room info for a code and joins a non-owned Room built from it; any failure becomes a
 * toast.
 */
package net.evtenia.call

/** Looks up a meeting code and joins it. */
internal suspend fun joinByCode(id: String, activity: MainActivity) {
    // Keys missing from info fall back to empty strings or false through the opt getters.
    runCatching { Api.roomInfo(id) }.onSuccess { info ->
        activity.joinRoom(Room(
            id = id,
            name = info.optString("name"), owner = info.optString("host"),
            mine = false,
            password = info.optBoolean("password"), waiting = info.optBoolean("waiting"),
            e2ee = info.optBoolean("e2ee"), guests = info.optBoolean("guests"),
            locked = info.optBoolean("locked"),
            "", 0, 0L,
        ))
    }.onFailure { activity.toast(it.message ?: "No such meeting.") }
}
