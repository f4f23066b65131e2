package com.example.xget

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README: scripts/start.sh): the Application and MainActivity the manifest names,
 * launched under Robolectric with the real Dagger graph and WorkManager against the stub server;
 * it writes a PNG of each bottom tab to target/start-*.png. Not a test: its name keeps it out of
 * `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() {
            StubServer.ensureRunning()
        }
    }

    @Test
    fun start() {
        for ((label, name) in listOf("首页" to "home", "下载" to "downloads", "我的" to "profile")) {
            compose.onNode(hasText(label) and hasClickAction()).performClick()
            compose.mainClock.advanceTimeBy(2_000)
            compose.waitForIdle()
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start-$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote ${file.absolutePath}")
        }
    }
}
