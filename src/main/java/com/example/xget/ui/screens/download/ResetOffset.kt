/*
 * Suspends while animating the given offset back to 0 with the default animation spec.
 */
package com.example.xget.ui.screens.download

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetOffset(
    offsetX: Animatable<Float, AnimationVector1D>
) {
    offsetX.animateTo(0f)
}
