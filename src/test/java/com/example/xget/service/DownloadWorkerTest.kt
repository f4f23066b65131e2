/*
 * Runs the real download worker through the test WorkManager against files served by the stub.
 * startDownload, task, videoRepository and sampleBytes come from the download screen test helpers.
 * In the assertions here, status 1 is running, 2 paused, 3 completed and 4 failed. The slow query
 * makes the stub pace its chunks, so tests can observe or interrupt a download in progress. Each
 * test polls the database row with waitUntil instead of waiting on the worker.
 */
package com.example.xget.service

import android.app.NotificationManager
import android.content.Context
import android.media.MediaMetadataRetriever
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.xget.StubServer
import com.example.xget.data.local.DownloadTaskEntity
import com.example.xget.initTestWorkManager
import com.example.xget.ui.screens.download.sampleBytes
import com.example.xget.ui.screens.download.startDownload
import com.example.xget.ui.screens.download.task
import com.example.xget.ui.screens.download.videoRepository
import com.example.xget.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(AndroidJUnit4::class)
class DownloadWorkerTest {
    @Before
    fun setUp() {
        StubServer.ensureRunning()
        // WorkManager is initialized after the server answers and before any download is enqueued,
        // so every test enqueues onto a freshly initialized test WorkManager.
        initTestWorkManager()
    }

    @Test
    fun downloadWritesProgressRowsThenCompletesWithNoticeAndDuration() {
        // 8 KB chunks 0.6 s apart, so the worker writes progress before the end.
        val id = startDownload("/media/sample.mp4?slow=12", title = "进度")
        // Robolectric decodes no video: the retriever is told the file's duration.
        ShadowMediaMetadataRetriever.addMetadata(task(id)!!.savePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        // Holds the first running row that shows a speed, because by completion the row no longer
        // shows intermediate progress.
        var running: DownloadTaskEntity? = null
        waitUntil(20_000, "completion") {
            val row = task(id)!!
            // running is only set once. The wait then continues until the row is completed and has
            // its duration, which is filled in after the bytes are written.
            if (row.status == 1 && row.speed > 0 && running == null) running = row
            row.status == 3 && row.duration != null
        }
        val size = sampleBytes("sample.mp4").size.toLong()
        running!!.let {
            assertEquals(size, it.totalSize)
            assertTrue(it.downloadedSize in 1 until size)
            // Progress is a fraction from 0 to 1: for example, 8192 bytes of a 24576-byte file
            // gives 0.333.
            assertEquals(it.downloadedSize.toFloat() / size, it.progress, 0.001f)
            assertTrue(it.eta >= 0)
        }
        val done = task(id)!!
        assertEquals(size, File(done.savePath).length())
        assertNotNull(done.completedAt)
        // The 65000 ms given to the retriever is shown as minutes and seconds, 01:05.
        assertEquals("01:05", done.duration)
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        // Exactly one notification carries the completion title; single fails on none or on more
        // than one.
        val notice = shadowOf(manager).allNotifications.single { it.extras.getString("android.title") == "下载完成" }
        assertEquals("视频已保存到本地", notice.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun pauseSavesTheBytesOnDiskAsTheRowsProgress() {
        // 8 KB chunks 1.5 s apart: paused after a progress row, the stopped worker writes the next chunk.
        val id = startDownload("/media/sample.mp4?slow=30")
        waitUntil(20_000, "progress") { task(id)!!.downloadedSize > 0 }
        val file = File(task(id)!!.savePath)
        val before = file.length()
        // Pauses as soon as some bytes are recorded, while the worker is still waiting between
        // slow chunks.
        runBlocking { videoRepository().pauseDownload(task(id)!!) }
        // Waits until the file has grown past its size at pause time and the row's downloadedSize
        // equals the file length exactly. So the stopped worker still records the chunk it was
        // writing.
        waitUntil(20_000, "the stopped worker's row") { file.length() > before && task(id)!!.downloadedSize == file.length() }
        // After that last write, the row is paused, not failed or completed.
        assertEquals(2, task(id)!!.status)
    }

    @Test
    fun resumeStartsOverWhenTheServerIgnoresRange() {
        val id = startDownload("/media/sample.mp4?norange=1")
        // The first download completes normally; the interruption is simulated afterwards.
        waitUntil(20_000) { task(id)?.status == 3 }
        // An interrupted download: the first 4 KB on disk, marked, and the task paused.
        val file = File(task(id)!!.savePath)
        file.writeBytes(ByteArray(4096) { 'X'.code.toByte() })
        runBlocking { videoRepository().pauseDownload(task(id)!!) }
        runBlocking { videoRepository().resumeDownload(task(id)!!) }
        waitUntil(20_000) { task(id)?.status == 3 }
        // Full equality shows the marker bytes were overwritten. The server ignored Range and sent
        // the whole file, so the worker had to write from offset zero instead of appending after
        // 4096 bytes.
        assertArrayEquals(sampleBytes("sample.mp4"), file.readBytes())
    }

    @Test
    fun failuresEndAtStatus4WithTheirMessage() {
        val missing = startDownload("/media/missing.mp4")
        val refused = startDownload("http://localhost:1/media/sample.mp4")
        waitUntil(20_000) { task(missing)?.status == 4 && task(refused)?.status == 4 }
        // An HTTP 404 is recorded as this message, while a refused connection records a message
        // naming the host.
        assertEquals("Network error: 404", task(missing)!!.errorMessage)
        assertTrue(task(refused)!!.errorMessage!!.contains("localhost"))
    }
}
