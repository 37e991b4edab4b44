package net.evtenia.call

/** Open the full-screen notification settings. */
internal class MainActivityApp21_13_1(private val activity: MainActivity) : () -> Unit {
    /**
     * Keeps no state of its own; the activity does the work.
     */
    override fun invoke() {
        activity.fullScreenSettings()
    }
}
