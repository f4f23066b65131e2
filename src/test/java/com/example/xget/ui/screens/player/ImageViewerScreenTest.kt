package com.example.xget.ui.screens.player

import android.content.ContentUris
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.example.xget.MainActivity
import com.example.xget.StubServer
import com.example.xget.ui.navigation.Screen
import com.example.xget.waitUntil
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImageViewerScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensTheGalleryAtTheTappedImageAndSavesTheShownOne() {
        // The gallery page's three images, plus one that fails and stays out of the viewer.
        val downloads = Downloads()
        val gallery = downloads.info("gallery.html")
        val failing = gallery.resolutions.first().copy(url = StubServer.url("/media/missing.jpg"))
        val groupId = runBlocking { downloads.repository.downloadGallery(gallery, gallery.resolutions + failing) }
        val tasks = downloads.finished { findByGalleryGroupId(groupId) }
        val images = tasks.filter { it.status == 3 }
        assertEquals(3, images.size)
        // The viewer keeps the group's order (by save path); photo2 is the only PNG.
        val tapped = images.indexOfFirst { it.savePath.endsWith(".png") }

        compose.activity.open(Screen.ImageViewer::createRoute, images[tapped].savePath)
        // The gallery loads from the database in the background.
        waitUntil(message = "the gallery") { compose.onAllNodesWithText("${tapped + 1} / 3").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("${tapped + 1} / 3").assertIsDisplayed()
        compose.onNodeWithContentDescription(gallery.title).assertIsDisplayed()

        // MediaStore has no provider under Robolectric, which numbers the inserted items from 1:
        // the test hands out the new items' streams.
        val resolver = shadowOf(compose.activity.contentResolver)
        val items = List(2) { ByteArrayOutputStream() }
        items.forEachIndexed { i, item ->
            resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1L + i), item)
        }
        compose.onNodeWithText("保存").performClick()
        waitUntil(message = "the save toast") { ShadowToast.getTextOfLatestToast() == "保存成功" }
        assertArrayEquals(File(images[tapped].savePath).readBytes(), items[0].toByteArray())

        // Paging on and saving saves the image then shown.
        val next = if (tapped < 2) tapped + 1 else tapped - 1
        compose.onRoot().performTouchInput { if (tapped < 2) swipeLeft() else swipeRight() }
        compose.onNodeWithText("${next + 1} / 3").assertIsDisplayed()
        compose.onNodeWithText("保存").performClick()
        waitUntil(message = "the second save") { items[1].size() > 0 }
        assertArrayEquals(File(images[next].savePath).readBytes(), items[1].toByteArray())
    }
}
