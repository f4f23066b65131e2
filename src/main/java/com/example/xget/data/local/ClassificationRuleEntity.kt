package com.example.xget.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rules link a domain to a folder by both folderId and folderName, so renaming a folder leaves
 * folderName stale. A disabled rule stays listed but classifies nothing.
 */
@Entity(tableName = "classification_rules")
data class ClassificationRuleEntity(
    @PrimaryKey val id: String,
    val domain: String,
    val folderName: String,
    val folderId: String,
    val createdAt: Long = System.currentTimeMillis(),
    val isEnabled: Boolean = true
)
