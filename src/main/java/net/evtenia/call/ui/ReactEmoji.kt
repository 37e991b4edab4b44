/*
 * Sets the shared reactState flag to false first, then sends this emoji through Meetings.react.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState
import net.evtenia.call.Meetings

internal class ReactEmoji(private val emoji: String, private val reactState: MutableState<Boolean>) : () -> Unit { override fun invoke() { reactState.value = false; Meetings.react(emoji) } }
