/*
 * Click callback that reads every form state holder at click time, builds a MeetingPlan from them
 * and passes it to onCreate. Name and description are trimmed; the other values are passed as they
 * are.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import net.evtenia.call.MeetingPlan

private class CreateMeetingClick(private val onCreate: (MeetingPlan) -> Unit, private val instant: Boolean, private val invitees: SnapshotStateList<Long>, private val nameState: MutableState<String>, private val descState: MutableState<String>, private val startMsState: MutableLongState, private val durationState: MutableIntState, private val repeatState: MutableState<String>, private val pwState: MutableState<String>, private val waitingState: MutableState<Boolean>, private val guestsState: MutableState<Boolean>, private val e2eeState: MutableState<Boolean>, private val jbhState: MutableState<Boolean>, private val expiresState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // For an instant meeting the start time is null and repeat is forced to "none", so values
        // left in startMsState or repeatState are ignored. invitees.toList() copies the ids, so
        // later picks do not change the plan.
        val plan = MeetingPlan(
            nameState.value.trim(),
            descState.value.trim(),
            if (instant) null else startMsState.longValue,
            durationState.intValue,
            if (instant) "none" else repeatState.value,
            pwState.value,
            waitingState.value,
            guestsState.value,
            e2eeState.value, jbhState.value, invitees.toList(),
            expiresState.value
        )
        onCreate(plan)
    }
}
