/*
 * Drives FolderDetailScreen against real downloads. One video and a two-image gallery go into a
 * newly created folder, and one image stays outside any folder. Once all four tasks have finished,
 * the screen is set directly as the activity's content and its listing is checked. Its edit menu
 * then deletes everything in the folder, which must leave only the loose task.
 */
package com.example.xget.ui.screens.folder

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.xget.MainActivity
import com.example.xget.StubServer
import com.example.xget.data.model.VideoInfo
import com.example.xget.data.model.VideoResolution
import com.example.xget.initTestWorkManager
import com.example.xget.ui.screens.download.startDownload
import com.example.xget.ui.screens.download.task
import com.example.xget.ui.screens.download.videoRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class FolderDetailScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        StubServer.ensureRunning()
        initTestWorkManager()
    }

    @Test
    fun showsTheFolderTasksUnderItsNameAndDeletesAllCompleted() {
        val repository = videoRepository()
        val folder = runBlocking { repository.createFolder("旅行") }
        startDownload("/media/sample2.mp4", title = "海边", folderId = folder.id)
        val photos = listOf("photo1.jpg", "photo3.jpg").map {
            VideoResolution("图片", StubServer.url("/media/$it"), null, "jpg", null, it)
        }
        val page = StubServer.url("/media/pages/gallery.html")
        runBlocking {
            // The gallery's two images become two tasks in the folder, and the screen shows them
            // as one gallery row with a count of two.
            repository.downloadGallery(VideoInfo("g1", "相册", null, "", "twitter", page, photos, null), photos, folder.id)
        }
        val loose = startDownload("/media/photo2.png", title = "未分类图片")
        // Waits for exactly four rows, all at status 3: the video, the two gallery images and the
        // loose photo.
        rule.waitUntil(20_000) { runBlocking { repository.getAllDownloads().first() }.let { it.size == 4 && it.all { t -> t.status == 3 } } }

        // No screen of this issue leads here (Home's folder list does): the activity shows it directly.
        rule.runOnUiThread { rule.activity.setContent { FolderDetailScreen(folder.id, rememberNavController()) } }
        // The folder video's title appears once the screen's data has loaded, so the assertions
        // that follow run against a settled listing.
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("海边")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("旅行").assertExists()
        rule.onNodeWithText("图集 · 2张图片").assertExists()
        // The task queued without a folder id must not appear in this folder.
        rule.onNodeWithText("未分类图片").assertDoesNotExist()

        // The edit menu, the delete-all entry and then the confirmation button must be clicked in
        // this order.
        rule.onNodeWithContentDescription("编辑").performClick()
        rule.onNodeWithText("删除全部内容").performClick()
        rule.onNodeWithText("确定").performClick()
        // The batches pause 50 ms on the main looper, whose clock only moves when told.
        rule.waitUntil(10_000) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            ShadowToast.getTextOfLatestToast() == "已删除全部内容"
        }
        rule.onNodeWithText("暂无视频").assertExists()
        // Only the task outside the folder survives the deletion.
        assertEquals(listOf(loose), runBlocking { repository.getAllDownloads().first() }.map { it.id })
    }
}
