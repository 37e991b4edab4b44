package net.evtenia.call

import org.webrtc.EglBase

/** Creates the EGL context used for rendering call video. */
internal object EglFactory : () -> EglBase {
    /**
     * Each invocation creates a new EglBase, which its caller must release.
     */
    override fun invoke(): EglBase = EglBase.create()
}
