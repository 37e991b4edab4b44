/*
 * Invoking it finishes the chat activity passed in.
 */
package net.evtenia.call

class FinishHandler(private val activity: ChatActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
