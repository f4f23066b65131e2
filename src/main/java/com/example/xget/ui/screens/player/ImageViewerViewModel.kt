/*
 * Looks up the opened image by its save path and, when it has a gallery group, the group's
 * completed image tasks, then publishes that list and the opened image's position as state flows
 * for the viewer. Both flows hold an empty list and index 0 until loadImages finishes.
 */
package com.example.xget.ui.screens.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.xget.data.local.DownloadTaskEntity
import com.example.xget.data.repository.VideoRepository
import com.example.xget.util.isImageTask
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ImageViewerViewModel @Inject constructor(
    private val repository: VideoRepository
) : ViewModel() {

    private val _images = MutableStateFlow<List<DownloadTaskEntity>>(emptyList())
    val images: StateFlow<List<DownloadTaskEntity>> = _images.asStateFlow()

    private val _initialIndex = MutableStateFlow(0)
    val initialIndex: StateFlow<Int> = _initialIndex.asStateFlow()

    fun loadImages(path: String) {
        viewModelScope.launch {
            val clicked = repository.findBySavePath(path)
            // An unknown path clears any earlier list and resets the index.
            if (clicked == null) {
                _images.value = emptyList()
                _initialIndex.value = 0
                return@launch
            }

            val groupId = clicked.galleryGroupId
            // The result is never empty: it falls back to the clicked task when there is no group,
            // the lookup returns null, or the filter leaves nothing.
            val allTasks = if (groupId != null) {
                val groupTasks = repository.findByGalleryGroupId(groupId)
                if (groupTasks != null) {
                    // 过滤出同组的已完成图片任务
                    groupTasks.filter { 
                        it.status == 3 && isImageTask(it)
                    }.ifEmpty { listOf(clicked) }
                } else {
                    listOf(clicked)
                }
            } else {
                listOf(clicked)
            }

            _images.value = allTasks
            // The clicked task can be filtered out of its group, giving -1, which is coerced to 0.
            val idx = allTasks.indexOfFirst { it.id == clicked.id }.coerceAtLeast(0)
            _initialIndex.value = idx
        }
    }

    /**
     * Returns the repository's result unchanged.
     */
    suspend fun saveImage(task: DownloadTaskEntity): Boolean {
        return repository.saveToGallery(task)
    }
}
