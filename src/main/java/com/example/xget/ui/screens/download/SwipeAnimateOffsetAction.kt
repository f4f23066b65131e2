/*
 * Animates the swipe offset to a fixed target with an underdamped spring, so it overshoots and
 * bounces before settling; invoking suspends until the animation ends.
 */
package com.example.xget.ui.screens.download

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal class SwipeAnimateOffsetAction(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val target: Float
) {
    suspend operator fun invoke() {
        offsetX.animateTo(target, spring(dampingRatio = 0.5f))
    }
}
