package net.evtenia.call.ui

/** No-op callback used by the media sheet. */
internal object MediaSheetEmpty : () -> Unit {
    /**
     * As a single shared instance, this callback stays equal across recompositions.
     */
    override fun invoke() {}
}
