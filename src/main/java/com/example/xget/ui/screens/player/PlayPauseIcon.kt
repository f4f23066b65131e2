/*
 * Composable 48 dp white icon that shows Pause while the shared playing flag is true and PlayArrow
 * while it is false.
 */
package com.example.xget.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class PlayPauseIcon(
    private val isPlayingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Icon(
            if (isPlaying(isPlayingState)) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = "Play/Pause",
            modifier = Modifier.size(48.dp),
            tint = Color.White
        )
    }
}
