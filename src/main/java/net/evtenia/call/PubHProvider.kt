package net.evtenia.call

internal object PubHProvider : () -> Long {
    /**
     * Reads Meetings.pubH on every call, so the current publisher handle comes back.
     */
    override fun invoke(): Long = Meetings.pubH
}
