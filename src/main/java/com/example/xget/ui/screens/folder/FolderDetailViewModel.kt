/*
 * Backs a folder detail screen: loadFolder starts two coroutines that keep collecting into
 * folderName and videos, so both update whenever the underlying data changes. allFolders is shared
 * while observed and stays active 5 seconds after the last subscriber leaves. Each action method
 * launches one repository call in viewModelScope, and bulk deletion works from the last collected
 * video list.
 */
package com.example.xget.ui.screens.folder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.xget.data.local.DownloadTaskEntity
import com.example.xget.data.local.FolderDao
import com.example.xget.data.local.FolderEntity
import com.example.xget.data.repository.VideoRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 分组详情ViewModel
 * 管理分组内视频列表
 */
@HiltViewModel
class FolderDetailViewModel @Inject constructor(
    private val repository: VideoRepository,
    private val folderDao: FolderDao  // 直接使用FolderDao查询分组名称
) : ViewModel() {

    private val _folderName = MutableStateFlow("")
    val folderName: StateFlow<String> = _folderName.asStateFlow()

    private val _videos = MutableStateFlow<List<DownloadTaskEntity>>(emptyList())
    val videos: StateFlow<List<DownloadTaskEntity>> = _videos.asStateFlow()

    val allFolders: StateFlow<List<FolderEntity>> = repository.getAllFolders()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Both collectors run until the ViewModel is cleared, because the flows they collect do not
     * complete on their own.
     */
    fun loadFolder(folderId: String) {
        // 加载分组名称 - 直接查询数据库
        viewModelScope.launch {
            folderDao.getAllFolders().collect { folders ->
                val folder = folders.find { it.id == folderId }
                // Falls back to "文件夹" when no folder has this id.
                _folderName.value = folder?.name ?: "文件夹"
            }
        }

        // 加载分组内的视频
        viewModelScope.launch {
            repository.getDownloadsByFolder(folderId).collect {
                _videos.value = it
            }
        }
    }

    fun deleteVideo(video: DownloadTaskEntity) {
        viewModelScope.launch {
            repository.deleteDownload(video)
        }
    }

    fun moveToFolder(video: DownloadTaskEntity, folderId: String?) {
        viewModelScope.launch {
            repository.updateTaskFolder(video.id, folderId)
        }
    }

    fun pauseVideo(video: DownloadTaskEntity) {
        viewModelScope.launch {
            repository.pauseDownload(video)
        }
    }

    fun resumeVideo(video: DownloadTaskEntity) {
        viewModelScope.launch {
            repository.resumeDownload(video)
        }
    }

    /**
     * Exactly one of the callbacks runs after saveToGallery returns, on viewModelScope's main
     * dispatcher.
     */
    fun saveVideo(video: DownloadTaskEntity, onSuccess: () -> Unit, onError: () -> Unit) {
        viewModelScope.launch {
            val success = repository.saveToGallery(video)
            if (success) onSuccess() else onError()
        }
    }

    /**
     * 删除所有已完成视频 - 分批删除
     */
    fun deleteAllCompletedVideos(onComplete: () -> Unit = {}) {
        viewModelScope.launch {
            // Takes a snapshot of the list at this moment, so videos that arrive later are not
            // deleted; if nothing matches, onComplete runs at once.
            val completedVideos = _videos.value.filter { it.status == 3 }

            // 分批删除，每批5个
            completedVideos.chunked(5).forEach { batch ->
                batch.forEach { video ->
                    repository.deleteDownload(video)
                }
                // Pauses 50 ms after each batch of 5, so 12 videos give batches of 5, 5 and 2 and
                // about 150 ms of added delay.
                delay(50)
            }

            // Reached only if every delete returns normally, because an exception ends the
            // coroutine first.
            onComplete()
        }
    }
}
