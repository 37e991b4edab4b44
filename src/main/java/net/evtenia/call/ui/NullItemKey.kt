package net.evtenia.call.ui

internal object NullItemKey : (Any) -> Any? {
    /**
     * Always returns null whatever the item, so Compose keys the item by its position.
     */
    override fun invoke(it: Any): Any? = null
}
