package com.example.xget.ui.screens.player

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleRegistry
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.navigation.NavController
import com.example.xget.MainActivity
import com.example.xget.StubServer
import com.example.xget.data.local.DownloadTaskEntity
import com.example.xget.data.repository.VideoRepository
import com.example.xget.initTestWorkManager
import com.example.xget.ui.screens.download.videoRepository
import com.example.xget.waitUntil
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking

/**
 * Real downloads for the player tests: the app's VideoRepository resolves stub pages and queues
 * the files; the app's DownloadWorker (test WorkManager) fetches them from the stub server.
 */
class Downloads {
    val app: Context = initTestWorkManager().also { StubServer.ensureRunning() }
    val repository = videoRepository()

    fun info(page: String) = runBlocking { repository.fetchVideoInfo(StubServer.url("/media/pages/$page")).getOrThrow() }

    /** Waits until every task of the list (re-read) has finished, then returns them. */
    fun finished(read: suspend VideoRepository.() -> List<DownloadTaskEntity>): List<DownloadTaskEntity> {
        var tasks = emptyList<DownloadTaskEntity>()
        waitUntil(30_000, "downloads to finish") {
            tasks = runBlocking { repository.read() }
            tasks.isNotEmpty() && tasks.all { it.status == 3 || it.status == 4 }
        }
        return tasks
    }
}

/**
 * XgetNavHost's NavController, found among the activity's lifecycle observers (NavHost registers
 * it there): a gallery row opens at its first image, so the image viewer test opens the tapped
 * image's route as the list does.
 */
@Suppress("UNCHECKED_CAST")
fun MainActivity.navController(): NavController {
    val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap")
        .apply { isAccessible = true }.get(lifecycle) as Iterable<Map.Entry<Any, Any>>
    return observers.firstNotNullOf { (observer, _) ->
        observer.javaClass.declaredFields.firstNotNullOfOrNull { it.isAccessible = true; it.get(observer) as? NavController }
    }
}

/** Opens a route as VideoTaskListComponents does: the save path URL-encoded into the route. */
fun MainActivity.open(route: (String) -> String, path: String) =
    runOnUiThread { navController().navigate(route(URLEncoder.encode(path, "UTF-8"))) }

/** The player the screen's PlayerView shows. */
fun MainActivity.exoPlayer(): ExoPlayer {
    fun find(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return checkNotNull(find(window.decorView)?.player as ExoPlayer?) { "no PlayerView with a player" }
}
