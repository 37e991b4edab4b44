package net.evtenia.call

/** Open the full-screen notification settings. */
internal class AllowFullScreenAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Keeps no state of its own; the activity does the work.
     */
    override fun invoke() {
        activity.fullScreenSettings()
    }
}
