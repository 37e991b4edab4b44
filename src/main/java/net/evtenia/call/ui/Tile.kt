package net.evtenia.call.ui

import org.webrtc.VideoTrack

/** Один тайл звонка: участник или демонстрация его экрана (sharing). */
internal data class Tile(
    val pid: Long, val name: String, val avatar: String?,
    val track: VideoTrack?, val muted: Boolean, val hand: Boolean,
    val talking: Boolean, val me: Boolean, val role: String, val badKey: Boolean = false,
    val sharing: Boolean = false,
)
