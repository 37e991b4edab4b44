/*
 * Sends broadcast actions to the Calls and Meetings singletons by action string; unknown actions
 * do nothing.
 */
package net.evtenia.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Notification action buttons: decline or hang up a call, toggle the mic or leave a meeting. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        when (i.action) {
            "decline" -> i.getStringExtra("callId")?.let { Calls.reject(it) }
            "hangup" -> Calls.hangup()
            "meet_mic" -> { if (Meetings.ui.value.ptt) Meetings.setPtt(false); Meetings.toggleMic() }
            "meet_leave" -> Meetings.leave()
        }
    }
}
