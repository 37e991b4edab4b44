package net.evtenia.call

/** Initial horizontal offset of an entering screen: a sixth of its width. */
internal object ScreenEnterOffset : (Int) -> Int {
    /**
     * Integer division truncates: 1080 px gives 180 px, 5 px gives 0.
     */
    override fun invoke(fullWidth: Int): Int = fullWidth / 6
}
