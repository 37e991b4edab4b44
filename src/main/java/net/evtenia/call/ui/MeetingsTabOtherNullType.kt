package net.evtenia.call.ui

internal object MeetingsTabOtherNullType : (Any?) -> Nothing? {
    /**
     * Ignores its argument and yields null for every item given.
     */
    override fun invoke(it: Any?): Nothing? = null
}
