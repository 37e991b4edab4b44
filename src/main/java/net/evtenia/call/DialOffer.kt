/*
 * Starts an outgoing call. It waits for signalling, creates a peer connection and adds audio, or
 * video too, then builds and applies the local offer. Finally it sends the offer to the callee
 * with a fresh dial reference.
 */
package net.evtenia.call

import android.os.SystemClock
import android.util.Log
import org.json.JSONObject

/** Caller: peer-connection, local media, offer — sent to the callee as a call.invite over [Signal]. */
internal suspend fun runDial(media: String, peer: Person) {
    try {
        // Going offline is detected before any peer connection is created.
        if (!Calls.awaitSignal()) { Calls.end("You are offline — check your connection.", false); return }
        val pc = Calls.newPc() ?: run { Calls.end("Could not start the call.", false); return }
        Calls.media(pc, media == "video")
        val offer = Calls.create(pc, true)
        Calls.setLocal(pc, offer)
        // Boot-relative uptime with a d prefix, such as d123456 for 123456 ms; stored before the
        // invite is sent.
        Calls.dialRef = "d" + SystemClock.elapsedRealtime()
        Signal.send(JSONObject().put("t","call.invite").put("to", peer.id.toString())
            .put("media", media).put("sdp", offer.description).put("ref", Calls.dialRef))
    } catch (e: Exception) {
        Log.w("AlphaCall", "dial", e)
        Calls.end("Could not start the call: ${e.message}", false)
    }
}
