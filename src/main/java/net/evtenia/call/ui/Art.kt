/*
 * Draws the brand's decorative visuals with Compose: a full-screen night backdrop, a logo with
 * pulsing rings, white label chips, and a feature illustration built from an icon and up to three
 * chips. Each animated piece owns its own infinite transition and reads that value to set scale,
 * alpha or offset, so nothing is shared between composables. FeatureArt places FloatChip instances
 * around its central orb, and RingingLogo surrounds LogoTile with expanding rings.
 */
package net.evtenia.call.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Paints in layer order: a vertical gradient, a glow at the top-left corner, a glow at the
 * bottom-right corner, then the dot grid on top.
 */
@Composable
fun BrandBackdrop(modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxSize()) {
        drawRect(Brush.verticalGradient(listOf(Brand.nightDeep, Brand.night)))
        // The brush radius equals the circle radius, so the glow fades to transparent exactly at
        // the circle's edge.
        drawCircle(
            Brush.radialGradient(
                listOf(Color(0xCC6366F1), Color.Transparent),
                center = Offset(0f, 0f),
                radius = size.maxDimension * 0.75f
            ),
            radius = size.maxDimension * 0.75f,
            center = Offset(0f, 0f)
        )
        drawCircle(
            Brush.radialGradient(
                listOf(Color(0x990EA5E9), Color.Transparent),
                center = Offset(size.width, size.height),
                radius = size.maxDimension * 0.6f
            ),
            radius = size.maxDimension * 0.6f,
            center = Offset(size.width, size.height)
        )
        // Dot grid fading out towards 70% of the height
        val step = 22.dp.toPx()
        // Rows and columns start half a step in, so dots sit in the middle of 22dp cells.
        var rowY = step / 2
        while (rowY < size.height * 0.7f) {
            // Alpha falls linearly with depth: with a 1000px height the cutoff is 700px, and a row
            // at 350px gets (1 - 0.5) * 0.16 = 0.08.
            val alpha = (1f - (rowY / (size.height * 0.7f))) * 0.16f
            var colX = step / 2
            while (colX < size.width) {
                drawCircle(Color.White.copy(alpha = alpha), radius = 1.1.dp.toPx(), center = Offset(colX, rowY))
                colX += step
            }
            rowY += step
        }
    }
}

/**
 * Draws the logo tile over three rings that expand and fade in a continuous staggered loop.
 */
@Composable
fun RingingLogo(size: Dp = 96.dp) {
    // The ring value runs linearly from 0 to 1 every 2400ms and then jumps back to 0.
    val ring by rememberInfiniteTransition(label = "ring").animateFloat(
        0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing)), label = "p"
    )
    // The box is 2.6 times the logo size, which is a little larger than the biggest ring at 2.5
    // times.
    Box(
        Modifier.size(size * 2.6f),
        contentAlignment = Alignment.Center
    ) {
        // Each ring is a third of a cycle apart: with ring = 0.8, ring 1 has phase (0.8 + 0.333) %
        // 1 ≈ 0.133, so it is scaled about 1.2 times at alpha about 0.30.
        repeat(3) { i ->
            val phase = (ring + i / 3f) % 1f
            Box(
                Modifier
                    .size(size)
                    .scale(1f + phase * 1.5f)
                    .alpha((1f - phase) * 0.35f)
                    .border(1.5.dp, Color.White, CircleShape)
            )
        }
        // This is declared after the rings, so it draws on top of them.
        LogoTile(size = size, radius = (size * 0.28f))
    }
}

/**
 * A white rounded label with a tinted icon square in front of its text.
 */
@Composable
fun FloatChip(
    icon: ImageVector,
    text: String,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // The shadow comes before the clip, so it is not cut off. The padding comes after the
    // background, so the white fill covers the padding.
    Row(
        modifier
            .shadow(10.dp, RoundedCornerShape(14.dp), spotColor = Color(0x33101828))
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(15.dp), tint = tint)
        }
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.titleSmall, color = Brand.ink)
    }
}

/**
 * Only chips 0 and 1 become floating labels, and chip 2 becomes a corner badge. Missing entries
 * are skipped and any extra entries are ignored.
 */
@Composable
fun FeatureArt(
    icon: ImageVector,
    a: Color,
    b: Color,
    chips: List<Triple<ImageVector, String, Color>>,
    dashed: Boolean = false,
) {
    // bob swings between -5 and 5 over 2600ms and reverses direction each time, which gives a
    // smooth hover.
    val bob by rememberInfiniteTransition(label = "float").animateFloat(
        -5f, 5f, infiniteRepeatable(tween(2600, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "bob"
    )
    Box(
        Modifier
            .fillMaxWidth()
            .height(300.dp),
        contentAlignment = Alignment.Center
    ) {
        // glow disc
        Box(
            Modifier
                .size(250.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(a.copy(alpha = 0.16f), a.copy(alpha = 0.03f))
                    )
                )
        )
        // The dash pattern is 10px on and 12px off in raw pixels, not dp.
        if (dashed) {
            Canvas(
                Modifier.size(200.dp)
            ) {
                drawCircle(
                    a.copy(alpha = 0.35f),
                    radius = size.minDimension / 2,
                    style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 12f)))
                )
            }
        }
        // core orb
        Box(
            Modifier
                .offset(y = bob.dp)
                .size(124.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The 104dp orb sits in a 124dp box, leaving a 10dp margin, so the 38dp badge at
            // TopEnd overlaps the orb's corner.
            Box(
                Modifier
                    .align(Alignment.Center)
                    .size(104.dp)
                    .shadow(24.dp, RoundedCornerShape(30.dp), spotColor = a)
                    .clip(RoundedCornerShape(30.dp))
                    .background(Brush.linearGradient(listOf(a, b))),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, null, Modifier.size(50.dp), tint = Color.White)
            }
            // badge on the orb's corner
            chips.getOrNull(2)?.let { chip ->
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(38.dp)
                        .shadow(8.dp, CircleShape)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    // Unlike the floating chips, the badge passes chip.second as its content
                    // description.
                    Icon(chip.first, chip.second, Modifier.size(20.dp), tint = chip.third)
                }
            }
        }
        // chips
        chips.getOrNull(0)?.let { chip ->
            FloatChip(chip.first, chip.second, chip.third, Modifier
                .align(Alignment.Center)
                .offset(x = (-48).dp, y = (-112 - bob).dp))
        }
        // This chip follows the orb at half the amplitude, ranging from 103.5dp to 108.5dp.
        chips.getOrNull(1)?.let { chip ->
            FloatChip(chip.first, chip.second, chip.third, Modifier
                .align(Alignment.Center)
                .offset(x = 52.dp, y = (106 + bob / 2).dp))
        }
    }
}
