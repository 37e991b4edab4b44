/*
 * Shows the Strong blur tile in a lazy list with no swatch bitmap, highlighted when the current
 * background is StrongBlur.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BlurCircular
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import net.evtenia.call.Effects

@Composable
internal fun LazyItemScope.EffectsStrongBlurItem(st: State<Effects.State>) {
    val z = st.value.bg == Effects.Bg.StrongBlur
    // Keyed on st, so the same click handler is kept across recompositions.
    FxTile("Strong", z, null, Icons.Rounded.BlurCircular, remember(st) { EffectsStrongBlurSelect(st) })
}
