// The meeting's extras that the first-commit pieces build on: the caption sheet, the effects strip, the whiteboard.
package net.evtenia.call.ui

import android.content.Intent
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import net.evtenia.call.Api
import net.evtenia.call.Captions
import net.evtenia.call.Effects
import net.evtenia.call.Meetings

/** Live captions: the language (downloaded ones ticked), on or off with the model's progress or failure, and the transcript. */
@Composable
internal fun CaptionSheet(ui: Meetings.Ui) = Column(Modifier.padding(16.dp)) {
    // mine is true in every phase except Off. So "Turn off" shows while the model downloads, loads
    // or has failed, not just while listening.
    val phase = Captions.phase.collectAsState().value
    val langMenu = remember { mutableStateOf(false) }
    // The chosen language starts from Captions.lang once. After that it changes only through the
    // menu's select action, which receives this state.
    val langState = remember { mutableStateOf(Captions.lang.value) }
    val mine = phase != Captions.Phase.Off
    val ctx = LocalContext.current
    Text("Live captions", style = MaterialTheme.typography.titleMedium)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box {
            // The button shows the name of the LANGS entry whose code matches, and "Language" when
            // none does.
            TextButton({ langMenu.value = true }) { Text(Captions.LANGS.firstOrNull { it.code == langState.value }?.name ?: "Language") }
            DropdownMenu(langMenu.value, { langMenu.value = false }) {
                // Each entry's action receives Api.prefs, whether captions are running, the menu
                // flag and the language state.
                Captions.LANGS.forEach { l -> DropdownMenuItem({ CaptionSheetLangLabel(l)() }, CaptionSheetLangSelect(l, Api.prefs, mine, langMenu, langState)) }
            }
        }
        // "Turn on" starts captions in the language picked here, not in Captions.lang.
        TextButton({ if (mine) Meetings.captionsOff() else Meetings.captionsOn(langState.value) }) { Text(if (mine) "Turn off" else "Turn on") }
        // Sharing wraps a plain-text ACTION_SEND holding Meetings.transcriptText() in a chooser
        // titled "Transcript".
        TextButton({ ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, Meetings.transcriptText()), "Transcript")) }) { Text("Share transcript") }
    }
    when (phase) {
        is Captions.Phase.Downloading -> { Text("Downloading the model… ${phase.pct}%"); LinearProgressIndicator({ phase.pct / 100f }, Modifier.fillMaxWidth()) }
        Captions.Phase.Loading -> Text("Loading the model…")
        Captions.Phase.Listening -> Text("Listening")
        is Captions.Phase.Failed -> Text(phase.msg, color = Brand.err)
        Captions.Phase.Off -> Text("Captions are off")
    }
    // Only the last 30 transcript lines are listed.
    ui.transcript.takeLast(30).forEach { Text("${it.name}: ${it.text}", style = MaterialTheme.typography.bodySmall) }
}

/** The live captions over the room: the latest lines, in the size, colour and background that the caption settings hold. */
@Composable
internal fun CaptionOverlay(ui: Meetings.Ui) {
    // The overlay shows just the two newest lines.
    val lines = ui.transcript.takeLast(2)
    // Nothing is drawn when the caption setting is off or no line has arrived yet.
    if (!Api.prefs.cShow || lines.isEmpty()) return
    // cBg picks 0 transparent, 1 black at 60% alpha or 2 black. Any other index falls back to
    // black.
    val bg = listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f), Color.Black).getOrElse(Api.prefs.cBg) { Color.Black }
    // cColor picks 0 white, 1 yellow or 2 cyan. Any other index falls back to white.
    val color = listOf(Color.White, Color.Yellow, Color.Cyan).getOrElse(Api.prefs.cColor) { Color.White }
    Column(Modifier.fillMaxWidth().background(bg).padding(6.dp)) {
        // cSize picks 0, 1 or 2 for 14, 18 or 24 sp. Any other index falls back to 18.
        lines.forEach { Text("${it.name}: ${it.text}", color = color, fontSize = listOf(14, 18, 24).getOrElse(Api.prefs.cSize) { 18 }.sp) }
    }
}

/** Background effects: none, blur, strong blur, the presets and the person's own photo from the photo picker. */
@Composable
internal fun EffectsSheet() {
    // The State itself, not its value, is passed to each item, so each item reads the current
    // effect.
    val st = Effects.state.collectAsState()
    val ctx = LocalContext.current
    // The picker gives null when nothing is chosen. A photo that Effects.setCustom rejects brings
    // up a short toast.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null && !Effects.setCustom(uri)) Toast.makeText(ctx, "That photo can't be used.", Toast.LENGTH_SHORT).show()
    }
    LazyRow(Modifier.padding(8.dp)) {
        item { EffectsNoneItem(st) }
        item { EffectsBlurItem(st) }
        item { EffectsStrongBlurItem(st) }
        // One item per preset, told its index into Effects.PRESETS.
        items(Effects.PRESETS.size) { EffectsPresetItem(st, it) }
        // The custom item launches the photo picker limited to images.
        item { EffectsCustomItem({ pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, st) }
    }
}

/** The shared whiteboard: the server's board page, its bridge, and the room's board events handed to it. */
@Composable
internal fun Whiteboard(modifier: Modifier) = Box(modifier) {
    // The one-slot array lets the view factory store the WebView it creates and the board
    // collector reach it. remember keeps the array across recompositions.
    val holder = remember { arrayOfNulls<WebView>(1) }
    val ready = remember { mutableStateOf(false) }
    // holder never changes, so board events are collected once and for as long as the whiteboard
    // is composed.
    LaunchedEffect(holder) { Meetings.board.collect(WhiteboardSync(holder)) }
    // The factory gets holder and ready. onRelease runs WhiteboardWebViewDestroy when the view
    // leaves composition.
    AndroidView(WhiteboardWebViewFactory(holder, ready), Modifier.fillMaxSize(), onRelease = WhiteboardWebViewDestroy)
    // The loading text stays over the view until ready becomes true.
    if (!ready.value) Text("Opening the whiteboard…", Modifier.align(Alignment.Center))
}
