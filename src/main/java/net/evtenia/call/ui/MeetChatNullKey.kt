package net.evtenia.call.ui

/**
 * Content type of every chat line: always null.
 */
object MeetChatNullKey : (Any?) -> Nothing? {
    /**
     * Because every line returns null, all lines share one content type and can be reused.
     */
    override fun invoke(scrap: Any?): Nothing? = null
}
