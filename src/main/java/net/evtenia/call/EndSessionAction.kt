/*
 * Callable that ends one session through the API, then reloads the session list into the given
 * states.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EndSessionAction(
    private val scope: CoroutineScope,
    private val s: Api.Session,
    private val list: MutableState<List<Api.Session>>,
    private val err: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Any failure is swallowed, so the list reload still runs.
        scope.launch { runCatching { Api.endSession(s.id) }; loadSessions(scope, list, err) }
    }
}
