/*
 * Reloads the three room lists by passing their states to the activity's refreshRooms.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal suspend fun reloadRooms(
    activity: MainActivity,
    rooms: MutableState<List<Room>>,
    recentRooms: MutableState<List<Room>>,
    invitedRooms: MutableState<List<Room>>,
) = activity.refreshRooms(rooms, recentRooms, invitedRooms)
