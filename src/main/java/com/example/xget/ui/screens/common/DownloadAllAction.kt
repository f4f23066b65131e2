/*
 * Callback that downloads all of a video's resolutions into one target folder, handing the whole
 * list to a bulk handler when one is present.
 */
package com.example.xget.ui.screens.common

import com.example.xget.data.local.FolderEntity
import com.example.xget.data.model.VideoInfo
import com.example.xget.data.model.VideoResolution

internal class DownloadAllAction(
    private val onDownloadAll: ((List<VideoResolution>, FolderEntity) -> Unit)?,
    private val videoInfo: VideoInfo,
    private val targetFolder: FolderEntity,
    private val onDownload: (VideoResolution, FolderEntity) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The private val is smart-cast after this null check, so a single call receives the
        // entire list.
        if (onDownloadAll != null) {
            onDownloadAll.invoke(videoInfo.resolutions, targetFolder)
        } else {
            // No bulk handler: download each resolution one by one
            videoInfo.resolutions.forEach { resolution ->
                onDownload(resolution, targetFolder)
            }
        }
    }
}
