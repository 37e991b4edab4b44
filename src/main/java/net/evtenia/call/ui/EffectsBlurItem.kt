/*
 * Shows the Blur tile in a lazy list with no swatch bitmap, highlighted when the current
 * background is Blur.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import net.evtenia.call.Effects

@Composable
internal fun LazyItemScope.EffectsBlurItem(st: State<Effects.State>) {
    val z = st.value.bg == Effects.Bg.Blur
    // Keyed on st, so the same click handler is kept across recompositions.
    FxTile("Blur", z, null, Icons.Rounded.BlurOn, remember(st) { EffectsBlurSelect(st) })
}
