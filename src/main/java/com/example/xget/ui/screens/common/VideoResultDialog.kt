/*
 * Lets the user pick a folder and then download one or all items of a parsed post. selectedFolder
 * starts at the suggestion. The folder row and the prompt button both open SelectFolderDialog.
 * "New folder" opens CreateFolderDialog, whose name goes to onCreateFolder and is then looked for
 * by a LaunchedEffect in later folder lists. Until a folder is set, a count and a prompt replace
 * the item list. The list content, the download-all action and its label come from helpers that
 * receive the chosen folder.
 */
package com.example.xget.ui.screens.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.xget.data.local.FolderEntity
import com.example.xget.data.model.VideoInfo
import com.example.xget.data.model.VideoResolution
import com.example.xget.ui.screens.download.SelectFolderDialog
import com.example.xget.ui.screens.home.CreateFolderDialog
import com.example.xget.ui.screens.home.PrimaryBlue
import com.example.xget.util.isImageExtension

/**
 * The parsed post: its videos or images, each with a download button, "download all" when there
 * are several, and the target folder (the suggested one, one picked, or one made here). Nothing is
 * downloaded before a folder is set.
 */
@Composable
fun VideoResultDialog(
    videoInfo: VideoInfo,
    folders: List<FolderEntity>,
    suggestedFolder: FolderEntity?,
    onDismiss: () -> Unit,
    onCreateFolder: (String) -> Unit,
    onResolutionSelected: (VideoResolution, FolderEntity?) -> Unit,
    onResolutionsSelected: (List<VideoResolution>, FolderEntity?) -> Unit
) {
    // remember keeps the first suggestion, so a later change of suggestedFolder does not replace
    // what the user has chosen.
    var selectedFolder by remember { mutableStateOf(suggestedFolder) }
    // Kept as a MutableState object rather than a delegate so the same state can be handed to
    // FolderDialogOpener and flipped back here.
    val showFolderDialog = remember { mutableStateOf(false) }
    var showCreateFolderDialog by remember { mutableStateOf(false) }
    // The name of a folder made here; it becomes the target once the folder list shows it.
    var createdFolderName by remember { mutableStateOf<String?>(null) }
    // all() is true for an empty list, so a post with no items counts as an image collection.
    val isImageCollection = videoInfo.resolutions.all { isImageExtension(it.format) }

    // Runs again whenever the folder list or the pending name changes. Among same-named folders
    // the last in list order wins. Clearing the name afterwards stops later list updates from
    // changing the choice again.
    LaunchedEffect(folders, createdFolderName) {
        folders.lastOrNull { it.name == createdFolderName }?.let {
            selectedFolder = it
            createdFolderName = null
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(videoInfo.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (!videoInfo.description.isNullOrBlank()) {
                    Text(videoInfo.description, fontSize = 13.sp, color = Color.Gray, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        modifier = Modifier.weight(1f).clickable(onClick = FolderDialogOpener(showFolderDialog)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Folder, contentDescription = null, tint = Color(0xFFFFB300))
                        Spacer(Modifier.width(8.dp))
                        Text("保存到：${selectedFolder?.name ?: "请选择文件夹"}", fontSize = 14.sp)
                    }
                    TextButton(onClick = { showCreateFolderDialog = true }) { Text("新建文件夹") }
                }
                Spacer(Modifier.height(8.dp))
                // Copied to a val because the delegated var cannot be smart cast; the non-null
                // value then holds inside the helpers below.
                val targetFolder = selectedFolder
                if (targetFolder != null) {
                    LazyColumn(
                        // Shrinks on a short screen so the buttons below stay in view.
                        modifier = Modifier.weight(1f, fill = false).heightIn(max = 360.dp),
                        content = ResolutionListContent(videoInfo, onResolutionSelected, targetFolder)
                    )
                    // With a single item its own button is enough, so download-all is shown only
                    // for two or more.
                    if (videoInfo.resolutions.size > 1) {
                        Spacer(Modifier.height(12.dp))
                        Button(
                            onClick = DownloadAllAction(onResolutionsSelected, videoInfo, targetFolder, onResolutionSelected),
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlue),
                            content = DownloadAllButtonContent(isImageCollection, videoInfo)
                        )
                    }
                } else {
                    // The count tells the user how many items wait before any folder is chosen.
                    Text("共 ${videoInfo.resolutions.size} 项，请先选择保存的文件夹", fontSize = 14.sp, color = Color.Gray)
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = FolderDialogOpener(showFolderDialog), modifier = Modifier.fillMaxWidth()) {
                        Text("选择文件夹")
                    }
                }
                // Cancel closes without downloading, and the remembered folder choice is lost with
                // the dialog's state.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("取消") }
            }
        }
    }

    // Confirming sets the target and closes the picker; dismissing keeps the earlier choice.
    if (showFolderDialog.value) {
        SelectFolderDialog(
            folders = folders,
            onDismiss = { showFolderDialog.value = false },
            onConfirm = { folder ->
                selectedFolder = folder
                showFolderDialog.value = false
            },
            includeInternal = false,
            title = "选择保存文件夹"
        )
    }

    // The new folder is selected only after the folder list contains a folder whose name equals
    // the trimmed input.
    if (showCreateFolderDialog) {
        CreateFolderDialog(
            onDismiss = { showCreateFolderDialog = false },
            onConfirm = { name ->
                onCreateFolder(name)
                createdFolderName = name.trim()
                showCreateFolderDialog = false
            }
        )
    }
}
