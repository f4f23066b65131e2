/*
 * Holds one download row for display: the task shown, the tasks behind it, and whether it is a
 * gallery.
 */
package com.example.xget.ui.screens.download

import com.example.xget.data.local.DownloadTaskEntity

data class DownloadDisplayItem(
    val displayTask: DownloadTaskEntity,
    val sourceTasks: List<DownloadTaskEntity>,
    val isImageGallery: Boolean
)
