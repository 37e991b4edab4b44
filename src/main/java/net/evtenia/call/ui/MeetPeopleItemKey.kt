package net.evtenia.call.ui

class MeetPeopleItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    // Maps a list index to the key of the item at that index
    override fun invoke(
        i: Int
    ): Any {
        // i must lie within items, else List.get throws; lazy-list keys must be unique.
        return key(this.items[i])
    }
}
