/*
 * Drives the Downloads tab of MainActivity with the stub server and the test WorkManager. It
 * pauses and resumes through the row's buttons, checking a ranged resume. It saves a finished
 * video to the gallery and moves it into a folder. It deletes one task by swiping, with a confirm
 * step, and deletes all completed tasks. Downloads are started outside the UI with startDownload,
 * and results are checked on the database rows through task as well as on screen.
 */
package com.example.xget.ui.screens.download

import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.xget.MainActivity
import com.example.xget.StubServer
import com.example.xget.initTestWorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class DownloadListScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        StubServer.ensureRunning()
        initTestWorkManager()
    }

    /**
     * Waits until at least one node shows the text. substring lets it match status lines that
     * carry more text than the word itself.
     */
    private fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The tab is picked as the clickable node carrying exactly that label.
     */
    private fun openDownloadsTab() = rule.onNode(hasText("下载") and hasClickAction()).performClick()

    @Test
    fun runningDownloadPausesAndResumesFromThePartialFile() {
        // 8 KB chunks five seconds apart: the pause lands while the worker waits for the second one.
        val id = startDownload("/media/sample.mp4?slow=100", title = "慢速视频")
        openDownloadsTab()
        waitForText("下载中", substring = true)
        rule.onNodeWithContentDescription("暂停").performClick()
        waitForText("已暂停", substring = true)
        // The stopped worker writes at most the chunk it is reading, then ends.
        Thread.sleep(6_000)
        val file = File(task(id)!!.savePath)
        val source = sampleBytes("sample.mp4")
        val partial = file.length()
        // The file must hold some bytes but not all of them; otherwise the resume below would
        // prove nothing.
        assertTrue("partial file: $partial", partial in 1 until source.size)
        // Mark the kept bytes: only a ranged resume leaves them in place.
        file.writeBytes(ByteArray(partial.toInt()) { 'X'.code.toByte() })

        rule.onNodeWithContentDescription("继续").performClick()
        waitForText("已完成")
        val done = file.readBytes()
        assertEquals(source.size, done.size)
        // The first bytes are still the marker, and the rest equals the source from the same
        // offset. So the resume asked for a range starting at the file's length and appended to
        // it.
        assertTrue(done.take(partial.toInt()).all { it == 'X'.code.toByte() })
        assertArrayEquals(source.copyOfRange(partial.toInt(), source.size), done.copyOfRange(partial.toInt(), done.size))
        assertEquals(3, task(id)!!.status)
    }

    @Test
    fun completedTaskSavesToGalleryThenMovesToAFolderAndLeavesTheList() {
        // The folder is created before the UI opens, so the move dialog can list it.
        val folder = runBlocking { videoRepository().createFolder("旅行") }
        val id = startDownload("/media/sample2.mp4", title = "短视频")
        openDownloadsTab()
        waitForText("已完成")

        // Robolectric numbers the inserts of a test from 1, so the save writes item 1.
        val gallery = ByteArrayOutputStream()
        shadowOf(rule.activity.contentResolver)
            .registerOutputStream(Uri.parse("content://media/external/video/media/1"), gallery)
        rule.onNodeWithContentDescription("保存到相册").performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "保存成功" }
        assertArrayEquals(sampleBytes("sample2.mp4"), gallery.toByteArray())

        rule.onNodeWithContentDescription("移动到文件夹").performClick()
        rule.onNodeWithText("旅行").performClick()
        rule.onNodeWithText("确定").performClick()
        // The moved task leaves this list, which then shows its empty text; the row's folderId
        // confirms the move.
        waitForText("暂无下载任务")
        assertEquals(folder.id, task(id)!!.folderId)
    }

    @Test
    fun deleteAsksFirstAndDeleteAllRemovesOnlyCompletedTasks() {
        // This download fails with 404, and it must survive the delete-all below.
        val kept = startDownload("/media/missing.mp4", title = "坏链接")
        val others = listOf(startDownload("/media/photo2.png"), startDownload("/media/sample2.mp4"))
        val single = startDownload("/media/photo1.jpg", title = "单张")
        // Waits on the rows rather than the screen; the failed task is not part of this wait.
        rule.waitUntil(20_000) { (others + single).all { task(it)?.status == 3 } }
        openDownloadsTab()
        // The failed task sorts first, then the completed ones newest first.
        waitForText("下载失败: Network error: 404")

        val singleFile = File(task(single)!!.savePath)
        assertTrue(singleFile.exists())
        // Swiping the row left uncovers its delete action, which asks first.
        rule.onNodeWithText("单张").performTouchInput { swipeLeft() }
        // Taps 40 dp beyond the right edge of the row's text node, where the swipe uncovered the
        // delete action.
        rule.onNodeWithText("单张").performTouchInput { click(Offset(width + 40.dp.toPx(), height / 2f)) }
        // Confirms in the dialog that the delete action opens.
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("单张").fetchSemanticsNodes().isEmpty() }
        assertNull(task(single))
        assertFalse(singleFile.exists())

        val otherFiles = others.map { File(task(it)!!.savePath) }
        rule.onNodeWithContentDescription("编辑").performClick()
        rule.onNodeWithText("删除全部已完成").performClick()
        rule.onNodeWithText("确定").performClick()
        // After each batch the view model pauses 50 ms on the main looper, whose clock only moves
        // when told (the batch progress itself is DownloadViewModelTest's).
        rule.waitUntil(10_000) {
            // Each poll moves the main looper's clock 50 ms, so the pause after each batch elapses
            // and the final toast can appear.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            ShadowToast.getTextOfLatestToast() == "已删除全部内容"
        }
        others.forEach { assertNull(task(it)) }
        otherFiles.forEach { assertFalse(it.exists()) }
        // The failed task is not completed, so it stays with its failed status and its row is
        // still listed.
        assertEquals(4, task(kept)!!.status)
        rule.onNodeWithText("坏链接").assertExists()
    }
}
