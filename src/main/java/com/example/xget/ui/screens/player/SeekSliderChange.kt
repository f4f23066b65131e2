/*
 * Slider callback that shows the controls and seeks the player straight to the slider value, read
 * as milliseconds and truncated to a Long.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class SeekSliderChange(
    private val exoPlayer: ExoPlayer,
    private val controlsVisibleState: MutableState<Boolean>): (Float) -> Unit {
    override fun invoke(position: Float) {
        setControlsVisible(controlsVisibleState, true)
        exoPlayer.seekTo(position.toLong())
    }
}
