/*
 * Supplies the Room database and the SharedPreferences as singletons, and each DAO from that one
 * database. The DAO providers are unscoped, so every injection calls the database's accessor again
 * rather than caching a DAO here.
 */
package com.example.xget.di

import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import com.example.xget.data.local.AppDatabase
import com.example.xget.data.local.ClassificationRuleDao
import com.example.xget.data.local.DownloadDao
import com.example.xget.data.local.FolderDao
import com.example.xget.data.local.UserDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * The 6 to 7 step runs the given migration. Any other version change without a migration wipes
     * and recreates the database, losing its stored rows.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "xget.db")
            .addMigrations(AppDatabase.MIGRATION_6_7)
            .fallbackToDestructiveMigration()
            .build()

    @Provides
    fun provideUserDao(database: AppDatabase): UserDao = database.userDao()

    @Provides
    fun provideDownloadDao(database: AppDatabase): DownloadDao = database.downloadDao()

    @Provides
    fun provideFolderDao(database: AppDatabase): FolderDao = database.folderDao()

    @Provides
    fun provideClassificationRuleDao(database: AppDatabase): ClassificationRuleDao = database.classificationRuleDao()

    /**
     * Private preferences file "xget_prefs", one instance for the whole app.
     */
    @Provides
    @Singleton
    fun provideSharedPreferences(@ApplicationContext context: Context): SharedPreferences =
        context.getSharedPreferences("xget_prefs", Context.MODE_PRIVATE)
}
