// The meeting window's screens: the pre-join lobby, the prompts on the way in, and the room with its panels.
package net.evtenia.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import net.evtenia.call.Api
import net.evtenia.call.Calls
import net.evtenia.call.InviteDialog
import net.evtenia.call.Media
import net.evtenia.call.Meetings
import net.evtenia.call.Meetings.Phase
import net.evtenia.call.Person
import net.evtenia.call.REPORT_REASONS
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The meeting window: the lobby before joining, the password and key prompts, the room, and the end. */
@Composable
fun MeetingScreen(room: String, title: String, e2ee: Boolean, needsPass: Boolean, key: String?, onShare: () -> Unit, onClose: () -> Unit) {
    // Each new value from Meetings.ui recomposes the whole window, so the phase below decides the
    // screen and there is no local navigation state.
    val u by Meetings.ui.collectAsState()
    Column(Modifier.fillMaxSize().background(Brand.night).padding(12.dp)) {
        // The error line sits above whatever the phase shows, including the room, for as long as
        // u.error is non-empty.
        if (u.error.isNotEmpty()) Text(u.error, color = Brand.err)
        when (u.phase) {
            // Idle shows the lobby, and nothing is joined until its "Join now" calls
            // Meetings.join.
            Phase.Idle -> PreJoinScreen(room, title, e2ee, needsPass, key, onClose)
            Phase.Joining -> Light(u.note.ifEmpty { "Joining…" })
            // Password reuses Ask with a fixed retry message, and the trimmed entry goes to
            // Meetings.retryWithPassword.
            Phase.Password -> Ask("Password", "Wrong password. Try again.", Meetings::retryWithPassword)
            // The key prompt shows u.note when it has one and a default explanation otherwise.
            // Here the trimmed text goes to Meetings.withKey without the parseKey step the lobby
            // applies.
            Phase.Key -> Ask("Meeting key", u.note.ifEmpty { "This meeting is end-to-end encrypted: paste its key or link." }, Meetings::withKey)
            Phase.Waiting -> { Light("Waiting for the host to let you in…"); Ctl("Leave") { Meetings.leave() } }
            // Room is an extension on ColumnScope, which lets it hand out weight(1f) inside this
            // Column.
            Phase.In -> Room(u, onShare)
            Phase.Ended -> { Light("The meeting is over."); Ctl("Close", onClose) }
        }
    }
}

/**
 * Every status line in this file uses this: white text with a little vertical padding.
 */
@Composable private fun Light(text: String) = Text(text, color = Color.White, modifier = Modifier.padding(vertical = 6.dp))

/**
 * Every action button in this file is built here, as a TextButton in the brand's light indigo.
 */
@Composable private fun Ctl(label: String, onClick: () -> Unit) = TextButton(onClick) { Text(label, color = Brand.indigoLight) }

/** A switch with its label, the whole row toggling it. */
@Composable
private fun Toggle(label: String, on: Boolean, color: Color, onChange: (Boolean) -> Unit) =
    Row(Modifier.toggleable(on, onValueChange = onChange).padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The Switch gets a null handler, so only the row's toggleable reacts to taps and the
        // switch just draws the state.
        Text(label, Modifier.padding(end = 12.dp), color); Switch(on, null)
    }

/**
 * Each edit is written straight into the caller's MutableState, so the caller owns the text and
 * reads it when a button fires.
 */
@Composable
private fun Field(label: String, value: MutableState<String>) = OutlinedTextField(value.value, { value.value = it },
    Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)

/** A prompt on the way in: the password again, or the meeting key. */
@Composable
private fun Ask(label: String, why: String, onJoin: (String) -> Unit) {
    // Password and Key are separate branches of the when, so each phase composes its own Ask and
    // starts with an empty field.
    val text = remember { mutableStateOf("") }
    Light(why)
    Field(label, text)
    // Leave calls Meetings.leave directly instead of taking a callback, so either prompt can quit
    // the meeting on its own.
    Row { Ctl("Join") { onJoin(text.value.trim()) }; Ctl("Leave") { Meetings.leave() } }
}

/** The lobby: the camera preview through the stand-in camera, the mic level, mic and camera choice, the room's name. */
@Composable
fun PreJoinScreen(room: String, title: String, e2ee: Boolean, needsPass: Boolean, key: String?, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // The name starts as the title passed in, and remember keeps the user's edits even if title
    // changes while the lobby is shown.
    val name = remember { mutableStateOf(title) }
    val mic = remember { mutableStateOf(true) }
    val cam = remember { mutableStateOf(true) }
    val front = remember { mutableStateOf(true) }
    val pass = remember { mutableStateOf("") }
    // The key field is prefilled from key when one is given, and is empty otherwise.
    val keyText = remember { mutableStateOf(key.orEmpty()) }
    val preview by Meetings.preview.collectAsState()
    val level by Media.micLevel.collectAsState()
    // This effect is keyed on cam and front. Each change disposes the old one, which stops the
    // preview, and then runs the new one. Flipping the camera therefore restarts the preview with
    // the other camera, and turning the camera off leaves it stopped.
    DisposableEffect(cam.value, front.value) {
        if (cam.value) Meetings.startPreview(front.value) else Meetings.stopPreview()
        onDispose { Meetings.stopPreview() }
    }
    // This effect re-runs on every mic change, starting the level meter when the mic is on and
    // stopping it when it is off. Its dispose result comes from PreJoinDisposable().
    DisposableEffect(mic.value) {
        if (mic.value) Media.startMeter(ctx) else Media.stopMeter()
        PreJoinDisposable()
    }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) {
            // The delegated preview is copied into a local so it can be smart-cast to non-null for
            // VideoView.
            val p = preview
            // The preview is mirrored only while the front camera is chosen.
            if (cam.value && p != null) VideoView(p, Calls.egl, Modifier.fillMaxSize(), mirror = front.value)
            else Avatar(name.value, null, 96.dp)
        }
        // The label needs both the camera switch and a frame source. With the camera on but no
        // preview yet, it still reads "Camera off".
        Light(if (cam.value && preview != null) "Camera preview" else "Camera off")
        // The effects sheet opens inline under its button in the lobby, and fx is lost when the
        // lobby leaves composition.
        val fx = remember { mutableStateOf(false) }
        Ctl("Background effects") { fx.value = !fx.value }
        if (fx.value) EffectsSheet()
        // The bar reads its progress through a lambda, so it tracks level. With the mic off it
        // shows 0, whatever value Media.micLevel still holds.
        LinearProgressIndicator({ if (mic.value) level else 0f }, Modifier.fillMaxWidth())
        Field("Meeting name", name)
        Toggle("Microphone", mic.value, Color.White) { mic.value = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Toggle("Camera", cam.value, Color.White) { cam.value = it }
            // The flip button exists only while the camera is on. Toggling front restarts the
            // preview through the effect above.
            if (cam.value) Ctl(if (front.value) "Use back camera" else "Use front camera") { front.value = !front.value }
        }
        // The password and key fields appear only when the room asks for them.
        if (needsPass) Field("Password", pass)
        if (e2ee) Field("Meeting key", keyText)
        Row {
            Ctl("Join now") {
                // A blank name falls back to title, and the password is sent only when needsPass
                // is true. The key is trimmed and run through Meetings.parseKey, falling back to
                // the raw text when that returns null. For example, " abc " becomes "abc", and
                // becomes null only when nothing is left.
                Meetings.join(room, name.value.trim().ifEmpty { title }, cam.value, pass.value.takeIf { needsPass }, e2ee,
                    keyText.value.trim().let { Meetings.parseKey(it) ?: it }.ifEmpty { null }, mic.value, front.value)
            }
            Ctl("Cancel", onClose)
        }
    }
}

/** The room: the focused tile, the strip of the others, banners, my controls, and the panel that is open. */
@Composable
private fun ColumnScope.Room(u: Meetings.Ui, onShare: () -> Unit) {
    // The local track and the remote tracks keyed by pid, which are read when building tiles
    // below.
    val local by Meetings.localVideo.collectAsState()
    val remote by Meetings.remoteVideo.collectAsState()
    // The string names the open panel and matches the when branches below. An empty string means
    // no panel is open and the controls are shown.
    val panel = remember { mutableStateOf("") }
    val react = remember { mutableStateOf(false) }
    // null means the invite dialog is closed. An empty list means it is open while contacts load.
    val invite = remember { mutableStateOf<List<Person>?>(null) }
    // My tile comes first when u.me is set. It gets local video only while camOn, is muted when
    // the mic is off, and is marked as me. Each other person's tile then takes remote[pid], which
    // is null when there is no track and shows the avatar. It also takes talking from u.talking
    // and the undecryptable flag.
    val tiles = listOfNotNull(u.me?.let { m -> Tile(m.pid, m.name + " (you)", m.avatar, if (u.camOn) local else null,
        !u.micOn, u.hand, m.talking, true, m.role, sharing = u.sharing) }) +
        u.people.map { p -> Tile(p.pid, p.name, p.avatar, remote[p.pid], p.muted, p.hand, p.pid in u.talking, false, p.role,
            p.pid in u.undecryptable, p.sharing) }
    // The title joins the room name, " · " plus the network label when u.net is set, and " ·
    // locked". For example, a locked room with a network label reads "Name · label · locked".
    Text(u.roomName + (u.net?.let { " · " + it.label } ?: "") + if (u.locked) " · locked" else "", color = Color.White,
        style = MaterialTheme.typography.titleMedium)
    if (u.safety.isNotEmpty()) Light("Encrypted · " + u.safety)
    if (u.note.isNotEmpty()) Light(u.note)
    if (u.sharing) Row { Light("You are sharing your screen"); Ctl("Stop sharing", StopShare) }
    // Audio only takes precedence. The weak-network banner appears only when audio only is off.
    if (u.audioOnly) Row { Light("Audio only"); Ctl("Turn video back on", DisableAudioOnly) }
    else if (u.autoAudioOnly) Row { Light("Video paused for a weak network"); Ctl("Resume video", ResumeVideo) }
    // An open panel takes the weighted space, so the focused tile and the strip are not composed
    // while it is open.
    if (panel.value.isNotEmpty()) Column(Modifier.weight(1f).background(Color.White).padding(8.dp)) {
        Ctl("Close") { panel.value = "" }
        when (panel.value) {
            "people" -> People(u, panel)
            "chat" -> MeetChat(u)
            "media" -> MediaSheet(u)
            "notes" -> Notes(u)
            "captions" -> CaptionSheet(u)
            "board" -> Whiteboard(Modifier.fillMaxSize())
            "effects" -> Box(Modifier.background(Brand.night)) { EffectsSheet() }
        }
    } else {
        (tiles.firstOrNull { it.pid == u.focus } ?: tiles.firstOrNull { !it.me } ?: tiles.firstOrNull())?.let {
            // The focused tile is the one whose pid equals u.focus. Failing that it is the first
            // tile that isn't mine, then my own tile. With no tiles, nothing is drawn.
            TileView(it, Calls.egl, u.frontCam, true, u.reactions, Modifier.fillMaxWidth().weight(1f))
        }
        // The strip lists every tile, the focused one included. Keys come from GridItemKeys, with
        // the index used when that gives null.
        LazyRow(Modifier.height(120.dp)) {
            items(tiles.size, { GridItemKeys(GridTileKey, tiles)(it) ?: it }, GridContentTypeLambda(GridNoContentType, tiles)) {
                GridItemContent(tiles, Calls.egl, u.frontCam, u.reactions)(this, it)
            }
        }
    }
    // Only the newest reaction is named. A pid not found among u.people is labelled "You".
    u.reactions.lastOrNull()?.let { r -> Light((u.people.firstOrNull { it.pid == r.pid }?.name ?: "You") + " " + r.emoji) }
    // The caption overlay is drawn whether or not a panel is open.
    CaptionOverlay(u)
    // While a panel is open it takes the controls' place.
    if (panel.value.isEmpty()) Controls(u, react, panel, invite, onShare)
    // The dialog shows while invite holds a list, and dismissing it sets invite back to null.
    invite.value?.let { InviteDialog(it) { invite.value = null } }
}

/** My controls: mic or push-to-talk, camera, flip, speaker, hand, reactions, the panels, share, invite, leave. */
@Composable
private fun Controls(u: Meetings.Ui, react: MutableState<Boolean>, panel: MutableState<String>, invite: MutableState<List<Person>?>, onShare: () -> Unit) {
    // The scope belongs to Controls. Opening a panel removes Controls from composition and cancels
    // a contacts fetch still in flight.
    val scope = rememberCoroutineScope()
    // The emoji row sits above the buttons only while react is true, and each emoji's action also
    // receives react.
    if (react.value) Row { listOf("👍", "👏", "❤️", "😂", "🎉").forEach { e -> Ctl(e, ReactEmoji(e, react)) } }
    FlowRow {
        // With push-to-talk on, the mic button becomes a press area. onPress hands the gesture
        // scope and offset to PressTalk. pointerInput(Unit) never restarts the detector.
        if (u.ptt) Text("Hold to talk", Modifier.padding(12.dp).pointerInput(Unit) { detectTapGestures(onPress = { PressTalk(this, it) }) },
            color = Color.White)
        else Ctl(if (u.micOn) "Mute" else "Unmute") { Meetings.toggleMic() }
        Ctl(if (u.camOn) "Camera off" else "Camera on") { Meetings.toggleCam() }
        Ctl("Flip") { Meetings.flipCam() }
        Ctl(if (u.speaker) "Earpiece" else "Speaker") { Meetings.toggleSpeaker() }
        Ctl(if (u.hand) "Lower hand" else "Raise hand") { Meetings.toggleHand() }
        Ctl("React") { react.value = !react.value }
        Ctl("People") { panel.value = "people" }
        // The unread badge shows beside Chat only when u.unread is above zero.
        Row(verticalAlignment = Alignment.CenterVertically) { Ctl("Chat", OpenChatSheet(panel)); if (u.unread > 0) UnreadBadge(u) }
        Ctl("Media") { panel.value = "media" }
        Ctl("Notes") { panel.value = "notes" }
        Ctl("Captions") { panel.value = "captions" }
        Ctl("Whiteboard") { panel.value = "board" }
        Ctl("Effects") { panel.value = "effects" }
        // Share is offered only while not sharing. Stopping goes through the banner above.
        if (!u.sharing) Ctl("Share screen", onShare)
        // The dialog opens at once with an empty list, then receives Api.contacts(). A failure
        // leaves the list empty instead of throwing.
        Ctl("Invite") { invite.value = emptyList(); scope.launch { invite.value = runCatching { Api.contacts() }.getOrDefault(emptyList()) } }
        Ctl("Leave") { Meetings.leave() }
        // Only u.host sees "End for all". Moderation elsewhere in this file is gated by u.mod.
        if (u.host) Ctl("End for all") { Meetings.endForAll() }
    }
}

/** The people panel: the waiting room for hosts, everyone with their state, the host settings, and one person's actions. */
@Composable
private fun People(u: Meetings.Ui, panel: MutableState<String>) {
    // details holds the member whose action dialog is open, and reportFor the member being
    // reported. Both are null when closed.
    val details = remember { mutableStateOf<Meetings.Member?>(null) }
    val reportFor = remember { mutableStateOf<Meetings.Member?>(null) }
    // everyone puts me first, then the others. The header is built from this list.
    val everyone = listOfNotNull(u.me) + u.people
    // The lobby's knocks appear only for moderators and come before the members. The list is typed
    // Any, so the item code branches on type.
    val rows: List<Any> = (if (u.mod) u.lobby else emptyList()) + everyone
    LazyColumn {
        item { MeetPeopleHeader(everyone)(this) }
        if (u.mod) item { MeetPeopleHostSettings(u, Meetings::muteAll)(this) }
        if (u.mod && u.lobby.isNotEmpty()) item { MeetPeopleAdmitAll(Meetings::admit)(this) }
        items(rows.size, MeetPeopleItemKey({ if (it is Meetings.Knock) MeetPeopleKnockKey(it) else MeetPeopleMemberKey(it as Meetings.Member) }, rows),
            MeetPeopleItemContentType(MeetPeopleNullContentType, rows)) { i ->
            when (val r = rows[i]) {
                is Meetings.Knock -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(r.name, Modifier.weight(1f)); Ctl("Admit", MeetPeopleAdmitKnock(Meetings::admit, r)); Ctl("Deny", MeetPeopleRejectKnock(Meetings::admit, r))
                }
                is Meetings.Member -> Row(Modifier.fillMaxWidth().clickable(onClick = PersonRowDetails(MeetPeopleDetailsAction(r, details))).padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Avatar(r.name, r.avatar, 32.dp)
                    Text(r.name, Modifier.padding(horizontal = 8.dp))
                    // Tags are added in order, each with a trailing space, and the role appears
                    // only for moderators. For example, a muted co-host with a raised hand reads
                    // "cohost muted ✋ ".
                    Text((if (r.pid == u.me?.pid) "you " else "") + (if (r.mod) r.role + " " else "") +
                        (if (r.muted) "muted " else "") + (if (r.hand) "✋ " else "") + (if (r.sharing) "sharing" else ""), color = Brand.muted)
                }
            }
        }
    }
    // takeIf drops my own pid, so tapping my own row opens no actions.
    details.value?.takeIf { it.pid != u.me?.pid }?.let { m ->
        val acts = mutableListOf<Pair<String, () -> Unit>>("Pin" to PersonRowPin(m),
            "Private message" to PersonRowPrivate({ chatTo.value = it; panel.value = "chat" }, m), "Report" to PersonRowReport(m, reportFor))
        // Moderators also get the moderation actions. The camera label flips on m.forcedCamOff.
        if (u.mod) acts += listOf("Mute" to PersonRowMute(Meetings::muteOther, m), "Allow unmute" to PersonRowUnmuteAllow(m),
            (if (m.forcedCamOff) "Allow camera" else "Turn camera off") to PersonRowCamOff(m), "Lower hand" to PersonRowLowerHand(m),
            "Stop share" to PersonRowStopShare(m), "Spotlight" to PersonRowSpotlight(u, m), "Remove" to PersonRowRemove(Meetings::remove, m))
        // Hosts also get the co-host toggle, chosen by whether role is "cohost", and "Make host".
        if (u.host) acts += listOf((if (m.role == "cohost") "Remove co-host" to PersonRowCohostOff(m) else "Make co-host" to PersonRowCohostOn(m)),
            "Make host" to PersonRowMakeHost(m))
        // Every action first clears details, closing the dialog, and then runs. Dismissing or
        // Close only clears details.
        AlertDialog(onDismissRequest = { details.value = null }, title = { Text(m.name) },
            text = { Column { acts.forEach { (label, act) -> Ctl(label) { details.value = null; act() } } } },
            confirmButton = { Ctl("Close") { details.value = null } })
    }
    // The report dialog hangs off reportFor, not details, so it stays open after the actions
    // dialog closes.
    reportFor.value?.let { m -> MeetReport(m, reportFor) }
}

/** Why a participant is reported (room.report). */
@Composable
private fun MeetReport(m: Meetings.Member, reportFor: MutableState<Meetings.Member?>) {
    // reason holds the picked key. It stays empty until a pick, which keeps Send disabled.
    val reason = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = { reportFor.value = null }, title = { Text("Report ${m.name}") },
        text = {
            Column {
                // The "other" entry gets its own pick action. Every entry writes into the same
                // reason state.
                REPORT_REASONS.forEach { (k, label) ->
                    val pick = if (k == "other") ReportDialogReasonPickOther(k, reason) else ReportDialogReasonPick(k, reason)
                    Row(Modifier.clickable(onClick = pick), verticalAlignment = Alignment.CenterVertically) { RadioButton(reason.value == k, pick); Text(label) }
                }
                // The details text is optional. Send is gated only on reason.
                OutlinedTextField(details.value, ReportDialogDetailsChange(details), placeholder = { Text("Details (optional)") })
            }
        },
        confirmButton = {
            TextButton(ReportDialogSend({ r, d -> reportFor.value = null; Meetings.report(m.pid, r, d) }, reason, details),
                enabled = reason.value.isNotEmpty()) { ReportDialogLabel(false).invoke(this) }
        })
}

/** The meeting chat: to everyone or privately to one person; sealed in end-to-end rooms by Meetings.say. */
@Composable
private fun MeetChat(u: Meetings.Ui) {
    val text = remember { mutableStateOf("") }
    val toMenu = remember { mutableStateOf(false) }
    // While the chat panel is composed, chat is marked as seen. Leaving composition marks it
    // unseen. The Unit key runs this once per opening.
    DisposableEffect(Unit) { Meetings.chatSeen(true); onDispose { Meetings.chatSeen(false) } }
    LazyColumn(Modifier.fillMaxWidth().height(260.dp)) {
        items(u.chat.size, MeetChatKeyLambda(MeetChatLineId, u.chat), MeetChatContentTypeLambda(MeetChatNullKey, u.chat)) {
            MeetChatLineItem(u.chat, u)(this, it)
        }
    }
    Box {
        // The recipient label looks chatTo up among u.people. Zero, or a pid no longer present,
        // shows "Everyone". chatTo lives at file level, so the choice survives closing the panel.
        Ctl("To: " + (u.people.firstOrNull { it.pid == chatTo.value }?.name ?: "Everyone")) { toMenu.value = true }
        DropdownMenu(toMenu.value, { toMenu.value = false }) {
            DropdownMenuItem({ Text("Everyone") }, MeetChatClearTo(toMenu))
            u.people.forEach { p -> DropdownMenuItem({ MeetChatMemberLabel(p)() }, MeetChatMemberMenuAction(p, toMenu)) }
        }
    }
    Field("Message", text)
    // chatTo is read at send time, so the menu's latest choice applies. The field clears after
    // every send.
    Ctl("Send") { Meetings.say(text.value, chatTo.value); text.value = "" }
}

/** Quality, low data, battery saver, noise suppression, audio only and push-to-talk. */
@Composable
private fun MediaSheet(u: Meetings.Ui) = Column(Modifier.verticalScroll(rememberScrollState())) {
    // The current quality comes from Api.prefs, not from u.
    Text("Video quality: " + Api.prefs.mQuality)
    // Each choice sends its string as is to Meetings.setQuality, so "auto" and the heights share
    // one setter.
    Row { listOf("auto", "1080", "720", "360").forEach { q -> Ctl(q) { Meetings.setQuality(q) } } }
    Toggle("Low data", Api.prefs.mLowData, Color.Unspecified) { Meetings.setLowData(it) }
    Toggle("Battery saver", Api.prefs.mBattery, Color.Unspecified) { Meetings.setBattery(it) }
    Toggle("Noise suppression", Api.prefs.mNoise, Color.Unspecified) { Meetings.setNoise(it) }
    Toggle("Audio only", u.audioOnly, Color.Unspecified, MediaSheetAudioOnly)
    Toggle("Push-to-talk", u.ptt, Color.Unspecified, MediaSheetPtt)
    // For example, sending at 720 with totalKbps 850 reads "Sending 720p · 850 kbps". A value of 0
    // reads "Sending no video", and the kbps part is left out when totalKbps is null.
    Text("Sending " + (if (u.sending == 0) "no video" else "${u.sending}p") + (u.stats.totalKbps?.let { " · $it kbps" } ?: ""))
    Ctl("Done", MediaSheetEmpty)
}

/** The shared notes: a checklist everyone sees, saved through Meetings.saveNotes; the room's notes below. */
@Composable
private fun Notes(u: Meetings.Ui) {
    val text = remember { mutableStateOf("") }
    // u.notes is JSON array text. Text that does not parse gives an empty list instead of an
    // exception.
    val items = runCatching { JSONArray(u.notes) }.getOrDefault(JSONArray())
    // Every change saves the whole list as one string.
    fun save(a: JSONArray) = Meetings.saveNotes(a.toString())
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Each entry is an object with t as its text, who as its author and done as its tick.
        for (i in 0 until items.length()) items.getJSONObject(i).let { o ->
            Text(NotesLine(NoteItem(o.optString("t"), o.optString("who"), o.optBoolean("done"))), Modifier.clickable {
                // A tap copies the list through a toString round trip and flips done at index i
                // only in the copy. The copy is then saved, and the parsed items stay untouched.
                save(JSONArray(items.toString()).apply { getJSONObject(i).put("done", !o.optBoolean("done")) }) }.padding(4.dp))
        }
        // roomNotes values unpack as body and who and show as "who: body" bullets, read-only here.
        u.roomNotes.values.forEach { (body, who) -> Text(NotesBullet("$who: $body")) }
        Field("New note", text)
        Ctl("Add") {
            // Blank input is ignored. Otherwise the trimmed text is appended with my name and done
            // set to false, and the whole list is saved.
            if (text.value.isNotBlank()) save(JSONArray(items.toString()).put(JSONObject().put("t", text.value.trim()).put("who", u.me?.name ?: "").put("done", false)))
            // The field clears after every press, even when nothing was added.
            text.value = ""
        }
    }
}
