/*
 * Bridges WebRTC's set-remote-description callbacks to a suspended coroutine: a successful set
 * resumes it, and a failed set resumes it with an IllegalStateException; create callbacks are
 * ignored.
 */
package net.evtenia.call

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SetRemoteObserver(private val k: CancellableContinuation<Unit>) : SdpObserver {
    override fun onCreateSuccess(d: SessionDescription) {}
    override fun onSetSuccess() { k.resume(Unit) }
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) { k.resumeWithException(IllegalStateException(e ?: "setRemote failed")) }
}
