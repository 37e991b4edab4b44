package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Initial state of the calls filter.
private val callsFilterInitial: () -> MutableState<String> = { mutableStateOf("all") }
