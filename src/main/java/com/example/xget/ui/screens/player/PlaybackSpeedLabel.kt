/*
 * Renders the current playback speed as bold white text with an "x" suffix, such as "1.25x".
 */
package com.example.xget.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class PlaybackSpeedLabel(private val playbackSpeed: MutableState<Float>) {
    @Composable
    fun RowScope.Content() {
        Text(
            "${playbackSpeed.value}x",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }
}
