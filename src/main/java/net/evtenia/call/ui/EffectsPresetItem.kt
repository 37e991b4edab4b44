/*
 * Shows one preset background tile, taking its key and label from the pair at index in
 * Effects.PRESETS. The tile is highlighted when bg is Image with that key.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import net.evtenia.call.Effects

@Composable
internal fun LazyItemScope.EffectsPresetItem(st: State<Effects.State>, index: Int) {
    // index must be within PRESETS, or the lookup throws.
    val p = Effects.PRESETS[index]
    val k = p.first
    val n = p.second
    val z = st.value.bg == Effects.Bg.Image && st.value.image == k
    // Keyed on k, so each preset's swatch is built once, not on every recomposition.
    val bm = remember(k) { Effects.swatch(k) }
    FxTile(n, z, bm, null, remember(st, k) { EffectsPresetSelect(k, st) })
}
