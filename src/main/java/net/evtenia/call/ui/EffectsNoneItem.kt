/*
 * Shows the None tile in a lazy list with no swatch bitmap, highlighted when the current
 * background is None.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import net.evtenia.call.Effects

@Composable
internal fun LazyItemScope.EffectsNoneItem(st: State<Effects.State>) {
    val z = st.value.bg == Effects.Bg.None
    // Keyed on st, so the same click handler is kept across recompositions.
    FxTile("None", z, null, Icons.Rounded.Block, remember(st) { EffectsNoneSelect(st) })
}
