package net.evtenia.call

import org.webrtc.Camera2Enumerator

/** Records whether the selected camera is front-facing. */
class CameraUiUpdate(private val en: Camera2Enumerator, private val name: String) : (Calls.Ui) -> Calls.Ui {
    /**
     * Front-facing is checked when the update is applied, not when it is built.
     */
    override fun invoke(it: Calls.Ui): Calls.Ui = it.copy(frontCam = en.isFrontFacing(name))
}
