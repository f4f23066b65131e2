/*
 * Draws one download task as a row and formats the text it shows. DownloadItemCard reads the
 * task's status to decide four things: whether a progress bar appears, the colour of the status
 * line, how the size is written and which action buttons are offered. downloadStatusText builds
 * the status line, using formatBytes for speed and formatEta for time left, and CardAction gives
 * every action the same small icon button. Nothing is stored here, so each recomposition rebuilds
 * the row from the task alone.
 */
package com.example.xget.ui.screens.download

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.xget.data.local.DownloadTaskEntity
import com.example.xget.util.isImageTask

/**
 * One task: type mark, title, progress with speed and time left while downloading, status, size,
 * duration and the actions its status allows. Tapping the card calls onPlay.
 */
@Composable
fun DownloadItemCard(
    task: DownloadTaskEntity,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onDelete: () -> Unit,
    onPlay: () -> Unit,
    onSaveToFolder: () -> Unit,
    onSaveToGallery: () -> Unit,
    isSelected: Boolean
) {
    // isImageTask drives both the placeholder icon and whether a duration may be shown.
    val isImage = isImageTask(task)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) Color(0xFFE8F0FE) else Color.White)
            .clickable(onClick = onPlay)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 64dp tile that holds only a type icon; no thumbnail is loaded here.
        Box(
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF0F0F0)),
            contentAlignment = Alignment.Center
        ) {
            Icon(if (isImage) Icons.Outlined.Image else Icons.Outlined.Movie, contentDescription = null, tint = Color.Gray)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(task.title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium, fontSize = 15.sp)
            // The bar shows only while downloading (1) or paused (2), and it uses task.progress as
            // given. For gallery rows that value was already clamped to 0..1 by
            // buildDownloadDisplayItems.
            if (task.status == 1 || task.status == 2) {
                LinearProgressIndicator(
                    progress = { task.progress },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                )
            }
            // Failed tasks (4) show in red because their line carries the error message.
            Text(
                downloadStatusText(task),
                fontSize = 12.sp,
                color = if (task.status == 4) Color.Red else Color.Gray,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Completed tasks, and tasks with no known total, show a single size. With status
                // 3 and a null totalSize this falls back to downloadedSize. Otherwise the text
                // reads, for example, "512 B / 2.0 KB".
                val size = if (task.status == 3 || task.totalSize == null) {
                    formatBytes(task.totalSize ?: task.downloadedSize)
                } else {
                    "${formatBytes(task.downloadedSize)} / ${formatBytes(task.totalSize)}"
                }
                // Images never show a duration, and a blank duration becomes null, so
                // listOfNotNull drops it and no stray " · " is left.
                val duration = task.duration?.takeIf { !isImage && it.isNotBlank() }
                Text(listOfNotNull(size, duration).joinToString(" · "), fontSize = 12.sp, color = Color.Gray)
                // The weighted spacer pushes the actions to the end of the row.
                Spacer(Modifier.weight(1f))
                // Pause is offered for 1, resume for 2 and 4, and the two save actions for 3.
                // Status 0 and any other value get only delete.
                when (task.status) {
                    1 -> CardAction(Icons.Outlined.Pause, "暂停", onPause)
                    2, 4 -> CardAction(Icons.Outlined.PlayArrow, "继续", onResume)
                    3 -> {
                        CardAction(Icons.Outlined.DriveFileMove, "移动到文件夹", onSaveToFolder)
                        CardAction(Icons.Outlined.SaveAlt, "保存到相册", onSaveToGallery)
                    }
                }
                // Delete is offered in every status.
                CardAction(Icons.Outlined.Delete, "删除", onDelete)
            }
        }
    }
}

@Composable
private fun CardAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The label is never drawn; it serves only as the icon's content description.
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp)) {
        Icon(icon, contentDescription = label, tint = Color.DarkGray, modifier = Modifier.size(20.dp))
    }
}

/** Status 0 waiting, 1 downloading (percent, speed, time left), 2 paused, 3 done, 4 failed with its message. */
internal fun downloadStatusText(task: DownloadTaskEntity): String = when (task.status) {
    0 -> "等待中"
    1 -> buildString {
        // toInt truncates the percentage, so 0.999 shows 99, not 100.
        append("下载中 ${(task.progress * 100).toInt()}%")
        // Speed is left out unless it is positive, and it is formatted by formatBytes with "/s"
        // added.
        if (task.speed > 0) append(" · ${formatBytes(task.speed)}/s")
        // A negative eta means unknown and is left out; gallery rows use -1 when no part reports
        // one.
        if (task.eta >= 0) append(" · 剩余 ${formatEta(task.eta)}")
    }
    2 -> "已暂停 ${(task.progress * 100).toInt()}%"
    3 -> "已完成"
    // The ": message" suffix is added whenever errorMessage is non-null, even if it is blank.
    4 -> "下载失败" + (task.errorMessage?.let { ": $it" } ?: "")
    else -> ""
}

/**
 * Uses 1024-based units with one decimal, so 1572864 gives "1.5 MB" and anything under 1024 prints
 * as whole bytes. String.format uses the default locale, so the decimal mark follows the device.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1024L * 1024 * 1024 -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
    bytes >= 1024L * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    bytes >= 1024L -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

/** eta is in milliseconds. */
private fun formatEta(eta: Long): String {
    // Integer division drops partial seconds, and minutes do not roll over into hours: 3725000 ms
    // gives 3725 s, shown as "62:05".
    val seconds = eta / 1000
    return "%02d:%02d".format(seconds / 60, seconds % 60)
}
