package net.evtenia.call

internal object PubHProvider : () -> Long? {
    /**
     * Reads Meetings.pubH on every call, so null may come back.
     */
    override fun invoke(): Long? = Meetings.pubH
}
