/*
 * Click callback that passes onPick a copy of the ids picked at click time.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

private class PickContactsSendClick(private val onPick: (List<Long>) -> Unit, private val picked: SnapshotStateList<Long>) : () -> Unit {
    override fun invoke() = onPick(picked.toList())
}
