/*
 * Builds the playlist for a video: it looks up the download record by file path, then lists the
 * downloads with status 3 from the same folder, or the uncategorized ones when the record has no
 * folder. Results are exposed as read-only state flows.
 */
package com.example.xget.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.xget.data.local.DownloadTaskEntity
import com.example.xget.data.repository.VideoRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class VideoPlayerViewModel @Inject constructor(
    private val repository: VideoRepository
) : ViewModel() {

    private val _playlist = MutableStateFlow<List<DownloadTaskEntity>>(emptyList())
    val playlist: StateFlow<List<DownloadTaskEntity>> = _playlist.asStateFlow()

    private val _currentVideo = MutableStateFlow<DownloadTaskEntity?>(null)
    val currentVideo: StateFlow<DownloadTaskEntity?> = _currentVideo.asStateFlow()

    fun loadPlaylist(videoPath: String) {
        // Each call starts a new coroutine and earlier ones are not cancelled, so with overlapping
        // calls the last to finish wins.
        viewModelScope.launch {
            val current = repository.findBySavePath(videoPath)
            _currentVideo.value = current
            // An unknown path clears both the current video and the playlist rather than keeping a
            // previous list.
            if (current == null) { _playlist.value = emptyList(); return@launch }

            val flow = if (current.folderId != null) {
                repository.getDownloadsByFolder(current.folderId)
            } else {
                repository.getUncategorizedDownloads()
            }

            // Only the first emission is used, so later download changes do not refresh the
            // playlist until this method is called again.
            val downloads = flow.first().filter { it.status == 3 }
            _playlist.value = downloads
        }
    }
}
