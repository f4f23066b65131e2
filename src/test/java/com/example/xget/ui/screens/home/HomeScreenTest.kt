/*
 * Runs Home through MainActivity under Robolectric, using the app's graph, the test WorkManager
 * and the stub server. It checks parsing, the result dialog, clipboard downloads, the download
 * limit and folder management. Each test first waits for Home's start to register the device user,
 * then types or clicks in the UI. It reads the outcome from its own Room handle on the app's
 * database file, from toasts, or from the stub server's JSON endpoints. waitFor drives the compose
 * clock on every poll, because under Robolectric nothing advances unless the test idles it.
 */
package com.example.xget.ui.screens.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import com.example.xget.MainActivity
import com.example.xget.StubServer
import com.example.xget.data.local.AppDatabase
import com.example.xget.initTestWorkManager
import com.example.xget.waitUntil
import com.example.xget.util.DeviceIdProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Home as the app starts it (MainActivity, real graph and WorkManager) against the stub server. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun server() {
            // Runs before any test of the class, since every test talks to the server.
            StubServer.ensureRunning()
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var db: AppDatabase
    private lateinit var deviceId: String

    @Before
    fun setUp() {
        val app = initTestWorkManager()
        // A second Room instance opens the same "xget.db" file as the app, so the test reads what
        // the app writes. It is closed after each test.
        db = Room.databaseBuilder(app, AppDatabase::class.java, "xget.db").build()
        // The device id doubles as the user id under which the stub server is queried for
        // downloads and orders.
        deviceId = DeviceIdProvider(app).getDeviceId()
        // Home's start registers the device; its user is what downloads are recorded for.
        waitFor("the device user") { runBlocking { db.userDao().getCurrentUserSync() }?.id == deviceId }
    }

    @After
    fun tearDown() = db.close()

    /** Waits on the main looper and the compose clock (both paused under Robolectric). */
    private fun waitFor(what: String, condition: () -> Boolean) =
        waitUntil(20_000, what) {
            // waitForIdle lets pending compose work and the main looper run before each check.
            compose.waitForIdle()
            condition()
        }

    /**
     * Uses fetchSemanticsNodes instead of an assertion, so it can be polled without throwing.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = waitFor(text) { shown(text) }

    private fun toast(text: String) = waitFor("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    private fun parse(text: String) {
        // onNode needs exactly one editable field on screen, which holds while no dialog with its
        // own field is open. Clearing first keeps text from an earlier parse out of the new input.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("解析").performClick()
    }

    /** An item's download button in the result dialog (the bottom bar has a "下载" tab too). */
    private val itemDownload = hasText("下载") and hasAnyAncestor(isDialog())

    private fun tasks() = runBlocking { db.downloadDao().getAllDownloads().first() }

    /**
     * single throws when no folder, or more than one, carries the name, so it also checks that
     * names are unique.
     */
    private fun folder(name: String) = runBlocking { db.folderDao().getAllFolders().first() }.single { it.name == name }

    /**
     * Without a body this is a GET; with one it POSTs the JSON. Either way the reply is parsed as
     * a JSON object.
     */
    private fun stub(path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(StubServer.url(path)).openConnection() as HttpURLConnection
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // An error status makes inputStream throw, which fails the test.
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    private fun setClipboard(text: String) {
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text))
    }

    /**
     * The list must hold exactly count rows, and a task counts only once its status is 3 and its
     * file exists on disk.
     */
    private fun waitForFiles(count: Int) = waitFor("$count finished downloads") {
        tasks().let { list -> list.size == count && list.all { it.status == 3 && File(it.savePath).exists() } }
    }

    @Test
    fun theArrowParsesTheLinkInSharedTextAndOpensTheResultDialogInTheRuleFolder() {
        // The link sits inside surrounding text, so the parser has to pick it out.
        parse("快来看 ${StubServer.url("/media/pages/mixed.html")} 来自分享")
        waitForText("保存到：localhost")
        // The download buttons are matched only inside the dialog, so the bottom bar's tab with
        // the same text is not counted.
        compose.onAllNodes(itemDownload).assertCountEquals(2)
        compose.onNodeWithText("全部下载 (2个视频)").assertExists()
        // A new domain gets its rule and folder.
        assertEquals(listOf("localhost"), runBlocking { db.classificationRuleDao().getAllRules().first() }.map { it.domain })
        assertEquals(folder("localhost").id, runBlocking { db.classificationRuleDao().getAllRules().first() }.single().folderId)
    }

    @Test
    fun anEmptyFieldOrTextWithoutALinkShowsAnErrorCard() {
        // Clicking with an empty field, and then with text that holds no link, gives two different
        // errors, and neither offers feedback.
        compose.onNodeWithContentDescription("解析").performClick()
        waitForText("请输入链接")
        parse("这里没有链接")
        waitForText("链接必须以 http:// 或 https:// 开头")
        compose.onNodeWithText("反馈此链接").assertDoesNotExist()
    }

    @Test
    fun aParseErrorCardTakesFeedbackAndClearsAfterFiveSeconds() {
        parse(StubServer.url("/media/pages/empty.html"))
        waitForText("反馈此链接")
        compose.onNodeWithText("反馈此链接").performClick()
        waitForText("✓ 已提交，感谢反馈！")
        // The card is still shown after 4 seconds and gone after 5.5, which brackets the
        // five-second clear.
        compose.mainClock.advanceTimeBy(4_000)
        assertTrue(shown("✓ 已提交，感谢反馈！"))
        compose.mainClock.advanceTimeBy(1_500)
        waitFor("the card to clear") { !shown("✓ 已提交，感谢反馈！") }
    }

    @Test
    fun downloadAllSavesTheImagesAsOneGalleryInTheRuleFolderAndRecordsIt() {
        parse(StubServer.url("/media/pages/gallery.html"))
        waitForText("全部下载 (3张图片)")
        compose.onNodeWithText("全部下载 (3张图片)").performClick()
        toast("视频已添加到 localhost 文件夹")
        waitForFiles(3)
        val list = tasks()
        // All three tasks share one non-null gallery group id.
        assertEquals(1, list.map { it.galleryGroupId }.distinct().filterNotNull().size)
        assertTrue(list.all { it.folderId == folder("localhost").id })
        // Sizes are compared after sorting, since the task order need not match the file order.
        assertEquals(
            listOf("photo1.jpg", "photo2.png", "photo3.jpg").map { File("stubs/server/media/$it").length() }.sorted(),
            list.map { File(it.savePath).length() }.sorted()
        )
        // One download recorded with the backend for the whole gallery.
        assertEquals(2, stub("/api/download/check?user_id=$deviceId&device_id=$deviceId").getJSONObject("data").getInt("remainingDownloads"))
    }

    @Test
    fun oneItemGoesIntoAFolderMadeInTheResultDialog() {
        parse(StubServer.url("/media/pages/video.html"))
        waitForText("保存到：localhost")
        compose.onNodeWithText("新建文件夹").performClick()
        // onLast picks the dialog's new field, since Home's link field is editable too.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("收藏")
        compose.onNodeWithText("确定").performClick()
        waitForText("保存到：收藏")
        compose.onNode(itemDownload).performClick()
        toast("视频已添加到 收藏 文件夹")
        val task = tasks().single()
        assertEquals(folder("收藏").id, task.folderId)
        // The video page resolves to the stub's sample.mp4.
        assertTrue(task.downloadUrl.endsWith("/media/sample.mp4"))
    }

    @Test
    fun tappingTheHeaderDownloadsTheClipboardLinkIntoItsRuleFolder() {
        // The first tap finds an empty clipboard and shows both a toast and an inline message.
        compose.onNodeWithText("Xget").performClick()
        toast("读取到剪切板为空")
        waitForText("剪切板无有效链接")
        setClipboard("分享一个视频 ${StubServer.url("/media/pages/video.html")}")
        compose.onNodeWithText("Xget").performClick()
        toast("视频已添加到 localhost 文件夹")
        waitForFiles(1)
        val task = tasks().single()
        assertEquals(folder("localhost").id, task.folderId)
        // Equal byte lengths are taken as the sign that the whole file arrived.
        assertEquals(File("stubs/server/media/sample.mp4").length(), File(task.savePath).length())
    }

    /** Uses up the free downloads on the backend, then asks for one more from the result dialog. */
    private fun downloadOverTheFreeLimit() {
        // Records three downloads for this user before the UI asks, so the backend's check refuses
        // the next one.
        repeat(3) { stub("/api/download/record", JSONObject().put("user_id", deviceId)) }
        parse(StubServer.url("/media/pages/video.html"))
        waitForText("保存到：localhost")
        compose.onNode(itemDownload).performClick()
        waitForText("开通会员继续下载")
    }

    @Test
    fun aRefusedDownloadShowsTheMemberRequiredDialogAndStartsNothing() {
        downloadOverTheFreeLimit()
        compose.onNodeWithText("今日免费下载次数已用完，开通会员可继续下载").assertExists()
        // No task row is created for the refused download.
        assertTrue(tasks().isEmpty())
    }

    @Test
    fun dismissingOnTheFirstDayOffersTheRetentionPlanPaidThroughAlipay() {
        downloadOverTheFreeLimit()
        // Dismissing without opening membership, on the user's first day, brings up the offer.
        compose.onNodeWithText("以后再说").performClick()
        waitForText("新用户今日福利")
        compose.onNodeWithText("1.99").assertExists()
        compose.onNodeWithText("立即体验").performClick()
        // The stand-in SDK answers unpaid (cancelled).
        toast("支付已取消")
        // The stub lists every user's orders, so filtering by user id keeps only this test's.
        val orders = stub("/api/orders").getJSONArray("data")
        val mine = (0 until orders.length()).map { orders.getJSONObject(it) }.filter { it.getString("user_id") == deviceId }
        // Exactly one order, for plan 101, remains unpaid after the payment was cancelled.
        assertEquals(listOf(101 to "unpaid"), mine.map { it.getInt("plan_id") to it.getString("status") })
        assertFalse(shown("新用户今日福利"))
    }

    @Test
    fun foldersAreCreatedAndRenamedAndABlankNameIsIgnored() {
        // performScrollTo brings the folder section's button into view before the click.
        compose.onNodeWithText("新建").performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("旅行")
        compose.onNodeWithText("确定").performClick()
        // A new, empty folder shows zero videos and zero bytes.
        waitForText("0 个视频 · 0 B")
        val id = folder("旅行").id
        compose.onNodeWithContentDescription("重命名").performScrollTo().performClick()
        val field = compose.onAllNodes(hasSetTextAction()).onLast()
        field.performTextClearance()
        // A name made only of spaces is refused, and the rename dialog stays open.
        field.performTextInput("  ")
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("重命名文件夹").assertExists()
        field.performTextClearance()
        field.performTextInput("度假")
        compose.onNodeWithText("确定").performClick()
        waitForText("度假")
        // Renaming keeps the folder's id.
        assertEquals(id, folder("度假").id)
        compose.onNodeWithText("旅行").assertDoesNotExist()
        compose.onNodeWithText("重命名文件夹").assertDoesNotExist()
    }

    @Test
    fun deletingAFolderAfterConfirmingRemovesItsTasksAndFiles() {
        setClipboard(StubServer.url("/media/pages/video.html"))
        // Tapping the header downloads the clipboard link into the localhost rule folder.
        compose.onNodeWithText("Xget").performClick()
        waitForFiles(1)
        val file = File(tasks().single().savePath)
        // The folder card shows one video and the file's size once the listing has the finished
        // task.
        waitForText("1 个视频 · 23.9 KB")
        compose.onNodeWithContentDescription("删除").performScrollTo().performClick()
        compose.onNodeWithText("删除文件夹").assertExists()
        // onNodeWithText matches text, not content descriptions, so this click hits the dialog's
        // confirm button rather than the icon.
        compose.onNodeWithText("删除").performClick()
        waitFor("the folder to go") { runBlocking { db.folderDao().getAllFolders().first() }.isEmpty() }
        assertTrue(tasks().isEmpty())
        // Deleting the folder also deletes its tasks' rows and their files.
        assertFalse(file.exists())
    }
}
