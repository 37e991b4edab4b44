package net.evtenia.call

import androidx.compose.runtime.MutableState
import net.evtenia.call.MainActivity.Screen

/** While the code prompt is shown, dismiss it and clear the sign-in error;
 *  otherwise go back to the Server screen. */
internal class NeedCodeOrServerAction(
    private val needCode: MutableState<Boolean>,
    private val signErr: MutableState<String?>,
    private val screen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        // Both are reset together so the form comes back without the previous sign-in error still
        // showing.
        if (needCode.value) { needCode.value = false; signErr.value = null }
        else screen.value = Screen.Server
    }
}
