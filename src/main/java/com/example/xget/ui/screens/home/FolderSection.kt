/*
 * Draws Home's folder list as a header with a create button, a hint when the list is empty, and
 * one card per FolderWithStats. Each card hands its FolderEntity to the open, rename or delete
 * callback. The composable keeps no state of its own, so the caller owns the list and decides what
 * every action does.
 */
package com.example.xget.ui.screens.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.xget.data.local.FolderEntity
import com.example.xget.ui.screens.common.formatFileSize

/** The folders on Home, each with its download count and total size, plus create / rename / delete. */
@Composable
fun FolderSection(
    folders: List<FolderWithStats>,
    onFolderClick: (FolderEntity) -> Unit,
    onCreateClick: () -> Unit,
    onRenameClick: (FolderEntity) -> Unit,
    onDeleteClick: (FolderEntity) -> Unit
) {
    // The 20dp horizontal padding sits on the outer column, so the header, the hint and every card
    // share one inset.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all spare width, which pushes the create button to the
            // right edge.
            Text("我的文件夹", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onCreateClick) {
                ComposableSingletonsHomeScreenKt.addIcon(this)
                Spacer(Modifier.width(4.dp))
                Text("新建")
            }
        }
        // The hint appears only for an empty list, and the forEach below then draws nothing, so
        // the hint and the cards never show together.
        if (folders.isEmpty()) {
            Text("还没有文件夹，点击「新建」创建一个", color = Color.Gray, fontSize = 14.sp, modifier = Modifier.padding(vertical = 12.dp))
        }
        // Cards are composed eagerly, one per item in list order, with no lazy list and no keys,
        // so every folder is laid out each time the list is composed.
        folders.forEach { item ->
            Card(
                onClick = { onFolderClick(item.folder) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F7FA))
            ) {
                // The row has start, top and bottom padding but none at the end, so the two icon
                // buttons reach the card's right edge.
                Row(modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Folder, contentDescription = null, tint = Color(0xFFFFB300), modifier = Modifier.size(36.dp))
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) lets the name and stats take the leftover width, which keeps the
                    // edit and delete buttons at the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.folder.name, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        // The stats line is videoCount, then the size from
                        // formatFileSize(totalSize); a folder with 3 videos starts "3 个视频 · " and
                        // continues with the formatted size.
                        Text("${item.videoCount} 个视频 · ${formatFileSize(item.totalSize)}", fontSize = 12.sp, color = Color.Gray)
                    }
                    // The card's own onClick opens the folder, while these buttons take their own
                    // taps and pass the same item.folder to the rename or delete callback.
                    IconButton(onClick = { onRenameClick(item.folder) }) {
                        Icon(Icons.Default.Edit, contentDescription = "重命名", tint = Color.Gray)
                    }
                    IconButton(onClick = { onDeleteClick(item.folder) }) {
                        Icon(Icons.Default.Delete, contentDescription = "删除", tint = Color.Gray)
                    }
                }
            }
        }
    }
}
