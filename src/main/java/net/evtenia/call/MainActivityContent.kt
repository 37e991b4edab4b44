/*
 * Composable entry point that only renders the activity's App content.
 */
package net.evtenia.call

import androidx.compose.runtime.Composable

@Composable
fun MainActivityContent(activity: MainActivity) {
    activity.App()
}
