package net.evtenia.call

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Sets a remote description, resuming the caller's continuation on the result. */
class SetRemoteObserver(val k: CancellableContinuation<Unit>) : SdpObserver {
    /**
     * Only the set callbacks apply to setting a description, so the create callbacks do nothing.
     */
    override fun onCreateSuccess(d: SessionDescription) {}
    override fun onSetSuccess() { k.resume(Unit) }
    override fun onCreateFailure(e: String?) {}
    /**
     * A null message gets fallback text.
     */
    override fun onSetFailure(e: String?) { k.resumeWithException(IllegalStateException(e ?: "setRemote failed")) }
}
