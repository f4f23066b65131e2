/*
 * Moves the swipe offset instantly by one drag delta, without animating.
 */
package com.example.xget.ui.screens.download

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class SwipeSnapOffsetAction(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val delta: Float,
    private val actionWidthPx: Float
) {
    suspend operator fun invoke() {
        // Keeps the offset within [-actionWidthPx, 0]: for example, -30 plus -50 with width 60
        // clamps to -60.
        offsetX.snapTo((offsetX.value + delta).coerceIn(-actionWidthPx, 0f))
    }
}
