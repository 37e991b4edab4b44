/*
 * Callback object that raises the sessions-open flag; calling it again changes nothing.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class OpenSessionsAction(private val sessionsOpenState: MutableState<Boolean>) : () -> Unit { override fun invoke() { sessionsOpenState.value = true } }
