package net.evtenia.call.ui

/** Opens the Profile tab. */
internal class OpenProfileTab(private val onTab: (Tab) -> Unit) {
    /**
     * Always requests Tab.Profile; the actual switch is left to onTab.
     */
    operator fun invoke() = onTab(Tab.Profile)
}
