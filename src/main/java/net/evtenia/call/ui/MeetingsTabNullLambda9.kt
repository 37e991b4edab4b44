package net.evtenia.call.ui

internal object MeetingsTabNullLambda9 : (Any?) -> Nothing? {
    /**
     * Ignores its argument and yields null for every item given.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
