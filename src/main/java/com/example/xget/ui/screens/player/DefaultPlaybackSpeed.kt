/*
 * Creates a fresh playback-speed state starting at 1.0x on each call.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DefaultPlaybackSpeed : () -> MutableState<Float> {
    override fun invoke(): MutableState<Float> = mutableStateOf(1.0f)
}
