/*
 * Handles a caption language pick: it closes the menu, stores the code in UI state and prefs, and
 * starts captions with that code only when mine is true.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState
import net.evtenia.call.Captions
import net.evtenia.call.Meetings
import net.evtenia.call.Prefs

internal class CaptionSheetLangSelect(
    private val lang: Captions.Lang,
    private val prefs: Prefs,
    private val mine: Boolean,
    private val langMenu: MutableState<Boolean>,
    private val langState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        langMenu.value = false
        langState.value = lang.code
        prefs.cLang = lang.code
        if (mine) Meetings.captionsOn(lang.code)
    }
}
