/*
 * Composable column content with two full-width outlined text fields, name and description,
 * separated by an 8 dp spacer and both using 12 dp rounded corners. Each field shows its state's
 * value and writes every edit straight back into that state, so the text shown always comes from
 * nameState or descState. These values are stored untrimmed; trimming happens only when
 * CreateMeetingClick builds the plan.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ScheduleFieldsContent(private val nameState: MutableState<String>, private val descState: MutableState<String>) {
    @Composable operator fun invoke(scope: ColumnScope) {
        OutlinedTextField(value = nameState.value, onValueChange = { nameState.value = it }, label = { Text("Name") }, placeholder = { Text("Meeting name") }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))
        Spacer(Modifier.height(8.dp))
        // The description field has no placeholder, starts two lines tall and grows to at most
        // five lines.
        OutlinedTextField(value = descState.value, onValueChange = { descState.value = it }, label = { Text("Description") }, placeholder = null, minLines = 2, maxLines = 5, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))
    }
}
