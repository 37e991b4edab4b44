/*
 * Draws one selectable tile for the video-effects strip: a fixed 72×48 dp box over a white label,
 * tappable as a whole. A bitmap swatch, an icon or both can fill the box.
 */
package net.evtenia.call.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/** One choice in the video-effects strip: a swatch or an icon over its label, outlined when selected. */
@Composable
internal fun FxTile(label: String, selected: Boolean, bitmap: Bitmap?, icon: ImageVector?, onClick: () -> Unit) =
  Column(Modifier.clickable(onClick = onClick).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    // One shape serves both the clip and the border, so the outline follows the rounded corners.
    val shape = RoundedCornerShape(12.dp)
    Box(
      Modifier.size(72.dp, 48.dp).clip(shape).background(Color.White.copy(0.12f))
        .border(2.dp, if (selected) Brand.indigoLight else Color.Transparent, shape),
      contentAlignment = Alignment.Center,
    ) {
      if (bitmap != null) Image(bitmap.asImageBitmap(), label, Modifier.size(72.dp, 48.dp), contentScale = ContentScale.Crop)
      // When both are given, the icon is drawn over the swatch.
      if (icon != null) Icon(icon, null, tint = Color.White)
    }
    Text(label, color = Color.White, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 4.dp))
  }
