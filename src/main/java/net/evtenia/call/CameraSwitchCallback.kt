package net.evtenia.call

import org.webrtc.CameraVideoCapturer

/** Posts a camera-front update onto the UI only once the switch lands; switch errors are ignored. */
internal class CameraSwitchCallback : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(front: Boolean) { Calls.set(SwitchedCameraUpdate(front)) }
    /**
     * A failed switch leaves frontCam unchanged.
     */
    override fun onCameraSwitchError(error: String?) {}
}
