/*
 * Toggle callback that sets the message notification state and persists it to Prefs.nMessages.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class NotifMessagesToggle(private val prefs: Prefs, private val msgs: MutableState<Boolean>) : (Boolean) -> Unit { override fun invoke(v: Boolean) { msgs.value = v; prefs.nMessages = v } }
