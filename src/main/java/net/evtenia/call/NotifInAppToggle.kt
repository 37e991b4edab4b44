/*
 * Toggle callback that sets the in-app notification state and persists it to Prefs.nInApp.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class NotifInAppToggle(private val prefs: Prefs, private val inApp: MutableState<Boolean>) : (Boolean) -> Unit { override fun invoke(v: Boolean) { inApp.value = v; prefs.nInApp = v } }
