/*
 * Draws one chat message as a lazy-list item: a bubble placed at the end for the current user's
 * messages and at the start for others. The bubble holds an optional quoted reply, then a photo, a
 * file chip or a text body, then a time line. The class implements a composable function of
 * LazyItemScope, so an instance can be passed where a list item lambda is expected. It shares
 * three MutableState holders with its caller: menu (whose context menu is open), replyTo and
 * confirm. It only writes them, and acting on replyTo and confirm is left to whoever reads them,
 * while open, meeting, copy and forward go out through callbacks.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import net.evtenia.call.Api
import net.evtenia.call.Msg
import net.evtenia.call.Person
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * m is the message drawn and myId decides which messages count as the user's own. msgs and r are
 * handed to replyScroll when the quoted preview is tapped, and peer goes to chatWho to label the
 * quote's sender.
 */
class ChatItemLambda(
    private val m: Msg,
    private val myId: Long,
    private val menu: MutableState<Msg?>,
    private val onOpen: (Msg) -> Unit,
    private val onMeeting: (String) -> Unit,
    private val msgs: List<Msg>,
    private val peer: Person?,
    private val onCopy: (String) -> Unit,
    private val replyTo: MutableState<Msg?>,
    private val confirm: MutableState<Msg?>,
    private val onForward: (Msg) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // mine drives alignment, bubble colour, which bottom corner is squared, the read receipt
        // and whether Delete is offered.
        val mine = m.from == myId
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // The Box wraps both the bubble and its DropdownMenu so the menu is anchored to this
            // bubble.
            Box {
                // Capped at 300dp wide. The squared 4dp corner sits bottom-end on own messages and
                // bottom-start on others. The empty onClick means a plain tap on the bubble does
                // nothing, while a long-press stores this message in menu, which opens its
                // DropdownMenu below.
                Column(
                    modifier = Modifier
                        .widthIn(max = 300.dp)
                        .clip(
                            RoundedCornerShape(
                                topStart = 18.dp, topEnd = 18.dp,
                                bottomStart = if (mine) 18.dp else 4.dp,
                                bottomEnd = if (mine) 4.dp else 18.dp,
                            )
                        )
                        .background(if (mine) Brand.indigo else Color.White)
                        .combinedClickable(
                            onClick = { },
                            onLongClick = { menu.value = m },
                        )
                        .padding(horizontal = 13.dp, vertical = 8.dp)
                ) {
                    // Quoted preview if this message is a reply.
                    m.reply?.let { r ->
                        Column(
                            modifier = Modifier
                                .padding(bottom = 6.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (mine) Color.White.copy(alpha = 0.16f) else Brand.bg)
                                .clickable { replyScroll(msgs, r) }
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                        ) {
                            // The sender label comes from chatWho with the quoted message's from
                            // id. A deleted quoted message shows a placeholder instead of its
                            // body, and the body is cut to two lines with an ellipsis.
                            Text(chatWho(myId, peer, r.from), color = if (mine) Color.White else Brand.indigo, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                            Text(
                                if (r.deleted) "Deleted message" else r.body, color = if (mine) Color.White.copy(alpha = 0.85f) else Brand.muted,
                                maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    when {
                    // A photo: load it with the auth header; tap opens it, long-press shows the menu.
                    !m.deleted && m.kind == "image" && m.fileUrl != null -> {
                        // The context is needed to build the Coil request. The request sends
                        // Api.prefs.token as a Bearer Authorization header along with the image
                        // URL.
                        val ctx = LocalContext.current
                        val req = ImageRequest.Builder(ctx)
                            .data(Api.abs(m.fileUrl))
                            .addHeader("Authorization", "Bearer ${Api.prefs.token}")
                            .crossfade(true).build()
                        // While loading, a box of at least 120dp with a small spinner holds the
                        // space. On error, the word "Photo" is shown and still opens the message
                        // on tap. A loaded image is cropped to at most 260dp wide and 120–320dp
                        // tall, and it repeats the bubble's long-press so the menu still opens
                        // over the photo.
                        SubcomposeAsyncImage(
                            model = req, contentDescription = "Photo", contentScale = ContentScale.Crop,
                            loading = { Box(Modifier.sizeIn(minWidth = 120.dp, minHeight = 120.dp), Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp) } },
                            error = { Text("Photo", color = if (mine) Color.White else Brand.ink, modifier = Modifier.clickable { onOpen(m) }) },
                            modifier = Modifier
                                .widthIn(max = 260.dp)
                                .heightIn(min = 120.dp, max = 320.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .combinedClickable(onClick = { onOpen(m) }, onLongClick = { menu.value = m }),
                        )
                        // A caption is shown only when the body is not blank and differs from the
                        // file name, so a body that just repeats the file name is not printed
                        // twice.
                        if (m.body.isNotBlank() && m.body != m.fileName) {
                            Text(m.body, color = if (mine) Color.White else Brand.ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 6.dp))
                        }
                    }
                    // A file attachment: an icon chip; tap opens it.
                    !m.deleted && m.kind == "file" && m.fileId.isNotEmpty() -> {
                        // This branch needs a non-empty fileId; a file message without one falls
                        // through to the text branch. The chip is at least 200dp wide and is
                        // tinted to match either bubble colour.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .widthIn(min = 200.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (mine) Color.White.copy(alpha = 0.16f) else Brand.bg)
                                .combinedClickable(onClick = { onOpen(m) }, onLongClick = { menu.value = m })
                                .padding(10.dp),
                        ) {
                            // PDFs get a colored "PDF" badge.
                            Box(
                                contentAlignment = Alignment.Center,
                                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                                    .background(if (m.isPdf) Color(0xFFDC2626) else Brand.indigo),
                            ) {
                                // PDFs get a red badge with the text "PDF"; every other file gets
                                // a generic file icon on the brand colour.
                                if (m.isPdf) {
                                    Text("PDF", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                                } else {
                                    Icon(Icons.Rounded.InsertDriveFile, null, tint = Color.White, modifier = Modifier.size(20.dp))
                                }
                            }
                            Spacer(Modifier.width(10.dp))
                            // weight with fill = false lets the name column shrink to fit beside
                            // the badge without stretching to fill the row.
                            Column(Modifier.weight(1f, fill = false)) {
                                // Falls back to the body when fileName is blank.
                                Text(
                                    if (m.fileName.isBlank()) m.body else m.fileName, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall,
                                    color = if (mine) Color.White else Brand.ink,
                                )
                                // listOfNotNull drops a null from fileSize, so the line then shows
                                // only the hint, with no leading separator.
                                Text(
                                    listOfNotNull(fileSize(m.fileSize), if (m.isPdf) "tap to view" else "tap to open")
                                        .joinToString(" · "),
                                    color = if (mine) Color.White.copy(alpha = 0.75f) else Brand.muted, style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    else -> {
                        // Covers plain text, deleted messages of any kind, and image or file
                        // messages missing their URL or id, which are shown through chatPreview.
                        // Deleted messages are shown in italics.
                        Text(
                            if (m.deleted) "This message was deleted" else chatPreview(m),
                            color = if (mine) Color.White else Brand.ink,
                            style = MaterialTheme.typography.bodyMedium.copy(fontStyle = if (m.deleted) FontStyle.Italic else null),
                        )
                        // Inline "Open meeting" if this message contains a call link.
                        val link = if (m.deleted) null else Regex("https://[^\\s]+/r/[a-z0-9-]{4,41}(#k=[A-Za-z0-9_-]{43})?").find(m.body)?.value
                        // The link must start with https, contain /r/ followed by 4–41 lowercase
                        // letters, digits or hyphens, and may end with #k= plus exactly 43
                        // URL-safe base64 characters. Only the first match is used, and deleted
                        // messages never get the button.
                        if (link != null) {
                            // The button's colours are inverted on own bubbles so it stays visible
                            // against the brand background.
                            Button(
                                onClick = { onMeeting(link) },
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (mine) Color.White else Brand.indigo,
                                    contentColor = if (mine) Brand.indigo else Color.White,
                                ),
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                                modifier = Modifier.padding(top = 8.dp),
                            ) { Text("Open meeting") }
                        }
                    }
                    }
                    // The timestamp + my read receipt, at the bubble's bottom end.
                    val rcpt = if (mine) (if (m.read) "  ✓✓" else "  ✓") else ""
                    // created is multiplied by 1000 because Date takes milliseconds, then shown as
                    // HH:mm in the device locale and time zone. Own messages append two ticks when
                    // read and one tick otherwise; others get no ticks.
                    Text(
                        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(m.created * 1000)) + rcpt,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (mine) Color.White.copy(alpha = 0.75f) else Brand.faint,
                        modifier = Modifier.align(Alignment.End),
                    )
                }
                // Only the item whose id matches menu.value opens its menu, so one shared state
                // keeps at most one menu open. Dismissing, and every item below, sets menu back to
                // null.
                DropdownMenu(expanded = menu.value?.id == m.id, onDismissRequest = { menu.value = null }, modifier = Modifier.background(Color.White)) {
                    // Copies the raw body through the caller, even for a deleted message.
                    DropdownMenuItem(text = { Text("Copy") }, onClick = { onCopy(m.body); menu.value = null })
                    // Only records the message in replyTo; composing the reply is up to whoever
                    // observes that state.
                    DropdownMenuItem(text = { Text("Reply") }, onClick = { replyTo.value = m; menu.value = null })
                    // Hidden for deleted messages.
                    if (!m.deleted) DropdownMenuItem(text = { Text("Forward") }, onClick = { onForward(m); menu.value = null })
                    // Delete: your own messages only; confirm first.
                    if (mine && !m.deleted) {
                        // Only stores the message in confirm rather than deleting it, so the
                        // actual deletion waits on whoever shows the confirmation for that state.
                        DropdownMenuItem(text = { Text("Delete") }, onClick = { confirm.value = m; menu.value = null })
                    }
                }
            }
        }
    }
}
