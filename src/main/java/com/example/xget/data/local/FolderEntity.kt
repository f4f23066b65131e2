/*
 * Room row for a folder; sortOrder defaults to 0 and createdAt to construction time.
 */
package com.example.xget.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "folders")
data class FolderEntity(
    @PrimaryKey val id: String,
    val name: String,
    val iconName: String?,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
