package net.evtenia.call.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Content model for one slide: an icon, two colors [a] and [b], its texts, a list of chips and
 * a [dashed] flag.
 */
internal data class Slide(
    val icon: ImageVector,
    val a: Color,
    val b: Color,
    val eyebrow: String,
    val title: String,
    val body: String,
    val chips: List<Triple<ImageVector, String, Color>>,
    val dashed: Boolean = false
)
