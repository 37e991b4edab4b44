/*
 * Orders rooms by nextAt, earliest first, with compareValues putting null first.
 */
package net.evtenia.call.ui

import net.evtenia.call.Room

class MeetingsTabNextAtOrder : Comparator<Room> {
    override fun compare(
        a: Room,
        b: Room
    ): Int = compareValues(a.nextAt, b.nextAt)
}
