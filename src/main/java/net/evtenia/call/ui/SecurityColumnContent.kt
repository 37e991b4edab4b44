/*
 * Draws the security and access part of a call setup form, reading and writing six state holders
 * that the caller owns. Each control reads its holder's current value during composition and
 * writes back through a remembered callback, so every write causes a recomposition that shows the
 * new value. The expiry chips work as a single choice: the holder stores one option key, and a
 * chip shows as selected only when its key equals that value.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The holders come from the caller and are never created here, so the chosen settings live as long
 * as the caller keeps them.
 */
internal class SecurityColumnContent(
    private val pwDelegate: MutableState<String>,
    private val waitingDelegate: MutableState<Boolean>,
    private val jbhDelegate: MutableState<Boolean>,
    private val guestsDelegate: MutableState<Boolean>,
    private val e2eeDelegate: MutableState<Boolean>,
    private val expiresDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
            Label("SECURITY & ACCESS")
            // Reading the value during composition subscribes this pass to the holder, so a later
            // assignment recomposes the section.
            val pw: String = pwDelegate.value
            val modifier: Modifier = Modifier.Companion.fillMaxWidth()
            // Only the characters on screen are masked; the holder still stores the plain typed
            // text.
            val visualTransformation: VisualTransformation = PasswordVisualTransformation()
            val shape: RoundedCornerShape = RoundedCornerShape(12.dp)
            // Each callback is built once and then reused, so the children receive the same
            // instance on every pass and can skip.
            // The field shows whatever the holder contains, so an empty holder gives an empty
            // field.
            OutlinedTextField(pw, remember { { v: String -> pwDelegate.value = v } }, modifier, label = { Text("Password (optional)") },
                visualTransformation = visualTransformation, singleLine = true, shape = shape)
            val waiting: Boolean = waitingDelegate.value
            Toggle("Waiting room", "You let each person in", waiting, remember { { v: Boolean -> waitingDelegate.value = v } })
            val jbh: Boolean = jbhDelegate.value
            Toggle("Join before host", "Off: people wait until you arrive, then come in", jbh, remember { { v: Boolean -> jbhDelegate.value = v } })
            val guests: Boolean = guestsDelegate.value
            Toggle("Guests with the link", "People without an account can join", guests, remember { { v: Boolean -> guestsDelegate.value = v } })
            val e2ee: Boolean = e2eeDelegate.value
            // A named setter class replaces the lambda here, but it assigns the holder the same
            // way as the three toggles above.
            Toggle("End-to-end encrypted", "Only people with the full link can see or hear it", e2ee, remember { E2eeToggleSetter(e2eeDelegate) })
            val titleSmall: TextStyle = MaterialTheme.typography.titleSmall
            Text("Link expires", Modifier.Companion.padding(top = 6.dp), style = titleSmall)
            val rowModifier: Modifier = Modifier.Companion.fillMaxWidth()
            val horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(6.dp)
            // Row layout holding one filter chip per expiry option
            Row(rowModifier, horizontalArrangement, Alignment.Top) {
            // Keys are plain strings, so the day options are stored as text such as "7", not as
            // numbers. For example, tapping "7 days" stores "7", and on the next pass only that
            // chip compares equal. If the holder's value matches no key, no chip is selected.
            for ((key, label) in listOf("never" to "Never", "after" to "After it", "1" to "1 day", "7" to "7 days", "30" to "30 days")) {
                val selected: Boolean = expiresDelegate.value == key
                // Because remember is keyed on the option key, each cached callback stays tied to
                // its option and is rebuilt only if the key at that loop position changes.
                val onClick = remember(key) { ExpiresChipClick(key, expiresDelegate) }
                // The chip content lambda wraps the label in a new ChipLabel on each pass and
                // draws it at once.
                FilterChip(
                    selected,
                    onClick,
                    { ChipLabel(label)() },
                    shape = CircleShape,
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Brand.indigo, selectedLabelColor = Color.White),
                )
            }
            }
    }
}
