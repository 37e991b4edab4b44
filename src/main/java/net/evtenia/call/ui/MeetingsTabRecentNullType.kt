package net.evtenia.call.ui

internal object MeetingsTabRecentNullType : (Any?) -> Nothing? {
    /**
     * Ignores its argument and yields null for every item given.
     */
    override fun invoke(it: Any?): Nothing? = null
}
