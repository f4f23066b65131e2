/*
 * Handles a playlist choice by making the chosen item's saved file the active video and closing
 * the playlist.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState
import com.example.xget.data.local.DownloadTaskEntity

internal class SelectPlaylistItem(
    private val activeVideoPath: MutableState<String?>,
    private val showPlaylist: MutableState<Boolean>
) : (DownloadTaskEntity) -> Unit {
    override fun invoke(item: DownloadTaskEntity) {
        activeVideoPath.value = item.savePath
        showPlaylist.value = false
    }
}
