/*
 * Shows the tile for the user's own background photo, highlighted only when bg is Image and image
 * is "custom".
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import net.evtenia.call.Effects

@Composable
internal fun LazyItemScope.EffectsCustomItem(
    onCustom: () -> Unit,
    st: State<Effects.State>,
) {
    val z = st.value.bg == Effects.Bg.Image && st.value.image == "custom"
    // The custom swatch is rebuilt whenever the selected image changes
    val bm = if (Effects.hasCustom()) remember(st.value.image) { Effects.swatch("custom") } else null
    // Clicks go to onCustom rather than to an Effects.set handler, so choosing the photo is up to
    // the caller.
    FxTile("Your photo", z, bm, Icons.Rounded.AddPhotoAlternate, onCustom)
}
