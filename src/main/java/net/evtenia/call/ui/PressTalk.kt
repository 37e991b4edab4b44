package net.evtenia.call.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import net.evtenia.call.Meetings

// Push to talk: talking is on while pressed and turned off on release
internal suspend fun PressTalk(scope: PressGestureScope, offset: Offset) { Meetings.talk(true); scope.tryAwaitRelease(); Meetings.talk(false) }
