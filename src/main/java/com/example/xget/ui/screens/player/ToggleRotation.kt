/*
 * Flips the requested orientation between sensor landscape and portrait; any other value, such as
 * unspecified, switches to sensor landscape.
 */
package com.example.xget.ui.screens.player

import android.content.pm.ActivityInfo
import androidx.compose.runtime.MutableState

internal class ToggleRotation(private val rotationState: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        rotationState.value = if (rotationState.value == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
}
