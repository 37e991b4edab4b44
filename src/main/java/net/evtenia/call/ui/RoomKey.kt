/*
 * List key for a room: its id prefixed with "r", so it differs from "m" or "u" keys.
 */
package net.evtenia.call.ui

import net.evtenia.call.Room

internal object RoomKey : (Room) -> Any {
    override fun invoke(it: Room): Any = "r" + (it.id)
}
