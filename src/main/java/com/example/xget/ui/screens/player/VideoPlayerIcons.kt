/*
 * Defines white icon composables for the video player's controls, held as composable lambda values
 * so they can be passed straight into slot parameters.
 */
package com.example.xget.ui.screens.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * This matches the image viewer's back icon but is declared separately.
 */
internal val videoPlayerBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

/**
 * At 32dp, the rewind icon is larger than Icon's default 24dp size, the same as the forward icon.
 */
internal val videoPlayerRewindIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Replay10,
        "Rewind 10s",
        modifier = Modifier.size(32.dp),
        tint = Color.White
    )
}

internal val videoPlayerForwardIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Forward10,
        "Forward 10s",
        modifier = Modifier.size(32.dp),
        tint = Color.White
    )
}

/**
 * With no size modifier, the rotate icon uses Icon's default 24dp size.
 */
internal val videoPlayerRotateIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ScreenRotation,
        "Rotate",
        tint = Color.White
    )
}

/**
 * Screen readers announce this icon by its content description, Playlist.
 */
internal val videoPlayerPlaylistIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.List,
        contentDescription = "Playlist",
        tint = Color.White
    )
}
