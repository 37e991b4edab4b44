/*
 * Clears the typing flag after four seconds unless the coroutine is cancelled first.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class TypingResetTask(private val typing: MutableState<Boolean>) {
    suspend fun run() {
        delay(4000); typing.value = false
    }
}
