/*
 * Opens the call screen when invoked with a media string, passing the dial id, the peer's display
 * name, username, avatar and the media as intent extras.
 */
package net.evtenia.call

import android.content.Intent

class CallMediaHandler(
    private val activity: ChatActivity,
    private val uid: Long,
    private val peer: Person
) : (String) -> Unit {
    override fun invoke(media: String) {
        activity.startActivity(
            Intent(activity, CallActivity::class.java)
                .putExtra("dial", uid)
                .putExtra("name", peer.display)
                .putExtra("username", peer.username)
                .putExtra("avatar", peer.avatar)
                .putExtra("media", media)
        )
    }
}
