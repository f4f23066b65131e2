/*
 * Creates the database at its current schema through DatabaseModule, then reshapes its rules table
 * outside Room into the version-6 form with one row and sets the file's version back to 6.
 * Reopening through DatabaseModule makes Room migrate, and the rule has to come back enabled.
 */
package com.example.xget.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.example.xget.di.DatabaseModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClassificationRuleMigrationTest {
    @Test
    fun rulesOfAVersion6DatabaseSurviveEnabled() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Touching writableDatabase forces the file to be created at the current schema. Closing
        // it releases the file before it is edited directly.
        DatabaseModule.provideDatabase(context).apply { openHelper.writableDatabase; close() }
        // Turn the file back into version 6: the rules table without isEnabled, holding one rule.
        SQLiteDatabase.openDatabase(context.getDatabasePath("xget.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.execSQL("DROP TABLE classification_rules")
            db.execSQL("CREATE TABLE `classification_rules` (`id` TEXT NOT NULL, `domain` TEXT NOT NULL, `folderName` TEXT NOT NULL, `folderId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            db.execSQL("INSERT INTO classification_rules VALUES ('r1', 'vimeo.com', 'vimeo', 'f1', 1)")
            // Setting user_version to 6 makes the next Room open run the migration path from
            // version 6 upward.
            db.version = 6
        }
        val rules = runBlocking { DatabaseModule.provideDatabase(context).classificationRuleDao().getAllRules().first() }
        assertEquals(listOf("vimeo.com" to true), rules.map { it.domain to it.isEnabled })
    }
}
