/*
 * Steps the player through a fixed list of playback speeds, writing each chosen speed to both the
 * shared Compose state and the player.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

internal class CyclePlaybackSpeed(
    private val exoPlayer: ExoPlayer,
    private val playbackSpeed: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        val speeds = listOf(0.5f, 1.0f, 1.25f, 1.5f, 2.0f)
        // A speed not in the list gives index -1 and wraps to 0.5x, as does 2.0x, since (4 + 1) %
        // 5 is 0.
        val nextIndex = (speeds.indexOf(playbackSpeed.value) + 1) % speeds.size
        val nextSpeed = speeds[nextIndex]
        playbackSpeed.value = nextSpeed
        exoPlayer.playbackParameters = PlaybackParameters(nextSpeed)
    }
}
