/*
 * Renders a one-to-one conversation and a full-screen attachment viewer, and formats the text both
 * use. ChatScreen keeps all composer, menu and dialog state in remembered values and sends every
 * effect out through its callbacks. It flattens messages into one row list in which a date label
 * opens each day. The module-level replyTarget links replyScroll to the open ChatScreen:
 * replyScroll stores a message id, and ChatScreen's effect scrolls to that row and then clears it.
 * FileViewer shows images directly and renders PDFs to bitmaps on the IO dispatcher through
 * pdfPages; otherwise it falls back to a name, a size and an Open with button.
 */
package net.evtenia.call.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.text.format.DateUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons as MaterialIcons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.evtenia.call.Msg
import net.evtenia.call.Person
import net.evtenia.call.REPORT_REASONS
import net.evtenia.call.Reply

/** Quick emoji offered after the recently used ones. */
private val QUICK_EMOJI = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** Message id that a tapped reply quote asks the open chat to scroll to. */
private val replyTarget = mutableStateOf<Long?>(null)

/** Scrolls the open chat to the message a reply quotes, if it is loaded. */
fun replyScroll(msgs: List<Msg>, reply: Reply) {
    // Only an id that is in the loaded list is stored, so a quote of a message that is not loaded
    // does nothing. ChatScreen resets the value to null after scrolling, so tapping the same quote
    // again sets it anew and scrolls again.
    if (msgs.any { it.id == reply.id }) replyTarget.value = reply.id
}

/** Who wrote a message, as a reply quote names them. */
fun chatWho(myId: Long, peer: Person?, from: Long): String = if (from == myId) "You" else peer?.display ?: "Them"

/** A message's text, with a label for attachments that can't be shown inline. */
fun chatPreview(m: Msg): String = when (m.kind) {
    "image" -> "📷 Photo"
    "file" -> "📎 " + m.fileName.ifBlank { m.body }
    else -> m.body
}

/** A byte count as "820 B", "14.2 KB" or "3.1 MB"; null when unknown. */
fun fileSize(b: Long): String? = when {
    // Zero or negative counts give null, so callers such as FileViewer can leave the size out.
    // Below 1024 the count is shown whole, e.g. 820 gives "820 B".
    b <= 0 -> null
    b < 1024 -> "$b B"
    // Example: 14540 bytes / 1024 = 14.199…, printed with one decimal as "14.2 KB"; 3250585 bytes
    // / 1048576 = 3.099… gives "3.1 MB".
    b < 1024 * 1024 -> "%.1f KB".format(b / 1024.0)
    else -> "%.1f MB".format(b / (1024.0 * 1024))
}

/** A one-to-one chat: the conversation with [peer], its composer and its menus. */
@Composable
fun ChatScreen(
    peer: Person, meId: Long, messages: List<Msg>, loading: Boolean, peerTyping: Boolean, error: String?,
    onSend: (String, Long?) -> Unit, onTyping: () -> Unit, onDelete: (Msg) -> Unit, onCall: (String) -> Unit,
    onBack: () -> Unit, muted: Boolean, onMute: (Int) -> Unit, onOpenLink: (String) -> Unit,
    onAttach: (String) -> Unit, onForward: (Msg) -> Unit, onCopy: (String) -> Unit,
    onReport: (String, String) -> Unit, attachFiles: List<String>, recentEmoji: List<String>,
    onPickEmoji: (String) -> Unit, onOpen: (Msg) -> Unit,
) {
    // Message whose action menu is open, or null. It is held here so it survives recomposition of
    // the list rows, and it is handed to ChatItemLambda along with replyTo and confirm.
    val menu = remember { mutableStateOf<Msg?>(null) }
    // Message being answered. It is shown in the reply bar above the composer, its id goes out
    // with onSend, and it is cleared after sending or by the cancel button.
    val replyTo = remember { mutableStateOf<Msg?>(null) }
    // Message waiting for delete confirmation; while it is non-null, the AlertDialog after the
    // main column is shown, and both of its buttons clear it.
    val confirm = remember { mutableStateOf<Msg?>(null) }
    // Open flag of the header's overflow menu; each option object receives it along with onMute.
    val muteMenu = remember { mutableStateOf(false) }
    // While true, ReportDialog is composed; the dialog's buttons and its dismiss set it back to
    // false.
    val reporting = remember { mutableStateOf(false) }
    var attachMenu by remember { mutableStateOf(false) }
    var emoji by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    // Wall-clock millis of the last typing notice. Starting at 0 makes the first non-empty
    // keystroke always notify, since now minus 0 exceeds 3000.
    var typedAt by remember { mutableLongStateOf(0L) }
    val list = rememberLazyListState()
    // Messages in order, each day opened by its date label.
    val rows = remember(messages) {
        val out = ArrayList<Any>()
        var day = ""
        messages.forEach { m ->
            val d = DateUtils.getRelativeTimeSpanString(m.created * 1000, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString()
            // A label is added only when it differs from the previous message's label, so messages
            // must already be in time order for each day's label to appear only once.
            if (d != day) { out += d; day = d }
            out += m
        }
        out
    }
    // Keyed on the row count, so any added message or date label scrolls to the newest row, while
    // an edit that keeps the count does not. An empty list skips the scroll, since lastIndex would
    // be -1.
    LaunchedEffect(rows.size) { if (rows.isNotEmpty()) list.animateScrollToItem(rows.lastIndex) }
    // Read here, outside the effect, so a change to replyTarget recomposes this screen and
    // restarts the effect below with the new id.
    val target = replyTarget.value
    LaunchedEffect(target) {
        if (target == null) return@LaunchedEffect
        // The index is searched in rows, not messages, because date labels shift positions.
        // Example: rows [label, m1, m2, label, m3] put m3 at rows index 4, though it is at index 2
        // in messages.
        val i = rows.indexOfFirst { it is Msg && it.id == target }
        if (i >= 0) list.animateScrollToItem(i)
        // Cleared even when the message is no longer in rows, so the next tap on any quote,
        // including the same one, sets a fresh value.
        replyTarget.value = null
    }

    // imePadding lifts the whole column above the keyboard so the composer stays visible; the
    // header, the weighted list and the composer stack from top to bottom.
    Column(Modifier.fillMaxSize().background(Brand.bg).imePadding()) {
        Row(Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.back, "Back", tint = Brand.ink) }
            Avatar(peer.display, peer.avatar, 40.dp, peer.presence, peer.gender)
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(peer.display, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Typing replaces the presence text and turns indigo; the muted marker is appended
                // either way, e.g. "typing… · muted".
                Text((if (peerTyping) "typing…" else peer.presence) + (if (muted) " · muted" else ""),
                    style = MaterialTheme.typography.labelSmall, color = if (peerTyping) Brand.indigo else Brand.muted)
            }
            // The call kind is passed as a plain string, "audio" here and "video" below.
            IconButton(onClick = { onCall("audio") }) { Icon(Icons.phone, "Voice call", tint = Brand.indigo) }
            IconButton(onClick = { onCall("video") }) { Icon(Icons.video, "Video call", tint = Brand.indigo) }
            Box {
                IconButton(onClick = { muteMenu.value = true }) { Icon(MaterialIcons.Rounded.MoreVert, "More", tint = Brand.ink) }
                DropdownMenu(expanded = muteMenu.value, onDismissRequest = { muteMenu.value = false }) {
                    // Unmute is offered only while muted; the other three mute options are always
                    // listed.
                    if (muted) DropdownMenuItem(text = { Text("Unmute") }, onClick = UnmuteOption(onMute, muteMenu))
                    DropdownMenuItem(text = { Text("Mute for 8 hours") }, onClick = MuteEightHoursOption(onMute, muteMenu))
                    DropdownMenuItem(text = { Text("Mute for a week") }, onClick = MuteWeekOption(onMute, muteMenu))
                    DropdownMenuItem(text = { Text("Mute until I unmute") }, onClick = MuteUntilUnmuteOption(onMute, muteMenu))
                    // Gets both the menu flag and reporting, the flag that makes the last line of
                    // ChatScreen compose ReportDialog.
                    DropdownMenuItem(text = { Text("Report & block", color = Brand.err) }, onClick = ReportMenuAction(muteMenu, reporting))
                }
            }
        }
        // weight(1f) gives the list whatever height the header and composer leave.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), state = list) {
            // With no rows at all, a single PeerSubtitleItem row, built from loading and peer,
            // stands in for the messages.
            if (rows.isEmpty()) item { PeerSubtitleItem(loading, peer).invoke(this) }
            // Messages are keyed by their Long id and date labels by a "d"-prefixed String, so the
            // two kinds never share a key and the scroll position follows the same message when
            // rows are added.
            items(rows, key = { if (it is Msg) it.id else "d$it" }) { r ->
                if (r is Msg) ChatItemLambda(r, meId, menu, onOpen, onOpenLink, messages, peer, onCopy, replyTo, confirm, onForward).invoke(this)
                else DateLabelItem(r.toString()).invoke(this)
            }
        }
        Column(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(8.dp)) {
            // One spinner row per name in attachFiles, shown above the error and the reply bar.
            attachFiles.forEach { f ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    Text("  Sending $f…", style = MaterialTheme.typography.labelSmall, color = Brand.muted)
                }
            }
            if (error != null) Text(error, color = Brand.err, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(4.dp))
            replyTo.value?.let { r ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().background(Brand.bg).padding(start = 10.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("Replying to " + chatWho(meId, peer, r.from), color = Brand.indigo, style = MaterialTheme.typography.labelSmall)
                        Text(chatPreview(r), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { replyTo.value = null }) { Icon(Icons.close, "Cancel reply", tint = Brand.muted) }
                }
            }
            // Recent emoji come first, and distinct keeps only the first copy of each. Example:
            // recent [😂, 🔥] gives 😂 🔥 👍 ❤️ 😮 😢 🙏, with the quick 😂 dropped. A tap appends the
            // emoji to the draft and reports it through onPickEmoji.
            if (emoji) LazyRow {
                items((recentEmoji + QUICK_EMOJI).distinct()) { e ->
                    Text(e, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.clickable { text += e; onPickEmoji(e) }.padding(6.dp))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box {
                    IconButton(onClick = { attachMenu = true }) { Icon(MaterialIcons.Rounded.AttachFile, "Attach", tint = Brand.muted) }
                    DropdownMenu(expanded = attachMenu, onDismissRequest = { attachMenu = false }) {
                        // The menu is closed before onAttach runs; the kind goes out as "photo" or
                        // "file".
                        DropdownMenuItem(text = { Text("Photo or video") }, onClick = { attachMenu = false; onAttach("photo") })
                        DropdownMenuItem(text = { Text("File") }, onClick = { attachMenu = false; onAttach("file") })
                    }
                }
                IconButton(onClick = { emoji = !emoji }) { Icon(MaterialIcons.Rounded.EmojiEmotions, "Emoji", tint = Brand.muted) }
                // Every change is stored first; clearing the field to empty never sends a typing
                // notice.
                OutlinedTextField(text, { v ->
                    text = v
                    // Typing notices go out at most every 3 s while the text changes.
                    if (v.isNotEmpty() && System.currentTimeMillis() - typedAt > 3000) { typedAt = System.currentTimeMillis(); onTyping() }
                }, Modifier.weight(1f), placeholder = { Text("Message") }, maxLines = 5)
                // A blank draft keeps the button disabled. The trimmed text is sent with the reply
                // id or null, e.g. "  hi " goes out as "hi", and then the draft and the reply bar
                // are cleared.
                IconButton(enabled = text.isNotBlank(), onClick = {
                    onSend(text.trim(), replyTo.value?.id); text = ""; replyTo.value = null
                }) { Icon(MaterialIcons.Rounded.Send, "Send", tint = if (text.isNotBlank()) Brand.indigo else Brand.faint) }
            }
        }
    }

    // Confirming clears the dialog state before onDelete runs, so the dialog closes whatever
    // onDelete does.
    confirm.value?.let { m ->
        AlertDialog(onDismissRequest = { confirm.value = null },
            title = { Text("Delete this message?") },
            text = { Text("It is removed for both of you.") },
            confirmButton = { TextButton(onClick = { confirm.value = null; onDelete(m) }) { Text("Delete", color = Brand.err) } },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("Cancel") } })
    }
    // Composed after the main column, so the dialog sits above it.
    if (reporting.value) ReportDialog(peer, onReport, reporting)
}

/** Why [peer] is reported; sending also blocks them. */
@Composable
private fun ReportDialog(peer: Person, onReport: (String, String) -> Unit, reporting: androidx.compose.runtime.MutableState<Boolean>) {
    // Key of the picked reason; it stays empty until a radio is chosen, and Send is enabled only
    // once it is non-empty. ReportDialog leaves composition when closed, so reason and details
    // start fresh each time it opens.
    val reason = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = { reporting.value = false },
        title = { Text("Report ${peer.display}") },
        text = {
            Column {
                // Each entry is a key and label pair; the key "other" gets
                // ReportDialogReasonPickOther instead of the usual pick handler.
                REPORT_REASONS.forEach { (k, label) ->
                    val pick = if (k == "other") ReportDialogReasonPickOther(k, reason) else ReportDialogReasonPick(k, reason)
                    // The row and its radio share one handler, so a tap anywhere on the row picks
                    // that reason; selection is shown by comparing against the stored key.
                    Row(Modifier.fillMaxWidth().selectable(reason.value == k, onClick = pick), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(reason.value == k, onClick = pick)
                        Text(label)
                    }
                }
                // Details are optional and show up to four lines; edits go through
                // ReportDialogDetailsChange.
                OutlinedTextField(details.value, ReportDialogDetailsChange(details), Modifier.fillMaxWidth(),
                    placeholder = { Text("Details (optional)") }, maxLines = 4)
            }
        },
        confirmButton = {
            TextButton(enabled = reason.value.isNotEmpty(), onClick = { reporting.value = false; ReportDialogSend(onReport, reason, details)() }) {
                ReportDialogLabel(true).invoke(this)
            }
        },
        dismissButton = { TextButton(onClick = { reporting.value = false }) { Text("Cancel") } })
}

/** An attachment, full screen on black, with Open with, Share and Save. */
@Composable
fun FileViewer(file: File, name: String, isImage: Boolean, isPdf: Boolean, onOpenWith: () -> Unit, onShare: () -> Unit, onSave: () -> Unit, onClose: () -> Unit) {
    // A top bar with Close, the name and three actions sits over a body that takes the remaining
    // height.
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.close, "Close", tint = Color.White) }
            Text(name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            IconButton(onClick = onOpenWith) { Icon(Icons.open, "Open with", tint = Color.White) }
            IconButton(onClick = onShare) { Icon(MaterialIcons.Rounded.Share, "Share", tint = Color.White) }
            IconButton(onClick = onSave) { Icon(MaterialIcons.Rounded.Download, "Save", tint = Color.White) }
        }
        // The body centres whichever branch below is chosen and keeps clear of the navigation bar.
        Box(Modifier.weight(1f).fillMaxWidth().navigationBarsPadding(), contentAlignment = Alignment.Center) {
            // PDF pages are drawn off the main thread; a PDF that can't be drawn shows as a plain file.
            val pages = if (!isPdf) null else produceState<List<Bitmap>?>(null, file) {
                value = withContext(Dispatchers.IO) { runCatching { pdfPages(file) }.getOrDefault(emptyList()) }
            }.value
            // Order matters. isImage is tested first, so an image flag wins even if isPdf is also
            // true, and the loading branch comes before the page list.
            when {
                isImage -> AsyncImage(file, name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                isPdf && pages == null -> ViewerLoading()
                // Each page bitmap fills the width and keeps its aspect ratio, with 8 dp between
                // pages.
                !pages.isNullOrEmpty() -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(pages) { Image(it.asImageBitmap(), name, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth) }
                }
                else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(name, color = Color.White, fontWeight = FontWeight.SemiBold)
                    // File.length() returns 0 for a missing file, which fileSize turns into null,
                    // so the size line is left out.
                    fileSize(file.length())?.let { Text(it, color = Color.White.copy(alpha = 0.7f)) }
                    Spacer(Modifier.size(16.dp))
                    Button(onClick = onOpenWith) { Text("Open with…") }
                }
            }
        }
    }
}

/** Each page of a PDF as a bitmap at twice its point size. */
private fun pdfPages(file: File): List<Bitmap> =
    PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { r ->
        (0 until r.pageCount).map { i ->
            r.openPage(i).use { p ->
                Bitmap.createBitmap(p.width * 2, p.height * 2, Bitmap.Config.ARGB_8888).also {
                    // The bitmap is cleared to white first because render draws onto the existing
                    // pixels, and a fresh ARGB bitmap is transparent, so blank page areas would
                    // otherwise show whatever lies behind.
                    it.eraseColor(android.graphics.Color.WHITE)
                    // A null clip and transform scale the page to fill the bitmap, so the doubled
                    // size doubles the resolution: a 595 × 842 pt page becomes 1190 × 1684 px,
                    // about 8 MB at 4 bytes a pixel, and every page stays in memory at once. use
                    // closes each page before the next opens, as the renderer allows only one open
                    // page.
                    p.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }

/** Why the attachment can't be shown. */
@Composable
fun ViewerError(msg: String, onClose: () -> Unit, onOpenWith: () -> Unit) =
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // No content description, since the message text below says what went wrong.
        Icon(Icons.error, null, tint = Color.White, modifier = Modifier.size(40.dp))
        Spacer(Modifier.size(12.dp))
        Text(msg, color = Color.White)
        Spacer(Modifier.size(16.dp))
        Button(onClick = onClose) { Text("Close") }
    }

/** The attachment is on its way. */
@Composable
fun ViewerLoading() = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // White, matching the viewer's white text and icons.
    CircularProgressIndicator(color = Color.White)
}
