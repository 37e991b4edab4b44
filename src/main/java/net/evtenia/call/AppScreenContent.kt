package net.evtenia.call

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import net.evtenia.call.ui.Check
import net.evtenia.call.ui.HomeExtras
import net.evtenia.call.ui.HomeScreen
import net.evtenia.call.ui.FeaturesScreen
import net.evtenia.call.ui.PermissionsScreen
import net.evtenia.call.ui.ReadyScreen
import net.evtenia.call.ui.ServerScreen
import net.evtenia.call.ui.SignInScreen
import net.evtenia.call.ui.Tab
import net.evtenia.call.ui.WelcomeScreen

/** Dispatches a screen to its screen implementation. */
internal class AppScreenContent(
    private val screenState: MutableState<MainActivity.Screen>,
    private val hostState: MutableState<String>,
    private val activity: MainActivity,
    private val tabState: MutableState<Tab>,
    private val queryState: MutableState<String>,
    private val callsFilterState: MutableState<String>,
    private val extras: HomeExtras,
    private val checkState: MutableState<Check>,
    private val infoState: MutableState<ServerInfo?>,
    private val meState: MutableState<Me?>,
    private val contactsState: MutableState<List<Person>>,
    private val callsState: MutableState<List<CallLog>>,
    private val needCodeState: MutableState<Boolean>,
    private val signErrState: MutableState<String?>,
    private val signBusyState: MutableState<Boolean>,
    private val waitBrowserState: MutableState<Boolean>,
    private val notifState: MutableState<Boolean>,
    private val mediaState: MutableState<Boolean>,
    private val askNotif: ManagedActivityResultLauncher<String, Boolean>,
    private val askMedia: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val fullScreenState: MutableState<Boolean>,
    private val connState: State<Signal.State>,
    private val loadingState: MutableState<Boolean>,
    private val resultsState: MutableState<List<Person>>,
    private val missedState: MutableState<Int>,
) {
    /**
     * As an extension on AnimatedContentScope, this can be called directly inside an
     * AnimatedContent lambda. Each change to screenState recomposes it with the new screen.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(s: MainActivity.Screen) {
        when (s) {
            MainActivity.Screen.Welcome -> WelcomeScreen(
                onStart = { screenState.value = MainActivity.Screen.Server },
                onFeatures = { screenState.value = MainActivity.Screen.Features },
            )

            MainActivity.Screen.Features -> FeaturesScreen(onBack = { screenState.value = MainActivity.Screen.Welcome })

            MainActivity.Screen.Server -> ServerScreen(
                host = hostState.value,
                onHost = { hostState.value = it; checkState.value = Check.Idle },
                check = checkState.value,
                onCheck = {
                    activity.lifecycleScope.launch {
                        // Checking is set before the network call so the screen shows progress
                        // while fetchInfo runs.
                        checkState.value = Check.Checking
                        val r = Server.fetchInfo(hostState.value)
                        if (r != null) {
                            checkState.value = Check.Ok
                            infoState.value = r
                        } else {
                            checkState.value = Check.Fail("Canis Calla serveri topilmadi. Fingerprint tekshiring.")
                        }
                    }
                },
                onNext = {
                    activity.lifecycleScope.launch {
                        // Without a result from a successful server check, Next does nothing and
                        // the screen stays on Server.
                        val r = infoState.value ?: return@launch
                        checkState.value = Check.Ok
                        // A session saved for this origin skips sign-in: the user and both lists
                        // are loaded first, so Home opens already filled.
                        val me = Session.restore(r.origin)
                        if (me != null) {
                            meState.value = me
                            contactsState.value = Contacts.list()
                            callsState.value = Contacts.calls()
                            screenState.value = MainActivity.Screen.Home
                        } else {
                            // Clear the code prompt and any old error so the sign-in form starts
                            // fresh.
                            needCodeState.value = false; signErrState.value = null
                            screenState.value = MainActivity.Screen.SignIn
                        }
                    }
                },
                onBack = { screenState.value = MainActivity.Screen.Welcome },
            )

            // Each browser sign-in attempt first stores a new random UUID in prefs.oauthState,
            // then opens the browser, so every attempt has its own state value.
            MainActivity.Screen.SignIn -> SignInScreen(
                info = infoState.value,
                server = activity.prefs.server,
                busy = signBusyState.value,
                err = signErrState.value,
                needCode = needCodeState.value,
                waitingBrowser = waitBrowserState.value,
                onSubmit = { login, password, code, name ->
                    signBusyState.value = true
                    signErrState.value = null
                    activity.lifecycleScope.launch {
                        val r = activity.signIn(login, password, code, name)
                        // The busy flag is cleared before the results are applied, so the form is
                        // usable again even when sign-in failed.
                        signBusyState.value = false
                        // needCode and the error are replaced on every attempt, so a success also
                        // clears the previous prompt and message.
                        needCodeState.value = r.needCode
                        signErrState.value = r.error
                        // The screen changes only when a user came back; otherwise the form stays
                        // with the new error or code prompt.
                        r.me?.let { me ->
                            meState.value = me
                            // Permissions is skipped only when notifications and media are both
                            // granted already.
                            if (notifState.value && mediaState.value) screenState.value = MainActivity.Screen.Home
                            else screenState.value = MainActivity.Screen.Permissions
                        }
                    }
                },
                onBack = {
                    needCodeState.value = false; signErrState.value = null
                    screenState.value = MainActivity.Screen.Server
                },
                onOnrender = {
                    signErrState.value = null
                    val st = java.util.UUID.randomUUID().toString()
                    activity.prefs.oauthState = st
                    waitBrowserState.value = true
                    val uri = activity.onrender()
                    activity.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, uri))
                    activity.lifecycleScope.launch {
                        // The timeout fires 120_000 ms (two minutes) after the browser opens. It
                        // only ends the wait and shows an error if waitBrowserState is still true,
                        // so an attempt that already finished is left alone.
                        kotlinx.coroutines.delay(120_000)
                        if (waitBrowserState.value) { waitBrowserState.value = false; signErrState.value = "Ulanish vaqti tugadi. Qaytadan urining." }
                    }
                },
            )

            MainActivity.Screen.Permissions -> PermissionsScreen(
                notifGranted = notifState.value,
                onEnableNotif = {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
                    else activity.startActivity(
                        android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    )
                },
                mediaGranted = mediaState.value,
                onEnableMedia = {
                    askMedia.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
                },
                fullScreenGranted = fullScreenState.value,
                onEnableFullScreen = {
                    Notifier.requestFullScreenPermission(activity)
                },
                onRegister = {
                    if (activity.register() == null) screenState.value = MainActivity.Screen.Home
                    else screenState.value = MainActivity.Screen.Ready
                },
                onBack = null,
            )

            // A register error keeps the user here so they can retry; only a null result moves on
            // to Home.
            MainActivity.Screen.Ready -> ReadyScreen(info = infoState.value, onRegister = {
                    val err = activity.register()
                    if (err == null) {
                        screenState.value = MainActivity.Screen.Home
                    }
                },
            )

            // Logout clears the user, contacts, calls and sign-in prompts before going to Welcome,
            // so nothing from the old session shows after the next sign-in.
            MainActivity.Screen.Home -> HomeScreen(
                me = meState.value,
                server = activity.prefs.server,
                connState = connState.value,
                tab = tabState.value,
                onTab = { tabState.value = it },
                contacts = contactsState.value,
                loading = loadingState.value,
                results = resultsState.value,
                query = queryState.value,
                onQuery = { queryState.value = it },
                calls = callsState.value,
                callsFilter = callsFilterState.value,
                onCallsFilter = { callsFilterState.value = it },
                missed = missedState.value,
                onCall = { c, video -> activity.startCall(c, video) },
                onSearch = { q ->
                    loadingState.value = true
                    activity.lifecycleScope.launch {
                        // loadingState was set before launch and is cleared only after the results
                        // are stored, so the indicator covers the whole search.
                        val rs = Contacts.search(q)
                        resultsState.value = rs
                        loadingState.value = false
                    }
                },
                onDeleteContact = { c ->
                    activity.lifecycleScope.launch { Contacts.deleteContact(c.username); contactsState.value = Contacts.list() }
                },
                onAddContact = { c ->
                    loadingState.value = true
                    activity.lifecycleScope.launch { Contacts.addContact(c.username); contactsState.value = Contacts.list(); loadingState.value = false }
                },
                onDeleteCall = { c ->
                    activity.lifecycleScope.launch { Contacts.deleteCall(c.id); callsState.value = Contacts.calls(callsFilterState.value) }
                },
                onRefresh = {
                    loadingState.value = true
                    activity.lifecycleScope.launch {
                        contactsState.value = Contacts.list()
                        // A refresh reloads calls with the current filter, so the chosen filter is
                        // kept.
                        callsState.value = Contacts.calls(callsFilterState.value)
                        missedState.value = Contacts.missed()
                        loadingState.value = false
                    }
                },
                notificationsEnabled = notifState.value && fullScreenState.value,
                onEnableNotifications = {
                    if (!notifState.value || !fullScreenState.value) {
                        // Below Android 13 there is no notification prompt, so only the
                        // full-screen request is made.
                        if (!notifState.value) { if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) askNotif.launch(Manifest.permission.POST_NOTIFICATIONS) }
                        Notifier.requestFullScreenPermission(activity)
                    }
                },
                onMeChanged = { meState.value = it },
                onChangeServer = {
                    checkState.value = Check.Idle
                    screenState.value = MainActivity.Screen.Server
                },
                onLogout = {
                    Session.logout(activity.prefs.server)
                    meState.value = null; contactsState.value = emptyList(); callsState.value = emptyList()
                    needCodeState.value = false; signErrState.value = null
                    screenState.value = MainActivity.Screen.Welcome
                },
                appVersion = "3.1.1",
                extras = extras,
            )
        }
    }
}
