/*
 * Compose tests of the smart classification settings page, reached in setUp from Profile through
 * Settings, starting with no rules. Rules are added by typing or pasting a link, then toggled,
 * edited and deleted through the UI. Each effect is checked through a SettingsRepository built
 * over the app's database file and shared preferences, so findFolderByUrl and
 * ensureRuleAndFolderByUrl show what downloads would get. The repository is lazy, so it is only
 * built once the activity exists.
 */
package com.example.xget.ui.screens.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.xget.MainActivity
import com.example.xget.StubServer
import com.example.xget.data.repository.SettingsRepository
import com.example.xget.di.DatabaseModule
import com.example.xget.ui.screens.profile.ProfileSteps.openProfile
import com.example.xget.ui.screens.profile.ProfileSteps.waitFor
import com.example.xget.ui.screens.profile.ProfileSteps.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmartClassificationTest {
    companion object {
        /** Up before the rule launches MainActivity, whose Home start registers the device. */
        @JvmStatic
        @BeforeClass
        fun server() {
            StubServer.ensureRunning()
        }
    }

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /** The classification the downloads use, read from the app's database file. */
    private val repository by lazy {
        val context = composeRule.activity.applicationContext
        val db = DatabaseModule.provideDatabase(context)
        SettingsRepository(db.classificationRuleDao(), db.folderDao(), DatabaseModule.provideSharedPreferences(context))
    }

    @Before
    fun setUp() {
        composeRule.openProfile()
        composeRule.onNodeWithText("设置").performScrollTo().performClick()
        // Settings shows the feature as enabled before the page is entered.
        composeRule.waitForText("已开启")
        composeRule.onNodeWithText("智能分类").performClick()
        composeRule.waitForText("暂无分类规则")
    }

    private fun addRuleTyped(link: String) {
        composeRule.onNodeWithContentDescription("添加规则").performClick()
        composeRule.onNode(hasSetTextAction()).performTextInput(link)
        composeRule.onNodeWithText("创建").performClick()
        composeRule.waitForText(link.substringAfter("//").substringBefore('/'))
    }

    /**
     * The toggle inside the row that shows this domain, which keeps it apart from the page's main
     * switch.
     */
    private fun ruleSwitch(domain: String) = composeRule.onNode(isToggleable() and hasAnyAncestor(hasText(domain)))

    @Test
    fun settingsLeadsToSmartClassification() {
        composeRule.onNodeWithText("按域名自动分类").assertExists()
        composeRule.onNodeWithContentDescription("返回").performClick()
        composeRule.waitForText("设置")
        composeRule.onNodeWithText("已开启").assertExists()
    }

    @Test
    fun addFromPastedLinkToggleDeleteAndSwitchOff() {
        composeRule.onNodeWithContentDescription("添加规则").performClick()
        val clipboard = composeRule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The link sits among other words and has a mixed-case host; pasting pulls the URL out,
        // shows the host in lower case and proposes the folder youtube.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "看这个 https://www.YouTube.com/watch?v=1 太好笑了"))
        composeRule.onNodeWithContentDescription("粘贴视频链接").performClick()
        composeRule.onNodeWithText("youtube").assertExists()
        composeRule.onNodeWithText("www.youtube.com").assertExists()
        composeRule.onNodeWithText("创建").performClick()

        composeRule.waitForText("www.youtube.com")
        composeRule.onNodeWithText("youtube").assertExists()
        val url = "https://www.youtube.com/watch?v=2"
        // Polled, since the rule reaches the database asynchronously.
        composeRule.waitFor("the rule classifying") { runBlocking { repository.findFolderByUrl(url) }?.name == "youtube" }

        // A disabled rule stays listed but classifies nothing.
        ruleSwitch("www.youtube.com").performClick()
        // A disabled rule no longer maps the URL to a folder.
        composeRule.waitFor("the rule disabled") { runBlocking { repository.findFolderByUrl(url) } == null }
        // The list shows the row once Room's flow has passed it on.
        composeRule.waitFor("the rule's switch off") { runCatching { ruleSwitch("www.youtube.com").assertIsOff() }.isSuccess }

        // The test takes the first toggleable node as the main switch, above the rule rows.
        val mainSwitch = composeRule.onAllNodes(isToggleable()).onFirst()
        mainSwitch.assertIsOn().performClick()
        mainSwitch.assertIsOff()
        // With the main switch off, a new host gets no rule or folder back.
        assertNull(runBlocking { repository.ensureRuleAndFolderByUrl("https://vimeo.com/1") })

        // Deleting the only rule brings back the empty-list text.
        composeRule.onNodeWithContentDescription("删除规则").performClick()
        composeRule.waitForText("暂无分类规则")
        composeRule.onNodeWithContentDescription("返回").performClick()
        // Settings now shows the feature as disabled.
        composeRule.waitForText("已关闭")
    }

    @Test
    fun editPicksAFolderAndMergesIntoTheRuleOwningTheDomain() {
        addRuleTyped("https://www.youtube.com/watch?v=1")
        addRuleTyped("https://vimeo.com/123")
        addRuleTyped("https://www.bilibili.com/video/1")

        // Tapping a rule row opens its edit dialog.
        composeRule.onNodeWithText("www.youtube.com").performClick()
        // The new link's host, vimeo.com once lower-cased, is already owned by the vimeo rule.
        composeRule.onNode(hasSetTextAction()).performTextReplacement("https://Vimeo.com/9")
        composeRule.onNodeWithText("youtube").performClick()
        composeRule.onNodeWithText("选择文件夹").assertExists()
        composeRule.onNodeWithText("bilibili").performClick()
        composeRule.onNodeWithText("确定").performClick()
        composeRule.onNodeWithText("保存").performClick()

        // Saving merges the edit into the rule owning vimeo.com, so the youtube row disappears.
        composeRule.waitFor("the edited rule merged") { composeRule.onAllNodesWithText("www.youtube.com").fetchSemanticsNodes().isEmpty() }
        // The merged vimeo.com row now carries the chosen bilibili folder, and the vimeo folder
        // name is gone.
        composeRule.onNode(hasText("vimeo.com") and hasText("bilibili")).assertExists()
        composeRule.onNodeWithText("vimeo").assertDoesNotExist()
    }
}
