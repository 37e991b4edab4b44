package net.evtenia.call

import androidx.compose.runtime.MutableState

/** Fetches the room's invitation text (falling back to a local link on failure) and stores it as the pending invite. */
suspend fun shareInvite(
    room: Room,
    ctx: MainActivity,
    invite: MutableState<Pair<Room, String>?>,
) {
    // Any failure from Api.invitation, not only network errors, switches to the local link text.
    val url = runCatching { Api.invitation(room.id) }
        .getOrElse { "Join my AlphaCall meeting “${room.name}”: ${linkOf(ctx, room)}" }
    // withKey is applied to both the server text and the fallback.
    invite.value = room to withKey(ctx, room, url)
}
