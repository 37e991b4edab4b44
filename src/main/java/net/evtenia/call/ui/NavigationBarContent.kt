/*
 * Fills a navigation bar row with five fixed items: Recents, Chats, Meetings, Contacts and
 * Profile. Each item is marked selected when tab equals its Tab value, and passes that value to
 * onTab when clicked. No selection is kept here, so the caller must store the new tab and pass it
 * back for the highlight to move. Only Recents and Chats carry count badges.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.NavigationBarContent(
    tab: Tab,
    onTab: (Tab) -> Unit,
    missed: Int,
    unreadChats: Int,
) {
    // One colour set is shared by every item, so selected and unselected states look alike across
    // the bar.
    val navColors = NavigationBarItemDefaults.colors(
        selectedIconColor = Brand.indigo,
        selectedTextColor = Brand.indigo,
        indicatorColor = Brand.soft,
        unselectedIconColor = Brand.muted,
        unselectedTextColor = Brand.muted,
    )
    // The badge appears only for a positive count, showing the full number: missed = 3 shows "3",
    // while 0 or a negative value shows no badge.
    NavigationBarItem(
        selected = tab == Tab.Recents,
        onClick = { onTab(Tab.Recents) },
        icon = {
            BadgedBox(badge = {
                if (missed > 0) Badge(containerColor = Brand.err) { Text(missed.toString()) }
            }) { Icon(AppIcon.Phone, contentDescription = "Recents") }
        },
        label = { Text("Recents") },
        colors = navColors,
    )
    // Unread chats get an indigo badge, leaving the error colour to missed calls.
    NavigationBarItem(
        selected = tab == Tab.Chats,
        onClick = { onTab(Tab.Chats) },
        icon = {
            BadgedBox(badge = {
                if (unreadChats > 0) Badge(containerColor = Brand.indigo) { Text(unreadChats.toString()) }
            }) { Icon(AppIcon.Chat, contentDescription = "Chats") }
        },
        label = { Text("Chats") },
        colors = navColors,
    )
    NavigationBarItem(
        selected = tab == Tab.Meetings,
        onClick = { onTab(Tab.Meetings) },
        icon = { Icon(AppIcon.Meeting, contentDescription = "Meetings") },
        label = { Text("Meetings") },
        colors = navColors,
    )
    NavigationBarItem(
        selected = tab == Tab.Contacts,
        onClick = { onTab(Tab.Contacts) },
        icon = { Icon(AppIcon.People, contentDescription = "Contacts") },
        label = { Text("Contacts") },
        colors = navColors,
    )
    NavigationBarItem(
        selected = tab == Tab.Profile,
        onClick = { onTab(Tab.Profile) },
        icon = { Icon(AppIcon.Person, contentDescription = "Profile") },
        label = { Text("Profile") },
        colors = navColors,
    )
}
