/*
 * Builds the signed-in home. HomeScreen lays out a Scaffold with a top bar, a navigation bar and a
 * floating button, and swaps in one private tab composable per Tab value. All data arrives as
 * parameters, and every change leaves through callbacks or HomeExtras; the composables here hold
 * only open/closed flags and selections in remembered state. Sheets and dialogs are composed after
 * the content whenever their state is set, and their dismiss or action resets that state.
 * callText, time and handle format the text that rows show.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.evtenia.call.Api
import net.evtenia.call.CallLog
import net.evtenia.call.CloseGenderAskLambda
import net.evtenia.call.CloseSessionsLambda
import net.evtenia.call.CloseSettingsLambda
import net.evtenia.call.EndSessionAction
import net.evtenia.call.GenderPick
import net.evtenia.call.MainActivity
import net.evtenia.call.Me
import net.evtenia.call.NotifInAppToggle
import net.evtenia.call.NotifMessagesToggle
import net.evtenia.call.NotifPreviewToggle
import net.evtenia.call.NotifSoundToggle
import net.evtenia.call.NotifVibrateToggle
import net.evtenia.call.OpenGenderAskAction
import net.evtenia.call.OpenSessionsAction
import net.evtenia.call.OpenSettingsAction
import net.evtenia.call.Person
import net.evtenia.call.PresenceSetter
import net.evtenia.call.Room
import net.evtenia.call.SaveGenderJob
import net.evtenia.call.ServerInfo
import net.evtenia.call.Signal
import net.evtenia.call.loadSessions
import net.evtenia.call.placeCall
import net.evtenia.call.searchPeople
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.material.icons.Icons as MaterialIcons

/** The tab bar's art. */
internal object AppIcon {
    /**
     * Aliases that put the app's own icons and Material ones under one set of names.
     */
    val Phone = Icons.phone
    val Chat = Icons.chat
    val Meeting = Icons.groups
    val People = MaterialIcons.Rounded.People
    val Person = MaterialIcons.Rounded.Person
}

/** A call record's second line, e.g. "Outgoing · 5:12" or "Missed". */
internal fun callText(c: CallLog): String {
    // Only "out" counts as outgoing; any other direction reads as Incoming.
    val kind = if (c.direction == "out") "Outgoing" else "Incoming"
    return when {
        // Missed wins over everything, so a missed call never shows its duration or status.
        c.missed -> "Missed"
        // Duration is in seconds: 312 gives "Outgoing · 5:12" and 65 gives "1:05". Minutes are not
        // wrapped into hours, so 3725 gives "62:05". A zero duration falls through to the status
        // text.
        c.duration > 0 -> "$kind · ${c.duration / 60}:${"%02d".format(c.duration % 60)}"
        else -> "$kind · ${c.status}"
    }
}

/** Epoch seconds as "HH:mm" today, else "d MMM". */
internal fun time(sec: Long): String {
    // Zero or negative timestamps give an empty string.
    if (sec <= 0) return ""
    val d = Date(sec * 1000)
    // Formatting both dates as year-month-day in the default time zone compares calendar days, not
    // a 24-hour window: 23:50 on the previous day is not "today" at 00:10.
    val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).let { it.format(d) == it.format(Date()) }
    // Today shows the 24-hour clock, e.g. "09:05"; other days show the day number and short month
    // name in the device locale, with no year.
    return SimpleDateFormat(if (today) "HH:mm" else "d MMM", Locale.getDefault()).format(d)
}

@Composable
internal fun Section(text: String) =
    Text(text, Modifier.padding(start = 4.dp, top = 14.dp, bottom = 6.dp), Brand.ink, style = MaterialTheme.typography.titleSmall)

/**
 * Unlike Section, the text is upper-cased and muted at 12 sp, with a little more top padding.
 */
@Composable
internal fun SectionLabel(text: String) =
    Text(text.uppercase(), Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp), Brand.muted, fontSize = 12.sp, style = MaterialTheme.typography.labelLarge)

/**
 * subtitle is optional; null leaves just the title.
 */
@Composable
internal fun Empty(title: String, subtitle: String?) = Column(
    Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    Text(title, color = Brand.ink, style = MaterialTheme.typography.titleMedium)
    if (subtitle != null) Text(subtitle, Modifier.padding(top = 6.dp), Brand.muted, style = MaterialTheme.typography.bodyMedium)
}

/** One person: tap opens the contact sheet; the end holds the add button (non-contacts, when [onAdd] is given) or the call buttons. */
@Composable
internal fun PersonRow(p: Person, onCall: (Person, String) -> Unit, onOpen: (Person) -> Unit, onAdd: ((Person) -> Unit)? = null) = Row(
    Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)
        .clickable { onOpen(p) }.padding(horizontal = 12.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically) {
    Avatar(p.display, p.avatar, 44.dp, p.presence, p.gender)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
        Text(p.display, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(handle(p.username, p.ext), style = MaterialTheme.typography.bodySmall, color = Brand.muted, maxLines = 1)
    }
    // The add button appears only when onAdd is given and p is not already a contact. In every
    // other case the row shows the audio and video buttons, so contacts found in search results
    // can still be called.
    if (onAdd != null && !p.contact) IconButton({ onAdd(p) }) { Icon(Icons.add, "Add ${p.display}", tint = Brand.indigo) }
    else {
        IconButton({ onCall(p, "audio") }) { Icon(Icons.phone, "Audio call", tint = Brand.indigo) }
        IconButton({ onCall(p, "video") }) { Icon(Icons.video, "Video call", tint = Brand.indigo) }
    }
}

private fun handle(username: String, ext: Int?) = "@$username" + (ext?.let { " · ext $it" } ?: "")

@Composable
internal fun SheetRow(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(icon, null, tint = tint)
    Spacer(Modifier.width(14.dp))
    Text(label, color = tint, style = MaterialTheme.typography.bodyLarge)
}

/** A square action tile: icon over label in the tint colour. */
@Composable
internal fun Tool(icon: ImageVector, label: String, tint: Color, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) = Column(
    modifier.clip(RoundedCornerShape(14.dp)).background(tint.copy(alpha = 0.1f)).clickable(enabled, onClick = onClick)
        .alpha(if (enabled) 1f else 0.4f).padding(vertical = 12.dp),
    horizontalAlignment = Alignment.CenterHorizontally) {
    // alpha comes after background and clickable in the chain, so a disabled tile fades its
    // content to 40 % and ignores taps, while the tinted background before it is not faded.
    Icon(icon, null, tint = tint)
    Spacer(Modifier.height(4.dp))
    Text(label, color = tint, style = MaterialTheme.typography.labelLarge)
}

/** A meeting room: name, when or who, and Join; [onTap] (when given) asks to delete it. */
@Composable
internal fun RoomRow(room: Room, x: HomeExtras, onTap: (() -> Unit)?) = Row(
    Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)
        .padding(horizontal = 12.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically) {
    IconTile(Icons.groups, grad(Brand.indigoLight, Brand.indigo), 44.dp)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
        Text(room.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Joins only the parts that apply: the next time when the room is scheduled, the owner
        // when the room is someone else's and the name is non-blank, the head count when above
        // zero, and the meeting id. Example: a scheduled room of another owner with 3 inside reads
        // time · owner · "3 inside" · id.
        Text(listOfNotNull(if (room.scheduled) time(room.nextAt) else null, room.owner.takeIf { !room.mine && it.isNotBlank() },
            if (room.people > 0) "${room.people} inside" else null, room.meetingId).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall, color = Brand.muted, maxLines = 1)
    }
    // The delete button exists only when onTap is passed.
    if (onTap != null) IconButton(onTap) { Icon(MaterialIcons.Rounded.Delete, "Delete ${room.name}", tint = Brand.faint) }
    // Join is disabled when x.meetings is false or x.busy is true.
    TextButton({ x.enterRoom(room) }, enabled = x.meetings && !x.busy) { Text("Join") }
}

/** [me] as a state for the pieces that update the profile: reads give [me], writes go to [onMeChanged]. */
private class MeState(private val me: Me?, private val onMeChanged: (Me) -> Unit) : MutableState<Me?> {
    /**
     * Reads always return the me given at construction. A write does not change this object; it
     * passes a non-null value to onMeChanged, and null writes are dropped. The new value shows
     * only after the caller recomposes with a new me.
     */
    override var value: Me?
        get() = me
        set(v) { if (v != null) onMeChanged(v) }
    override fun component1() = value
    /**
     * Destructuring gives the same read and a setter that goes through value, so both paths keep
     * the null rule.
     */
    override fun component2(): (Me?) -> Unit = { value = it }
}

/** The signed-in home: five tabs, the contact sheet and the new-call / new-chat sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    me: Me?, server: String, connState: Signal.State, tab: Tab, onTab: (Tab) -> Unit,
    contacts: List<Person>, loading: Boolean, results: List<Person>, query: String, onQuery: (String) -> Unit,
    calls: List<CallLog>, callsFilter: String, onCallsFilter: (String) -> Unit, missed: Int,
    onCall: (Person, String) -> Unit, onSearch: (String) -> Unit, onDeleteContact: (Person) -> Unit,
    onAddContact: (Person) -> Unit, onDeleteCall: (CallLog) -> Unit, onRefresh: () -> Unit,
    notificationsEnabled: Boolean, onEnableNotifications: () -> Unit, onMeChanged: (Me) -> Unit,
    onChangeServer: () -> Unit, onLogout: () -> Unit, appVersion: String, extras: HomeExtras,
    onFavorite: (Person) -> Unit = {}, info: MutableState<ServerInfo?> = remember { mutableStateOf(null) },
) {
    // Person whose contact sheet is open; the Contacts tab sets it through PersonSelected, and
    // dismissing the sheet clears it.
    val sheet = remember { mutableStateOf<Person?>(null) }
    // Which new-item sheet is open: any non-empty value opens NewCallSheet, and only "chat" puts
    // it in chat mode. Dismissing resets it to empty.
    val newSheet = remember { mutableStateOf("") }
    Scaffold(
        containerColor = Brand.bg,
        topBar = {
            Row(Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.clickable(onClick = { OpenProfileTab(onTab)() })) { Avatar(me?.display ?: "", me?.avatar, 36.dp, me?.presence) }
                Spacer(Modifier.width(12.dp))
                // The title is the Tab constant's declared name.
                Text(tab.name, Modifier.weight(1f), Brand.ink, style = MaterialTheme.typography.headlineMedium)
                // The missed-call shortcut is hidden on Recents itself and when the count is zero.
                if (missed > 0 && tab != Tab.Recents) TextButton({ OpenRecentsTab(onTab)() }) { Text("$missed missed", color = Brand.err) }
                // Refresh is disabled while loading is true.
                IconButton(onRefresh, enabled = !loading) { Icon(MaterialIcons.Rounded.Refresh, "Refresh", tint = Brand.muted) }
            }
        },
        bottomBar = {
            NavigationBar(containerColor = Color.White) { NavigationBarContent(tab, onTab, missed, contacts.count { it.unread > 0 }) }
        },
        floatingActionButton = {
            if (tab == Tab.Recents || tab == Tab.Contacts) ExtendedFloatingActionButton({ Text("New call") }, { Icon(Icons.phone, null) },
                OpenCallSheet(newSheet), containerColor = Brand.indigo, contentColor = Color.White)
            if (tab == Tab.Chats) ExtendedFloatingActionButton({ Text("New chat") }, { Icon(Icons.chat, null) },
                OpenChatSheet(newSheet), containerColor = Brand.indigo, contentColor = Color.White)
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // Only the selected tab is composed, so switching away drops that tab's remembered
            // state, such as an open delete dialog.
            when (tab) {
                Tab.Recents -> RecentsTab(calls, callsFilter, onCallsFilter, onCall, onDeleteCall, notificationsEnabled, onEnableNotifications)
                Tab.Chats -> ChatsTab(contacts, extras)
                Tab.Meetings -> MeetingsTab(extras, contacts)
                // Taps on Contacts rows go to PersonSelected(sheet), which is how the contact
                // sheet gets its person.
                Tab.Contacts -> ContactsTab(contacts, loading, results, query, onQuery, onSearch, onCall, onAddContact, PersonSelected(sheet))
                Tab.Profile -> ProfileTab(me, server, connState, notificationsEnabled, onEnableNotifications, onMeChanged,
                    onChangeServer, onLogout, appVersion)
            }
        }
    }
    // Both sheets are composed after the Scaffold so they overlay it; closing NewCallSheet resets
    // newSheet to empty.
    sheet.value?.let { p -> ContactSheet(p, sheet, onCall, extras, onFavorite, onDeleteContact, onAddContact) }
    if (newSheet.value.isNotEmpty()) NewCallSheet(newSheet.value == "chat", contacts, extras, onCall, info) { newSheet.value = "" }
}

@Composable
private fun NotificationsBanner(onEnable: () -> Unit) = Card {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.bell, null, tint = Brand.warn)
        Spacer(Modifier.width(12.dp))
        Text("Turn on notifications so calls ring while the app is closed.", Modifier.weight(1f), Brand.ink,
            style = MaterialTheme.typography.bodyMedium)
        TextButton(onEnable) { Text("Turn on") }
    }
}

@Composable
private fun RecentsTab(
    calls: List<CallLog>, callsFilter: String, onCallsFilter: (String) -> Unit, onCall: (Person, String) -> Unit,
    onDeleteCall: (CallLog) -> Unit, notificationsEnabled: Boolean, onEnableNotifications: () -> Unit,
) {
    val confirm = remember { mutableStateOf<CallLog?>(null) }
    // The 88 dp bottom padding keeps the last row clear of the floating button; MeetingsTab, whose
    // tab has none, uses 24 dp.
    LazyColumn(contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 88.dp)) {
        if (!notificationsEnabled) item { NotificationsBanner(onEnableNotifications) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips only report their key through onCallsFilter; calls is shown as given,
                // so any filtering happens before it arrives.
                listOf("all" to "All", "missed" to "Missed").forEach { (k, label) ->
                    FilterChip(callsFilter == k, { onCallsFilter(k) }, { Text(label) })
                }
            }
        }
        if (calls.isEmpty()) item { Empty("No calls yet", "Calls you make and receive show up here.") }
        // Rows are keyed by call id, and each receives confirm, the state that opens the delete
        // dialog below.
        items(calls, key = { it.id }) { c -> with(RecentsTabItemContent(c, onCall, confirm)) { invoke() } }
    }
    // The outside dismiss and Cancel both use RecentsDismissAction; Delete gets the call and the
    // state through RecentsDeleteAction.
    confirm.value?.let { c ->
        AlertDialog(onDismissRequest = RecentsDismissAction(confirm),
            confirmButton = { TextButton(RecentsDeleteAction(onDeleteCall, c, confirm)) { Text("Delete", color = Brand.err) } },
            dismissButton = { TextButton(RecentsDismissAction(confirm)) { Text("Cancel") } },
            title = { Text("Delete this call?") }, text = { Text("${c.peer.display} · ${callText(c)}") })
    }
}

@Composable
private fun ChatsTab(contacts: List<Person>, extras: HomeExtras) {
    // A contact with lastAt of 0 or less has no chat and is left out; the rest are sorted newest
    // first. The list is rebuilt on every recomposition.
    val chats = contacts.filter { it.lastAt > 0 }.sortedByDescending { it.lastAt }
    LazyColumn(contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 88.dp)) {
        if (chats.isEmpty()) item { Empty("No chats yet", "Start one with New chat.") }
        // Keys are "h" plus the username, so usernames must be unique among contacts.
        items(chats, key = { "h" + it.username }) { p ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(16.dp)).background(Color.White)
                .clickable { extras.onChat(p) }.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(p.display, p.avatar, 44.dp, p.presence, p.gender)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.display, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(p.lastText, style = MaterialTheme.typography.bodySmall, color = Brand.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(time(p.lastAt), style = MaterialTheme.typography.bodySmall, color = Brand.faint)
                    // The badge appears only when there are unread messages.
                    if (p.unread > 0) Badge(containerColor = Brand.indigo) { Text(p.unread.toString()) }
                }
            }
        }
    }
}

@Composable
private fun MeetingsTab(extras: HomeExtras, contacts: List<Person>) {
    val confirm = remember { mutableStateOf<Room?>(null) }
    val schedule = remember { mutableStateOf(false) }
    val create = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    // Scheduled rooms are sorted by MeetingsTabNextAtOrder; the other two lists keep the incoming
    // order.
    val upcoming = extras.rooms.filter { it.scheduled }.sortedWith(MeetingsTabNextAtOrder())
    // The three filters put every room in exactly one list: scheduled, unscheduled and yours, or
    // unscheduled and someone else's.
    val other = extras.rooms.filter { !it.scheduled && it.mine }
    val rest = extras.rooms.filter { !it.scheduled && !it.mine }
    LazyColumn(contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp)) {
        // The top card gets the schedule, create and code states; schedule and create are the
        // flags that open the dialog at the end.
        item { MeetingsTabCardItem(extras, schedule, create, code) }
        if (upcoming.isNotEmpty()) {
            item { MeetingsTabUpcomingLabel(upcoming) }
            // Items use a count and an index. The key and content-type adapters look up
            // upcoming[i], so they must get the same list the count came from.
            items(upcoming.size, MeetingsTabUpcomingKey({ UpcomingRoomKey(it as Room) }, upcoming), MeetingsTabUpcomingType(MeetingsTabUpcomingNullType, upcoming)) {
                MeetingsTabUpcomingItem(upcoming, extras, confirm)(this, it)
            }
        }
        if (other.isNotEmpty()) {
            item { YourRoomsLabel(other) }
            items(other.size, MeetingsTabOtherKey({ OtherRoomKey(it as Room) }, other), MeetingsTabOtherType(MeetingsTabOtherNullType, other)) {
                MeetingsTabOtherItem(other, extras, confirm)(this, it)
            }
        }
        if (rest.isNotEmpty()) {
            item { SectionLabel("Recent · ${rest.size}") }
            items(rest.size, MeetingsTabRecentKey({ RoomKey(it as Room) }, rest), MeetingsTabRecentType(MeetingsTabRecentNullType, rest)) {
                MeetingsTabRecentItem(rest, extras)(this, it)
            }
        }
    }
    confirm.value?.let { r ->
        AlertDialog(onDismissRequest = MeetingsTabClearConfirm(confirm),
            confirmButton = { TextButton(MeetingsTabDeleteAction(extras, r, confirm)) { Text("Delete", color = Brand.err) } },
            dismissButton = { TextButton(MeetingsTabClearConfirm(confirm)) { Text("Cancel") } },
            title = { Text("Delete “${r.name}”?") })
    }
    // One dialog serves both flags. instant is true when create opened it, and close resets both
    // flags so neither keeps it open.
    if (schedule.value || create.value) {
        val instant = create.value
        val close = { schedule.value = false; create.value = false }
        // A submitted plan closes the dialog before onPlan receives it, together with the instant
        // value read at composition.
        ScheduleDialog(contacts, instant, close) { plan -> close(); extras.onPlan(plan, instant) }
    }
}

@Composable
private fun ContactsTab(
    contacts: List<Person>, loading: Boolean, results: List<Person>, query: String, onQuery: (String) -> Unit,
    onSearch: (String) -> Unit, onCall: (Person, String) -> Unit, onAdd: (Person) -> Unit, onOpen: (Person) -> Unit,
) {
    // Matching uses the trimmed query, while the text field and onSearch keep the raw text.
    val q = query.trim()
    // Favourites are listed only with no query, and then mine holds every contact, so each
    // favourite also appears again below.
    val favs = if (q.isEmpty()) contacts.filter { it.favorite } else emptyList()
    // Matches names and usernames case-insensitively by substring, but the extension only exactly:
    // q "20" finds username "ana20" but not ext 204.
    val mine = contacts.filter { q.isEmpty() || it.display.contains(q, true) || it.username.contains(q, true) || it.ext?.toString() == q }
    // Server results drop anyone already listed in mine, compared by username; with no query, none
    // are shown.
    val more = if (q.isEmpty()) emptyList() else results.filter { r -> mine.none { it.username == r.username } }
    Column(Modifier.padding(horizontal = 16.dp)) {
        // onQuery gets every keystroke; onSearch runs only on the keyboard's search action and
        // gets the untrimmed text.
        OutlinedTextField(query, onQuery, Modifier.fillMaxWidth().padding(top = 8.dp), singleLine = true,
            placeholder = { Text("Search name, username or extension") },
            leadingIcon = { Icon(MaterialIcons.Rounded.Search, null) },
            trailingIcon = { if (query.isNotEmpty()) IconButton({ ClearSearchAction(onQuery)() }) { Icon(Icons.close, "Clear search") } },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { onSearch(query) }),
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                unfocusedBorderColor = Brand.line))
        LazyColumn(contentPadding = PaddingValues(bottom = 88.dp)) {
            if (favs.isNotEmpty()) {
                item { Section("Favourites") }
                // Items use a count and an index; each adapter reads favs[i], so the count and the
                // lists must match.
                items(favs.size, ContactsFavouriteKey(PersonKeyF, favs), ContactsFavouriteType(ContactsFavouriteNullType, favs)) {
                    ContactsFavouriteRowItem(favs, onCall, onOpen)(this, it)
                }
            }
            if (mine.isNotEmpty()) {
                // ContactsSectionItem gets the query and the full contact list to build the
                // section header.
                item { ContactsSectionItem(q, contacts)(this) }
                items(mine.size, ContactsMineKey(PersonKeyC, mine), ContactsMineType(ContactsMineNullType, mine)) {
                    ContactsMineRowItem(mine, onCall, onOpen)(this, it)
                }
            }
            if (more.isNotEmpty()) {
                item { Section("On this server") }
                items(more.size, ContactsResultKey(PersonKeyR, more), ContactsResultType(ContactsResultNullType, more)) {
                    // Only server results get onAdd, so only these rows can show an add button.
                    ContactsPersonRowItem(more, onCall, onOpen, onAdd)(this, it)
                }
            }
            // Shown when neither section has a row; it never appears alongside favourites, since
            // with no query every favourite is also in mine.
            if (mine.isEmpty() && more.isEmpty()) item { ContactsEmptyItem(loading, q)(this) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContactSheet(
    p: Person, sheet: MutableState<Person?>, onCall: (Person, String) -> Unit, extras: HomeExtras,
    onFavorite: (Person) -> Unit, onRemove: (Person) -> Unit, onAdd: (Person) -> Unit,
) = ModalBottomSheet({ sheet.value = null }, containerColor = Color.White) {
    Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(p.display, p.avatar, 56.dp, p.presence, p.gender)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(p.display, style = MaterialTheme.typography.titleMedium)
                Text(handle(p.username, p.ext), style = MaterialTheme.typography.bodySmall, color = Brand.muted)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each action is given sheet along with the person and the callback.
            Tool(Icons.phone, "Audio", Brand.indigo, Modifier.weight(1f), true, CallAudioSheetAction(p, onCall, sheet))
            Tool(Icons.video, "Video", Brand.sky, Modifier.weight(1f), true, CallVideoSheetAction(p, onCall, sheet))
            Tool(Icons.chat, "Message", Brand.teal, Modifier.weight(1f), true, ChatSheetAction(p, extras, sheet))
        }
        Spacer(Modifier.height(8.dp))
        // The remaining rows come from SheetActions, which gets the favourite, remove and add
        // callbacks.
        with(SheetActions(p, sheet, onFavorite, onRemove, onAdd)) { Content() }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewCallSheet(
    chat: Boolean, contacts: List<Person>, extras: HomeExtras, onCall: (Person, String) -> Unit,
    info: MutableState<ServerInfo?>, onDismiss: () -> Unit,
) {
    // q, keypad and more are remembered only while the sheet is open, so each opening starts
    // empty.
    val q = remember { mutableStateOf("") }
    val keypad = remember { mutableStateOf(false) }
    val more = remember { mutableStateOf(emptyList<Person>()) }
    val ctx = LocalContext.current
    val t = q.value.trim()
    // Keyed on the trimmed text, so each change cancels the previous run during its delay: typing
    // "an" then "ana" within 300 ms sends one search, for "ana". Fewer than two characters clears
    // the results at once with no request.
    LaunchedEffect(t) {
        more.value = if (t.length < 2) emptyList() else {
            delay(300)
            // Any search failure yields no results. Matches already among all contacts, not only
            // the filtered ones, are removed by username.
            runCatching { searchPeople(t) }.getOrDefault(emptyList()).filter { r -> contacts.none { it.username == r.username } }
        }
    }
    val mine = contacts.filter { t.isEmpty() || it.display.contains(t, true) || it.username.contains(t, true) || it.ext?.toString() == t }
    ModalBottomSheet(onDismiss, containerColor = Color.White) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (chat) "New chat" else "New call", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The keypad toggle exists only in call mode; its icon shows the view a tap
                // switches to.
                if (!chat) IconButton(NewCallSheetKeypadToggle(keypad)) {
                    Icon(if (keypad.value) AppIcon.People else Icons.dialpad, if (keypad.value) "People" else "Keypad", tint = Brand.indigo)
                }
            }
            // The keypad and the search field share q, so digits typed here also drive the search
            // effect above and stay in the field after switching back.
            if (keypad.value && !chat) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(q.value, Modifier.weight(1f).padding(vertical = 12.dp), Brand.ink, fontSize = 32.sp, maxLines = 1)
                    if (q.value.isNotEmpty()) IconButton({ q.value = q.value.dropLast(1) }) {
                        Icon(MaterialIcons.AutoMirrored.Rounded.Backspace, "Delete digit", tint = Brand.muted)
                    }
                }
                listOf("123", "456", "789", "*0#").forEach { keys ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 4.dp)) {
                        // Each key is a Char, and its character is appended to q.
                        keys.forEach { k ->
                            Box(Modifier.weight(1f).height(56.dp).clip(RoundedCornerShape(14.dp)).background(Brand.bg)
                                .clickable { q.value += k }, contentAlignment = Alignment.Center) { Text(k.toString(), fontSize = 24.sp) }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                PrimaryButton("Call", {
                    // The number is read before onDismiss, and the call runs in the activity's
                    // lifecycleScope, so it continues after the sheet leaves composition. The cast
                    // requires LocalContext to be a MainActivity and throws otherwise.
                    val num = q.value
                    onDismiss()
                    (ctx as MainActivity).run { lifecycleScope.launch { placeCall(this@run, num, info) } }
                }, enabled = q.value.isNotBlank(), icon = Icons.phone)
            } else {
                OutlinedTextField(q.value, NewCallSheetQueryChange(q), Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = { Text("Name, username or extension") }, leadingIcon = { Icon(MaterialIcons.Rounded.Search, null) },
                    shape = RoundedCornerShape(14.dp))
                // The list is capped at 480 dp so the sheet does not grow past it;
                // CallSheetListContent gets both lists, the query and the mode.
                LazyColumn(Modifier.heightIn(max = 480.dp)) { CallSheetListContent(mine, more.value, t, onDismiss, chat, extras, onCall)(this) }
            }
        }
    }
}

@Composable
private fun ProfileRow(icon: ImageVector, label: String, value: String, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(icon, null, tint = Brand.indigo)
    Spacer(Modifier.width(14.dp))
    Text(label, Modifier.weight(1f), Brand.ink, style = MaterialTheme.typography.bodyLarge)
    Text(value, color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
}

/**
 * The keys are what is compared with me.presence; the labels are display text only.
 */
private val PRESENCES = listOf("online" to "Available", "away" to "Away", "dnd" to "Do not disturb")
/**
 * The last entry labels an empty key as "Not set".
 */
private val GENDERS = listOf("male" to "Male", "female" to "Female", "" to "Not set")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileTab(
    me: Me?, server: String, connState: Signal.State, notificationsEnabled: Boolean, onEnableNotifications: () -> Unit,
    onMeChanged: (Me) -> Unit, onChangeServer: () -> Unit, onLogout: () -> Unit, appVersion: String,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt on each recomposition, not remembered, so it always reads the latest me passed in.
    val meState = MeState(me, onMeChanged)
    val genderAsk = remember { mutableStateOf(false) }
    val settings = remember { mutableStateOf(false) }
    val sessionsOpen = remember { mutableStateOf(false) }
    val out = remember { mutableStateOf(false) }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Card {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(me?.display ?: "", me?.avatar, 64.dp, me?.presence, me?.gender)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(me?.display ?: "", style = MaterialTheme.typography.titleMedium)
                    Text(handle(me?.username ?: "", me?.ext), style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                    if (!me?.email.isNullOrBlank()) Text(me?.email ?: "", style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val setPresence = PresenceSetter(meState)
                // A chip is selected only when presence equals its key; a presence outside this
                // list, such as "busy", selects none.
                PRESENCES.forEach { (k, label) -> FilterChip(me?.presence == k, PresenceAction(k, setPresence), { Text(label) }) }
            }
        }
        if (!notificationsEnabled) NotificationsBanner(onEnableNotifications)
        Card {
            // A null gender, or one not in GENDERS, also reads "Not set".
            ProfileRow(MaterialIcons.Rounded.Face, "Gender", GENDERS.firstOrNull { it.first == me?.gender }?.second ?: "Not set",
                OpenGenderAskAction(genderAsk))
            HorizontalDivider(color = Brand.line)
            ProfileRow(Icons.bell, "Notifications", "", OpenSettingsAction(settings))
            HorizontalDivider(color = Brand.line)
            ProfileRow(MaterialIcons.Rounded.Devices, "Signed-in devices", "", OpenSessionsAction(sessionsOpen))
            HorizontalDivider(color = Brand.line)
            ProfileRow(Icons.globe, "Server", server, onChangeServer)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each connection state maps to one pill, all with the wifi icon.
                when (connState) {
                    Signal.State.Online -> Pill("Connected", Brand.ok, Brand.okSoft, Icons.wifi)
                    Signal.State.Connecting -> Pill("Connecting…", Brand.warn, Brand.soft, Icons.wifi)
                    Signal.State.Offline -> Pill("Offline", Brand.err, Brand.errSoft, Icons.wifi)
                }
            }
        }
        // This button only opens the confirmation dialog at the end; onLogout runs from there.
        SecondaryButton("Sign out", ShowOutAction(out))
        Text("Version $appVersion", Modifier.fillMaxWidth(), Brand.faint, style = MaterialTheme.typography.bodySmall)
    }
    if (genderAsk.value) AlertDialog(onDismissRequest = CloseGenderAskLambda(genderAsk),
        confirmButton = { TextButton(CloseGenderAskLambda(genderAsk)) { Text("Close") } },
        title = { Text("Gender") },
        text = {
            val pick = { g: String -> genderAsk.value = false; scope.launch { SaveGenderJob(g, ctx as MainActivity, meState)() }; Unit }
            Column {
                // pick closes the dialog first. It then launches SaveGenderJob in the
                // composition's scope with meState, whose writes go to onMeChanged. The cast
                // requires MainActivity.
                GENDERS.forEach { (g, label) ->
                    Row(Modifier.fillMaxWidth().clickable(onClick = GenderPick(pick, g)), verticalAlignment = Alignment.CenterVertically) {
                        // onClick is null, so the radio only displays the choice and the row's
                        // click handles the pick.
                        RadioButton(me?.gender == g, null)
                        Text(label)
                    }
                }
            }
        })
    if (settings.value) {
        // These five states are remembered inside this if, so they are dropped when the sheet
        // closes and read fresh from Api.prefs each time it opens.
        val prefs = Api.prefs
        val msgs = remember { mutableStateOf(prefs.nMessages) }
        val prev = remember { mutableStateOf(prefs.nPreview) }
        val sound = remember { mutableStateOf(prefs.nSound) }
        val vib = remember { mutableStateOf(prefs.nVibrate) }
        val inApp = remember { mutableStateOf(prefs.nInApp) }
        ModalBottomSheet(CloseSettingsLambda(settings), containerColor = Color.White) {
            Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
                Text("Notifications", style = MaterialTheme.typography.titleMedium)
                listOf(
                    Triple("Message notifications", msgs, NotifMessagesToggle(prefs, msgs)),
                    Triple("Show message text", prev, NotifPreviewToggle(prefs, prev)),
                    Triple("Sound", sound, NotifSoundToggle(prefs, sound)),
                    Triple("Vibrate", vib, NotifVibrateToggle(prefs, vib)),
                    Triple("Banners while the app is open", inApp, NotifInAppToggle(prefs, inApp)),
                ).forEach { (label, state, toggle) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(label, Modifier.weight(1f), Brand.ink)
                        // Each switch shows its own state and hands changes to a toggle object
                        // that holds both prefs and that state.
                        Switch(state.value, toggle)
                    }
                }
            }
        }
    }
    if (sessionsOpen.value) {
        val list = remember { mutableStateOf(emptyList<Api.Session>()) }
        val err = remember { mutableStateOf<String?>(null) }
        // Runs once per opening, since the effect, list and err are remembered only while the
        // sheet is shown.
        LaunchedEffect(Unit) { loadSessions(scope, list, err) }
        ModalBottomSheet(CloseSessionsLambda(sessionsOpen), containerColor = Color.White) {
            Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
                Text("Signed-in devices", style = MaterialTheme.typography.titleMedium)
                err.value?.let { Text(it, color = Brand.err) }
                list.value.forEach { s ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // A blank user agent reads "Unknown device".
                            Text(s.ua.ifBlank { "Unknown device" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(listOfNotNull(if (s.current) "This phone" else null, s.ip, time(s.lastUsed)).joinToString(" · "),
                                color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                        }
                        // The current session has no End button; every other session passes scope,
                        // itself, list and err to EndSessionAction.
                        if (!s.current) TextButton(EndSessionAction(scope, s, list, err)) { Text("End", color = Brand.err) }
                    }
                }
            }
        }
    }
    // The outside dismiss and Cancel both hide the dialog; only the confirm button reaches
    // onLogout, through SignOutAction.
    if (out.value) AlertDialog(onDismissRequest = HideOutAction(out),
        confirmButton = { TextButton(SignOutAction(onLogout, out)) { Text("Sign out", color = Brand.err) } },
        dismissButton = { TextButton(HideOutAction(out)) { Text("Cancel") } },
        title = { Text("Sign out of this phone?") })
}
