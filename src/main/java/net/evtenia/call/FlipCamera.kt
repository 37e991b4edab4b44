package net.evtenia.call

/** Swaps between the front and back camera. A no-op until a camera capturer is running. */
internal fun runFlipCam() { Calls.capturer?.switchCamera(CameraSwitchCallback()) }
