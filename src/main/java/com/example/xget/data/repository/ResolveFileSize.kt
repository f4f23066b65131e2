/*
 * Fills a missing size from the HEAD response's Content-Length, using the shared okHttpClient as a
 * blocking call on the current thread. Every failure path returns the input resolution unchanged.
 */
package com.example.xget.data.repository

import android.util.Log
import com.example.xget.data.model.VideoResolution
import okhttp3.Request

/**
 * 获取文件实际大小，fileSize 为空时通过 HEAD 请求 Content-Length 获取
 */
internal suspend fun VideoRepository.resolveFileSize(resolution: VideoResolution): VideoResolution {
    // A size of 0 or less counts as unknown and triggers the request.
    if (resolution.fileSize != null && resolution.fileSize > 0) return resolution
    val url = resolution.url
    if (url.isBlank()) return resolution
    try {
        val request = Request.Builder()
            .url(url)
            .head()
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
            )
            .build()
        okHttpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val contentLength = response.header("Content-Length")?.toLongOrNull()
                if (contentLength != null && contentLength > 0) {
                    // Returning inside use still closes the response first.
                    return resolution.copy(fileSize = contentLength)
                }
            }
        }
    } catch (e: Exception) {
        Log.w("VideoRepository", "获取文件大小失败: ${e.message}")
    }
    return resolution
}
