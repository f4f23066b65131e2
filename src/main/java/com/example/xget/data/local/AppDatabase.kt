package com.example.xget.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Schema version 6 with exportSchema off; any column or table change here needs a higher version
 * and a matching migration or destructive fallback.
 */
@Database(
    entities = [UserEntity::class, DownloadTaskEntity::class, FolderEntity::class, ClassificationRuleEntity::class],
    version = 6,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun downloadDao(): DownloadDao
    abstract fun folderDao(): FolderDao
    abstract fun classificationRuleDao(): ClassificationRuleDao
}
