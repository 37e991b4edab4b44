/*
 * Builds the Compose content of a chat screen with one peer, keeping all screen state in
 * remembered mutable values that live across recompositions. Two launched effects fill that state:
 * one loads the initial conversation, mute flag, gender and messages, and the other applies live
 * events to the same values. The current state values and a set of handler objects are then passed
 * to ChatScreen. The photo and file pickers report chosen URIs to callbacks that update the
 * attached files or the error.
 */
package net.evtenia.call

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
            val messages = remember { mutableStateOf<List<Msg>>(emptyList()) }
            val conversation = remember { mutableStateOf("") }
            val loading = remember { mutableStateOf(true) }
            val error = remember { mutableStateOf<String?>(null) }
            val peerTyping = remember { mutableStateOf(false) }
            // Presence and gender start from the peer passed in, and can later be changed by the
            // loader or event collector.
            val peerPresence = remember { mutableStateOf(peer.presence) }
            val muted = remember { mutableStateOf(false) }
            val gender = remember { mutableStateOf(peer.gender) }
            val attachedFiles = remember { mutableStateOf<List<String>>(emptyList()) }
            val recentEmoji = remember { mutableStateOf(Api.prefs.recentEmoji) }

            val meId = remember {
                // If the stored JSON is missing or fails to parse, runCatching swallows the
                // exception and meId becomes -1.
                runCatching { Me.from(JSONObject(Api.prefs.meJson)).id }.getOrDefault(-1L)
            }

            // Photo picker (Photo Picker API — без READ_EXTERNAL_STORAGE).
            val photoPicker = rememberLauncherForActivityResult(
                ActivityResultContracts.PickVisualMedia()
            ) { uri -> uri?.let(PickMediaCallback(activity, attachedFiles, error, uid)) }

            // File picker (SAF — OpenDocument без разрешений).
            val filePicker = rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocument()
            ) { uri -> uri?.let(PickDocCallback(activity, attachedFiles, error, uid)) }

            // Начальная загрузка: собеседник в контактах и лента сообщений.
            LaunchedEffect(Unit) {
                // LaunchedEffect(Unit) runs this once when the content enters composition and
                // cancels it when the content leaves; it shares the conversation, messages and
                // error states with the collector below.
                ChatActivityLoader(uid, muted, gender, conversation, messages, error, loading).run()
            }

            // События сигнального канала для этого диалога.
            LaunchedEffect(Unit) {
                // Runs as a separate coroutine from the loader, with no ordering between them;
                // this effect's scope is passed in so collection stops with the composition.
                EventCollector(uid, this, meId, conversation, messages, peerTyping, error, peerPresence).collectEvents()
            }

            // Forwards only the message body, as plain text, through the system chooser with no
            // title.
            val onForward: (Msg) -> Unit = { msg ->
                activity.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg.body),
                        null
                    )
                )
            }

            // The peer is copied on every recomposition so the screen shows the latest presence
            // and gender rather than those given to the constructor.
            ChatScreen(
                peer = peer.copy(presence = peerPresence.value, gender = gender.value),
                meId = meId,
                messages = messages.value,
                loading = loading.value,
                peerTyping = peerTyping.value,
                error = error.value,
                onSend = SendMessageHandler(uid, activity, error),
                onTyping = TypingSender(uid),
                onDelete = DeleteMessageHandler(activity, error),
                onCall = CallMediaHandler(activity, uid, peer),
                onBack = FinishHandler(activity),
                muted = muted.value,
                onMute = MuteAction(activity, uid, muted, error),
                onOpenLink = OpenLinkLambda(activity),
                onAttach = PickLauncherLambda(photoPicker, filePicker),
                onForward = onForward,
                onCopy = CopyMessageAction(activity),
                onReport = ReportLambda(activity, uid, error),
                attachFiles = attachedFiles.value,
                recentEmoji = recentEmoji.value,
                onPickEmoji = RecentEmojiLambda(recentEmoji),
                onOpen = OpenMsgLambda(activity),
            )
        }
    }

}
