package net.evtenia.call

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.evtenia.call.ui.AlphaCallTheme
import net.evtenia.call.ui.ChatScreen
import org.json.JSONObject

/**
 * Экран чата ChatActivity с собеседником [peer].
 */
class ChatActivityContent(
    private val uid: Long,
    private val peer: Person,
    private val activity: ChatActivity,
) {
    @Composable
    fun Content() {
        AlphaCallTheme {
            var messages by remember { mutableStateOf<List<Msg>>(emptyList()) }
            var conversation by remember { mutableStateOf("") }
            var loading by remember { mutableStateOf(true) }
            var error by remember { mutableStateOf<String?>(null) }
            var peerTyping by remember { mutableStateOf(false) }
            // Starts from the presence passed in with the peer, then follows signal updates.
            var peerPresence by remember { mutableStateOf(peer.presence) }
            var muted by remember { mutableStateOf(false) }
            var peerStatusText by remember { mutableStateOf("") }
            var attachedFiles by remember { mutableStateOf<List<String>>(emptyList()) }
            var recentEmoji by remember { mutableStateOf(Api.prefs.recentEmoji) }

            // Имя файла берётся из провайдера; если не удалось — "file".
            fun sendFile(uri: Uri?) {
                if (uri == null) return
                // A failed query or an empty cursor also leads to the "file" fallback.
                val filename = runCatching {
                    activity.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                        if (it.moveToFirst()) it.getString(0) else null
                    }
                }.getOrNull() ?: "file"
                // The name is listed before the upload starts and stays listed while it runs. If
                // the upload fails, it remains and the error is shown.
                attachedFiles = attachedFiles + filename
                error = null
                activity.lifecycleScope.launch {
                    try {
                        // The whole file is read into memory before sending.
                        val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                        val mimeType = activity.contentResolver.getType(uri) ?: "application/octet-stream"
                        // For example, "image/png" is sent as an image and "application/pdf" as a
                        // plain attachment.
                        val isImage = mimeType.startsWith("image/")
                        Api.sendAttachment(uid, bytes, filename, mimeType, isImage)
                        // Minus removes one occurrence, so two files with the same name are
                        // tracked separately.
                        attachedFiles = attachedFiles - filename
                    } catch (e: Exception) {
                        error = e.message
                    }
                }
            }

            val meId = remember {
                // Falls back to -1 when the stored profile JSON is missing or cannot be parsed.
                runCatching { Me.from(JSONObject(Api.prefs.meJson)).id }.getOrDefault(-1L)
            }

            // Photo picker (Photo Picker API — без READ_EXTERNAL_STORAGE).
            val photoPicker = rememberLauncherForActivityResult(
                ActivityResultContracts.PickVisualMedia()
            ) { uri -> sendFile(uri) }

            // File picker (SAF — OpenDocument без разрешений).
            val filePicker = rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocument()
            ) { uri -> sendFile(uri) }

            // Начальная загрузка: статус собеседника и лента сообщений.
            LaunchedEffect(Unit) {
                // Peer status loads in its own child coroutine, so the message page does not wait
                // for it. If it fails, muted and status text keep their defaults and no error is
                // shown.
                launch {
                    runCatching { Api.peerStatus(uid) }.onSuccess { ps ->
                        muted = ps.muted
                        peerStatusText = ps.statusText
                    }
                }
                try {
                    val page = Api.messages(uid)
                    messages = page.messages
                    conversation = page.conversation
                } catch (e: Exception) {
                    error = e.message
                } finally {
                    // Runs on success and on failure, so the loading indicator always clears.
                    loading = false
                }
            }

            // Отметка себя прочитавшим диалог до последнего сообщения собеседника.
            fun markRead() {
                // The read mark goes up to the newest message from the peer. If the feed has none
                // from them yet, nothing is sent.
                messages.lastOrNull { it.from == uid }?.let { last ->
                    Signal.send(JSONObject().put("t", "chat.read").put("conv", conversation).put("upto", last.id))
                }
            }

            // События сигнального канала для этого диалога.
            LaunchedEffect(Unit) {
                launch {
                    Signal.mutualChanged.collect { st -> peerPresence = st }
                }
                launch {
                    // Typing events from other chats are ignored.
                    Signal.typing.collect { t -> if (t.from == uid) peerTyping = t.active }
                }
                // Исчезнувшие безвозвратно → убираем из ленты.
                launch {
                    Signal.messagesGone.collect { ids ->
                        messages = messages.filterNot { it.id in ids }
                    }
                }
                // Входящие chat.message → вставляем в ленту, сообщения собеседника помечаем прочитанными.
                Signal.messages.collect { msg ->
                    if (conversation.isNotEmpty() && msg.conversation != conversation) return@collect
                    // Messages are matched by id, so one delivered more than once, or already
                    // loaded by the first page, appears in the feed only once.
                    if (messages.none { it.id == msg.id }) {
                        messages = messages + msg
                    }
                    // Only messages from someone other than this user trigger a read mark. Your
                    // own messages do not.
                    if (msg.from != meId) {
                        try {
                            markRead()
                        } catch (e: Exception) {
                            error = e.message
                        }
                    }
                }
            }

            val send: (String, Long?) -> Unit = { text, replyToId ->
                activity.lifecycleScope.launch {
                    try {
                        Api.sendMessage(uid, text, replyToId = replyToId)
                    } catch (e: Exception) {
                        error = e.message
                    }
                }
            }

            val onTyping: () -> Unit = {
                Signal.send(JSONObject().put("t", "chat.typing").put("to", uid))
            }

            val onDelete: (Msg) -> Unit = { msg ->
                activity.lifecycleScope.launch {
                    try {
                        Api.deleteMessage(msg.id, forAll = false)
                    } catch (e: Exception) {
                        error = e.message
                    }
                }
            }

            val onCall: (String) -> Unit = { kind ->
                activity.startActivity(
                    Intent(activity, CallActivity::class.java)
                        .putExtra("uid", uid)
                        .putExtra("name", peer.name)
                        .putExtra("kind", kind)
                )
            }

            val onMute: (Int) -> Unit = { minutes ->
                activity.lifecycleScope.launch {
                    try {
                        Api.mute(uid, minutes)
                        // Local state changes only after the server accepts the request. Zero
                        // minutes means unmuted.
                        muted = minutes > 0
                    } catch (e: Exception) {
                        error = e.message
                    }
                }
            }

            val onOpenLink: (String) -> Unit = { url ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }

            // Kinds other than "photo" and "file" do nothing.
            val onAttach: (String) -> Unit = { kind ->
                when (kind) {
                    "photo" -> photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    "file" -> filePicker.launch(arrayOf("*/*"))
                }
            }

            val onForward: (Msg) -> Unit = { msg ->
                activity.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg.body),
                        null
                    )
                )
            }

            val onCopy: (String) -> Unit = { text ->
                activity.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("text", text))
            }

            val onReport: (String, String) -> Unit = { reason, details ->
                activity.lifecycleScope.launch {
                    try {
                        Api.report(uid, reason, details)
                    } catch (e: Exception) {
                        error = e.message
                    }
                }
            }

            ChatScreen(
                peer = peer.copy(presence = peerPresence, statusText = peerStatusText),
                meId = meId,
                messages = messages,
                loading = loading,
                peerTyping = peerTyping,
                error = error,
                onSend = send,
                onTyping = onTyping,
                onDelete = onDelete,
                onCall = onCall,
                onBack = { activity.finish() },
                muted = muted,
                onMute = onMute,
                onOpenLink = onOpenLink,
                onAttach = onAttach,
                onForward = onForward,
                onCopy = onCopy,
                onReport = onReport,
                attachFiles = attachedFiles,
                recentEmoji = recentEmoji,
                onPickEmoji = { emoji ->
                    Api.prefs.addRecentEmoji(emoji)
                    recentEmoji = Api.prefs.recentEmoji
                },
            )
        }
    }

}
