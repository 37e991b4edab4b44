/*
 * Transition for every screen change, whatever the source and target: the old screen fades out
 * while the new one fades and slides in.
 */
package net.evtenia.call

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith

internal object ScreenTransition : (AnimatedContentTransitionScope<MainActivity.Screen>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<MainActivity.Screen>): ContentTransform {
        // Width 1080 starts the entry 180 px right.
        return (slideInHorizontally(initialOffsetX = ScreenEnterOffset) + fadeIn(initialAlpha = 0.0f)) togetherWith fadeOut(targetAlpha = 0.0f)
    }
}
