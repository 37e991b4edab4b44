/*
 * Passes a message to FileViewerActivity.open with the chat activity as context.
 */
package net.evtenia.call

internal class OpenMsgLambda(private val activity: ChatActivity) : (Msg) -> Unit {
    override fun invoke(m: Msg) = net.evtenia.call.FileViewerActivity.open(activity, m)
}
