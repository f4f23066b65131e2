/*
 * Assembles the downloads screen. It collects allDownloads and folders from the view model, turns
 * the tasks into display rows with buildDownloadDisplayItems, and shows either an empty message or
 * VideoTaskList. Three pieces of screen-local MutableState are held here: edit-menu visibility,
 * confirm-dialog visibility and the delete progress pair. They are passed into the callback
 * objects built from them, and the two dialogs and the menu are driven by them. The progress
 * dialog is shown exactly while deleteProgress is non-null.
 */
package com.example.xget.ui.screens.download

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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

/**
 * The Downloads tab: uncategorized tasks (image galleries as one row each) and an edit menu whose
 * one item deletes every completed task, with a progress dialog while the batches run.
 */
@Composable
fun DownloadListScreen(
    navController: NavController,
    viewModel: DownloadViewModel = hiltViewModel()
) {
    // tasks is read as a plain list, so a new emission recomposes the screen and regroups the
    // rows.
    val tasks by viewModel.allDownloads.collectAsState()
    // folders stays a State object and is not read here, so folder changes alone do not recompose
    // this function.
    val folders = viewModel.folders.collectAsState()
    // Grouping reruns only when tasks changes by equality, not on every recomposition.
    val displayItems = remember(tasks) { buildDownloadDisplayItems(tasks) }
    val showEditMenu = remember { mutableStateOf(false) }
    val showDeleteAllDialog = remember { mutableStateOf(false) }
    // Holds deleted and total counts; null hides the progress dialog.
    val deleteProgress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val context = LocalContext.current
    // Keyed on navController and viewModel only; the folders State is the same remembered object
    // across recompositions.
    val itemContent = remember(navController, viewModel) { DownloadItemContent(navController, viewModel, folders) }
    // No keys, so it is built once while the screen stays in composition.
    val editMenuItems = remember { EditMenuItems(showEditMenu, showDeleteAllDialog) }

    // Confirmation step before the bulk delete starts.
    if (showDeleteAllDialog.value) {
        AlertDialog(
            onDismissRequest = CloseDeleteAllDialog(showDeleteAllDialog),
            confirmButton = {
                TextButton(onClick = DeleteAllConfirm(viewModel, showDeleteAllDialog, context, deleteProgress)) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = CloseDeleteAllDialog(showDeleteAllDialog)) { Text("取消") }
            },
            title = { Text("删除全部已完成") },
            text = { Text("此操作将删除下载列表中所有已完成的视频和图集文件，且不可恢复。") }
        )
    }

    // Its dismiss handler does nothing and it has no buttons, so the user cannot close it; it goes
    // away only when deleteProgress returns to null.
    deleteProgress.value?.let { (deleted, total) ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("正在删除") },
            text = {
                Column {
                    // For example, 3 deleted of 12 fills the bar to 0.25.
                    LinearProgressIndicator(progress = { deleted.toFloat() / total }, modifier = Modifier.fillMaxWidth())
                    Text("已删除 $deleted / $total", modifier = Modifier.padding(top = 8.dp))
                }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("下载列表", fontWeight = FontWeight.Bold) },
                actions = {
                    Box {
                        // The Box anchors the dropdown to this icon so the menu opens beside it.
                        IconButton(onClick = OpenEditMenu(showEditMenu)) {
                            Icon(Icons.Outlined.Edit, "编辑")
                        }
                        DropdownMenu(expanded = showEditMenu.value, onDismissRequest = CloseEditMenu(showEditMenu)) {
                            // editMenuItems is called with the dropdown's ColumnScope as its
                            // receiver.
                            editMenuItems(this)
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
            // Shown only when grouping yields no rows at all.
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text("暂无下载任务", color = Color.Gray, fontSize = 16.sp)
            }
        } else {
            // The scaffold padding goes on the modifier, and contentPadding adds side and bottom
            // gutters inside the scrolling area.
            VideoTaskList(
                tasks = displayItems,
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                itemKey = DisplayTaskIdKey,
                itemContent = { itemContent(it) }
            )
        }
    }
}
