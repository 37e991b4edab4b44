package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Creates an empty search query state. */
private object QueryStateFactory : () -> MutableState<String> {
    /**
     * Each call returns a new state, so callers never share one query.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
