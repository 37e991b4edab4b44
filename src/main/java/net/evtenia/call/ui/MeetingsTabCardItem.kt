/*
 * Builds the meetings card: a description, three action buttons and a code field, all enabled or
 * disabled by extras.meetings. The caller owns the schedule, create and code states; this code
 * only writes them. The schedule and create buttons just set their flags to true. "Meet now"
 * creates a room straight away through extras. The field either enters an existing room that
 * matches the typed text or joins by the raw text, through the trailing button or the keyboard Go
 * action, which share one matching rule.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.VideoCall
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * As a LazyItemScope extension, this is called inside a lazy list item. Changes made here to
 * schedule, create and code are visible to whoever holds those states.
 */
@Composable
internal fun LazyItemScope.MeetingsTabCardItem(
    extras: HomeExtras,
    schedule: MutableState<Boolean>,
    create: MutableState<Boolean>,
    code: MutableState<String>,
) {
        Card {
                Text("Group video meetings", style = MaterialTheme.typography.titleMedium)
                // The same extras.meetings flag is also passed to each Tool and to the field's
                // enabled setting, so this text and the controls switch together.
                Text(
                    if (extras.meetings) "Up to dozens of people, a waiting room, passwords and a link to share."
                    else "Group meetings are unavailable on this server right now.",
                    color = Brand.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each of the three tools gets weight 1f, so they split the row width equally
                    // after the two 8dp gaps.
                    Tool(Icons.Rounded.VideoCall, "Meet now", Brand.indigo, Modifier.weight(1f), extras.meetings) {
                        // No dialog here: the room is created at once with the fixed name "My
                        // meeting".
                        extras.createRoom("My meeting")
                    }
                    Tool(Icons.Rounded.CalendarMonth, "Schedule", Brand.orange, Modifier.weight(1f), extras.meetings) {
                        // Only ever set to true in this code; resetting it to false is up to
                        // whoever reads it.
                        schedule.value = true
                    }
                    Tool(Icons.Rounded.AddCircleOutline, "New room", Brand.teal, Modifier.weight(1f), extras.meetings) {
                        create.value = true
                    }
                }
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = extras.meetings,
                    placeholder = { Text("Enter a code or meeting link") },
                    leadingIcon = { Icon(Icons.Rounded.Search, null) },
                    trailingIcon = {
                        if (code.value.isNotBlank()) {
                            // The text is trimmed and lowercased, then matched as a substring of
                            // each room's name or link, and the first match in extras.rooms
                            // wins. For example, "  Team " matches a room named "Weekly team
                            // sync".
                            val waiting = code.value.trim().lowercase()
                            // Recomputed on every recomposition of the trailing icon, so the
                            // button always reflects the current text. Matching is by substring,
                            // so a short entry such as "a" can match many rooms, and the earliest
                            // one in extras.rooms is taken.
                            val room = extras.rooms.firstOrNull {
                                it.name.lowercase().contains(waiting) || it.url.lowercase().contains(waiting)
                            }
                            TextButton(onClick = {
                                if (room != null) {
                                    // Entering a matched room leaves the typed text in place; only
                                    // the join path below clears it.
                                    extras.enterRoom(room)
                                } else {
                                    // Gets the raw text, not the trimmed, lowercased value used
                                    // for matching.
                                    extras.joinMeeting(code.value)
                                    code.value = ""
                                }
                            }) {
                                // The label shows which path a click will take: "Enter" for a
                                // matched room, "Join" for a code.
                                Text(if (room != null) "Enter" else "Join")
                            }
                        }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = {
                        // Like the trailing button, which shows only for non-blank text.
                        if (code.value.isBlank()) return@KeyboardActions
                        val waiting = code.value.trim().lowercase()
                        val room = extras.rooms.firstOrNull {
                            // Must stay the same as the match rule in the trailing icon, or the
                            // button label and the Go key would act on different rooms.
                            it.name.lowercase().contains(waiting) || it.url.lowercase().contains(waiting)
                        }
                        if (room != null) {
                            extras.enterRoom(room)
                        } else {
                            // As with the button, the untrimmed text is passed and the field is
                            // then cleared.
                            extras.joinMeeting(code.value)
                            code.value = ""
                        }
                    }),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        unfocusedBorderColor = Brand.line,
                    ),
                )
        }
}
