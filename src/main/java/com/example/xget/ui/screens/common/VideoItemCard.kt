/*
 * Draws one item of a parsed post as a card: an image or video icon chosen by file extension, a
 * numbered title, a dot-separated detail line, and a button that only calls handleDownload.
 */
package com.example.xget.ui.screens.common

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.xget.data.model.VideoInfo
import com.example.xget.data.model.VideoResolution
import com.example.xget.ui.screens.home.PrimaryBlue
import com.example.xget.util.isImageExtension

/** One parsed video or image: a type placeholder, its title and details, and its download button. */
@Composable
fun VideoItemCard(resolution: VideoResolution, videoInfo: VideoInfo, index: Int, handleDownload: () -> Unit) {
    // The extension only picks the icon; the rest of the card is the same for images and videos.
    val isImage = isImageExtension(resolution.format)
    // Null parts drop out, as do a zero or negative size and an empty duration. For example,
    // "720p", "mp4", 1572864 bytes and "02:05" give "720p · MP4 · 1.5 MB · 02:05". With all four
    // missing the line is empty.
    val details = listOfNotNull(
        resolution.quality,
        resolution.format?.uppercase(),
        resolution.fileSize?.takeIf { it > 0 }?.let { formatFileSize(it) },
        resolution.duration?.takeIf { it.isNotEmpty() }
    ).joinToString(" · ")
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F7FA))
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(48.dp).background(Color(0xFFE3F2FD), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(if (isImage) Icons.Default.Image else Icons.Default.Videocam, contentDescription = null, tint = PrimaryBlue)
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text whatever width the icon and button leave, so a long title
            // wraps and ellipsizes instead of pushing the button off.
            Column(modifier = Modifier.weight(1f)) {
                // index is zero-based, so the first item reads "1.". An item without its own title
                // shows the post's title.
                Text(
                    text = "${index + 1}. ${resolution.title ?: videoInfo.title}",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(text = details, fontSize = 12.sp, color = Color.Gray)
            }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = handleDownload,
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlue)
            ) { Text("下载", fontSize = 13.sp) }
        }
    }
}
