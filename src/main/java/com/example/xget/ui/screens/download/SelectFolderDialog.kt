/*
 * A folder picker dialog with two pieces of local state. picked holds a chosen folder and
 * internalPicked marks the uncategorized choice. Every tap sets one of them and clears the other,
 * so at most one radio button is selected. Confirm is enabled once either is set, and it reports
 * null for uncategorized or the picked folder otherwise. When there are no folders and the
 * uncategorized row is turned off, a message replaces the list.
 */
package com.example.xget.ui.screens.download

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.xget.data.local.FolderEntity

/**
 * Picks a folder. With includeInternal the first choice is the uncategorized download list, which
 * is confirmed as null.
 */
@Composable
fun SelectFolderDialog(
    folders: List<FolderEntity>,
    onDismiss: () -> Unit,
    onConfirm: (FolderEntity?) -> Unit,
    includeInternal: Boolean = true,
    title: String = "移动到文件夹",
) {
    // null means nothing picked yet; the uncategorized choice is kept apart from it.
    var picked by remember { mutableStateOf<FolderEntity?>(null) }
    // Needed as a separate flag because picked being null cannot tell "nothing yet" from
    // "uncategorized".
    var internalPicked by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            if (folders.isEmpty() && !includeInternal) {
                // With includeInternal on, the list still shows even when folders is empty,
                // holding only the uncategorized row.
                Text("暂无文件夹")
            } else {
                // Height is capped at 360dp so a long folder list scrolls inside the dialog.
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    if (includeInternal) {
                        item {
                            FolderChoice("未分类", internalPicked) { internalPicked = true; picked = null }
                        }
                    }
                    // Rows are keyed by id, and selection is compared by id. A refreshed folder
                    // object with the same id therefore stays selected.
                    items(folders, key = { it.id }) { folder ->
                        FolderChoice(folder.name, picked?.id == folder.id) { picked = folder; internalPicked = false }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(if (internalPicked) null else picked) },
                enabled = internalPicked || picked != null
            ) { Text("确定") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}

@Composable
private fun FolderChoice(name: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The radio and the row share one onClick, so tapping either one selects the choice.
        RadioButton(selected = selected, onClick = onClick)
        Icon(Icons.Default.Folder, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(name)
    }
}
