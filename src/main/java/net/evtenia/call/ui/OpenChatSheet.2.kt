package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

/**
 * Sets the open sheet to the string key "chat".
 */
private class OpenChatSheet(private val sheetState: MutableState<String>) : () -> Unit { override fun invoke() { sheetState.value = "chat" } }
