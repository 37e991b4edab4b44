package net.evtenia.call

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** resumes the waiting coroutine once the local description is set, or fails it */
class SetLocalObserver(private val k: CancellableContinuation<Unit>) : SdpObserver {
    /**
     * Create callbacks do nothing, because only the set result is awaited.
     */
    override fun onCreateSuccess(d: SessionDescription) {}
    override fun onSetSuccess() { k.resume(Unit) }
    override fun onCreateFailure(e: String?) {}
    /**
     * A null error text becomes "setLocal failed".
     */
    override fun onSetFailure(e: String?) { k.resumeWithException(IllegalStateException(e ?: "setLocal failed")) }
}
