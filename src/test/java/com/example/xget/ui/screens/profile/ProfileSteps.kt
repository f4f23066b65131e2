package com.example.xget.ui.screens.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.*
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.xget.StubServer
import com.example.xget.di.DatabaseModule
import com.example.xget.util.DeviceIdProvider
import com.example.xget.waitUntil
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.shadows.ShadowToast

/** Steps shared by the profile, settings and payment tests. */
object ProfileSteps {
    /** Polls (idling the main looper and Compose) until the condition holds. */
    fun ComposeTestRule.waitFor(what: String, condition: () -> Boolean) =
        waitUntil(20_000, what) { waitForIdle(); condition() }

    fun ComposeTestRule.waitForText(text: String) =
        waitFor(text) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun ComposeTestRule.waitForToast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Opens the Profile tab once Home's start has stored the device user (so Profile registers no
     * second time, late enough to land on a sign-in), and waits until its id shows as the user id too.
     */
    fun ComposeTestRule.openProfile() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val deviceId = DeviceIdProvider(app).getDeviceId()
        val db = DatabaseModule.provideDatabase(app)
        try {
            waitFor("Home's device registration") { runBlocking { db.userDao().getCurrentUserSync() }?.id == deviceId }
        } finally {
            db.close()
        }
        onNodeWithText("我的").performClick()
        waitFor("the device user") { onAllNodesWithText(deviceId).fetchSemanticsNodes().size == 2 }
    }

    /** What the sign-in page stand-in redirects to for this query, without following it. */
    fun signInRedirect(query: String): Uri {
        val conn = URL(StubServer.url("/auth/google?$query")).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        return try { Uri.parse(conn.getHeaderField("Location")) } finally { conn.disconnect() }
    }

    /**
     * Delivers a link to the running singleTask activity as Android does (onNewIntent). The launch
     * intent is put back after: ActivityScenario knows its activity by it, else closing hangs.
     */
    fun deliverLink(activity: Activity, uri: Uri) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            val launchIntent = activity.intent
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, uri))
            activity.intent = launchIntent
        }
    }

    /** The stub's orders for one user, as (plan id, status). */
    fun ordersOf(userId: String): List<Pair<Int, String>> {
        val orders = JSONObject(URL(StubServer.url("/api/orders")).readText()).getJSONArray("data")
        return (0 until orders.length()).map { orders.getJSONObject(it) }
            .filter { it.getString("user_id") == userId }
            .map { it.getInt("plan_id") to it.getString("status") }
    }
}
