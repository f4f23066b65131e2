/*
 * Releases the player when the owning effect leaves composition; the player cannot be used after
 * that.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ReleasePlayerOnDispose(private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() = exoPlayer.release()
}
