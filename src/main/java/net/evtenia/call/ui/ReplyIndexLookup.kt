/*
 * Searches msgs for the first message whose id equals reply.id; indexOfFirst yields -1 when none
 * matches.
 */
package net.evtenia.call.ui

import net.evtenia.call.Msg
import net.evtenia.call.Reply

private class ReplyIndexLookup(val msgs: List<Msg>, val reply: Reply) : () -> Unit {
    override fun invoke() {
        msgs.indexOfFirst { it.id == reply.id }
    }
}
