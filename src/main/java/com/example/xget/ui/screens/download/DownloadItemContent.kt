/*
 * Renders one download display item as a VideoTaskItem and sends each action to every source task
 * behind that item through the view model. The folder list is read from shared state on each
 * composition. Image galleries get no save-to-gallery action and a warning that all their images
 * will be deleted.
 */
package com.example.xget.ui.screens.download

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.example.xget.data.local.FolderEntity

class DownloadItemContent(
    private val navController: NavController,
    private val viewModel: DownloadViewModel,
    private val folders: State<List<FolderEntity>>
) {
    @Composable
    operator fun invoke(
        item: DownloadDisplayItem
    ) {
        // The action lambdas work on this captured list and never use the target task passed back
        // to them.
        val sourceTasks = item.sourceTasks
        // Pause reaches only tasks with status 1, and resume only tasks with status 2 or 4. For
        // source statuses [1, 2], pause affects the first task and resume the second.
        VideoTaskItem(
            task = item.displayTask,
            folders = folders.value,
            navController = navController,
            onPause = { target ->
                sourceTasks.filter { task -> task.status == 1 }.forEach { task ->
                    viewModel.pauseTask(task)
                }
            },
            onResume = { target ->
                sourceTasks.filter { task -> task.status == 2 || task.status == 4 }.forEach { task ->
                    viewModel.resumeTask(task)
                }
            },
            onDelete = { target ->
                sourceTasks.forEach { task ->
                    viewModel.deleteTask(task)
                }
            },
            onMoveToFolder = { target, folderId ->
                sourceTasks.forEach { task ->
                    viewModel.moveToFolder(task, folderId)
                }
            },
            onSaveToGallery = if (item.isImageGallery) null else viewModel::saveVideo,
            deleteConfirmText = if (item.isImageGallery) "确定要删除这个图集吗？此操作会删除其中全部图片。" else "确定要删除这个任务和文件吗？此操作不可恢复。"
        )
    }
}
