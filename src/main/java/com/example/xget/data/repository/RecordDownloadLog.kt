/*
 * Reports a download for userId to the auth API and logs the HTTP code and body. Any exception is
 * logged and swallowed and never reaches the caller.
 */
package com.example.xget.data.repository

import android.util.Log

internal suspend fun VideoRepository.recordDownloadLog(userId: String) {
    try {
        Log.d("VideoRepository", "记录下载: userId=$userId")
        val response = authApiService.recordDownload(mapOf("user_id" to userId))
        Log.d("VideoRepository", "记录下载响应: code=${response.code()}, body=${response.body()}")
    } catch (e: Exception) {
        Log.e("VideoRepository", "记录下载失败: ${e.message}")
        e.printStackTrace()
    }
}
