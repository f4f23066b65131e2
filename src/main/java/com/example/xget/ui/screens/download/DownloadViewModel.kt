/*
 * Exposes the repository's uncategorized download tasks and its folders as StateFlows, and hands
 * each user action (pause, resume, delete, move, save to gallery) to the repository in a coroutine
 * on viewModelScope. The downloads flow is collected eagerly, so its current value is available
 * when completed tasks are cleared in bulk. Folders are collected only while observed, plus 5
 * seconds after the last observer leaves. Results reach the caller only through the callbacks
 * passed in.
 */
package com.example.xget.ui.screens.download

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.xget.data.local.DownloadTaskEntity
import com.example.xget.data.local.FolderEntity
import com.example.xget.data.repository.VideoRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class DownloadViewModel @Inject constructor(
    private val repository: VideoRepository
) : ViewModel() {

    // allDownloads - 未归档的下载任务Flow
    val allDownloads: StateFlow<List<DownloadTaskEntity>> = repository.getUncategorizedDownloads()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // 获取所有文件夹
    val folders: StateFlow<List<FolderEntity>> = repository.getAllFolders()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 暂停任务
    fun pauseTask(task: DownloadTaskEntity) {
        viewModelScope.launch { repository.pauseDownload(task) }
    }

    // 继续任务
    fun resumeTask(task: DownloadTaskEntity) {
        viewModelScope.launch { repository.resumeDownload(task) }
    }

    // 删除任务
    fun deleteTask(task: DownloadTaskEntity) {
        viewModelScope.launch { repository.deleteDownload(task) }
    }

    // 移动到文件夹
    fun moveToFolder(task: DownloadTaskEntity, folderId: String?) {
        viewModelScope.launch {
            repository.updateTaskFolder(task.id, folderId)
        }
    }

    // 保存到相册
    fun saveVideo(task: DownloadTaskEntity, onSuccess: () -> Unit, onError: () -> Unit) {
        viewModelScope.launch {
            val success = repository.saveToGallery(task)
            // The callback runs inside the coroutine, only after saveToGallery has returned.
            if (success) onSuccess() else onError()
        }
    }
    
    // 一键清空所有已完成任务 - 带进度回调
    // onProgress: (deleted so far, total to delete)
    fun deleteAllCompletedTasks(
        onProgress: (Int, Int) -> Unit = { _, _ -> },
        onComplete: () -> Unit = {}
    ) {
        viewModelScope.launch {
            // 状态 3 = 已完成
            val tasksToDelete = allDownloads.value.filter { 
                it.status == 3 
            }
            val total = tasksToDelete.size
            // With nothing to delete, onComplete runs once and onProgress is never called.
            if (total == 0) {
                onComplete()
                return@launch
            }
            
            // 分批删除
            val batchSize = 5
            var currentIndex = 0
            
            // With 12 completed tasks, the batches are 5, 5 and 2, giving onProgress calls (5,12),
            // (10,12) and (12,12), with a 50 ms pause after every batch, the last included.
            tasksToDelete.chunked(batchSize).forEach { batch ->
                batch.forEach { task ->
                    repository.deleteDownload(task)
                }
                currentIndex += batch.size
                onProgress(currentIndex.coerceAtMost(total), total)
                delay(50) // 分批延迟
            }
            
            // 所有任务删除完成
            onComplete()
        }
    }
}
