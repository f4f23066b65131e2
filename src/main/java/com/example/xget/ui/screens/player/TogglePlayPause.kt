/*
 * Pauses the player while it reports playing and otherwise starts it, reading the player's own
 * state on each call.
 */
package com.example.xget.ui.screens.player

import androidx.media3.exoplayer.ExoPlayer

class TogglePlayPause(
    private val exoPlayer: ExoPlayer): () -> Unit {
    override fun invoke() {
        if (exoPlayer.isPlaying) {
            exoPlayer.pause()
        } else {
            exoPlayer.play()
        }
    }
}
