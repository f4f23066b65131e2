/*
 * Tests fetchVideoInfo against the stub server's pages and against a MockWebServer replaying one
 * JSON answer. It checks how the result is filled: title, one resolution per media item with
 * format, size and cover, and the thumbnail. It checks the message a failure carries. It checks
 * the order of fallbacks that fixes each item's format and whether an item keeps its cover.
 */
package com.example.xget.data.repository

import com.example.xget.StubServer
import com.example.xget.data.Repositories
import com.example.xget.util.isImageExtension
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoRepositoryTest {

    /**
     * Builds fresh repositories on every call, on the app's own network module, which is aimed at
     * the stub server's address.
     */
    private fun fetch(url: String) = runBlocking {
        StubServer.ensureRunning()
        Repositories().videos.fetchVideoInfo(url)
    }

    @Test
    fun videoPageResolvesToItsVideoWithSizeAndCover() {
        val info = fetch(StubServer.url("/media/pages/video.html")).getOrThrow()
        val video = info.resolutions.single()
        assertEquals("示例视频", info.title)
        assertEquals(StubServer.url("/media/sample.mp4"), video.url)
        assertEquals("mp4", video.format)
        // The byte size the stub reports for its sample video.
        assertEquals(24523L, video.fileSize)
        assertEquals(StubServer.url("/media/photo1.jpg"), info.thumbnailUrl)
    }

    @Test
    fun galleryPageIsImagesWithoutCoverOrDuration() {
        val info = fetch(StubServer.url("/media/pages/gallery.html")).getOrThrow()
        assertEquals(3, info.resolutions.size)
        assertTrue(info.resolutions.all { isImageExtension(it.format) && it.cover == null })
        // A gallery gets an empty thumbnail string, not null, while its duration is null.
        assertEquals("", info.thumbnailUrl)
        assertNull(info.duration)
    }

    @Test
    fun pageWithoutMediaOrUnreachableFailsWithTheServersMessage() {
        assertEquals("未找到视频", fetch(StubServer.url("/media/pages/empty.html")).exceptionOrNull()?.message)
        // Nothing listens on port 1, so the connection fails. The message begins with the fixed
        // prefix and may carry the cause after it.
        val unreachable = fetch("http://localhost:1/post").exceptionOrNull()?.message.orEmpty()
        assertTrue(unreachable, unreachable.startsWith("无法获取链接内容"))
    }

    @Test
    fun formatComesFromTheFieldThenTheUrlThenTheImageTypeThenTheDefault() = runBlocking {
        val server = MockWebServer()
        // Builds one entry of the answer's videos array. The type and format fields come out as
        // JSON null when they are not given.
        fun item(url: String, type1: String, format: String? = null, type: String? = null) =
            """{"title":"t","cover":"c","duration":"00:01","url":"$url","type1":"$type1","type":${type?.let { "\"$it\"" }},"size":10,"quality":"q","format":${format?.let { "\"$it\"" }}}"""
        val items = listOf(
            item("http://h/v", "video", format = " .MP4 "),
            item("http://h/a.JPG?x=1#y", "image"),
            item("http://h/img", "image", type = "image/png"),
            item("http://h/img2", "image"),
            // The host's dot is no extension: the last path segment has none.
            item("http://cdn.h/img3?format=webp", "image"),
            item("http://h/clip", "video"),
        )
        server.enqueue(MockResponse().setBody("""{"code":200,"msg":"ok","data":{"uid":"u","description":"d","videos":[${items.joinToString(",")}]}}"""))
        server.start()
        try {
            val info = Repositories(server.url("/").toString()).videos.fetchVideoInfo("https://x.com/post").getOrThrow()
            // Traced item by item: " .MP4 " is trimmed, loses its dot and is lower-cased to mp4.
            // "a.JPG?x=1#y" ignores the query and fragment, giving jpg. "img" has no extension but
            // type image/png, giving png. "img2" and "img3" have nothing to go on and fall back to
            // jpg for images. "clip" falls back to mp4 for video.
            assertEquals(listOf("mp4", "jpg", "png", "jpg", "jpg", "mp4"), info.resolutions.map { it.format })
            // Images keep no cover; the video items keep theirs.
            assertEquals(listOf("c", null, null, null, null, "c"), info.resolutions.map { it.cover })
        } finally {
            // Shut down in finally, so a failed assertion does not leave the server running.
            server.shutdown()
        }
    }
}
