package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Mutes the chat for the given value and updates the muted flag, or reports the failure.
 */
internal class MuteAction(
    private val activity: ChatActivity,
    private val uid: Long,
    private val mutedState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : (Int) -> Unit {

    override fun invoke(minutes: Int) {
        activity.lifecycleScope.launch {
            // Zero minutes unmutes: the flag becomes minutes != 0, and it changes only after the
            // call succeeds.
            runCatching { Api.mute(uid, minutes) }
                .onSuccess { mutedState.value = minutes != 0 }
                .onFailure { errorState.value = it.message }
        }
    }
}
