package net.evtenia.call.ui

class MeetPeopleItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    // Maps a list index to the content type of the item at that index
    override fun invoke(
        i: Int
    ): Any? {
        // i must lie within items, else List.get throws; null is a valid result.
        return contentType(this.items[i])
    }
}
