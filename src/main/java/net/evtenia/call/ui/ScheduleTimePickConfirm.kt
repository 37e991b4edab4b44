/*
 * Writes the time picker's hour and minute into the stored start moment in the device's time zone,
 * keeping its date, then closes the picker.
 */
package net.evtenia.call.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.Calendar

/** OK action: applies the picked hour and minute onto the start moment. */
@OptIn(ExperimentalMaterial3Api::class)
internal class ScheduleTimePickConfirm(
    private val st: TimePickerState,
    private val startMs: MutableLongState,
    private val pickTime: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val cal = Calendar.getInstance().apply { timeInMillis = startMs.longValue }
        cal.set(Calendar.HOUR_OF_DAY, st.hour)
        // Seconds and milliseconds keep their values from startMs and are not zeroed.
        cal.set(Calendar.MINUTE, st.minute)
        startMs.longValue = cal.timeInMillis
        pickTime.value = false
    }
}
