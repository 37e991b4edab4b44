/*
 * Click handler that switches the background to Image with preset key k and keeps the rest of the
 * current effects state.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.State
import net.evtenia.call.Effects

internal class EffectsPresetSelect(
    private val k: String,
    private val st: State<Effects.State>,
) : () -> Unit {
    override fun invoke() {
        Effects.set(st.value.copy(bg = Effects.Bg.Image, image = k))
    }
}
