package net.evtenia.call

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/** Hands each frame from [Signal.events] to the call engine. */
internal class CallSignalCollector(private val scope: CoroutineScope) : FlowCollector<JSONObject> {
    /**
     * Throwable, not just Exception, is caught; the log gives only the frame type, empty when
     * absent.
     */
    override suspend fun emit(frame: JSONObject) {
        // One frame throwing must not end the collection; log and keep the loop alive for the next frame.
        try { Calls.onSignal(frame) } catch (e: Throwable) { Log.w("AlphaCall", "signal ${frame.optString("t")}", e) }
    }
}
