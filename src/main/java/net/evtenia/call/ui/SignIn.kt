/*
 * Renders the second sign-in step and hands the typed credentials back through onSubmit; it never
 * calls the server itself. The caller owns busy, err, needCode and waitingBrowser, and the screen
 * only reflects them, while the three text fields and the password-visibility flag live in local
 * remembered state. Whether info marks the server as a portal switches the field label, the
 * keyboard, the subtitle and the extra browser button, and the same flag is passed first to
 * onSubmit.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import net.evtenia.call.ServerInfo

/**
 * Step 2 of 3: username and password (or the portal's e-mail and password), a one-time code when
 * the server asks for one, and for portal servers the browser sign-in.
 */
@Composable
fun SignInScreen(info: ServerInfo?, server: String, busy: Boolean, err: String?, needCode: Boolean,
                 waitingBrowser: Boolean, onSubmit: (Boolean, String, String, String?) -> Unit,
                 onBack: () -> Unit, onBrowser: () -> Unit) {
    // Null info counts as a non-portal server, so the username form shows until server details
    // arrive.
    val portal = info?.signIn == "portal"
    // Remembered without keys, the typed text survives the recompositions caused by busy, err or
    // needCode changing, so a failed attempt keeps what the user entered.
    val id = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val show = remember { mutableStateOf(false) }
    // The keyboard inset is applied to the whole column, so the weighted middle part shrinks and
    // the bottom button row stays visible above the keyboard.
    Column(Modifier.fillMaxSize().background(Brand.bg).systemBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.back, "Back", tint = Brand.ink) }
            Spacer(Modifier.weight(1f))
            Text("Step 2 of 3", color = Brand.faint, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(end = 16.dp))
        }
        // Padding comes before height and clip, so the bar is inset 24 dp on each side and its 4
        // dp ends are rounded.
        LinearProgressIndicator(SignInFractionProvider, Modifier.fillMaxWidth().padding(horizontal = 24.dp)
            .height(4.dp).clip(CircleShape), Brand.indigo, Brand.line)
        // Weight 1 gives the scrollable form all the height left after the header row and the
        // button column, which keep their own size.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(26.dp))
            Text("Sign in", style = MaterialTheme.typography.headlineMedium, color = Brand.ink)
            Spacer(Modifier.height(8.dp))
            // The fallback to server applies only on the non-portal branch, because portal is true
            // only when info is non-null.
            Text(if (portal) "Use your account at ${info?.portalHost}." else "Use your account on ${info?.name ?: server}.",
                color = Brand.muted, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(id.value, { id.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(if (portal) "E-mail" else "Username") }, shape = RoundedCornerShape(14.dp),
                keyboardOptions = KeyboardOptions(keyboardType = if (portal) KeyboardType.Email else KeyboardType.Text))
            Spacer(Modifier.height(12.dp))
            // show switches between masked and plain text; the trailing button flips it and draws
            // the matching icon.
            OutlinedTextField(pw.value, { pw.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Password") }, shape = RoundedCornerShape(14.dp),
                visualTransformation = if (show.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { IconButton(TogglePasswordVisibility(show)) { PasswordVisibilityIcon(show)() } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            // Hiding the code field keeps its text in code, so that text is still sent if needCode
            // turns false later.
            if (needCode) {
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text("One-time code") }, shape = RoundedCornerShape(14.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
            if (err != null) {
                Spacer(Modifier.height(12.dp))
                // The error string is wrapped as Check.Bad so that ServerBadNotice can render it
                // inside a Card.
                Card(content = { ServerBadNotice(Check.Bad(err)) })
            }
            if (waitingBrowser) {
                Spacer(Modifier.height(12.dp))
                Text("Finish signing in in your browser…", color = Brand.indigo, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Column(Modifier.padding(horizontal = 24.dp, vertical = 16.dp)) {
            // While busy, the action is SignInEmptyAction, so further taps do nothing. Otherwise
            // the id and the code are trimmed, but the password is sent as typed. A blank code
            // becomes null, so "  " is sent as null and " 12 " as "12". The button is enabled by a
            // non-blank id and any non-empty password, so a password made only of spaces still
            // enables it.
            PrimaryButton(if (busy) "Signing in…" else "Sign in",
                if (busy) SignInEmptyAction else ({ onSubmit(portal, id.value.trim(), pw.value, code.value.trim().ifBlank { null }) }),
                enabled = id.value.isNotBlank() && pw.value.isNotEmpty(), icon = Icons.arrow)
            // Only portal servers offer the browser sign-in, and onBrowser receives no
            // credentials.
            if (portal) {
                Spacer(Modifier.height(12.dp))
                SecondaryButton("Sign in with the browser", onBrowser)
            }
        }
    }
}
