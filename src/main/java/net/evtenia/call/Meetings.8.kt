package net.evtenia.call

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Meetings: participant, chat, caption and lobby types, end-to-end chat decryption
 * and suspending SDP helpers for the WebRTC peer connections.
 */
class Meetings {

    data class Member(
        val pid: Long,
        val name: String,
        val uid: Long?,
        val avatar: String?,
        val role: String,
        val muted: Boolean,
        val video: Boolean,
        val hand: Boolean,
        val talking: Boolean = false,
        val forcedMute: Boolean = false,
        val forcedCamOff: Boolean = false,
        val joined: Long = 0L,
        val username: String? = null,
        // Whether this peer is sharing its screen in the room.
        val sharing: Boolean = false,
    ) {
        /**
         * Both host and cohost count as moderators.
         */
        val mod get() = role == "host" || role == "cohost"
    }

    /** A live caption line spoken by a participant. */
    data class Caption(
        val pid: Long,
        val name: String,
        val text: String,
        val final: Boolean,
        val at: Long,
    )

    data class Line(
        val id: String,
        val pid: Long,
        val name: String,
        val body: String,
        val created: Long,
        val mine: Boolean,
        val to: Long = 0,
        val toName: String = "",
    )

    /** A knock waiting in the lobby. */
    data class Knock(val lid: String, val name: String, val member: Boolean, val flag: List<String> = emptyList())

    /** Decrypts a chat body for display, or returns a placeholder when it can't be shown. */
    private fun readChat(body: String): String {
        /**
         * With no key set, encrypted bodies become a placeholder and plain bodies are shown
         * unchanged.
         */
        val key = meetKey ?: return if (body.startsWith("e2e:")) "🔒 Encrypted message" else body
        /**
         * Once a key is set, plain bodies are hidden instead of shown.
         */
        if (!body.startsWith("e2e:")) return "⚠ Unencrypted message hidden"
        /**
         * A body that b64u cannot decode gets the same placeholder as a wrong key.
         */
        val buf = b64u(body.removePrefix("e2e:")) ?: return "🔒 Encrypted with a different key"
        /**
         * A valid body holds at least 29 bytes: a 12-byte IV, one byte of ciphertext and the
         * 16-byte tag.
         */
        if (buf.size < 12 + 16 + 1) return "🔒 Encrypted with a different key"
        return runCatching {
            val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            // A 128-bit tag, with the first 12 bytes of buf as the IV.
            c.init(
                javax.crypto.Cipher.DECRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(key, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, buf, 0, 12),
            )
            // Decrypts everything after the IV, ciphertext and trailing tag together; a tag
            // mismatch throws, and runCatching turns that into the wrong-key placeholder.
            String(c.doFinal(buf, 12, buf.size - 12))
        }.getOrNull() ?: "🔒 Encrypted with a different key"
    }

    /** Creates an offer or an answer and suspends until the SDP is ready. */
    private suspend fun PeerConnection.create(offer: Boolean): SessionDescription =
        suspendCancellableCoroutine { cont ->
            val obs = object : SdpObserver {
                override fun onCreateSuccess(d: SessionDescription) = cont.resume(d)
                override fun onSetSuccess() {}
                // Only the create callbacks resume, because this observer is passed only to
                // createOffer or createAnswer.
                override fun onCreateFailure(e: String?) = cont.resumeWithException(IllegalStateException(e))
                override fun onSetFailure(e: String?) {}
            }
            if (offer) createOffer(obs, MediaConstraints()) else createAnswer(obs, MediaConstraints())
        }

    private suspend fun PeerConnection.setLocal(d: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont ->
            setLocalDescription(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                // Resumes on the set outcome; the create callbacks never fire for
                // setLocalDescription.
                override fun onSetSuccess() = cont.resume(Unit)
                override fun onCreateFailure(e: String?) {}
                override fun onSetFailure(e: String?) = cont.resumeWithException(IllegalStateException(e))
            }, d)
        }

    private suspend fun PeerConnection.setRemote(d: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont ->
            setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                override fun onSetSuccess() = cont.resume(Unit)
                override fun onCreateFailure(e: String?) {}
                override fun onSetFailure(e: String?) = cont.resumeWithException(IllegalStateException(e))
            }, d)
        }

    /**
     * One key is shared by every Meetings instance.
     */
    private companion object {
        /** AES key for end-to-end chat; messages are 12-byte IV || ciphertext || 16-byte tag. */
        var meetKey: ByteArray? = null
    }
}
