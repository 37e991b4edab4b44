/*
 * Callback object that sets the gender-ask flag true, never false.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class OpenGenderAskAction(private val genderAskState: MutableState<Boolean>) : () -> Unit { override fun invoke() { genderAskState.value = true } }
