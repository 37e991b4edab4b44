package net.evtenia.call.ui

/** Opens the Recents tab. */
internal class OpenRecentsTab(private val onTab: (Tab) -> Unit) {
    /**
     * Always requests Tab.Recents; onTab performs the switch itself.
     */
    operator fun invoke() = onTab(Tab.Recents)
}
