/*
 * Builds the inner row content for a download-all button: a 20 dp download icon, an 8 dp gap, then
 * a label showing how many resolutions will be downloaded.
 */
package com.example.xget.ui.screens.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.xget.data.model.VideoInfo

/**
 * Returns a composable RowScope lambda rather than being composable itself, so the result can be
 * passed as a button's content slot. The label says images when isImageCollection is true and
 * videos otherwise; with 3 resolutions, both labels show a count of 3.
 */
internal fun DownloadAllButtonContent(
    isImageCollection: Boolean,
    videoInfo: VideoInfo
): @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Download,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text(
        text = if (isImageCollection) {
            "全部下载 (${videoInfo.resolutions.size}张图片)"
        } else {
            "全部下载 (${videoInfo.resolutions.size}个视频)"
        },
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium
    )
}
