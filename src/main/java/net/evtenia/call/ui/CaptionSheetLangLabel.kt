/*
 * Renders a caption language's name as Compose text, adding a check mark when Captions reports
 * that language's code as downloaded.
 */
package net.evtenia.call.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.evtenia.call.Captions

internal class CaptionSheetLangLabel(private val lang: Captions.Lang) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(lang.name + if (Captions.downloaded(lang.code)) "  ✓" else "")
    }
}
