/*
 * Renders download tasks as a lazy list and wires each task row to pause, resume, delete, folder
 * moves, viewing and gallery saving. VideoTaskList is generic: it lays out the items with dividers
 * between them and an optional trailing spacer, and VideoTaskItem supplies the content of each
 * row. In VideoTaskItem, two remembered flags drive a delete confirmation and a folder picker, and
 * the swipe and card buttons only set those flags. Gallery saving goes through a permission
 * request below Android 10 and calls the save callback directly otherwise.
 */
package com.example.xget.ui.screens.download

import android.Manifest
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.xget.data.local.DownloadTaskEntity
import com.example.xget.data.local.FolderEntity
import com.example.xget.ui.navigation.Screen
import com.example.xget.util.isImageTask
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * 通用任务列表渲染：使用 itemKey 或列表索引作为 key。
 */
@Composable
fun <T> VideoTaskList(
    tasks: List<T>,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    bottomSpacer: Dp = 0.dp,
    itemKey: ((T) -> Any)? = null,
    itemContent: @Composable (T) -> Unit
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = contentPadding
    ) {
        // Without itemKey the index is the key, so item state follows the position rather than the
        // task; any keys supplied must be unique within the list.
        itemsIndexed(
            items = tasks,
            key = { index: Int, item: T -> itemKey?.invoke(item) ?: index }
        ) { index, item ->
            itemContent(item)
            // Dividers go only between items: with 3 tasks lastIndex is 2, so dividers follow
            // indexes 0 and 1 and none follows the last one.
            if (index < tasks.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 6.dp),
                    thickness = 0.8.dp,
                    color = Color(0xFFE5E5E5)
                )
            }
        }

        // The spacer is its own list item, added only for a positive height, so it scrolls with
        // the content after the last task.
        if (bottomSpacer > 0.dp) {
            item {
                Spacer(Modifier.height(bottomSpacer))
            }
        }
    }
}

/**
 * 任务项封装：滑动删除、文件夹选择、相册保存等操作都在这里统一处理。
 */
@Composable
fun VideoTaskItem(
    task: DownloadTaskEntity,
    folders: List<FolderEntity>,
    navController: NavController,
    onPause: (DownloadTaskEntity) -> Unit,
    onResume: (DownloadTaskEntity) -> Unit,
    onDelete: (DownloadTaskEntity) -> Unit,
    onMoveToFolder: (DownloadTaskEntity, String?) -> Unit,
    onSaveToGallery: ((DownloadTaskEntity, () -> Unit, () -> Unit) -> Unit)?,
    deleteConfirmText: String = "确定要删除这个任务和文件吗？此操作不可恢复。"
) {
    // Both flags are remembered per item, so each row keeps its own dialog state.
    var showDeleteDialog by remember { mutableStateOf(false) }
    var showFolderDialog by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // The grant result arrives here; on grant the save runs with toast callbacks for success and
    // failure, and if onSaveToGallery is null nothing is saved.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            onSaveToGallery?.invoke(task, { Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show() }, { Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show() })
        } else {
            Toast.makeText(context, "需要存储权限才能保存到相册", Toast.LENGTH_SHORT).show()
        }
    }

    // Confirming calls onDelete before closing; dismissing or cancelling only clears the flag.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("删除确认") },
            text = { Text(deleteConfirmText) },
            confirmButton = {
                TextButton(onClick = { onDelete(task); showDeleteDialog = false }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("取消") }
            }
        )
    }

    // The chosen folder's id is passed on, and a null folder passes a null id to onMoveToFolder.
    if (showFolderDialog) {
        SelectFolderDialog(
            folders = folders,
            onDismiss = { showFolderDialog = false },
            onConfirm = { folder ->
                onMoveToFolder(task, folder?.id)
                showFolderDialog = false
            }
        )
    }

    // A swipe never deletes directly; it opens the same confirmation as the card's delete button.
    SwipeActionsBox(onDelete = { showDeleteDialog = true }) {
        DownloadItemCard(
            task = task,
            onPause = { onPause(task) },
            onResume = { onResume(task) },
            onDelete = { showDeleteDialog = true },
            onPlay = {
                if (task.status == 3) {
                    // Playback only happens when status equals 3; other statuses ignore the tap.
                    // The path is URL-encoded so that its slashes and spaces fit inside a single
                    // route argument.
                    val encodedPath = URLEncoder.encode(
                        task.savePath,
                        StandardCharsets.UTF_8.toString()
                    )
                    // isImageTask decides between the image viewer and the video player route.
                    if (isImageTask(task)) {
                        navController.navigate(Screen.ImageViewer.createRoute(encodedPath))
                    } else {
                        navController.navigate(Screen.Player.createRoute(encodedPath))
                    }
                }
            },
            onSaveToFolder = { showFolderDialog = true },
            onSaveToGallery = {
                val sdkInt = Build.VERSION.SDK_INT
                // Below Android 10 writing to the gallery needs the storage permission first
                if (sdkInt < Build.VERSION_CODES.Q) {
                    // The save itself waits for the launcher callback above, which runs only after
                    // the user answers.
                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    // From Android 10 on, no permission is requested and the save is started at
                    // once.
                    onSaveToGallery?.invoke(task, { Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show() }, { Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show() })
                }
            },
            isSelected = false
        )
    }
}
