package net.evtenia.call.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ChipKt
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Content of the security column: a password field, four toggles and a row of expiry chips. Every
 * callback built here is handed the same state holders this class was given.
 */
internal class SecurityColumnContent(
    private val pwDelegate: MutableState<String>,
    private val waitingDelegate: MutableState<Boolean>,
    private val jbhDelegate: MutableState<Boolean>,
    private val guestsDelegate: MutableState<Boolean>,
    private val e2eeDelegate: MutableState<Boolean>,
    private val expiresDelegate: MutableState<String>,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        // The content is skipped only when the masked change flags equal 0x10 and the composer
        // allows skipping.
        if ((changed and 0x51 xor 0x10) == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1793908573, changed, -1, "net.evtenia.call.ui.ScheduleDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Schedule.kt:99)")
            }
            ScheduleKt.Label("SECURITY & ACCESS", composer, 6)
            val pw: String = ScheduleKt.`ScheduleDialog$lambda$20`(pwDelegate)
            val modifier: Modifier = Modifier.Companion.fillMaxWidth()
            // The stored string stays raw. Masking is applied to what the field displays, not to
            // the value.
            val visualTransformation: VisualTransformation = PasswordVisualTransformation()
            val shape: RoundedCornerShape = RoundedCornerShape(12.dp)
            // Each callback is built once and then reused from the slot table. The children
            // therefore receive the same instance on every pass and can skip. The start and end
            // calls must stay paired, and their keys fixed, or the slot positions shift.
            composer.startReplaceableGroup(-394472743)
            var onValueChange: Any? = composer.rememberedValue()
            if (onValueChange == Composer.Companion.Empty) {
                onValueChange = PasswordChange(pwDelegate)
                composer.updateRememberedValue(onValueChange)
            }
            composer.endReplaceableGroup()
            // The field shows whatever the holder contains, so an empty holder gives an empty
            // field.
            OutlinedTextFieldKt.OutlinedTextField(pw, onValueChange as (String) -> Unit, modifier, false, false, null, `ComposableSingletons$ScheduleKt`.INSTANCE.`getLambda_5$app_release`(), null, null, null, null, null, null, false, visualTransformation, null, null, true, 0, 0, null, shape, null, composer, 1573296, 12582912, 0, 6143928)
            val waiting: Boolean = ScheduleKt.`ScheduleDialog$lambda$23`(waitingDelegate)
            composer.startReplaceableGroup(-394464034)
            var onWaitingChange: Any? = composer.rememberedValue()
            if (onWaitingChange == Composer.Companion.Empty) {
                onWaitingChange = WaitingToggle(waitingDelegate)
                composer.updateRememberedValue(onWaitingChange)
            }
            composer.endReplaceableGroup()
            ScheduleKt.Toggle("Waiting room", "You let each person in", waiting, onWaitingChange as (Boolean) -> Unit, composer, 3126)
            val jbh: Boolean = ScheduleKt.`ScheduleDialog$lambda$26`(jbhDelegate)
            composer.startReplaceableGroup(-394460198)
            var onJbhChange: Any? = composer.rememberedValue()
            if (onJbhChange == Composer.Companion.Empty) {
                onJbhChange = JbhToggle(jbhDelegate)
                composer.updateRememberedValue(onJbhChange)
            }
            composer.endReplaceableGroup()
            ScheduleKt.Toggle("Join before host", "Off: people wait until you arrive, then come in", jbh, onJbhChange as (Boolean) -> Unit, composer, 3126)
            val guests: Boolean = ScheduleKt.`ScheduleDialog$lambda$29`(guestsDelegate)
            composer.startReplaceableGroup(-394456675)
            var onGuestsChange: Any? = composer.rememberedValue()
            if (onGuestsChange == Composer.Companion.Empty) {
                onGuestsChange = GuestsToggle(guestsDelegate)
                composer.updateRememberedValue(onGuestsChange)
            }
            composer.endReplaceableGroup()
            ScheduleKt.Toggle("Guests with the link", "People without an account can join", guests, onGuestsChange as (Boolean) -> Unit, composer, 3126)
            val e2ee: Boolean = ScheduleKt.`ScheduleDialog$lambda$32`(e2eeDelegate)
            composer.startReplaceableGroup(-394452645)
            var onE2eeChange: Any? = composer.rememberedValue()
            if (onE2eeChange == Composer.Companion.Empty) {
                onE2eeChange = E2eeToggleSetter(e2eeDelegate)
                composer.updateRememberedValue(onE2eeChange)
            }
            composer.endReplaceableGroup()
            ScheduleKt.Toggle("End-to-end encrypted", "Only people with the full link can see or hear it", e2ee, onE2eeChange as (Boolean) -> Unit, composer, 3126)
            val titleSmall: TextStyle = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).titleSmall
            TextKt.Text__4IGK_g("Link expires", Modifier.Companion.padding(top = 6.dp), 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, titleSmall, composer, 54, 0, 65532)
            val rowModifier: Modifier = Modifier.Companion.fillMaxWidth()
            val horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(6.dp)
            // Row layout holding one filter chip per expiry option
            composer.startReplaceableGroup(693286680)
            ComposerKt.sourceInformation(composer, "CC(Row)P(2,1,3)90@4553L58,91@4616L130:Row.kt#2w3rfo")
            val measurePolicy: MeasurePolicy = RowKt.rowMeasurePolicy(horizontalArrangement, Alignment.Top, composer, 6)
            composer.startReplaceableGroup(-1323940314)
            ComposerKt.sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
            val compositeKeyHash: Int = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val constructor: () -> ComposeUiNode = ComposeUiNode.Constructor
            val materializer = LayoutKt.modifierMaterializerOf(rowModifier)
            // Layout nodes can only be emitted under an applier. Any other applier stops
            // composition here.
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // A node is created on the first composition and reused on later passes, so the row
            // keeps its identity.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater: Composer = Updater.constructor_impl(composer)
            Updater.set_impl_2(updater, measurePolicy, ComposeUiNode.SetMeasurePolicy)
            Updater.set_impl_2(updater, localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written only on insert or when it differs from the remembered one.
            // This avoids a node update on every pass.
            if (updater.inserting || updater.rememberedValue() != compositeKeyHash) {
                updater.updateRememberedValue(compositeKeyHash)
                updater.apply(compositeKeyHash, setCompositeKeyHash)
            }
            materializer.invoke(SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)), composer, 0)
            composer.startReplaceableGroup(2058660585)
            ComposerKt.sourceInformationMarkerStart(composer, -326681643, "C92@4661L9:Row.kt#2w3rfo")
            composer.startReplaceableGroup(1093046561)
            // The order of this list fixes the order of the chips. The left-hand values are what
            // gets stored, and the right-hand values are only what is displayed.
            for ((key, label) in listOf("never" to "Never", "after" to "After it", "1" to "1 day", "7" to "7 days", "30" to "30 days")) {
                // If the stored value matches none of these keys, no chip appears selected.
                val selected: Boolean = ScheduleKt.`ScheduleDialog$lambda$35`(expiresDelegate) == key
                composer.startReplaceableGroup(1093051708)
                // changed(key) is evaluated before the Empty check on every iteration, so its slot
                // is always consumed. Reordering this with the || would misalign later slots.
                val keyChanged: Boolean = composer.changed(key)
                var onClick: Any? = composer.rememberedValue()
                // The click is rebuilt when its key changes, so a chip can never keep an earlier
                // key.
                if (keyChanged || onClick == Composer.Companion.Empty) {
                    onClick = ExpiresChipClick(key, expiresDelegate)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                ChipKt.FilterChip(
                    selected,
                    onClick as () -> Unit,
                    ComposableLambdaKt.composableLambda(composer, 2029106313, true, ChipLabel(label)) as (Composer, Int) -> Unit,
                    null,
                    false,
                    null,
                    null,
                    CircleShape,
                    FilterChipDefaults.INSTANCE.filterChipColors_XqyqHi0(
                        0L,
                        0L,
                        0L,
                        0L,
                        0L,
                        0L,
                        0L,
                        Brand.INSTANCE.getIndigo_0d7_KjU(),
                        0L,
                        Color.Companion.getWhite_0d7_KjU(),
                        0L,
                        0L,
                        composer,
                        805306368,
                        FilterChipDefaults.`$stable` shl 6,
                        3455
                    ),
                    null,
                    null,
                    null,
                    composer,
                    384,
                    0,
                    3704
                )
            }
            // These ends close, in reverse order, the row groups, the node and the layout groups
            // opened above. Their count must match the starts.
            composer.endReplaceableGroup()
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endReplaceableGroup()
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }
}
