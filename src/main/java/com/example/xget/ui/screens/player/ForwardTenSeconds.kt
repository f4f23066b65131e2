/*
 * Skips playback ahead by ten seconds, clamped so it does not pass the known duration.
 */
package com.example.xget.ui.screens.player

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

class ForwardTenSeconds(
    private val exoPlayer: ExoPlayer): () -> Unit {
    override fun invoke() {
        // An unknown duration (C.TIME_UNSET) sets no upper bound.
        val duration = exoPlayer.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE
        // Example: at 95000 ms of a 100000 ms clip this seeks to 100000 rather than 105000.
        exoPlayer.seekTo((exoPlayer.currentPosition + 10000).coerceAtMost(duration))
    }
}
