/*
 * Copies the picked year, month and day onto the start moment, keeping its local time of day, and
 * closes the picker even when nothing was selected.
 */
package net.evtenia.call.ui

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.Calendar
import java.util.TimeZone

/** OK action: merges the picked UTC date into the start moment. */
internal class ScheduleDatePickConfirm(
    private val st: DatePickerState,
    private val startMs: MutableLongState,
    private val pickDate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val sel = st.selectedDateMillis
        if (sel != null) {
            // The picker reports midnight UTC, so its fields are read in UTC; in a UTC−5 zone a
            // local read would give the previous day.
            val d = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = sel }
            val cal = Calendar.getInstance().apply { timeInMillis = startMs.longValue }
            cal.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH))
            startMs.longValue = cal.timeInMillis
        }
        pickDate.value = false
    }
}
