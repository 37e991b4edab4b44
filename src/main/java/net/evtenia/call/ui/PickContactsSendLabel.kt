/*
 * Composable send label that shows just "Send" when nothing is picked and appends the count
 * otherwise, so three picked ids read "Send (3)".
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

private class PickContactsSendLabel(private val picked: SnapshotStateList<Long>) {
    @Composable operator fun invoke(scope: RowScope) { Text("Send" + (if (picked.isEmpty()) "" else " (${picked.size})"), color = Brand.indigo) }
}
