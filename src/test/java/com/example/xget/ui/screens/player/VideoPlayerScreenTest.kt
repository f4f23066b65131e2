/*
 * Robolectric Compose tests drive MainActivity's video player from Home onward. openPlayer
 * downloads three tasks into a new folder, taps the completed video and pauses the ExoPlayer once
 * it is ready and playing. Each test then works the screen's controls by content description or
 * text. It checks the player's path, position, duration, speed and release, or the window
 * brightness, music volume or requested orientation. folderTasks is only set inside openPlayer, so
 * task() works only after openPlayer has run.
 */
package com.example.xget.ui.screens.player

import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.view.ViewConfiguration
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.xget.MainActivity
import com.example.xget.StubServer
import com.example.xget.data.local.DownloadTaskEntity
import com.example.xget.waitUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoPlayerScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var folderTasks: List<DownloadTaskEntity>
    /**
     * Picks the completed task (status 3) whose download URL ends with the file name; first throws
     * if none matches.
     */
    private fun task(file: String) = folderTasks.first { it.status == 3 && it.downloadUrl.endsWith(file) }
    /**
     * The file path of the item the player holds, or null when no item or local configuration is
     * loaded; it is compared with savePath to tell which file plays.
     */
    private fun path(player: ExoPlayer) = player.currentMediaItem?.localConfiguration?.uri?.path
    /**
     * Polls until at least one node carries exactly this text, since titles and lists arrive
     * asynchronously.
     */
    private fun awaitText(text: String) =
        waitUntil(message = text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Downloads sample.mp4 and sample2.mp4 (and a missing file, which fails) into one folder and
     * opens the player on sample.mp4, paused once ready.
     */
    private fun openPlayer(): ExoPlayer {
        val downloads = Downloads()
        val repository = downloads.repository
        val folder = runBlocking { repository.createFolder("播放测试") }
        val video = downloads.info("video.html")
        val mixed = downloads.info("mixed.html")
        // The single resolution of video.html, the mp4 resolution of mixed.html, and a copy of the
        // first pointed at a missing stub path, which gives the failed task.
        runBlocking {
            repository.downloadVideo(video, video.resolutions.single(), folder.id)
            repository.downloadVideo(mixed, mixed.resolutions.first { it.format == "mp4" }, folder.id)
            repository.downloadVideo(video, video.resolutions.single().copy(url = StubServer.url("/media/missing.mp4"), title = "坏链接"), folder.id)
        }
        folderTasks = downloads.finished { getDownloadsByFolder(folder.id).first() }
        // Two completed (3) and one failed (4); sorting keeps the check independent of the order
        // the tasks come back in.
        assertEquals(listOf(3, 3, 4), folderTasks.map { it.status }.sorted())

        // Home lists the folder, its page lists the tasks, and tapping the completed video plays it.
        compose.onNodeWithText("播放测试").performClick()
        awaitText("示例视频")
        compose.onNodeWithText("示例视频").performClick()
        compose.waitForIdle()
        val player = compose.activity.exoPlayer()
        // Waiting for both READY and isPlaying ensures the following Play/Pause tap pauses rather
        // than starts playback.
        waitUntil(message = "the player to be ready") { player.playbackState == Player.STATE_READY && player.isPlaying }
        compose.onNodeWithContentDescription("Play/Pause").performClick()
        assertFalse(player.playWhenReady)
        // The title and playlist load from the database in the background.
        awaitText("示例视频")
        return player
    }

    @Test
    fun playsTheDownloadedFileWithItsControls() {
        val player = openPlayer()
        // The route's encoded path arrives as the task's real save path.
        assertEquals(task("sample.mp4").savePath, path(player))
        // 3000 ms is sample.mp4's length; sample2.mp4 runs 2000 ms, as the playlist test checks.
        assertEquals(3000L, player.duration)
        compose.onNodeWithText("示例视频").assertIsDisplayed()

        compose.onNodeWithContentDescription("Play/Pause").performClick()
        assertTrue(player.playWhenReady)
        compose.onNodeWithContentDescription("Play/Pause").performClick()
        assertFalse(player.playWhenReady)

        // The seek bar is found by its SetProgress action; the value is taken in milliseconds, so
        // 1500 lands as a position of exactly 1500.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1500f) }
        assertEquals(1500L, player.currentPosition)
        compose.onNodeWithContentDescription("Rewind 10s").performClick()
        // From 1500, rewinding 10 s would give -8500, but the position clamps at 0.
        assertEquals(0L, player.currentPosition)
        compose.onNodeWithContentDescription("Forward 10s").performClick()
        // From 0, forward 10 s would give 10000, clamped to the 3000 ms duration, within 1 ms.
        assertEquals(3000.0, player.currentPosition.toDouble(), 1.0)

        // Speeds cycle 1.0 -> 1.25 -> 1.5 -> 2.0 -> 0.5 -> 1.0, label and player alike.
        listOf("1.0", "1.25", "1.5", "2.0", "0.5", "1.0").zipWithNext { shown, next ->
            compose.onNodeWithText("${shown}x").performClick()
            // zipWithNext pairs each label with its successor, so tapping "1.0x" must show "1.25x"
            // and set speed 1.25, and the last pair checks that 0.5 wraps back to 1.0.
            compose.onNodeWithText("${next}x").assertIsDisplayed()
            assertEquals(next.toFloat(), player.playbackParameters.speed)
        }

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        // Leaving the screen releases the player it used.
        assertTrue(player.isReleased)
    }

    @Test
    fun playlistListsTheFoldersCompletedVideosAndSwitchesTheFile() {
        val player = openPlayer()
        compose.onNodeWithContentDescription("Playlist").performClick()
        // The count 2 covers only the two completed tasks; the failed download is left out.
        awaitText("播放列表 (2)")
        compose.onNodeWithText("播放列表 (2)").assertIsDisplayed()
        compose.onNodeWithText("示例混合帖子").performClick()
        compose.waitForIdle()
        // The path switches as soon as the entry is tapped; the wait below then tells the files
        // apart by sample2's 2000 ms duration.
        assertEquals(task("sample2.mp4").savePath, path(player))
        waitUntil(message = "the second video") { player.playbackState == Player.STATE_READY && player.duration == 2000L }
        // Choosing an entry closes the playlist.
        compose.onNodeWithText("播放列表 (2)").assertDoesNotExist()
    }

    @Test
    fun dragsSeekBySharesOfNinetySecondsAndSetBrightnessAndVolumeUnlessLocked() {
        val player = openPlayer()
        // Each drag adds the touch slop to the distance meant to count, because movement only
        // counts past the slop.
        val slop = ViewConfiguration.get(compose.activity).scaledTouchSlop.toFloat()
        val audio = compose.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume starts at 0, so the later raise is measured from a known level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        fun drag(from: Offset, by: Offset) = compose.onRoot().performTouchInput { swipe(from, from + by, 300) }
        val root = compose.onRoot().fetchSemanticsNode().size
        val (w, h) = root.width.toFloat() to root.height.toFloat()

        // A horizontal drag beyond the touch slop seeks (drag / width) * 90 s from the position.
        compose.onNodeWithContentDescription("Rewind 10s").performClick()
        // Rewind puts the position at 0 first. Only the 8 px past the slop counts: on a 320 px
        // wide root that is 8 / 320 * 90000 = 2250 ms.
        drag(Offset(w * 0.25f, h * 0.3f), Offset(slop + 8f, 0f))
        compose.waitForIdle()
        assertEquals((8f / w * 90_000).toLong().toDouble(), player.currentPosition.toDouble(), 2.0)

        // Upward drags: the left half sets the window brightness (from 0.5 when it follows the
        // system; half the height spans the whole range), the right half raises the music volume.
        drag(Offset(w * 0.3f, h * 0.7f), Offset(0f, -(slop + 47f)))
        // Left-half drag of 47 px past the slop for brightness, then a right-half drag of half the
        // height for volume.
        drag(Offset(w * 0.8f, h * 0.7f), Offset(0f, -h / 2))
        compose.waitForIdle()
        // Half the height spans 1.0, so 47 px on a 640 px root gives 0.5 + 47 / 640 * 2 ≈ 0.647.
        assertEquals(0.5f + 47f / h * 2, compose.activity.window.attributes.screenBrightness, 0.001f)
        // The drag's small steps add up rather than each being truncated away.
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Only h/2 - slop counts. With h 640, slop 16 and max 15: (320 - 16) / 640 * 2 * 15 =
        // 14.25, so volume 14.
        assertEquals(((h / 2 - slop) / h * 2 * max).toInt(), volume)

        // Locked, only the lock shows and drags change nothing.
        compose.onNodeWithContentDescription("Lock").performClick()
        // Play/Pause being absent shows the controls are hidden while locked.
        compose.onNodeWithContentDescription("Play/Pause").assertDoesNotExist()
        val position = player.currentPosition
        // A half-width seek drag and a downward quarter-height volume drag, both of which would
        // act if unlocked.
        drag(Offset(w * 0.25f, h * 0.3f), Offset(w / 2, 0f))
        drag(Offset(w * 0.8f, h * 0.4f), Offset(0f, h / 4))
        compose.waitForIdle()
        assertEquals(position, player.currentPosition)
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        compose.onNodeWithContentDescription("Lock").performClick()
        // Unlocking brings the controls back.
        compose.onNodeWithContentDescription("Play/Pause").assertIsDisplayed()
    }

    @Test
    fun rotationTogglesPortraitAndSensorLandscapeUntilLeaving() {
        openPlayer()
        val activity = compose.activity
        // Opening the player requests portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        compose.onNodeWithContentDescription("Rotate").performClick()
        compose.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        compose.onNodeWithContentDescription("Rotate").performClick()
        compose.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        // Leaving the screen hands orientation back as unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }
}
