/*
 * Click handler that copies the current effects state with bg set to StrongBlur and passes it to
 * Effects.set.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.State
import net.evtenia.call.Effects

internal class EffectsStrongBlurSelect(private val st: State<Effects.State>) : () -> Unit {
    override fun invoke() {
        Effects.set(st.value.copy(bg = Effects.Bg.StrongBlur))
    }
}
