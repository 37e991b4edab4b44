/*
 * Starts a call to a person with the chosen media mode by opening CallActivity with dial extras,
 * or reopens CallActivity if a call is already running.
 */
package net.evtenia.call

import android.content.Intent

internal class StartCallAction(private val activity: MainActivity) :
    (Person, String) -> Unit {
    override fun invoke(p: Person, m: String) {
        // Busy -> back into the live call instead of dialing.
        if (Calls.busy) {
            // No extras here, so CallActivity gets no dial target.
            activity.startActivity(
                Intent(activity, CallActivity::class.java)
            )
            return
        }
        activity.startActivity(
            Intent(activity, CallActivity::class.java)
                .putExtra("dial", p.id).putExtra("name", p.display)
                .putExtra("username", p.username).putExtra("avatar", p.avatar)
                .putExtra("media", m)
        )
    }
}
