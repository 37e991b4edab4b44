/*
 * toggle the pin: pinning the already pinned pid sets pinned back to 0
 */
package net.evtenia.call

internal class PinUi(private val pid: Long) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(pinned = if (it.pinned == pid) 0L else pid)
}
