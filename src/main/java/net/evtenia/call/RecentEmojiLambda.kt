/*
 * Records an emoji use by moving it to the front without duplicates, capped at 32, then saves it
 * to prefs.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class RecentEmojiLambda(private val recent: MutableState<List<String>>) : (String) -> Unit {
    override fun invoke(e: String) { recent.value = (listOf(e) + recent.value.filterNot { it == e }).take(32); Api.prefs.recentEmoji = recent.value }
}
