/*
 * Resolves a post URL into a VideoInfo through the remote API, fills in missing covers and
 * durations from the media itself, and turns chosen resolutions into download tasks. Each task is
 * first written through the download DAO and then handed to WorkManager as a one-time
 * DownloadWorker job tagged "download_" plus the task ID. Pause, resume and delete find that job
 * again through the same tag and set the stored status (0 when queued or resumed, 2 when paused).
 * Gallery downloads reuse the single-file path and only add a shared group ID. The remaining
 * methods check download quota with the auth API and pass folder, lookup and gallery-save requests
 * through to the DAOs, settings repository and MediaStore helper.
 */
package com.example.xget.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.example.xget.data.local.DownloadDao
import com.example.xget.data.local.DownloadTaskEntity
import com.example.xget.data.local.FolderDao
import com.example.xget.data.local.FolderEntity
import com.example.xget.data.model.DownloadCheckResponse
import com.example.xget.data.model.VideoInfo
import com.example.xget.data.model.VideoResolution
import com.example.xget.data.remote.ApiService
import com.example.xget.data.remote.AuthApiService
import com.example.xget.service.DownloadWorker
import com.example.xget.util.DeviceIdProvider
import com.example.xget.util.MediaStoreHelper
import com.example.xget.util.isImageExtension
import com.example.xget.util.isImageTask
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient

/**
 * Hilt singleton, so all injected callers in the app component share these DAOs, clients and the
 * application context used for WorkManager.
 */
@Singleton
class VideoRepository @Inject constructor(
    private val apiService: ApiService,
    internal val authApiService: AuthApiService,
    private val downloadDao: DownloadDao,
    internal val folderDao: FolderDao,
    private val deviceIdProvider: DeviceIdProvider,
    private val mediaStoreHelper: MediaStoreHelper,
    private val settingsRepository: SettingsRepository,
    @ApplicationContext internal val context: Context,
    @Named("download") internal val okHttpClient: OkHttpClient
) {
    /**
     * Passed unchanged as the first two arguments of every getTwitterVideo call.
     */
    private val API_UID = "YOUR_API_UID"
    private val API_VERSION = "999"

    /**
     * Runs on the IO dispatcher and never throws: every exception, including one escaping
     * enrichMetadata, is caught below and returned as Result.failure.
     */
    suspend fun fetchVideoInfo(url: String): Result<VideoInfo> = withContext(Dispatchers.IO) {
        return@withContext try {
            val platform = detectPlatform(url)
            Log.d("VideoRepository", "URL: $url -> Platform: $platform")
            
            // The same endpoint is called whatever platform was detected; the platform only labels
            // the resulting VideoInfo.
            val response = apiService.getTwitterVideo(API_UID, API_VERSION, url)
            
            // Success needs both an HTTP success and a body code of 200; otherwise the body's msg
            // is used, or "请求失败: " plus the HTTP code when there is no msg.
            if (response.isSuccessful && response.body()?.code == 200) {
                val data = response.body()?.data
                if (data?.videos != null && data.videos.isNotEmpty()) {
                    val firstVideo = data.videos.first()
                    // If every item has type "image" the post is treated as a gallery, so the
                    // thumbnail becomes "" and the duration null below.
                    val hasVideoResolution = data.videos.any { !isImageType(it.type1) }

                    // 构建分辨率列表
                    val resolutions = data.videos.map { item ->
                        val isImage = isImageType(item.type1)
                        // A missing URL becomes "", which has no extension, so resolveFormat falls
                        // through to the MIME or default format.
                        val itemUrl = item.url ?: ""
                        // Images never carry a cover or duration; each built resolution is passed
                        // through resolveFileSize before it joins the list.
                        VideoResolution(
                            quality = item.quality ?: if (isImage) "图片" else "未知",
                            url = itemUrl,
                            fileSize = item.size,
                            format = resolveFormat(item.format, itemUrl, isImage, item.type),
                            cover = if (isImage) null else item.cover,
                            title = item.title,
                            duration = if (isImage) null else item.duration
                        ).let { resolveFileSize(it) }
                    }

                    // Without a uid the ID is a fresh random UUID, so two fetches of the same post
                    // get different IDs and findByVideoId will not group their tasks.
                    val videoInfo = VideoInfo(
                        id = data.uid ?: UUID.randomUUID().toString(),
                        title = firstVideo.title ?: "无标题",
                        description = data.description,
                        thumbnailUrl = if (hasVideoResolution) (firstVideo.cover ?: "") else "",
                        platform = platform,
                        originalUrl = url,
                        resolutions = resolutions,
                        // 视频类型时取视频级别时长，图集时置空
                        duration = if (hasVideoResolution) firstVideo.duration else null
                    )
                    // Enrichment finishes before the result is returned, so the caller waits for
                    // any metadata lookups.
                    return@withContext Result.success(enrichMetadata(videoInfo))
                }
                // Reached when the body code is 200 but the video list is null or empty.
                Result.failure(Exception("未找到视频"))
            } else {
                val errorMsg = response.body()?.msg ?: "请求失败: ${response.code()}"
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fills in covers and durations in two passes: per resolution first, then the post-level
     * duration and thumbnail from the first non-image resolution. An empty list is returned
     * untouched.
     */
    private suspend fun enrichMetadata(videoInfo: VideoInfo): VideoInfo {
        if (videoInfo.resolutions.isEmpty()) {
            return videoInfo
        }

        // These are mutated inside the timeout block below, so a duration found before a timeout
        // is still kept.
        var finalDuration: String? = videoInfo.duration
        var finalThumbnail: String? = videoInfo.thumbnailUrl
        // Inside each map step the lookups are awaited before the next resolution starts, so cover
        // and duration run in parallel but resolutions run one after another; an exception from
        // any lookup leaves coroutineScope and reaches fetchVideoInfo's catch.
        val updatedResolutions = coroutineScope {
            videoInfo.resolutions.map { resolution ->
                val isImageResolution = isImageResolution(resolution)
                // Images and resolutions that already have both a cover and a duration are not
                // probed; for example cover "c" with duration "0:30" is returned as is.
                if (isImageResolution || (!resolution.cover.isNullOrEmpty() && !resolution.duration.isNullOrEmpty())) {
                    resolution
                } else {
                    // Only a missing field starts a lookup; a present one is wrapped in a trivial
                    // async so the awaited list always has two entries.
                    val coverDeferred = if (resolution.cover.isNullOrEmpty()) {
                        async { MediaMetadataExtractor.getCoverImage(resolution.url) }
                    } else {
                        null
                    }
                    val durationDeferred = if (resolution.duration.isNullOrEmpty()) {
                        async { MediaMetadataExtractor.getDuration(resolution.url) }
                    } else {
                        null
                    }

                    // awaitAll keeps argument order, so index 0 is always the cover and index 1
                    // the duration.
                    val coverAndDuration = awaitAll(
                        coverDeferred ?: async { resolution.cover },
                        durationDeferred ?: async { resolution.duration }
                    )

                    // A lookup that returns null falls back to the value the resolution already
                    // had, so enrichment never erases data.
                    val coverValue = coverAndDuration[0] ?: resolution.cover
                    val durationValue = coverAndDuration[1] ?: resolution.duration

                    resolution.copy(
                        cover = coverValue,
                        duration = durationValue
                    )
                }
            }
        }
        
        // Classification here uses the format extension through isImageResolution, not the item
        // type used in fetchVideoInfo, so the two checks can disagree.
        val hasVideoResolution = updatedResolutions.any { !isImageResolution(it) }
        if (!hasVideoResolution) {
            // 图集模式下封面置空、时长置空
            return videoInfo.copy(
                resolutions = updatedResolutions,
                thumbnailUrl = "",
                duration = null
            )
        }

        // 时长缺失时，从第一个视频地址读取元数据补全（最多等待 3 秒）
        val firstVideoUrl = updatedResolutions.firstOrNull { !isImageResolution(it) }?.url
        // Only runs when the post-level duration is missing; a missing thumbnail alone with a
        // duration present is left empty.
        if (!firstVideoUrl.isNullOrBlank() && finalDuration.isNullOrEmpty()) {
            try {
                // The block ends in an if statement and yields Unit, so the elvis log fires only
                // when the 3000 ms timeout returns null.
                withTimeoutOrNull(3000L) {
                    val duration = MediaMetadataExtractor.getDuration(firstVideoUrl)
                    if (!duration.isNullOrEmpty()) {
                        finalDuration = duration
                    }
                    if (finalThumbnail.isNullOrEmpty()) {
                        finalThumbnail = MediaMetadataExtractor.getCoverImage(firstVideoUrl)
                    }
                } ?: Log.w("VideoRepository", "获取视频元数据超时")
            } catch (e: Exception) {
                // Other failures are logged and the values gathered so far are kept.
                Log.w("VideoRepository", "获取视频元数据失败: ${e.message}")
            }
        }

        // Null results fall back to the original values.
        return videoInfo.copy(
            resolutions = updatedResolutions,
            thumbnailUrl = finalThumbnail ?: videoInfo.thumbnailUrl,
            duration = finalDuration ?: videoInfo.duration
        )
    }

    /**
     * 下载单个文件：生成任务 ID，持久化任务并提交下载 Worker，返回任务 ID。
     */
    suspend fun downloadVideo(
        videoInfo: VideoInfo,
        resolution: VideoResolution,
        folderId: String? = null,
        galleryGroupId: String? = null
    ): String {
        // The task ID is also the file name stem, the WorkManager tag suffix and the DAO key.
        val taskId = UUID.randomUUID().toString()
        // A null format defaults to mp4, so a resolution with format "jpg" is saved as
        // "<taskId>.jpg".
        val extension = resolution.format ?: "mp4"
        val fileName = "$taskId.$extension"
        val saveDir = File(context.getExternalFilesDir(null), "downloads")
        val savePath = File(saveDir, fileName).absolutePath

        // An explicit folderId wins; otherwise the folder comes from the settings repository's URL
        // rule, or stays null.
        val resolvedFolderId: String? = folderId ?: settingsRepository.findFolderIdByUrl(videoInfo.originalUrl)

        val isImage = isImageResolution(resolution)
        val taskTitle = resolution.title ?: videoInfo.title
        // Image tasks use their own URL as the thumbnail; video tasks fall back to the post
        // thumbnail.
        val taskCover = resolution.cover ?: if (isImage) resolution.url else videoInfo.thumbnailUrl
        val taskDuration = resolution.duration ?: videoInfo.duration

        // 先持久化任务，再提交 Worker
        downloadDao.insertDownload(
            DownloadTaskEntity(
                id = taskId,
                videoId = videoInfo.id,
                title = taskTitle,
                thumbnailUrl = taskCover,
                downloadUrl = resolution.url,
                savePath = savePath,
                platform = videoInfo.platform,
                quality = resolution.quality,
                totalSize = resolution.fileSize,
                status = 0,
                folderId = resolvedFolderId,
                duration = taskDuration,
                galleryGroupId = galleryGroupId
            )
        )

        // The worker gets the post title rather than taskTitle, and an unknown size is sent as 0.
        val inputData = workDataOf(
            DownloadWorker.KEY_TASK_ID to taskId,
            DownloadWorker.KEY_DOWNLOAD_URL to resolution.url,
            DownloadWorker.KEY_SAVE_PATH to savePath,
            DownloadWorker.KEY_TITLE to videoInfo.title,
            DownloadWorker.KEY_TOTAL_SIZE to (resolution.fileSize ?: 0L)
        )

        // The tag is how pauseDownload, resumeDownload and deleteDownload reach this job later.
        val downloadWork = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(inputData)
            .addTag("download_${taskId}")
            .build()

        WorkManager.getInstance(context).enqueue(downloadWork)

        return taskId
    }

    /**
     * 批量下载图集，所有图片共享同一个 galleryGroupId。
     */
    suspend fun downloadGallery(
        videoInfo: VideoInfo,
        resolutions: List<VideoResolution>,
        folderId: String? = null
    ): String {
        // Each image becomes its own task and worker via downloadVideo; only the group ID is
        // returned, and an empty list still returns a new ID with no tasks.
        val groupId = UUID.randomUUID().toString()
        resolutions.forEach { resolution ->
            downloadVideo(videoInfo, resolution, folderId, galleryGroupId = groupId)
        }
        return groupId
    }

    fun getAllDownloads(): Flow<List<DownloadTaskEntity>> = downloadDao.getAllDownloads()

    fun getUncategorizedDownloads(): Flow<List<DownloadTaskEntity>> = downloadDao.getUncategorizedDownloads()

    suspend fun pauseDownload(task: DownloadTaskEntity) {
        // Cancels the job and sets status 2; the partial file and savePath stay, so resumeDownload
        // can reuse them.
        WorkManager.getInstance(context).cancelAllWorkByTag("download_${task.id}")
        downloadDao.updateStatus(task.id, 2)
    }

    suspend fun resumeDownload(task: DownloadTaskEntity) {
        // Builds a new job with the same tag and status 0; unlike downloadVideo it sends no
        // KEY_TOTAL_SIZE.
        val inputData = workDataOf(
            DownloadWorker.KEY_TASK_ID to task.id,
            DownloadWorker.KEY_DOWNLOAD_URL to task.downloadUrl,
            DownloadWorker.KEY_SAVE_PATH to task.savePath,
            DownloadWorker.KEY_TITLE to task.title
        )

        val downloadWork = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(inputData)
            .addTag("download_${task.id}")
            .build()

        WorkManager.getInstance(context).enqueue(downloadWork)
        downloadDao.updateStatus(task.id, 0)
    }

    /**
     * Cancels the job, removes the row, then the file; File.delete returns false instead of
     * throwing for a missing file, and that result is ignored.
     */
    suspend fun deleteDownload(task: DownloadTaskEntity) = withContext(Dispatchers.IO) {
        WorkManager.getInstance(context).cancelAllWorkByTag("download_${task.id}")
        downloadDao.deleteDownload(task.id)
        try {
            File(task.savePath).delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun deleteFolder(folderId: String) = withContext(Dispatchers.IO) {
        // first() takes the folder's current task list once; each task is deleted with its file
        // before the folder row is removed.
        downloadDao.getDownloadsByFolder(folderId).first().forEach { task ->
            deleteDownload(task)
        }
        folderDao.deleteFolder(folderId)
    }

    private fun detectPlatform(url: String): String {
        val lower = url.lowercase()
        return when {
            lower.contains("twitter.com") || lower.contains("x.com") -> "twitter"
            lower.contains("youtube.com") || lower.contains("youtu.be") -> "youtube"
            lower.contains("instagram.com") -> "instagram"
            lower.contains("tiktok.com") -> "tiktok"
            else -> "twitter"
        }
    }

    /**
     * Null gives false; " Image " gives true after trimming and case-insensitive comparison.
     */
    private fun isImageType(type: String?): Boolean =
        type?.trim()?.equals("image", ignoreCase = true) == true

    /**
     * Order: explicit format, URL extension, image MIME subtype, then "jpg" for images or "mp4"
     * otherwise. ".MP4" gives "mp4"; a null format with URL ".../a.png?x=1" gives "png"; an image
     * with no extension and type "image/webp" gives "webp".
     */
    private fun resolveFormat(
        rawFormat: String?,
        url: String,
        isImageItem: Boolean,
        mimeType: String?
    ): String {
        val normalizedFormat = rawFormat?.trim()?.lowercase()?.removePrefix(".")
        if (!normalizedFormat.isNullOrEmpty()) {
            return normalizedFormat
        }

        val extFromUrl = extractExtensionFromUrl(url)
        if (!extFromUrl.isNullOrEmpty()) {
            return extFromUrl
        }

        if (isImageItem) {
            val mime = mimeType?.trim()?.lowercase()
            if (!mime.isNullOrEmpty() && mime.startsWith("image/")) {
                return mime.substringAfter('/')
            }
            return "jpg"
        }

        return "mp4"
    }

    /**
     * Query and fragment are dropped first, so ".../a.jpg?x=1#y" yields "jpg". Only the last path
     * segment counts: one with no dot returns null.
     */
    private fun extractExtensionFromUrl(url: String): String? {
        val cleanPath = url
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('/')
        // "a.tar.gz" gives "gz"; a trailing dot leaves an empty string, which also returns null.
        return cleanPath
            .substringAfterLast('.', missingDelimiterValue = "")
            .trim()
            .lowercase()
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Judged only by the format string, so a resolution's cover or duration plays no part.
     */
    private fun isImageResolution(resolution: VideoResolution): Boolean = isImageExtension(resolution.format)

    /**
     * 检查下载权限
     * @param userId 用户ID
     * @param email 用户邮箱
     * @return Result 包含下载检查结果
     */
    suspend fun checkDownloadPermission(userId: String?, email: String?): Result<DownloadCheckResponse> = 
        withContext(Dispatchers.IO) {
        // Always returns Result.success; failures become responses with canDownload false, and
        // callers can tell them apart only by message. This API signals success with body code 0,
        // not 200.
        return@withContext try {
            val deviceId = deviceIdProvider.getDeviceId()
            // A blank email becomes null rather than an empty string.
            val normalizedEmail = email?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
            // Without a signed-in user the device stands for the user, as in device registration.
            val response = authApiService.checkDownload(userId ?: deviceId, deviceId, normalizedEmail)
            
            if (response.isSuccessful && response.body()?.code == 0) {
                val data = response.body()?.data
                if (data != null) {
                    Result.success(data)
                } else {
                    // 如果data为null，返回默认值
                    Result.success(DownloadCheckResponse(
                        canDownload = true,
                        remainingDownloads = 3,
                        dailyLimit = 3,
                        isMember = false,
                        message = "今日剩余 3 次下载"
                    ))
                }
            } else {
                // HTTP or body-code failure denies the download with a retry message.
                Result.success(DownloadCheckResponse(
                    canDownload = false,
                    remainingDownloads = 0,
                    dailyLimit = 0,
                    isMember = false,
                    message = "无法验证下载权限，请稍后重试"
                ))
            }
        } catch (e: Exception) {
            // Any exception, such as a network error, denies the download with a connection
            // message.
            Result.success(DownloadCheckResponse(
                canDownload = false,
                remainingDownloads = 0,
                dailyLimit = 0,
                isMember = false,
                message = "请检查网络连接"
            ))
        }
    }

    /**
     * 记录下载任务
     * @param userId 用户ID
     */
    suspend fun recordDownload(userId: String) = withContext(Dispatchers.IO) {
        // 记录下载失败不影响主流程: recordDownloadLog logs a failure and does not rethrow it.
        recordDownloadLog(userId)
    }

    /**
     * 获取所有下载文件夹
     */
    fun getAllFolders(): Flow<List<FolderEntity>> = folderDao.getAllFolders()

    /**
     * 创建文件夹
     */
    suspend fun createFolder(name: String): FolderEntity = withContext(Dispatchers.IO) {
        createFolderAndGet(name)
    }

    /**
     * 获取文件夹中的视频数量
     */
    suspend fun getVideoCountByFolder(folderId: String): Int = withContext(Dispatchers.IO) {
        downloadDao.getVideoCountByFolder(folderId)
    }

    /**
     * 获取文件夹总大小
     */
    suspend fun getTotalSizeByFolder(folderId: String): Long = withContext(Dispatchers.IO) {
        // A null total, for example from a folder with no tasks, is reported as 0.
        downloadDao.getTotalSizeByFolder(folderId) ?: 0L
    }

    /**
     * 根据 URL 查询建议文件夹
     */
    suspend fun getSuggestedFolderByUrl(url: String): FolderEntity? = withContext(Dispatchers.IO) {
        settingsRepository.findFolderByUrl(url)
    }

    /**
     * 根据 URL 匹配规则并返回对应文件夹（必要时创建）。
     */
    suspend fun ensureRuleAndGetFolderByUrl(url: String): FolderEntity? = withContext(Dispatchers.IO) {
        settingsRepository.ensureRuleAndFolderByUrl(url)
    }

    /**
     * 获取文件夹中的下载任务
     */
    fun getDownloadsByFolder(folderId: String): Flow<List<DownloadTaskEntity>> =
        downloadDao.getDownloadsByFolder(folderId)

    /**
     * 保存已下载的文件到系统相册。
     *
     * @return true 代表成功写入 MediaStore
     */
    suspend fun saveToGallery(task: DownloadTaskEntity): Boolean {
        val file = File(task.savePath)
        // A missing file returns false without touching MediaStore.
        if (!file.exists()) return false

        // isImageTask picks the image or video collection; success means the helper returned a
        // non-null URI.
        val uri: Uri? = if (!isImageTask(task)) {
            mediaStoreHelper.saveVideoToGallery(file, task.title)
        } else {
            mediaStoreHelper.saveImageToGallery(file, task.title)
        }
        return uri != null
    }

    /**
     * 移动下载任务到指定文件夹
     */
    suspend fun updateTaskFolder(taskId: String, folderId: String?) {
        downloadDao.updateFolderId(taskId, folderId)
    }

    /**
     * 根据 savePath 查找任务
     */
    suspend fun findBySavePath(path: String): DownloadTaskEntity? =
        downloadDao.findBySavePath(path)

    /**
     * 查询同一 videoId 的所有任务
     */
    suspend fun findByVideoId(videoId: String): List<DownloadTaskEntity> =
        downloadDao.getDownloadsByVideoId(videoId)

    /**
     * 查询同一图集的所有任务
     */
    suspend fun findByGalleryGroupId(galleryGroupId: String): List<DownloadTaskEntity> =
        downloadDao.getDownloadsByGalleryGroupId(galleryGroupId)

    /**
     * 重命名文件夹
     */
    suspend fun renameFolder(folder: FolderEntity, newName: String) {
        // copy keeps the folder ID, so this updates the existing row; unlike createFolderAndGet
        // the new name is not trimmed.
        folderDao.updateFolder(folder.copy(name = newName))
    }

    /**
     * 创建文件夹（持久化，返回新创建的实体）
     */
    suspend fun createFolderAndGet(name: String): FolderEntity = withContext(Dispatchers.IO) {
        // The name is trimmed before saving, and the same instance is returned with its new
        // random ID.
        createFolderEntity(name.trim())
    }
}
