package com.example.xget.ui.screens.player

import androidx.media3.exoplayer.ExoPlayer

class ForwardTenSeconds(
    private val exoPlayer: ExoPlayer): () -> Unit {
    override fun invoke() {
        exoPlayer.seekTo((exoPlayer.currentPosition + 10000).coerceAtMost(exoPlayer.duration))
    }
}
