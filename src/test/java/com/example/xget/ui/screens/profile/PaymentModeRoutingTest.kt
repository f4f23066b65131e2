/*
 * Checks the membership button when the backend reports browser payment mode. A private stub
 * process is started on a free port, and the app's SERVER_URL metadata is pointed at it before
 * MainActivity is launched. The first tap must start an ACTION_VIEW intent for the membership page
 * with the device id. Once Robolectric checks that an activity resolves intents, the next tap
 * opens the in-app WebView screen instead, which must load the same URL.
 */
package com.example.xget.ui.screens.profile

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.xget.MainActivity
import com.example.xget.XgetApplication
import com.example.xget.ui.screens.profile.ProfileSteps.openProfile
import com.example.xget.ui.screens.profile.ProfileSteps.waitForText
import com.example.xget.util.DeviceIdProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The membership button when the backend's payment mode is browser (the shared stub answers app). */
@RunWith(RobolectricTestRunner::class)
class PaymentModeRoutingTest {
    /**
     * An empty rule, because the activity is launched inside the test after the stub is
     * configured.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<XgetApplication>()

    /** Starts a stub server of its own whose config answers this payment mode; the app is pointed at it. */
    private fun useStubWithPaymentMode(mode: String) {
        // Binding port 0 yields a free port; the socket is closed at once so the script can bind
        // it.
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", File("stubs/server/xget_stub.py").absolutePath,
            "--port", "$port", "--payment-mode", mode).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Nothing else stops the stub process, so it is destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 15_000
        // Polls /api/version every 100 ms until it answers 200; connection errors count as not
        // ready through runCatching, and check fails if the process dies or 15 s pass.
        while (runCatching { (URL("http://localhost:$port/api/version").openConnection() as HttpURLConnection).responseCode }.getOrNull() != 200) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stub server did not start" }
            Thread.sleep(100)
        }
        // Writes the stub's base URL into the shadow package's application metadata under
        // SERVER_URL.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
            .metaData.putString("com.example.xget.SERVER_URL", "http://localhost:$port/")
    }

    /**
     * Depth-first search of the view tree for the first WebView, null if there is none.
     */
    private fun webViewIn(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webViewIn(group.getChildAt(it)) } }

    @Test
    fun browserModeOpensTheBrowserOrElseTheWebViewScreen() {
        useStubWithPaymentMode("Browser")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            composeRule.openProfile()
            composeRule.onNodeWithText("开通会员").performScrollTo().performClick()
            // nextStartedActivity takes the intent the tap started from Robolectric's record.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            val url = started.dataString!!
            // The URL, also the failure message, must be https and end with the membership path
            // whose user_id is this device's id.
            assertTrue(url, url.startsWith("https://") && url.endsWith("/membership?user_id=${DeviceIdProvider(app).getDeviceId()}"))

            // With no app to take the link, the WebView screen shows it.
            shadowOf(app).checkActivities(true)
            // With checkActivities(true) nothing resolves the ACTION_VIEW intent, so the app falls
            // back to its WebView screen.
            composeRule.onNodeWithText("开通会员").performClick()
            composeRule.waitForText("会员中心")
            // The WebView found under the decor view must have loaded the same URL as the intent.
            scenario.onActivity { assertEquals(url, shadowOf(webViewIn(it.window.decorView)).lastLoadedUrl) }
            composeRule.onNodeWithContentDescription("返回").performClick()
            // Back returns to the profile, where the button shows again.
            composeRule.waitForText("开通会员")
        }
    }
}
