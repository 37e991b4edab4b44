/*
 * A click handler that passes its fixed string p to onPresence.
 */
package net.evtenia.call.ui

internal class PresenceAction(
    private val p: String,
    private val onPresence: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPresence(p)
    }
}
