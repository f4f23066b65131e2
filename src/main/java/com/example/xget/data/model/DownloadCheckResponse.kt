/*
 * Carries whether a download is allowed, plus quota counts, membership status and a message.
 */
package com.example.xget.data.model

data class DownloadCheckResponse(
    val canDownload: Boolean,
    val remainingDownloads: Int,
    val dailyLimit: Int,
    val isMember: Boolean,
    val message: String
)
