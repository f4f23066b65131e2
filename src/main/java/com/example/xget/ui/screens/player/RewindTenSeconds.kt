/*
 * Jumps playback back ten seconds and never before zero; at 4000 ms it seeks to 0.
 */
package com.example.xget.ui.screens.player

import androidx.media3.exoplayer.ExoPlayer

class RewindTenSeconds(
    private val exoPlayer: ExoPlayer): () -> Unit {
    override fun invoke() {
        exoPlayer.seekTo((exoPlayer.currentPosition -10000).coerceAtLeast(0L))
    }
}
