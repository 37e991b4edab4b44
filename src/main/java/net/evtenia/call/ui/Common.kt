/*
 * Holds the app-wide Material theme and the small stateless building blocks other screens compose:
 * cards, labels, buttons, tiles, notices and the avatar. Each piece draws only from its parameters
 * and the shared Brand colours, with no remembered state. Callbacks are passed straight to the
 * underlying Material components.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import net.evtenia.call.Api
import net.evtenia.call.R

/**
 * Built once at file level from the bundled font and shared by every style the theme overrides.
 */
private val inter = FontFamily(Font(R.font.inter))

/** The app's Material theme: brand colours on light surfaces, set in Inter. */
@Composable
fun AlphaCallTheme(content: @Composable () -> Unit) {
    // Only the styles copied below switch to Inter; any other style, such as labelSmall or
    // titleLarge, keeps the Material default from this base.
    val base = Typography()
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Brand.indigo, secondary = Brand.sky, error = Brand.err,
            background = Brand.bg, onBackground = Brand.ink, surface = Color.White, onSurface = Brand.ink),
        typography = Typography(
            displaySmall = base.displaySmall.copy(fontFamily = inter, fontWeight = FontWeight.Bold),
            headlineMedium = base.headlineMedium.copy(fontFamily = inter, fontWeight = FontWeight.Bold),
            titleMedium = base.titleMedium.copy(fontFamily = inter, fontWeight = FontWeight.SemiBold),
            titleSmall = base.titleSmall.copy(fontFamily = inter),
            bodyLarge = base.bodyLarge.copy(fontFamily = inter),
            bodyMedium = base.bodyMedium.copy(fontFamily = inter),
            bodySmall = base.bodySmall.copy(fontFamily = inter),
            labelLarge = base.labelLarge.copy(fontFamily = inter),
        ),
        content = content,
    )
}

/**
 * Brush.linearGradient without offsets runs from the top-left to the bottom-right of whatever it
 * fills.
 */
fun grad(a: Color, b: Color): Brush = Brush.linearGradient(listOf(a, b))

/** White rounded card with padding. */
@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp),
    content = content)

/**
 * A capsule label: CircleShape on a row wider than it is tall rounds both ends fully.
 */
@Composable
fun Pill(text: String, fg: Color, bg: Color, icon: ImageVector? = null) = Row(
    Modifier.clip(CircleShape).background(bg).padding(horizontal = 10.dp, vertical = 5.dp),
    verticalAlignment = Alignment.CenterVertically) {
    // The 5 dp gap is added only with an icon, so text-only pills stay centred in their padding.
    if (icon != null) { Icon(icon, null, Modifier.size(14.dp), tint = fg); Spacer(Modifier.width(5.dp)) }
    Text(text, color = fg, style = MaterialTheme.typography.labelLarge)
}

/**
 * The caller's modifier comes first, and fillMaxWidth plus a fixed 54 dp height are always added
 * after it, so every primary button spans its parent.
 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
                  icon: ImageVector? = null, fg: Color = Color.White, container: Color = Brand.indigo) =
    Button(onClick, modifier.fillMaxWidth().height(54.dp), enabled, RoundedCornerShape(16.dp),
        ButtonDefaults.buttonColors(containerColor = container, contentColor = fg)) {
        Text(text, style = MaterialTheme.typography.titleMedium)
        // The icon trails the text rather than leading it.
        if (icon != null) { Spacer(Modifier.width(8.dp)); Icon(icon, null, Modifier.size(18.dp)) }
    }

/**
 * dark swaps the indigo content colour for white, for use on dark backgrounds.
 */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, dark: Boolean = false) =
    OutlinedButton(onClick, Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = if (dark) Color.White else Brand.indigo)) {
        Text(text, style = MaterialTheme.typography.titleMedium)
    }

/** The logo: the brand gradient in a rounded square with a phone glyph. */
@Composable
fun LogoTile(size: Dp, radius: Dp) = Box(
    Modifier.size(size).clip(RoundedCornerShape(radius)).background(Brand.logoBrush),
    contentAlignment = Alignment.Center) {
    // The glyph is half the tile size, e.g. 36 dp inside a 72 dp tile.
    Icon(Icons.phone, null, Modifier.size(size * 0.5f), tint = Color.White)
}

/**
 * The corner radius scales with the tile at 30 % of its size, so a 44 dp tile gets 13.2 dp
 * corners.
 */
@Composable
fun IconTile(icon: ImageVector, brush: Brush, size: Dp) = Box(
    Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(brush),
    contentAlignment = Alignment.Center) {
    Icon(icon, null, Modifier.size(size * 0.5f), tint = Color.White)
}

/**
 * Colour a tints the eyebrow line, and both a and b go to the art.
 */
@Composable
internal fun FeatureSlide(s: Slide) = Column(Modifier.padding(horizontal = 28.dp)) {
    FeatureArt(s.icon, s.a, s.b, s.chips, s.dashed)
    Text(s.eyebrow, color = s.a, style = MaterialTheme.typography.labelLarge)
    Spacer(Modifier.height(8.dp))
    Text(s.title, color = Brand.ink, style = MaterialTheme.typography.headlineMedium)
    Spacer(Modifier.height(10.dp))
    Text(s.body, color = Brand.muted, style = MaterialTheme.typography.bodyLarge)
}

@Composable
fun ServerOkNotice(check: Check.Ok) = ServerCard(check.info)

@Composable
fun ServerBadNotice(check: Check.Bad) = Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(Icons.error, null, Modifier.size(20.dp), tint = Brand.err)
    Spacer(Modifier.width(10.dp))
    Text(check.msg, color = Brand.err, style = MaterialTheme.typography.bodyMedium)
}

/** A round picture, or the name's initials on the brand gradient, with an optional presence dot. */
@Composable
fun Avatar(name: String, avatar: String?, size: Dp, presence: String? = null, gender: String? = null) =
    Box(Modifier.size(size)) {
        // The initials are drawn first and the picture on top, so the initials show until the
        // picture covers them, and whenever avatar is null or blank.
        Box(Modifier.size(size).clip(CircleShape).background(Brand.logoBrush), contentAlignment = Alignment.Center) {
            // Takes the first letter of the first two non-blank words, so "ada  mae lovelace"
            // gives "AM", and a blank name falls back to "?". The font size is 38 % of size, so 40
            // dp gives 15.2 sp.
            val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
            Text(initials.ifBlank { "?" }, color = Color.White, fontSize = (size.value * 0.38f).sp)
            if (!avatar.isNullOrBlank()) AsyncImage(Api.abs(avatar), name, Modifier.size(size).clip(CircleShape))
        }
        // A null presence shows no dot; unknown values such as "offline" get the faint colour.
        val dot = when (presence) {
            null -> null
            "online" -> Brand.ok
            "away" -> Brand.warn
            "busy", "dnd" -> Brand.err
            else -> Brand.faint
        }
        // The dot is 28 % of the avatar, about 12.3 dp on 44 dp. A white background, then 2 dp of
        // padding and a second clip, leave a white ring around the coloured centre.
        if (dot != null) Box(Modifier.align(Alignment.BottomEnd).size(size * 0.28f).clip(CircleShape)
            .background(Color.White).padding(2.dp).clip(CircleShape).background(dot))
    }
