/*
 * Checks that DownloadViewModel deletes completed downloads in batches. Seven completed image
 * downloads and one failed one are queued. After deletion only the failed row remains, and every
 * completed file is gone from disk. Progress is reported once per batch, and the batches pause on
 * the main looper, so while waiting the test must advance the paused Robolectric looper.
 */
package com.example.xget.ui.screens.download

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.xget.StubServer
import com.example.xget.initTestWorkManager
import com.example.xget.waitUntil
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class DownloadViewModelTest {
    @Test
    fun deleteAllCompletedReportsProgressPerBatchOfFiveAndKeepsTheRest() {
        StubServer.ensureRunning()
        initTestWorkManager()
        // Three names repeated, plus the first one again, give seven completed tasks: 3 + 3 + 1.
        val completed = listOf("photo1.jpg", "photo2.png", "photo3.jpg").let { it + it + it.take(1) }
            .map { startDownload("/media/$it") }
        val failed = startDownload("/media/missing.mp4")
        // The completed downloads reach status 3; the download of the missing file reaches status
        // 4.
        waitUntil(20_000) { completed.all { task(it)?.status == 3 } && task(failed)?.status == 4 }
        val files = completed.map { File(task(it)!!.savePath) }

        val viewModel = DownloadViewModel(videoRepository())
        waitUntil { viewModel.allDownloads.value.size == 8 }
        val progress = mutableListOf<Pair<Int, Int>>()
        var complete = false
        // Both callbacks are only recorded here, and the loop below keeps idling the main looper
        // until onComplete has run.
        viewModel.deleteAllCompletedTasks(onProgress = { done, total -> progress += done to total }, onComplete = { complete = true })
        waitUntil {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            complete
        }
        // Seven completed tasks in batches of five report 5 of 7 and then 7 of 7. The failed task
        // is not part of the total.
        assertEquals(listOf(5 to 7, 7 to 7), progress)
        assertEquals(listOf(failed), runBlocking { videoRepository().getAllDownloads().first() }.map { it.id })
        files.forEach { assertFalse(it.exists()) }
    }
}
