/*
 * List key for a room: its id prefixed with "m", so it differs from "r" or "u" keys.
 */
package net.evtenia.call.ui

import net.evtenia.call.Room

internal object OtherRoomKey : (Room) -> Any {
    override fun invoke(it: Room): Any = "m" + (it.id)
}
