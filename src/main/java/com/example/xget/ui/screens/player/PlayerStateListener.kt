/*
 * Mirrors player events into Compose state so the UI can react to them. It tracks the playing
 * flag, the duration once playback is ready, both positions after each batch of events, and
 * whether the first frame has rendered.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerStateListener(
    private val isPlaying: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val duration: MutableState<Long>,
    private val isControlsVisible: MutableState<Boolean>,
    private val currentPosition: MutableState<Long>,
    private val bufferedPosition: MutableState<Long>,
    private val isVideoReady: MutableState<Boolean>
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            // The duration can be a negative "unset" value, so it is clamped to zero.
            duration.value = exoPlayer.duration.coerceAtLeast(0L)
        }
        if (state == Player.STATE_ENDED) {
            // Shows the controls when playback finishes.
            isControlsVisible.value = true
        }
    }

    override fun onEvents(player: Player, events: Player.Events) {
        // Positions update only when events arrive, not on a timer.
        currentPosition.value = player.currentPosition
        bufferedPosition.value = player.bufferedPosition
    }

    override fun onRenderedFirstFrame() {
        isVideoReady.value = true
    }
}
