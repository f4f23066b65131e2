/*
 * Room row for one download task. The text fields and the nullable totalSize must be supplied.
 * Progress, speed, status and timestamps start at their defaults, with eta at -1 and createdAt
 * taken when the object is built.
 */
package com.example.xget.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "download_tasks")
data class DownloadTaskEntity(
    @PrimaryKey val id: String,
    val videoId: String,
    val title: String,
    val thumbnailUrl: String,
    val downloadUrl: String,
    val savePath: String,
    val platform: String,
    val quality: String,
    val totalSize: Long?,
    val downloadedSize: Long = 0,
    val progress: Float = 0f,
    val speed: Long = 0,
    val eta: Long = -1,
    val status: Int = 0,
    val errorMessage: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long? = null,
    val folderId: String? = null,
    val duration: String? = null,
    val galleryGroupId: String? = null
)
