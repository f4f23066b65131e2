/*
 * Launches MainActivity against the stub server, checks that the three tab labels are shown as
 * clickable nodes, then polls the app's own database until its current user carries this device's
 * id, which shows that start-up registration reached the server and stored its answer.
 */
package com.example.xget

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.room.Room
import com.example.xget.data.local.AppDatabase
import com.example.xget.util.DeviceIdProvider
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        /**
         * Runs once before any test of the class and before the rule launches the activity, so the
         * registration at start-up has a server to answer it.
         */
        @JvmStatic
        @BeforeClass
        fun server() {
            StubServer.ensureRunning()
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun theAppStartsWithItsTabsAndRegistersTheDevice() {
        listOf("首页", "下载", "我的").forEach { compose.onNode(hasText(it) and hasClickAction()).assertIsDisplayed() }
        // Home's start registers the device with the account backend and stores its user.
        val app = compose.activity.application
        // Opens a separate Room handle on the same xget.db file rather than an in-memory database,
        // so it can read the user that the app's start-up wrote.
        val users = Room.databaseBuilder(app, AppDatabase::class.java, "xget.db").build().userDao()
        waitUntil(message = "the device user") {
            runBlocking { users.getCurrentUserSync() }?.id == DeviceIdProvider(app).getDeviceId()
        }
    }
}
