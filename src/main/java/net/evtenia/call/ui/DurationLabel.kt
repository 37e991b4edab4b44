package net.evtenia.call.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A meeting length chip's label. */
internal class DurationLabel(private val d: Int) : @Composable () -> Unit {
    @Composable override fun invoke() {
        var s1: String
        // Whole hours print as hours, for example 120 becomes "2h". Values under 60 print as
        // minutes, for example 45 becomes "45m".
        if (d >= 60) {
            if (d % 60 == 0) {
                val i2 = d / 60
                s1 = "" + i2 + "h"
            } else {
                // Other durations show hours and two-digit minutes, for example 75 becomes "1h15".
                s1 = "" + d / 60 + "h" + (d % 60).toString().padStart(2, '0')
            }
        } else {
            s1 = "" + d + "m"
        }
        Text(s1)
    }
}
