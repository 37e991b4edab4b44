/*
 * Adapts WebRTC's callback-based SDP creation to a suspended coroutine. Success resumes the
 * coroutine with the description, and failure resumes it with an IllegalStateException.
 */
package net.evtenia.call

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Bridges SDP creation callbacks to a coroutine. */
internal class CreateSdpObserver(private val continuation: CancellableContinuation<SessionDescription>) : SdpObserver {
    override fun onCreateSuccess(d: SessionDescription) {
        continuation.resumeWith(Result.success(d))
    }

    override fun onCreateFailure(error: String?) {
        continuation.resumeWith(Result.failure(IllegalStateException(error ?: "create failed")))
    }

    /**
     * Set callbacks are ignored, since this observer serves only create calls.
     */
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String?) {}
}
