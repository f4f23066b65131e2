/*
 * Stores download_tasks rows and serves them to callers. Flow queries stream lists that re-emit on
 * table changes. Suspend queries fetch single rows or lists. Targeted UPDATE statements change
 * only progress, status, folder or duration columns. A full updateDownload, in contrast, writes
 * every column of the entity passed in.
 */
package com.example.xget.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    @Query("SELECT * FROM download_tasks ORDER BY createdAt DESC")
    fun getAllDownloads(): Flow<List<DownloadTaskEntity>>

    @Query("SELECT * FROM download_tasks WHERE status = :status ORDER BY createdAt DESC")
    fun getDownloadsByStatus(status: Int): Flow<List<DownloadTaskEntity>>

    @Query("SELECT * FROM download_tasks WHERE id = :id")
    suspend fun getDownloadById(id: String): DownloadTaskEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDownload(task: DownloadTaskEntity)

    @Update
    suspend fun updateDownload(task: DownloadTaskEntity)

    /**
     * totalSize is overwritten on every call, so the caller must pass the latest known size;
     * status and folder stay untouched.
     */
    @Query("UPDATE download_tasks SET downloadedSize = :downloaded, totalSize = :total, progress = :progress, speed = :speed, eta = :eta WHERE id = :id")
    suspend fun updateProgress(id: String, downloaded: Long, total: Long, progress: Float, speed: Long, eta: Long)

    /**
     * error and completedAt default to null and are always written, so passing only a status
     * clears any earlier errorMessage and completedAt.
     */
    @Query("UPDATE download_tasks SET status = :status, errorMessage = :error, completedAt = :completedAt WHERE id = :id")
    suspend fun updateStatus(id: String, status: Int, error: String? = null, completedAt: Long? = null)

    @Query("DELETE FROM download_tasks WHERE id = :id")
    suspend fun deleteDownload(id: String)

    /**
     * If several tasks share a savePath, which row is returned is not defined.
     */
    @Query("SELECT * FROM download_tasks WHERE savePath = :path LIMIT 1")
    suspend fun findBySavePath(path: String): DownloadTaskEntity?

    @Query("SELECT * FROM download_tasks WHERE folderId = :folderId ORDER BY createdAt DESC")
    fun getDownloadsByFolder(folderId: String): Flow<List<DownloadTaskEntity>>

    /**
     * Passing null removes the task from its folder, so it then shows in
     * getUncategorizedDownloads.
     */
    @Query("UPDATE download_tasks SET folderId = :folderId WHERE id = :taskId")
    suspend fun updateFolderId(taskId: String, folderId: String?)

    @Query("SELECT * FROM download_tasks WHERE folderId IS NULL ORDER BY createdAt DESC")
    fun getUncategorizedDownloads(): Flow<List<DownloadTaskEntity>>

    @Query("UPDATE download_tasks SET duration = :duration WHERE id = :id")
    suspend fun updateDuration(id: String, duration: String)

    /**
     * quality is text, so DESC sorts by characters: "720p" comes before "1080p" because '7' is
     * greater than '1'.
     */
    @Query("SELECT * FROM download_tasks WHERE videoId = :videoId ORDER BY quality DESC")
    suspend fun getDownloadsByVideoId(videoId: String): List<DownloadTaskEntity>

    @Query("SELECT * FROM download_tasks WHERE galleryGroupId = :galleryGroupId ORDER BY savePath ASC")
    suspend fun getDownloadsByGalleryGroupId(galleryGroupId: String): List<DownloadTaskEntity>

    /**
     * Counts every task in the folder whatever its status, unlike getTotalSizeByFolder.
     */
    @Query("SELECT COUNT(*) FROM download_tasks WHERE folderId = :folderId")
    suspend fun getVideoCountByFolder(folderId: String): Int

    /**
     * Only rows with status 2 are summed, and null totalSize values are skipped; SUM gives NULL
     * when no row matches, hence Long?.
     */
    @Query("SELECT SUM(totalSize) FROM download_tasks WHERE folderId = :folderId AND status = 2")
    suspend fun getTotalSizeByFolder(folderId: String): Long?
}
