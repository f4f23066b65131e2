package com.example.xget.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Schema version 7 with exportSchema off; any column or table change here needs a higher version
 * and a matching migration or destructive fallback. 6 -> 7 adds classification_rules.isEnabled.
 */
@Database(
    entities = [UserEntity::class, DownloadTaskEntity::class, FolderEntity::class, ClassificationRuleEntity::class],
    version = 7,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun downloadDao(): DownloadDao
    abstract fun folderDao(): FolderDao
    abstract fun classificationRuleDao(): ClassificationRuleDao

    companion object {
        /** Existing rules stay enabled. */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE classification_rules ADD COLUMN isEnabled INTEGER NOT NULL DEFAULT 1")
            }
        }
    }
}
