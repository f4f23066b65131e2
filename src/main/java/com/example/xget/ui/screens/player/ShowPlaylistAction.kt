/*
 * Opens the playlist by setting its shared visibility flag to true.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState

internal class ShowPlaylistAction(private val showPlaylist: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPlaylist.value = true
    }
}
