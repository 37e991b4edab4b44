/*
 * Flips the raised hand, sending room.hand before updating local state.
 */
package net.evtenia.call

import org.json.JSONObject

fun meetingsToggleHand() {
    val up = !Meetings.ui.value.hand
    Signal.send(JSONObject().put("t", "room.hand").put("up", up))
    Meetings.set { it.copy(hand = up) }
}
