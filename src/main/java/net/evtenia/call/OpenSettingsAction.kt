/*
 * Callable object that sets the settings flag true, nothing more.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class OpenSettingsAction(private val settingsState: MutableState<Boolean>) : () -> Unit { override fun invoke() { settingsState.value = true } }
