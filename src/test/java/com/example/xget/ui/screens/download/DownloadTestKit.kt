/*
 * Helpers for the download, folder and player tests that reach the app's real VideoRepository
 * through the Hilt singleton component, queue downloads of stub-server paths, and read tasks back
 * by id. Every helper blocks with runBlocking, so plain test code can call them. The string
 * startDownload returns is the id that task() then looks up.
 */
package com.example.xget.ui.screens.download

import androidx.test.core.app.ApplicationProvider
import com.example.xget.StubServer
import com.example.xget.XgetApplication
import com.example.xget.XgetApplication_HiltComponents
import com.example.xget.data.local.DownloadTaskEntity
import com.example.xget.data.model.VideoInfo
import com.example.xget.data.model.VideoResolution
import com.example.xget.data.repository.VideoRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** The app's VideoRepository singleton from the real Dagger graph. */
internal fun videoRepository(): VideoRepository =
    (ApplicationProvider.getApplicationContext<XgetApplication>().generatedComponent()
        as XgetApplication_HiltComponents.SingletonC).videoRepository()

/** Starts a real download (row + DownloadWorker) of a stub media path, e.g. "/media/sample.mp4?slow=20". */
internal fun startDownload(path: String, title: String = "样例", folderId: String? = null): String = runBlocking {
    val url = if (path.startsWith("http")) path else StubServer.url(path)
    // The format is the extension after the last dot of the URL with its query removed, so
    // "/media/sample.mp4?slow=20" gives "mp4".
    val format = url.substringBefore('?').substringAfterLast('.')
    videoRepository().downloadVideo(
        VideoInfo(title, title, null, "", "twitter", url, emptyList(), null),
        VideoResolution("原画", url, null, format, null, title),
        folderId
    )
}

internal fun task(id: String): DownloadTaskEntity? = runBlocking {
    // Takes one snapshot of the download list and returns null when no row has this id, for
    // example after the row is deleted.
    videoRepository().getAllDownloads().first().find { it.id == id }
}

/**
 * The path is relative to the working directory the tests run in, so the stub server's media
 * folder must be reachable from there.
 */
internal fun sampleBytes(name: String): ByteArray = File("stubs/server/media/$name").readBytes()
