/*
 * Fills a lazy list with one card per video resolution, giving each card its index and a download
 * callback bound to the target folder.
 */
package com.example.xget.ui.screens.common

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.remember

import com.example.xget.data.local.FolderEntity
import com.example.xget.data.model.VideoInfo
import com.example.xget.data.model.VideoResolution

internal class ResolutionListContent(
    private val videoInfo: VideoInfo,
    private val onDownload: (VideoResolution, FolderEntity) -> Unit,
    private val targetFolder: FolderEntity
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Keying remember on the callback, resolution and folder keeps the same click lambda
        // across recompositions and rebuilds it only when one of those changes.
        lazyColumn.itemsIndexed(videoInfo.resolutions) { index, resolution ->
            val handleDownload = remember(onDownload, resolution, targetFolder) {
                { onDownload(resolution, targetFolder) }
            }
            VideoItemCard(
                resolution = resolution,
                videoInfo = videoInfo,
                index = index,
                handleDownload = handleDownload
            )
        }
    }
}
