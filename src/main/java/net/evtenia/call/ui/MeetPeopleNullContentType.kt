/*
 * Content-type function that gives null for every item.
 */
package net.evtenia.call.ui

object MeetPeopleNullContentType : (Any) -> Void? {
    override fun invoke(
        it: Any
    ): Void? {
        return null
    }
}
