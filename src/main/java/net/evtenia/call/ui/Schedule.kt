/*
 * Compose screens for planning a meeting and sending its invitation. ScheduleDialog keeps every
 * form value in remembered local state; the date and time pickers are drawn next to the main
 * dialog and write back only into startMs, and the create button turns the current state into one
 * MeetingPlan handed to onCreate. InvitationSheet reads an existing Room, formats its time with
 * whenLabel and repeatLabel, and passes each tap to the caller's callbacks without doing the
 * sharing itself. PickContactsDialog collects contact ids the same way the schedule form does. The
 * small row, chip and switch helpers give these screens a shared look.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.CalendarToday
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import net.evtenia.call.MeetingPlan
import net.evtenia.call.Person
import net.evtenia.call.Room

// ---- recurrence presets ----
val REPEATS = listOf(
    "none" to "Does not repeat",
    "daily" to "Every day",
    "weekdays" to "Every weekday (Mon–Fri)",
    "weekly" to "Every week",
    "biweekly" to "Every 2 weeks",
    "monthly" to "Every month",
)
/**
 * Looks up the display text for a recurrence key in REPEATS. An unknown key gives an empty string
 * instead of null, so the repeat button and the invitation line show nothing rather than failing.
 */
fun repeatLabel(r: String) = REPEATS.firstOrNull { it.first == r }?.second ?: ""
/**
 * Formats a start time given in epoch seconds, not milliseconds, for the invitation card. Zero or
 * a negative value means there is no time and returns an empty string. A duration of 0 or less
 * leaves off the minutes suffix.
 */
fun whenLabel(sec: Long, duration: Int = 0): String {
    if (sec <= 0) return ""
    // Seconds are multiplied by 1000 because Date and Calendar work in milliseconds.
    val d = Date(sec * 1000)
    val cal = Calendar.getInstance().apply { time = d }
    val today = Calendar.getInstance()
    // Tomorrow is found by adding a day to now and not by adding 1 to DAY_OF_YEAR. On 31 December
    // the next day is 1 January of the next year, and the YEAR check below still matches it.
    val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
    // Both calendars use the device's default time zone, so "Today" means today on this device.
    // For example, a start at 14:00 today with duration 45 gives "Today, 14:00 · 45 min". A date
    // further ahead falls to a short weekday-day-month form.
    val day = when {
        cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) -> "Today"
        cal.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR) -> "Tomorrow"
        else -> SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(d)
    }
    // The HH pattern always gives 24-hour time, whatever the locale's clock style.
    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(d)
    return "$day, $time" + if (duration > 0) " · $duration min" else ""
}

// =====================================================================================
// Full-screen dialog for scheduling a meeting or creating an instant meeting room.
// For an instant room the "WHEN" section is hidden and the start time is not used.
// =====================================================================================
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleDialog(contacts: List<Person>, instant: Boolean = false, onDismiss: () -> Unit, onCreate: (MeetingPlan) -> Unit) {
    // Every form field is held with remember and lives only while this dialog is in composition.
    // Closing and reopening the dialog starts again from these defaults.
    var name by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }
    // The default start is the top of the hour after adding one hour to now. At 14:20 it becomes
    // 15:00; at 14:59 it is also 15:00, only a minute ahead. Because it is remembered, it is
    // computed once when the dialog opens.
    val cal0 = remember { Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) } }
    var startMs by remember { mutableLongStateOf(cal0.timeInMillis) }   // epoch ms
    // Duration is sent for instant rooms too. There the chips are hidden, so it stays at 60.
    var duration by remember { mutableIntStateOf(60) }
    var repeat by remember { mutableStateOf("none") }
    var pw by remember { mutableStateOf("") }
    var waiting by remember { mutableStateOf(false) }
    var guests by remember { mutableStateOf(true) }
    var e2ee by remember { mutableStateOf(false) }
    var jbh by remember { mutableStateOf(true) }
    // Holds one of the three keys offered by the expiry chips further down. For instant rooms it
    // is replaced by "never" when the plan is built.
    var expires by remember { mutableStateOf("never") }    // never | date | after

    // A snapshot state list, so adding or removing an id recomposes the label and the checkboxes.
    // It is copied with toList when the plan is built, so the plan does not share the live list.
    var invitees = remember { mutableStateListOf<Long>() }

    // These flags show or hide the two picker dialogs and the repeat menu. The pickers are drawn
    // outside the main Dialog.
    var pickDate by remember { mutableStateOf(false) }
    var pickTime by remember { mutableStateOf(false) }
    var repeatMenu by remember { mutableStateOf(false) }

    // Allows one minute of grace. If now is 10:00:30 and the start is 10:00, the start is 30 s
    // behind and still allowed; a start of 09:59 is 90 s behind and sets the warning. The value is
    // worked out again on each recomposition, such as after a picker changes startMs, not on a
    // timer. Instant rooms never get the warning.
    val pastWarning = !instant && (startMs < System.currentTimeMillis() - 60_000)

    // Turning off the platform default width lets the dialog fill the whole screen instead of a
    // centred card.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().background(Brand.bg).systemBarsPadding().imePadding(),
        ) {
            // ----- App bar -----
            Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The close icon only calls onDismiss; none of the form state is returned.
                IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, "Close") }
                // The weight pushes the action button to the right edge of the bar.
                Text(if (instant) "New meeting room" else "Schedule a meeting", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // While pastWarning is true this button is disabled, so a scheduled plan can only
                // be created with a current or future start. For an instant room, no start time is
                // sent, recurrence as "none" and expiry as "never", whatever the hidden
                // fields still hold.
                TextButton(
                    enabled = !pastWarning,
                    onClick = {
                        val plan = MeetingPlan(
                            name = name.ifBlank { if (instant) "Meeting room" else "Meeting" },
                            description = desc,
                            startMs = if (instant) null else startMs,
                            duration = duration,
                            recurrence = if (instant) "none" else repeat,
                            guests = guests, password = pw, waiting = waiting, e2ee = e2ee,
                            joinBeforeHost = jbh,
                            expires = if (instant) "never" else expires,
                            invitees = invitees.toList(),
                        )
                        onCreate(plan)
                    },
                ) { Text(if (instant) "Create & share" else if (pastWarning) "Pick a future time" else "Create meeting") }
            }

            // weight(1f) gives the scrolling form all the height left under the app bar. The 12 dp
            // spacing separates the cards.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Card {
                    Text("MEETING DETAILS", style = MaterialTheme.typography.labelMedium, color = Brand.faint)
                    Spacer(Modifier.height(8.dp))
                    // The topic may stay empty. On create, a blank name becomes a default title
                    // chosen by whether the room is instant.
                    OutlinedTextField(name, { name = it }, label = { Text("Topic") }, placeholder = { Text("Weekly product sync") }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = InField)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(desc, { desc = it }, label = { Text("Description (optional)") }, minLines = 2, maxLines = 3, modifier = Modifier.fillMaxWidth(), colors = InField)
                }

                // For instant rooms the WHEN section is not composed at all. The pickers can then
                // never open, and startMs keeps its default.
                if (!instant) {
                    Card {
                        Text("WHEN", style = MaterialTheme.typography.labelMedium, color = Brand.faint)
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both chips format the same startMs in local time, one as a date and
                            // one as a time. The weights split the row about 1 : 0.7 between them.
                            Chip(Icons.Rounded.CalendarToday, SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(Date(startMs)), Modifier.weight(1f)) { pickDate = true }
                            Chip(Icons.Rounded.Schedule, SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(startMs)), Modifier.weight(0.7f)) { pickTime = true }
                        }
                        // This inline message appears together with the disabled create button and
                        // its changed label.
                        if (pastWarning) {
                            Spacer(Modifier.height(6.dp))
                            Text("This time is in the past", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("DURATION", style = MaterialTheme.typography.labelMedium, color = Brand.faint); Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The duration choices are fixed. The label uses hours for 60 and 90,
                            // with 90 reached through the else branch as "1h 30m". A chip counts
                            // as selected only while duration equals its value exactly.
                            listOf(30, 45, 60, 90).forEach { m ->
                                FilterChip(selected = duration == m, onClick = { duration = m },
                                    label = { Text(when (m) { 30 -> "30m"; 45 -> "45m"; 60 -> "1h"; else -> "1h 30m" }, maxLines = 1) },
                                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Brand.soft, selectedLabelColor = Brand.indigo))
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        Text("REPEAT", style = MaterialTheme.typography.labelMedium, color = Brand.faint); Spacer(Modifier.height(6.dp))
                        // The Box anchors the DropdownMenu to the repeat button, so the menu opens
                        // over it.
                        Box {
                            OutlinedButton(onClick = { repeatMenu = true }, shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth()) {
                                Icon(Icons.Rounded.Repeat, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp))
                                // The button shows the label for the current key; the key itself
                                // is what goes into the plan.
                                Text(repeatLabel(repeat), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                Icon(Icons.Rounded.ArrowDropDown, null)
                            }
                            DropdownMenu(repeatMenu, { repeatMenu = false }) {
                                // Picking an entry stores the key, not the label, and closes the
                                // menu.
                                REPEATS.forEach { (k, l) -> DropdownMenuItem(text = { Text(l) }, onClick = { repeat = k; repeatMenu = false }) }
                            }
                        }
                    }
                }

                Card {
                    Text("OPTIONS", style = MaterialTheme.typography.labelMedium, color = Brand.faint)
                    Spacer(Modifier.height(4.dp))
                    // The password is sent as typed. An empty string means no password was
                    // entered.
                    OutlinedTextField(pw, { pw = it }, label = { Text("Meeting password (optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = InField)
                    Toggle("Join before host", "Guests can enter up to 15 min early", jbh) { jbh = it }
                    // This switch is the inverse of guests. Turning "private" on sets guests to
                    // false, and the default guests = true shows it as off.
                    Toggle("Private meeting link", "Only invited people can get in", !guests) { guests = !it }
                    Toggle("Waiting room", "You admit participants one by one", waiting) { waiting = it }
                    Toggle("End-to-end encrypted", "Audio & video are encrypted on your device — servers never see plaintext. Forced on at scale when the MLS path goes GA.", e2ee) { e2ee = it }
                    Spacer(Modifier.height(4.dp))
                    Text("Room expires", style = MaterialTheme.typography.labelMedium, color = Brand.muted); Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each chip stores its key into expires. Only one can be selected because
                        // selection compares against that single value.
                        listOf("never" to "Never", "date" to "On date", "after" to "After use").forEach { (k, l) ->
                            FilterChip(selected = expires == k, onClick = { expires = k }, label = { Text(l) },
                                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Brand.soft, selectedLabelColor = Brand.indigo))
                        }
                    }
                }

                Card {
                    Text("INVITE / PARTICIPANTS", style = MaterialTheme.typography.labelMedium, color = Brand.faint)
                    Spacer(Modifier.height(4.dp))
                    // Sums up the selection. With no ids it prompts the user to choose. With one
                    // id it shows that contact's name followed by "(1)", or "1 person (1)" when
                    // the id is not in contacts. With two or more it shows only the count.
                    val inviteLabel = when {
                        invitees.isEmpty() -> "Choose contacts"
                        invitees.size == 1 -> "${contacts.find { it.id == invitees[0] }?.display ?: "1 person"} (1)"
                        else -> "${invitees.size} participants"
                    }
                    Text(inviteLabel, color = Brand.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    contacts.forEach { p ->
                        Row(Modifier.fillMaxWidth().clickable { if (invitees.contains(p.id)) invitees.remove(p.id) else invitees.add(p.id) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(p.display, Modifier.weight(1f))
                            // The checkbox reports the new checked value. Since it shows contains,
                            // it only passes true when the id is absent and false when it is
                            // present, so it stays in step with the row tap.
                            Checkbox(checked = invitees.contains(p.id), onCheckedChange = { if (it) invitees.add(p.id) else invitees.remove(p.id) }, colors = CheckboxDefaults.colors(checkedColor = Brand.indigo))
                        }
                    }
                }

                // The extra space at the bottom keeps the last card clear of the screen edge when
                // scrolled.
                Spacer(Modifier.height(20.dp))
            }
        }
    }

    // ---- Date picker ----
    if (pickDate) {
        // The Material date picker keeps dates as UTC midnight. Adding the zone offset makes the
        // UTC date match the local date of startMs. In UTC+2, a start at 01:00 local on 5 May is
        // 23:00 UTC on 4 May; adding 2 h gives 01:00 UTC on 5 May, so the picker selects 5 May.
        // This state is remembered inside the if, so each opening starts from the current startMs.
        val st = rememberDatePickerState(initialSelectedDateMillis = startMs + TimeZone.getDefault().getOffset(startMs))
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(onClick = {
                    st.selectedDateMillis?.let {
                        // Combine the picked date with the previously chosen time (minute-aligned).
                        // The picked UTC midnight less the zone offset is local midnight that day.
                        val day = Calendar.getInstance().apply { timeInMillis = it - TimeZone.getDefault().getOffset(it) }
                        // Carries over the hour and minute that were set before. Changing the date
                        // therefore never moves the time of day.
                        val baseline = Calendar.getInstance().apply { timeInMillis = startMs }
                        day.set(Calendar.HOUR_OF_DAY, baseline.get(Calendar.HOUR_OF_DAY))
                        day.set(Calendar.MINUTE, baseline.get(Calendar.MINUTE))
                        day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0)
                        startMs = day.timeInMillis
                    }
                    pickDate = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickDate = false }) { Text("Cancel") } },
        ) { DatePicker(st) }
    }

    // ---- Time picker ----
    if (pickTime) {
        // Read on each composition while the dialog is open. The picker state below is remembered
        // inside the if, so each opening starts from the current startMs in 24-hour mode.
        val cal = Calendar.getInstance().apply { timeInMillis = startMs }
        // is24Hour matches the HH:mm format used on the time chip.
        val ts = rememberTimePickerState(initialHour = cal.get(Calendar.HOUR_OF_DAY), initialMinute = cal.get(Calendar.MINUTE), is24Hour = true)
        AlertDialog(
            onDismissRequest = { pickTime = false },
            confirmButton = {
                TextButton(onClick = {
                    val d = Calendar.getInstance().apply { timeInMillis = startMs }
                    d.set(Calendar.HOUR_OF_DAY, ts.hour); d.set(Calendar.MINUTE, ts.minute); d.set(Calendar.SECOND, 0); d.set(Calendar.MILLISECOND, 0)
                    startMs = d.timeInMillis; pickTime = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { pickTime = false }) { Text("Cancel") } },
            title = { Text("Pick a time") },
            text = { TimePicker(ts) },
            containerColor = Color.White,
        )
    }

}

/**
 * A small caption in the same faint style as the section headings, with a 6 dp gap below it.
 */
@Composable internal fun Label(s: String) { Text(s, color = Brand.faint, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 6.dp)) }

/**
 * The clip comes before clickable so the press ripple stays inside the rounded border. The long
 * text is cut to one line with an ellipsis so a narrow chip keeps its height.
 */
@Composable internal fun Chip(icon: androidx.compose.ui.graphics.vector.ImageVector, text: String, modifier: Modifier, onClick: () -> Unit) {
    Row(modifier.clip(RoundedCornerShape(12.dp)).border(1.dp, Brand.line, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = Brand.indigo); Spacer(Modifier.width(8.dp))
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
    }
}

/**
 * A titled switch row. Both a tap on the row and the switch itself report through set. The row
 * passes the opposite of on, and the switch passes its new value, which is the same thing.
 */
@Composable internal fun Toggle(title: String, sub: String, on: Boolean, set: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { set(!on) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(sub, color = Brand.muted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = on, onCheckedChange = set, colors = SwitchDefaults.colors(checkedTrackColor = Brand.indigo))
    }
}

// =====================================================================================
// Invitation share sheet: a branded invitation card followed by share targets
// (in-app chat, SMS, email, copy link, other apps) and an optional "Add to calendar".
// =====================================================================================
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvitationSheet(
    room: Room,
    text: String,
    link: String,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onSms: () -> Unit,
    onEmail: () -> Unit,
    onCalendar: (() -> Unit)?,
    onChat: () -> Unit,
    onJoin: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully, at once, rather than stopping at a half-height
    // state.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        // Padding comes before verticalScroll, so the bottom inset sits outside the scrolling
        // content.
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 28.dp).verticalScroll(rememberScrollState())) {
            // Branded invitation preview
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(grad(Brand.indigoDark, Brand.indigo)).padding(18.dp)) {
                Text("You're invited to a meeting", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp)); Text(room.name, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                // Only scheduled rooms show a time line. A recurrence other than "none" is added
                // in lower case. For example, a weekly 30-minute room starting today at 09:00
                // reads "Today, 09:00 · 30 min · every week".
                if (room.scheduled) { Text(whenLabel(room.nextAt, room.duration) + if (room.recurrence != "none") " · ${repeatLabel(room.recurrence).lowercase()}" else "", color = Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyMedium) }
                if (room.description.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(room.description, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodySmall) }
                Spacer(Modifier.height(14.dp))
                Text(link.substringBefore('#').removePrefix("https://"), color = Color.White, style = MaterialTheme.typography.titleSmall)
                // The password and end-to-end flags are added after the meeting ID only when set.
                // The password itself is never shown.
                Text("Meeting ID  ${room.meetingId}" + (if (room.password) " · password" else "") + (if (room.e2ee) " · end-to-end" else ""), color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(14.dp))
                Button(onClick = onJoin, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Brand.indigo)) { Text("Join now") }
            }
            Spacer(Modifier.height(18.dp))
            Text("Send the invitation", style = MaterialTheme.typography.titleSmall); Spacer(Modifier.height(10.dp))
            // Share targets
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Each button only calls its callback; opening the chat, SMS, email or system
                // share happens in the caller.
                ShareBtn(Icons.Rounded.ChatBubble, "AlphaCall", Brand.indigo, onChat)
                ShareBtn(Icons.Rounded.Sms, "SMS", Brand.ok, onSms)
                ShareBtn(Icons.Rounded.Email, "Email", androidx.compose.ui.graphics.Color(0xFFEA580C), onEmail)
                ShareBtn(Icons.Rounded.ContentCopy, "Copy link", Brand.muted, onCopy)
                ShareBtn(Icons.Rounded.Share, "Other apps", Brand.sky, onShare)
            }
            // The calendar action is offered only when the caller passes a callback. Passing null
            // hides it.
            if (onCalendar != null) { Spacer(Modifier.height(14.dp)); SecondaryButton("Add to calendar", onCalendar) }
            Spacer(Modifier.height(12.dp))
            // The full invitation text appears in small muted type below the buttons.
            Text(text, color = Brand.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A round icon tile with the label under it. The background is the button's colour at 12% alpha,
 * with the icon tinted in the full colour. The label doubles as the icon's content description.
 */
@Composable private fun ShareBtn(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, color: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(52.dp).clip(CircleShape).background(color.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
            Icon(icon, label, tint = color)
        }
        Spacer(Modifier.height(5.dp))
        Text(label, color = Brand.ink, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun PickContactsDialog(contacts: List<Person>, title: String, onDismiss: () -> Unit, onPick: (List<Long>) -> Unit) {
    // The selection starts empty each time the dialog enters composition. The dialog is closed
    // only through the caller's callbacks.
    var picked = remember { mutableStateListOf<Long>() }
    // Invite is disabled while nothing is picked; after that its label carries the count, for
    // example "Invite (3)". onPick receives a copied list in the order the contacts were tapped.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = { onPick(picked.toList()) }, enabled = picked.isNotEmpty()) { Text(if (picked.isEmpty()) "Invite" else "Invite (${picked.size})") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                // With no contacts only this message shows; the loop below then draws nothing.
                if (contacts.isEmpty()) Text("No contacts yet.", color = Brand.muted)
                contacts.forEach { p ->
                    Row(Modifier.fillMaxWidth().clickable { if (picked.contains(p.id)) picked.remove(p.id) else picked.add(p.id) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(p.display, p.avatar, 34.dp, p.presence, p.gender)
                        Spacer(Modifier.width(10.dp))
                        Text(p.display, Modifier.weight(1f))
                        // The new checked value is ignored, and the id is toggled by membership
                        // instead. The row and the checkbox therefore make the same change.
                        Checkbox(checked = picked.contains(p.id), onCheckedChange = { if (picked.contains(p.id)) picked.remove(p.id) else picked.add(p.id) }, colors = CheckboxDefaults.colors(checkedColor = Brand.indigo))
                    }
                }
            }
        },
        containerColor = Color.White,
    )
}

/** The form's text fields: white inside, a light border. */
internal val InField @Composable get() = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White,
    unfocusedContainerColor = Color.White, unfocusedBorderColor = Brand.line)
