/*
 * Reads a remote video's duration and first-frame cover with MediaMetadataRetriever, sending a
 * desktop browser User-Agent. Both entry points go through readVideoMetadata, which writes its
 * results into AtomicReferences owned by the caller instead of returning them. enrichMetadataFrom
 * fills references that VideoRepository already holds and saves the cover under context.cacheDir,
 * named by info.id. The extractor object runs on the IO dispatcher, catches errors and returns the
 * results as a pair.
 */
package com.example.xget.data.repository

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import com.example.xget.data.model.VideoInfo
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VideoRepository.enrichMetadataFrom(
    firstUrl: String,
    duration: AtomicReference<String?>,
    thumbnailUrl: AtomicReference<String?>,
    info: VideoInfo,
) {
    // Retriever exceptions propagate to the caller here, unlike in the extractor's read, which
    // catches them.
    readVideoMetadata(firstUrl, duration, thumbnailUrl, File(context.cacheDir, "thumb_${info.id}.jpg"))
}

/**
 * Duration ("mm:ss") and cover (first frame saved as a JPEG, its path returned) of a remote video;
 * null when unknown. Covers go to the JVM temp dir, which Android sets to the app's cache dir.
 */
internal object MediaMetadataExtractor {
    suspend fun getDuration(url: String): String? = read(url, null).first

    suspend fun getCoverImage(url: String): String? =
        read(url, File(System.getProperty("java.io.tmpdir"), "thumb_${url.hashCode()}.jpg")).second

    private suspend fun read(url: String, coverFile: File?): Pair<String?, String?> = withContext(Dispatchers.IO) {
        val duration = AtomicReference<String?>()
        val thumbnail = AtomicReference<String?>()
        try {
            readVideoMetadata(url, duration, thumbnail, coverFile)
        } catch (e: Exception) {
            Log.w("MediaMetadataExtractor", "读取视频元数据失败: ${e.message}")
        }
        // If the retriever threw partway through, values set before the failure are still
        // returned, e.g. a duration with a null cover.
        duration.get() to thumbnail.get()
    }
}

private fun readVideoMetadata(
    url: String,
    duration: AtomicReference<String?>,
    thumbnailUrl: AtomicReference<String?>,
    cacheFile: File?,
) {
    val retriever = MediaMetadataRetriever()
    val headers = hashMapOf(
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
    )
    try {
        retriever.setDataSource(url, headers)

        // 提取时长
        val timeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        if (timeStr != null) {
            // A non-numeric value becomes 0 and is shown as "00:00". For example, 125000 ms gives
            // 125 s, which is 2 min 5 s, or "02:05". Minutes are not capped, so one hour shows as
            // "60:00".
            val ms = timeStr.toLongOrNull() ?: 0L
            val seconds = ms / 1000
            val mins = seconds / 60
            val secs = seconds % 60
            duration.set(String.format("%02d:%02d", mins, secs))
        }

        // 抓取第一帧作为封面缩略图 (not for a duration-only read, which has no cache file)
        if (thumbnailUrl.get().isNullOrEmpty() && cacheFile != null) {
            val bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            if (bitmap != null) {
                FileOutputStream(cacheFile).use { outs ->
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        80,
                        outs
                    )
                }
                // The path is published only after the JPEG has been written and the stream
                // closed.
                thumbnailUrl.set(cacheFile.absolutePath)
                bitmap.recycle()
            }
        }
    } finally {
        // Runs on both success and failure, so the retriever is freed even when setDataSource
        // throws.
        retriever.release()
    }
}
