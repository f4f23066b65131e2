package com.example.xget.data.repository

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.example.xget.data.model.VideoInfo
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

internal suspend fun VideoRepository.enrichMetadataFrom(
    firstUrl: String,
    duration: Ref.ObjectRef<String?>,
    thumbnailUrl: Ref.ObjectRef<String?>,
    info: VideoInfo,
) {
    val retriever = MediaMetadataRetriever()
    val headers = hashMapOf(
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
    )
    retriever.setDataSource(firstUrl, headers)

    // 提取时长
    val timeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
    if (timeStr != null) {
        // A non-numeric duration becomes 0 and is shown as "00:00".
        val ms = timeStr.toLongOrNull() ?: 0L
        val seconds = ms / 1000
        val mins = seconds / 60
        val secs = seconds % 60
        // Minutes are not capped at 60, so 3725000 ms gives "62:05"; 125000 ms gives "02:05".
        duration.element = String.format("%02d:%02d", mins, secs)
    }

    // 抓取第一帧作为封面缩略图
    if (thumbnailUrl.element.isNullOrEmpty()) {
        // Only reached when no thumbnail was given. It takes the sync frame closest to the start.
        val bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        if (bitmap != null) {
            val cacheFile = File(context.cacheDir, "thumb_${info.id}.jpg")
            FileOutputStream(cacheFile).use { outs ->
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    80,
                    outs
                )
            }
            thumbnailUrl.element = cacheFile.absolutePath
            // Recycled only after compression has finished writing the file.
            bitmap.recycle()
        }
    }

    retriever.release()
}
