/*
 * Shows the contents of one folder as a list of download tasks and lets the user pause, resume,
 * delete or move them, or delete everything at once. The screen collects the folder name, its
 * tasks and all folders from FolderDetailViewModel as Compose state, so any change there
 * recomposes the UI. The raw tasks are regrouped into display items, and per-item actions are
 * fanned out to every underlying source task. Local flags drive a two-step flow: the edit menu
 * opens first, then a confirmation dialog, and only then is the view model asked to delete.
 */
package com.example.xget.ui.screens.folder

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.example.xget.ui.screens.download.VideoTaskItem
import com.example.xget.ui.screens.download.VideoTaskList
import com.example.xget.ui.screens.download.buildDownloadDisplayItems

/**
 * The view model defaults to a Hilt-scoped instance, so callers normally pass only the folder id
 * and the NavController.
 */
@Composable
fun FolderDetailScreen(
    folderId: String,
    navController: NavController,
    viewModel: FolderDetailViewModel = hiltViewModel()
) {
    val folderName by viewModel.folderName.collectAsState()
    val tasks by viewModel.videos.collectAsState()
    // Keyed on tasks, so the grouping is rebuilt only when the collected list changes, not on
    // every recomposition.
    val displayItems = remember(tasks) {
        buildDownloadDisplayItems(tasks)
    }
    // Counts raw tasks with status 3, not display items. A grouped item therefore contributes once
    // for each of its source tasks.
    val completedCount = tasks.count { it.status == 3 }

    // 底部栏高度 + 导航栏，用于列表底部预留避免被遮挡
    val bottomBarHeight = 88.dp
    val navBarPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // For example, a 48.dp navigation bar gives 88 + 48 = 136.dp of trailing space, so the last
    // row can scroll clear of any bottom overlay.
    val listBottomSpacer = bottomBarHeight + navBarPadding

    val allFolders by viewModel.allFolders.collectAsState()
    var showEditMenu by remember { mutableStateOf(false) }
    var showDeleteAllDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Runs once per folderId. Recompositions do not reload, but navigating to another id cancels
    // the old effect and loads again.
    LaunchedEffect(folderId) {
        viewModel.loadFolder(folderId)
    }

    // The confirm handler clears the flag before calling the view model, so the dialog closes
    // right away and cannot be confirmed twice.
    if (showDeleteAllDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteAllDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteAllDialog = false
                    viewModel.deleteAllCompletedVideos {
                        // The toast is shown only if the view model invokes this completion
                        // callback. Context is captured from LocalContext during composition.
                        Toast.makeText(context, "已删除全部内容", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAllDialog = false }) { Text("取消") }
            },
            title = { Text("删除文件夹中的所有内容") },
            text = { Text("此操作将删除该文件夹中的所有视频和图集文件，统计信息中的存储空间将被释放。") }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(folderName, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Outlined.ArrowBack, null)
                    }
                },
                actions = {
                    Box {
                        // The edit button is disabled while completedCount is 0, so the delete-all
                        // menu cannot be opened then.
                        IconButton(onClick = { showEditMenu = true }, enabled = completedCount > 0) {
                            Icon(Icons.Outlined.Edit, "编辑")
                        }
                        DropdownMenu(expanded = showEditMenu, onDismissRequest = { showEditMenu = false }) {
                            // Choosing the item closes the menu and raises the dialog flag, so
                            // deletion always needs a second confirmation.
                            DropdownMenuItem(
                                text = { Text("删除全部内容") },
                                onClick = { showEditMenu = false; showDeleteAllDialog = true },
                                leadingIcon = { Icon(Icons.Outlined.Delete, null, tint = Color.Red) }
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
                windowInsets = WindowInsets.statusBars
            )
        },
        containerColor = Color.White
    ) { padding ->
        if (displayItems.isEmpty()) {
            // The empty check uses the grouped display items, and the scaffold padding keeps the
            // message below the top bar.
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text("暂无视频", color = Color.Gray, fontSize = 16.sp)
            }
        } else {
            // Each row is keyed by its display task id, which keeps row state attached when the
            // list changes. The callbacks ignore the task they receive and act on item.sourceTasks
            // instead. Pause targets only sources with status 1, resume targets status 2 or 4, and
            // delete and move apply to all sources. Image-gallery items get no save-to-gallery
            // action and a different delete confirmation text.
            VideoTaskList(
                tasks = displayItems,
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                bottomSpacer = listBottomSpacer,
                itemKey = { it.displayTask.id },
                itemContent = { item ->
                    VideoTaskItem(
                        task = item.displayTask,
                        folders = allFolders,
                        navController = navController,
                        onPause = { _ ->
                            item.sourceTasks
                                .filter { it.status == 1 }
                                .forEach(viewModel::pauseVideo)
                        },
                        onResume = { _ ->
                            item.sourceTasks
                                .filter { it.status == 2 || it.status == 4 }
                                .forEach(viewModel::resumeVideo)
                        },
                        onDelete = { _ ->
                            item.sourceTasks.forEach(viewModel::deleteVideo)
                        },
                        onMoveToFolder = { _, targetFolderId ->
                            item.sourceTasks.forEach { viewModel.moveToFolder(it, targetFolderId) }
                        },
                        onSaveToGallery = if (item.isImageGallery) null else viewModel::saveVideo,
                        deleteConfirmText = if (item.isImageGallery) {
                            "确定要删除这个图集吗？此操作会删除其中全部图片。"
                        } else {
                            "确定要删除这个内容吗？此操作不可恢复。"
                        },
                    )
                },
            )
        }
    }
}
