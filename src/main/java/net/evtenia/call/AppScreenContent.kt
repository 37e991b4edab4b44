/*
 * Renders the onboarding or home screen for whichever Screen value it is handed, using state
 * holders and launchers that the caller creates and owns. Each branch reads the current values out
 * of those MutableStates and passes them down as plain parameters. Callbacks are action objects
 * built from the same holders, so a screen changes app state only by writing back into them.
 * Reading .value inside this composable subscribes it to those states, so any write to one of them
 * recomposes the branch that read it.
 */
package net.evtenia.call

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
     * As an operator extension on AnimatedContentScope, this can be called like a function, as
     * content(s), but only inside an AnimatedContent content lambda. The s it receives is that
     * lambda's target value, not screenState.value, so the outgoing and incoming screens of a
     * transition each render their own branch.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(s: MainActivity.Screen) {
        // Each branch calls exactly one screen composable and builds fresh action objects every
        // time it recomposes.
        when (s) {
            // Both callbacks receive only screenState, so they have no other state to act on.
            MainActivity.Screen.Welcome -> WelcomeScreen(
                onStart = OpenFeaturesAction(screenState),
                onHaveAccount = OpenServerAction(screenState),
            )

            // The single onDone callback also receives only screenState.
            MainActivity.Screen.Features -> FeaturesScreen(onDone = ServerScreenAction(screenState))

            // HostChangedAction gets checkState as well as hostState, so editing the host can also
            // replace the shown check result. The continue action gets the user, contact, call,
            // sign-in and screen holders, so it can fill them all before moving on.
            MainActivity.Screen.Server -> ServerScreen(
                host = hostState.value,
                onHost = HostChangedAction(hostState, checkState),
                check = checkState.value,
                onCheck = RunCheckAction(activity, hostState, checkState, infoState),
                onContinue = ConfirmCheckAction(activity, checkState, meState, contactsState, callsState,
                    needCodeState, signErrState, screenState, infoState),
                onBack = ScreenBackLambda(screenState),
            )

            // The server comes from activity.prefs rather than from hostState. Back receives
            // needCodeState, so its result can depend on whether the code step is showing.
            MainActivity.Screen.SignIn -> SignInScreen(
                info = infoState.value,
                server = activity.prefs.server,
                busy = signBusyState.value,
                err = signErrState.value,
                needCode = needCodeState.value,
                waitingBrowser = waitBrowserState.value,
                onSubmit = SignInAction(activity, signBusyState, signErrState, needCodeState, meState,
                    notifState, mediaState, screenState),
                onBack = NeedCodeOrServerAction(needCodeState, signErrState, screenState),
                onBrowser = BrowserSignInAction(activity, signErrState, waitBrowserState),
            )

            // onBack is passed as null, so this step supplies no back callback.
            MainActivity.Screen.Permissions -> PermissionsScreen(
                notifications = notifState.value,
                onAllowNotifications = AllowNotificationsAction(activity, askNotif),
                media = mediaState.value,
                onAllowMedia = AllowMediaAction(askMedia),
                fullScreen = fullScreenState.value,
                onAllowFullScreen = AllowFullScreenAction(activity),
                onContinue = HomeOrReadyAction(activity, screenState),
                onBack = null,
            )

            // Only activity and screenState reach the open action.
            MainActivity.Screen.Ready -> ReadyScreen(info = infoState.value, onOpen = FinishOnboardingAction(activity, screenState))

            // notificationsEnabled is true only when both flags are set. For example, notifState
            // true with fullScreenState false gives false. onSearch launches searchPeople in
            // activity.lifecycleScope, so the search is tied to the activity's lifecycle rather
            // than to this composition, and each tap starts a new coroutine. info is passed as the
            // State object itself, not its value, so HomeScreen reads it on its own. onMeChanged
            // writes the new user straight into meState.
            MainActivity.Screen.Home -> HomeScreen(
                me = meState.value,
                server = activity.prefs.server,
                connState = connState.value,
                tab = tabState.value,
                onTab = TabPick(tabState),
                contacts = contactsState.value,
                loading = loadingState.value,
                results = resultsState.value,
                query = queryState.value,
                onQuery = QueryChange(queryState),
                calls = callsState.value,
                callsFilter = callsFilterState.value,
                onCallsFilter = CallsFilterChange(callsFilterState),
                missed = missedState.value,
                onCall = StartCallAction(activity),
                onSearch = { activity.lifecycleScope.launch { searchPeople(queryState, resultsState) } },
                onDeleteContact = DeleteContact(activity, contactsState, loadingState),
                onAddContact = AddContactAction(activity, contactsState, loadingState, resultsState),
                onDeleteCall = DeleteCall(activity, callsFilterState, callsState),
                onRefresh = RefreshAll(activity, meState, missedState, contactsState, loadingState, callsFilterState, callsState),
                notificationsEnabled = notifState.value && fullScreenState.value,
                onEnableNotifications = NotificationClick(activity, askNotif, notifState, fullScreenState),
                onMeChanged = { meState.value = it },
                onChangeServer = ResetCheck(checkState, screenState),
                onLogout = SignOutAction(activity, meState, contactsState, callsState, needCodeState, signErrState, screenState),
                appVersion = BuildConfig.VERSION_NAME,
                onFavorite = FavoriteToggle(activity, contactsState, loadingState),
                info = infoState,
                extras = extras,
            )
        }
    }
}
