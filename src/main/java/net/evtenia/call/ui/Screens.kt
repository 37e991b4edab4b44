/*
 * Composable screens for the onboarding flow: a welcome page, a swipeable feature tour, a
 * server-connection step, a permissions step and a final ready page. The screens keep only pager
 * and animation state of their own. The host text, the check result and the permission flags all
 * arrive as parameters, and every user action leaves through a callback, so the caller decides the
 * order of the flow. ServerScreen and PermissionsScreen share the private Step layout: a header
 * with an optional back button and step counter, a progress bar, a scrolling body and a pinned
 * bottom area. The slides list drives FeaturesScreen's pager, its dot row and its last-page check
 * together.
 */
package net.evtenia.call.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.evtenia.call.ServerInfo

/* ═══════════════════════════════════════════════════════════════════════════════
 * Onboarding shell: welcome carousel → connect to your server → allow ringing.
 * ═══════════════════════════════════════════════════════════════════════════════ */

private val slides = listOf(
    Slide(Icons.video, Brand.indigoLight, Brand.indigo, "VIDEO & VOICE",
        "Crystal-clear calls,\nprivate by design",
        "Calls go straight from your phone to theirs, encrypted end to end. Compare a safety code to know nobody is listening.",
        listOf(Triple(Icons.lock, "End-to-end", Brand.ok),
            Triple(Icons.wifi, "Adapts to your network", Brand.sky),
            Triple(Icons.screen, "Screen sharing", Brand.indigo))),
    Slide(Icons.groups, Brand.orange, Color(0xFFEA580C), "MEETINGS",
        "Meetings by link,\nencrypted end to end",
        "Share one link. Waiting room, passwords, hands and reactions, and end-to-end encryption that keeps the server blind.",
        listOf(Triple(Icons.shield, "Waiting room", Brand.orange),
            Triple(Icons.lock, "Encrypted meeting", Brand.ok),
            Triple(Icons.chat, "Chat & captions", Brand.indigo)),
        true),
    Slide(Icons.dialpad, Brand.teal, Color(0xFF059669), "PHONE LINE",
        "Your own number\nthat rings everywhere",
        "An extension that rings here and on any SIP phone, with voicemail, forwarding and calls to any SIP address.",
        listOf(Triple(Icons.voicemail, "Voicemail", Brand.teal),
            Triple(Icons.phone, "Ext 1001", Brand.indigo),
            Triple(Icons.globe, "Dial by IP", Brand.sky))))

/** Welcome screen drawn over the branded backdrop. */
@Composable
fun WelcomeScreen(onStart: () -> Unit, onHaveAccount: () -> Unit) {
    // The Box stacks its children, so BrandBackdrop is drawn first and sits underneath the content
    // column.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        BrandBackdrop()
        Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top
        ) {
            // This weight and the later weight of 1.2 share the leftover height. With 220dp free,
            // 100dp goes above the logo and 120dp below the pills, which puts the text block a
            // little above center and the buttons low on the screen.
            Spacer(Modifier.weight(1f))
            RingingLogo(92.dp)
            Spacer(Modifier.height(4.dp))
            Text("AlphaCall", color = Color.White, style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.height(12.dp))
            Text(
                "Calls, meetings and a phone line —\non your own server.",
                color = Color.White.copy(0.78f), textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(26.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Pill("End-to-end", Color.White, Color.White.copy(0.12f), Icons.lock)
                Pill("HD video", Color.White, Color.White.copy(0.12f), Icons.video)
                Pill("SIP line", Color.White, Color.White.copy(0.12f), Icons.dialpad)
            }
            Spacer(Modifier.weight(1.2f))
            // Here the primary button uses a white container with indigo text, unlike its other
            // uses in this file, while the secondary button below is told dark = true.
            PrimaryButton("Get started", onStart, fg = Brand.indigo, icon = Icons.arrow,
                container = Color.White)
            Spacer(Modifier.height(12.dp))
            SecondaryButton("I already have an account", onHaveAccount, dark = true)
            Spacer(Modifier.height(18.dp))
            Text("No ads · no tracking · your data stays on your server",
                color = Color.White.copy(0.5f), style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(18.dp))
        }
    }
}

/** Swipeable feature tour (3 pages: call · meet · phone line). The button moves to the next page;
 *  on the last page it calls [onDone]. Always page-able via the dots. */
@Composable
fun FeaturesScreen(onDone: () -> Unit, startPage: Int = 0) {
    // initialPage comes from startPage, so the caller can open the tour on a given slide.
    // pageCount reads slides.size, so adding a slide extends the pager, the dots and the lastIndex
    // checks at once.
    val pager = rememberPagerState(initialPage = startPage, pageCount = { slides.size })
    // A coroutine scope is needed because animateScrollToPage is a suspend function and the
    // button's onClick is not.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(Color.White).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                LogoTile(28.dp, 8.dp); Spacer(Modifier.width(8.dp))
                Text("AlphaCall", style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.weight(1f))
            // Skip calls onDone directly, the same callback as Continue on the last page, so both
            // ways out of the tour end the same way.
            TextButton(onClick = onDone) { Text("Skip") }
        }
        // weight(1f) gives the pager all the height left after the header, the dot row, the button
        // and the bottom spacer.
        HorizontalPager(pager, Modifier.weight(1f)) { i -> FeatureSlide(slides[i]) }
        Row(Modifier.fillMaxWidth().padding(vertical = 18.dp), horizontalArrangement = Arrangement.Center) {
            // One dot is drawn per slide, and its index is compared with currentPage to find the
            // selected one.
            slides.forEachIndexed { i, _ ->
                val sel = pager.currentPage == i
                // The selected dot springs from 8dp wide to 26dp, and the clip turns it into a
                // pill; a dot that loses selection animates back to 8dp. Its color fades between
                // indigo and the line color in step.
                val w by animateDpAsState(if (sel) 26.dp else 8.dp, spring(), label = "dot")
                val c by animateColorAsState(if (sel) Brand.indigo else Brand.line, label = "dotc")
                Box(Modifier.padding(horizontal = 4.dp).height(8.dp).width(w).clip(CircleShape).background(c))
            }
        }
        // The label and the click action both test currentPage against lastIndex. With three
        // slides, pages 0 and 1 show Next and page 2 shows Continue.
        PrimaryButton(
            if (pager.currentPage == slides.lastIndex) "Continue" else "Next",
            {
                // currentPage + 1 is read when the button is clicked. Because the last page takes
                // the onDone branch, the scroll never targets a page past lastIndex.
                if (pager.currentPage == slides.lastIndex) onDone()
                else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
            },
            Modifier.padding(horizontal = 24.dp), icon = Icons.arrow)
        Spacer(Modifier.height(20.dp))
    }
}

/* ── Step chrome shared by connect / permissions ───────────────────────────── */

@Composable
private fun Step(step: Int, of: Int, title: String, body: String, onBack: (() -> Unit)?,
                 bottom: @Composable ColumnScope.() -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // imePadding lifts the whole step, including the bottom button, above the on-screen keyboard
    // when the server field has focus.
    Column(Modifier.fillMaxSize().background(Brand.bg).systemBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // When onBack is null, no back button is drawn, and a 48dp spacer holds the width the
            // IconButton would have taken.
            if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.back, null, tint = Brand.ink) }
            else Spacer(Modifier.width(48.dp))
            Spacer(Modifier.weight(1f))
            Text(
                "Step $step of $of", color = Brand.faint, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(end = 16.dp))
        }
        // Progress is step / of, read lazily through the lambda. Step 1 of 3 fills 0.33 of the bar
        // and step 3 of 3 fills it completely, so of must be positive.
        LinearProgressIndicator(
            { step.toFloat() / of }, Modifier.fillMaxWidth().padding(horizontal = 24.dp).height(4.dp)
                .clip(CircleShape), Brand.indigo, Brand.line)
        // Only this middle column scrolls, and its weight makes it fill the space, so the bottom
        // slot stays pinned below it.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(26.dp))
            Text(title, style = MaterialTheme.typography.headlineMedium, color = Brand.ink)
            Spacer(Modifier.height(8.dp))
            Text(body, color = Brand.muted, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(24.dp))
            content()
            Spacer(Modifier.height(16.dp))
        }
        // The bottom slot is passed in as the Column's content, so callers place their buttons
        // with ColumnScope.
        Column(Modifier.padding(horizontal = 24.dp, vertical = 16.dp), content = bottom)
    }
}

/* ── Step 1: connect to your server ────────────────────────────────────────── */
@Composable
fun ServerScreen(host: String, onHost: (String) -> Unit, check: Check, onCheck: () -> Unit,
                 onContinue: () -> Unit, onBack: (() -> Unit)?) {
    // The bottom button has two modes. After a successful check it becomes Continue; until then it
    // runs the server check, as Go on the keyboard does when the button could.
    val canCheck = check !is Check.Busy && host.isNotBlank()
    Step(1, 3, "Connect to your server",
        "AlphaCall runs on your own server. Enter its address — the one you open in a browser.",
        onBack,
        bottom = {
            if (check is Check.Ok) {
                PrimaryButton("Continue", onContinue, icon = Icons.arrow)
            } else {
                // The button is disabled while a check is Busy, so a second check cannot start
                // from it, and while the host is blank; its label switches to "Checking…" during
                // the check.
                PrimaryButton(if (check is Check.Busy) "Checking…" else "Check server",
                    onCheck, enabled = canCheck, icon = Icons.globe)
            }
        }) {
        OutlinedTextField(
            value = host, onValueChange = onHost, modifier = Modifier.fillMaxWidth(),
            label = { Text("Server address") },
            leadingIcon = { Icon(Icons.globe, null, tint = Brand.muted) },
            prefix = { Text("https://", color = Brand.faint) },
            singleLine = true, shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { if (canCheck) onCheck() }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                unfocusedBorderColor = Brand.line))
        Spacer(Modifier.height(16.dp))
        // Ok shows the success notice, and Bad shows the error inside a card. Every other state,
        // including Busy, shows the hint row. AnimatedVisibility starts hidden and turns visible, so
        // its fade-and-scale entry plays once, when the Ok branch first enters composition.
        when (check) {
            is Check.Ok -> AnimatedVisibility(remember { MutableTransitionState(false) }.apply { targetState = true }, enter = fadeIn() + scaleIn(initialScale = 0.96f)) { ServerOkNotice(check) }
            is Check.Bad -> Card(content = { ServerBadNotice(check) })
            else -> Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brand.soft)
                .padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.info, null, tint = Brand.indigo, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(10.dp))
                Text("Your administrator can tell you the address. You can change it later.",
                    color = Brand.indigo, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Confirmed-server card with capability rows and how you sign in. */
@Composable
fun ServerCard(i: ServerInfo) = Card(content = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The header row shows the server name and "host · v" plus the version, and always carries
        // an Online pill. Below it, video calls are always marked available, while the other
        // capability rows take their flags from ServerInfo.
        LogoTile(46.dp, 13.dp); Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(i.name, style = MaterialTheme.typography.titleMedium)
            Text("${i.host} · v${i.version}", color = Brand.muted, style = MaterialTheme.typography.bodySmall)
        }
        Pill("Online", Brand.ok, Brand.okSoft, Icons.check)
    }
    Spacer(Modifier.height(14.dp)); HorizontalDivider(color = Brand.line); Spacer(Modifier.height(12.dp))
    Feature(Icons.video, "Video & voice calls", true)
    Feature(Icons.groups, "Meetings (end-to-end encrypted)", i.meetings)
    Feature(Icons.dialpad, "Phone line & voicemail", i.phone)
    Feature(Icons.wifi, "Works behind strict firewalls (TURN)", i.relay)
    Spacer(Modifier.height(10.dp))
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.bg).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.lock, null, tint = Brand.muted, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        // Only a signIn value of exactly "portal" gives the portal-host message. Any other value,
        // including an unexpected one, falls back to the username text.
        Text(if (i.signIn == "portal") "You'll sign in with your account at ${i.portalHost}"
             else "You'll sign in with your AlphaCall username",
            color = Brand.muted, style = MaterialTheme.typography.bodySmall)
    }
})

/**
 * One flag switches the leading icon tint, the text color and the trailing check or close icon
 * together, so a capability the server lacks stays listed but greyed out.
 */
@Composable
private fun Feature(icon: ImageVector, text: String, on: Boolean) = Row(
    Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(icon, null, tint = if (on) Brand.indigo else Brand.faint, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(12.dp))
    Text(text, modifier = Modifier.weight(1f),
        color = if (on) Brand.ink else Brand.faint, style = MaterialTheme.typography.bodyMedium)
    Icon(if (on) Icons.check else Icons.close, null,
        tint = if (on) Brand.ok else Brand.faint, modifier = Modifier.size(18.dp))
}

/* ── Step 3: stay reachable ────────────────────────────────────────────────── */
@Composable
fun PermissionsScreen(
    notifications: Boolean, onAllowNotifications: () -> Unit,
    media: Boolean, onAllowMedia: () -> Unit,
    fullScreen: Boolean, onAllowFullScreen: () -> Unit,
    onContinue: () -> Unit, onBack: (() -> Unit)?
) {
    // Progress shows 3 of 3, so the bar is full. The bottom button reads "Start calling" only when
    // both notifications and media are granted; otherwise it reads Continue, but onContinue fires
    // in both cases, so the user can move on without granting anything.
    Step(3, 3, "Stay reachable",
        "Let AlphaCall ring this phone for calls — even when the app is closed or the screen is locked.",
        onBack,
        bottom = {
            PrimaryButton(if (notifications && media) "Start calling" else "Continue",
                onContinue, icon = Icons.arrow)
        }) {
        // Once notifications are granted the action is null, which removes the Allow button, and
        // granted = true shows the Allowed pill.
        PermCard(Icons.bell, grad(Brand.indigoLight, Brand.indigo),
            "Ring for calls",
            "Incoming calls ring full-screen with Answer and Decline. Missed calls and messages arrive too.",
            if (notifications) null else ("Allow" to onAllowNotifications),
            granted = notifications)
        // Full-screen calls need their own grant, asked only once notifications are allowed.
        if (notifications && !fullScreen) {
            Spacer(Modifier.height(12.dp))
            // granted is fixed at false because this card only appears while fullScreen is false.
            // Once that grant is given, the card disappears instead of showing Allowed.
            PermCard(Icons.phone, grad(Brand.orange, Color(0xFFEA580C)),
                "Ring over the lock screen",
                "Android asks you to allow full-screen calls once, so a call can wake the screen.",
                "Allow" to onAllowFullScreen, granted = false)
        }
        Spacer(Modifier.height(12.dp))
        // Same pattern as the notification card: the Allow button is shown only while media is
        // false.
        PermCard(Icons.mic, grad(Brand.sky, Color(0xFF0284C7)),
            "Camera & microphone",
            "Only used while you are in a call. Allow now so answering is one tap.",
            if (media) null else ("Allow" to onAllowMedia),
            granted = media)
        Spacer(Modifier.height(12.dp))
        // With action and granted both null, this card is informational: it has no button and no
        // pill.
        PermCard(Icons.shield, grad(Brand.teal, Color(0xFF059669)),
            "Private by default",
            "Calls are peer-to-peer and encrypted; meetings are end-to-end encrypted. Nothing is " +
                "tracked or sold.", null, null)
    }
}

/**
 * granted is nullable, and only true shows the pill, so null and false look the same. The action
 * pair holds the button label first and its click callback second.
 */
@Composable
private fun PermCard(icon: ImageVector, brush: Brush, title: String, body: String,
                     action: Pair<String, () -> Unit>?, granted: Boolean?) = Card(content = {
    Row(verticalAlignment = Alignment.Top) {
        IconTile(icon, brush, 44.dp); Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                if (granted == true) Pill("Allowed", Brand.ok, Brand.okSoft, Icons.check)
            }
            Spacer(Modifier.height(4.dp))
            Text(body, color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
            if (action != null) {
                Spacer(Modifier.height(12.dp))
                // The button runs action.second and shows action.first as its text.
                Button(action.second, shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand.indigo),
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
                    content = { Text(action.first) })
            }
        }
    }
})

/* ── Final: all set ────────────────────────────────────────────────────────── */
@Composable
fun ReadyScreen(info: ServerInfo?, onOpen: () -> Unit) {
    // Weights 1 above and 1.3 below place the badge and text a little above the vertical center.
    Column(
        Modifier.fillMaxSize().background(Color.White).systemBarsPadding()
            .padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.weight(1f))
        // shown starts false, and the LaunchedEffect keyed on Unit sets it to true once after the
        // first composition. The size target therefore changes from 40dp to 120dp, and the low
        // damping ratio of 0.5 makes the badge overshoot and bounce as it settles.
        var shown by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { shown = true }
        val size by animateDpAsState(if (shown) 120.dp else 40.dp, spring(dampingRatio = 0.5f, stiffness = 260f), label = "ok")
        Box(Modifier.size(160.dp), contentAlignment = Alignment.Center) {
            // A fixed 160dp soft circle stays behind the growing badge, so the outer Box keeps its
            // size while the badge animates.
            Box(Modifier.size(160.dp).clip(CircleShape).background(Brand.okSoft))
            Box(Modifier.size(size).shadow(18.dp, CircleShape, spotColor = Brand.ok)
                .clip(CircleShape).background(grad(Color(0xFF22C55E), Brand.ok)),
                contentAlignment = Alignment.Center) {
                // The check icon tracks the animated size at half its value, growing from 20dp to
                // 60dp with the circle.
                Icon(Icons.check, null, tint = Color.White, modifier = Modifier.size(size * 0.5f))
            }
        }
        Spacer(Modifier.height(28.dp))
        Text("You're all set", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(10.dp))
        Text(
            "Your calls ring here — answer straight from the lock screen. Calls are encrypted and go directly between phones.",
            color = Brand.muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(20.dp))
        // The host pill appears only when server info is present; with null info the spacing below
        // still applies.
        if (info != null) Pill(info.host, Brand.indigo, Brand.soft, Icons.globe)
        Spacer(Modifier.weight(1.3f))
        PrimaryButton("Start calling", onOpen, icon = Icons.arrow)
        Spacer(Modifier.height(24.dp))
    }
}
