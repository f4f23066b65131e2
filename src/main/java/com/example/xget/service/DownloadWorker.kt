/*
 * Downloads one URL to a file path as a WorkManager coroutine worker, resuming from whatever bytes
 * already sit on disk by sending an HTTP Range request. As it goes, it updates the task row
 * through DownloadDao: a status code when work starts, stops, fails or finishes, and byte counts,
 * progress, smoothed speed and ETA about every half second. The same tick refreshes the foreground
 * notification built by createForegroundInfo, and a second notification is posted once the file is
 * complete. After completion the media duration is read from the file and stored as text, and that
 * step cannot fail the download.
 */
package com.example.xget.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.example.xget.data.local.DownloadDao
import com.example.xget.util.isImagePath
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.io.File
import java.io.FileOutputStream
import javax.inject.Named
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Built through Hilt assisted injection: WorkManager supplies the context and parameters, while
 * the DAO and the OkHttpClient qualified as "download" come from the dependency graph.
 */
@HiltWorker
class DownloadWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted workerParams: WorkerParameters,
    private val downloadDao: DownloadDao,
    @Named("download") private val okHttpClient: OkHttpClient
) : CoroutineWorker(context, workerParams) {

    /**
     * Shared by both notification builders below.
     */
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Input data keys: task id, URL and save path are required; title and total size are optional
     * fallbacks.
     */
    companion object {
        const val KEY_TASK_ID = "task_id"
        const val KEY_DOWNLOAD_URL = "download_url"
        const val KEY_SAVE_PATH = "save_path"
        const val KEY_TITLE = "title"
        const val KEY_TOTAL_SIZE = "total_size"
    }

    /**
     * Runs on the IO dispatcher because the HTTP call and file writes below block. After the input
     * checks, any exception ends the task with status 4.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing required key fails at once without touching the database.
        val taskId = inputData.getString(KEY_TASK_ID) ?: return@withContext Result.failure()
        val downloadUrl = inputData.getString(KEY_DOWNLOAD_URL) ?: return@withContext Result.failure()
        val savePath = inputData.getString(KEY_SAVE_PATH) ?: return@withContext Result.failure()
        val title = inputData.getString(KEY_TITLE) ?: "Downloading..."

        try {
            try {
                // If entering the foreground throws, the error is only printed and the download
                // goes on.
                setForeground(createForegroundInfo(taskId, title, 0, indeterminate = true))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            updateTaskStatus(taskId, 1)

            val file = File(savePath)
            // The result of mkdirs is ignored. If the directory cannot be made, opening the output
            // stream throws into the outer catch.
            file.parentFile?.mkdirs()
            
            val currentEntity = downloadDao.getDownloadById(taskId)
            // The resume offset comes from the real file size, not the stored downloadedSize. If
            // the row says 5000 but the file holds 4096 bytes, the row is reset to 4096 with zero
            // progress.
            var currentLength = if (file.exists()) file.length() else 0L
            
            if (currentEntity != null && currentEntity.downloadedSize != currentLength) {
                 downloadDao.updateProgress(
                     id = taskId, 
                     downloaded = currentLength, 
                     total = currentEntity.totalSize ?: 0L, 
                     progress = 0f, 
                     speed = 0L, 
                     eta = -1L
                 )
            }

            val request = Request.Builder()
                .url(downloadUrl)
                .apply {
                    // The open-ended range asks only for the bytes after the ones already on disk.
                    if (currentLength > 0) addHeader("Range", "bytes=$currentLength-")
                }
                .build()

            val response = okHttpClient.newCall(request).execute()

            // Any reply outside 2xx closes the response and ends the task with status 4 and the
            // HTTP code.
            if (!response.isSuccessful && response.code != 206) {
                response.close()
                updateTaskStatus(taskId, 4, "Network error: ${response.code}")
                return@withContext Result.failure()
            }

            // A 200 reply to a Range request carries the whole file. Appending it would duplicate
            // the existing prefix, so the file is deleted and writing starts from zero.
            if (response.code == 200 && currentLength > 0) {
                currentLength = 0
                file.delete()
            }

            val body = response.body ?: run {
                updateTaskStatus(taskId, 4, "Empty body")
                return@withContext Result.failure()
            }

            var totalSize = body.contentLength()
            // For a 206 reply, contentLength counts only the remaining bytes, so the offset is
            // added back. With 4000 bytes on disk and 6000 remaining, the total is 10000. An
            // unknown length (-1) stays unknown.
            if (response.code == 206 && totalSize >= 0) totalSize += currentLength

            // An unknown or zero length falls back to KEY_TOTAL_SIZE. Its default of 0 keeps
            // progress at 0 and the notification indeterminate.
            if (totalSize <= 0) {
                totalSize = inputData.getLong(KEY_TOTAL_SIZE, 0L)
            }

            // Append mode follows currentLength, which is 0 after the 200 restart. The use blocks
            // close both streams even when the stop branch returns early.
            body.byteStream().use { input ->
                FileOutputStream(file, currentLength > 0).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var bytesRead: Int
                    // The count starts at the resume offset, so progress and ETA cover the whole
                    // file.
                    var totalBytesRead = currentLength
                    var lastUpdateTime = System.currentTimeMillis()
                    var lastTotal = totalBytesRead
                    var currentSpeed = 0L

                    // The loop ends when read returns -1.
                    while (input.read(buffer).also { bytesRead = it } >= 0) {
                        output.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead
                        
                        val now = System.currentTimeMillis()
                        val timeDiff = now - lastUpdateTime

                        // Database and notification writes are throttled to one per 500 ms or
                        // more, while every chunk is still counted. Example: 600000 bytes in 600
                        // ms gives a speed of 1000000 B/s.
                        if (timeDiff > 500) {
                            val progress = if (totalSize > 0) (totalBytesRead.toFloat() / totalSize) else 0f
                            
                            val bytesSinceLast = totalBytesRead - lastTotal
                            var speed = if (timeDiff > 0) (bytesSinceLast * 1000 / timeDiff) else 0L
                            
                            // 简单的EMA平滑
                            if (currentSpeed != 0L) {
                                // With weights 0.7 and 0.3, a previous 1000000 and a new sample of
                                // 2000000 give 1300000.
                                currentSpeed = (currentSpeed * 0.7 + speed * 0.3).toLong()
                            } else {
                                currentSpeed = speed
                            }
                            
                            val remaining = if (totalSize > 0) totalSize - totalBytesRead else 0L
                            // ETA is in milliseconds: 2600000 bytes left at 1300000 B/s gives
                            // 2000. It is -1 when the size or speed is unknown.
                            var eta = if (currentSpeed > 0 && remaining > 0) {
                                remaining * 1000 / currentSpeed
                            } else -1L

                            updateTaskProgress(taskId, totalBytesRead, if (totalSize > 0) totalSize else 0L, progress, currentSpeed, eta)

                            // The percent is truncated, so 0.456 shows as 45.
                            val progressPercent = if (progress > 0f) (progress * 100).toInt() else 0
                            try {
                                setForeground(
                                    createForegroundInfo(taskId, title, progressPercent, totalSize <= 0, formatSpeed(currentSpeed))
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            lastUpdateTime = now
                            lastTotal = totalBytesRead
                        }
                        
                        // The stop check runs once per buffer. The exact byte count is saved so
                        // the next run can resume through the Range header, and stopping reports
                        // success with status 2. Stopping cancels this coroutine, so the rows are
                        // written in a non-cancellable context.
                        if (isStopped) {
                            val progress = if (totalSize > 0) (totalBytesRead.toFloat() / totalSize) else 0f
                            updateTaskProgress(taskId, totalBytesRead, if (totalSize > 0) totalSize else 0L, progress, 0L, -1L)
                            withContext(NonCancellable) { updateTaskStatus(taskId, 2) }
                            return@withContext Result.success()
                        }
                    }
                }
            }

            // Status 3 also records the completion time.
            updateTaskStatus(taskId, 3, null, isComplete = true)
            
            showCompletionNotification(taskId, title, savePath)

            // ensure duration is extracted; failures here don't fail the download
            try {
                val currentTask = downloadDao.getDownloadById(taskId)
                // The duration is read only when none is stored yet and isImagePath rejects the
                // saved path.
                if (currentTask != null && (currentTask.duration.isNullOrEmpty() && !isImagePath(currentTask.savePath))) {
                    val retriever = android.media.MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(file.absolutePath)
                        val durationStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                        if (!durationStr.isNullOrEmpty()) {
                            // A non-numeric value throws here and is caught below. Example:
                            // 3725000 ms becomes 1:02:05, and 125000 ms becomes 02:05.
                            val durationMs = durationStr.toLong()
                            val seconds = durationMs / 1000
                            val h = seconds / 3600
                            val m = (seconds % 3600) / 60
                            val s = seconds % 60
                            val timeStr = if (h > 0) {
                                String.format("%d:%02d:%02d", h, m, s)
                            } else {
                                String.format("%02d:%02d", m, s)
                            }
                            downloadDao.updateDuration(taskId, timeStr)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        // The retriever is released whether or not extraction succeeded.
                        retriever.release()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Result.success()

        } catch (e: Exception) {
            // Errors thrown while reading or writing also land here. The message goes to the row
            // and to the output data under "error".
            updateTaskStatus(taskId, 4, e.message)
            Result.failure(workDataOf("error" to e.message))
        }
    }

    /**
     * completedAt is set only when isComplete is true. This write is not wrapped in
     * NonCancellable, so the stop path wraps it itself.
     */
    private suspend fun updateTaskStatus(
        taskId: String,
        status: Int,
        error: String? = null,
        isComplete: Boolean = false
    ) {
        downloadDao.updateStatus(
            id = taskId,
            status = status,
            error = error,
            completedAt = if (isComplete) System.currentTimeMillis() else null
        )
    }

    /**
     * Runs in NonCancellable so the final byte count is still saved after stopping has cancelled
     * the coroutine.
     */
    private suspend fun updateTaskProgress(
        id: String,
        downloadedSize: Long,
        totalSize: Long,
        progress: Float,
        speed: Long,
        eta: Long
    ) = withContext(NonCancellable) {
        downloadDao.updateProgress(
            id = id,
            downloaded = downloadedSize,
            total = totalSize,
            progress = progress,
            speed = speed,
            eta = eta
        )
    }

    private fun createForegroundInfo(
        taskId: String,
        title: String,
        progress: Int,
        indeterminate: Boolean = false,
        speed: String = ""
    ): ForegroundInfo {
        val channelId = "download_channel"
        val channel = NotificationChannel(
            channelId, "Downloads", NotificationManager.IMPORTANCE_LOW
        )
        // Registering an existing channel id again is allowed, so this runs on every progress
        // tick.
        notificationManager.createNotificationChannel(channel)

        val content = buildString {
            // Shows either placeholder text or the percent, followed by the speed when one is
            // given.
            append(if (indeterminate) "下载中..." else "$progress%")
            if (speed.isNotEmpty()) append(" - $speed")
        }

        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setContentTitle("下载中: $title")
            .setContentText(content)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, progress, indeterminate)
            .setOngoing(true)
            .build()

        // The notification id is derived from taskId, so each task's ongoing notification is
        // replaced in place. From Android Q on, the data sync foreground service type is declared.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(taskId.hashCode(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(taskId.hashCode(), notification)
        }
    }

    private fun formatSpeed(speed: Long): String {
        // Rates above 1 MiB/s show in MB: 1300000 gives "1.2 MB/s", while 512000 gives "500.0
        // KB/s".
        return if (speed > 1024 * 1024) {
            "%.1f MB/s".format(speed / (1024.0 * 1024.0))
        } else {
            "%.1f KB/s".format(speed / 1024.0)
        }
    }

    private fun showCompletionNotification(taskId: String, title: String, savePath: String) {
        val channelId = "download_complete_channel"
        val channel = NotificationChannel(
            channelId, "下载完成", NotificationManager.IMPORTANCE_HIGH
        )
        notificationManager.createNotificationChannel(channel)

        val isImage = isImagePath(savePath)
        // The message text depends on whether isImagePath accepts the saved path.
        val message = if (isImage) "图片已保存到本地" else "视频已保存到本地"

        // The notification dismisses itself on tap or after 1000 ms.
        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setContentTitle("下载完成")
            .setContentText(message)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .setTimeoutAfter(1000)
            .build()

        // The id is offset by one so this notification does not replace the progress notification,
        // which uses the plain hash.
        notificationManager.notify(taskId.hashCode() + 1, notification)
    }

}
