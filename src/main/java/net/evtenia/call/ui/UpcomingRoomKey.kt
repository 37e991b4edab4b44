/*
 * List key for a room: its id prefixed with "u", so it differs from "m" or "r" keys.
 */
package net.evtenia.call.ui

import net.evtenia.call.Room

internal object UpcomingRoomKey : (Room) -> Any {
    override fun invoke(it: Room): Any = "u" + (it.id)
}
