package net.evtenia.call

import kotlinx.coroutines.delay

/** Returns to idle if the ended screen is still showing after a short pause. */
internal suspend fun runEnd() { delay(1600); if (Calls.ui.value.phase == Calls.Phase.Ended) Calls.idle() }
