/*
 * Toggle callback that sets the preview notification state and persists it to Prefs.nPreview.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class NotifPreviewToggle(private val prefs: Prefs, private val prev: MutableState<Boolean>) : (Boolean) -> Unit { override fun invoke(v: Boolean) { prev.value = v; prefs.nPreview = v } }
