package net.evtenia.call.ui

internal object MeetingsTabUpcomingNullType : (Any) -> Any? {
    /**
     * Always returns null whatever the item, so every upcoming room shares one content type.
     */
    override fun invoke(it: Any): Any? = null
}
