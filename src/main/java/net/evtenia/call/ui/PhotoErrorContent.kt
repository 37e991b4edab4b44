/*
 * Content for a photo that failed to load: instead of the image, it shows a tappable text that
 * opens the message.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

import net.evtenia.call.Msg

private class PhotoErrorContent(val mine: Boolean, val onOpen: (Msg) -> Unit, val m: Msg) {
    @Composable
    fun SubcomposeAsyncImageScope.invoke(it: AsyncImagePainter.State.Error) {
        // The text is white when mine is true and Brand.ink otherwise.
        val l = if (mine) Color.White else Brand.ink
        // remember, keyed on onOpen and m, keeps the same click lambda across recompositions until
        // either key changes.
        Text("📷 Photo — tap to open", Modifier.clickable(onClick = remember(onOpen, m) { { onOpen(m) } }).padding(4.dp), color = l)
    }
}
