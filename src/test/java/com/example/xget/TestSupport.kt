package com.example.xget

import android.content.Context
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.shadows.ShadowLooper

/**
 * The stub server of stubs/server, on the port the manifest's SERVER_URL names; started once per
 * test JVM (or reused when one already answers there) and stopped with the JVM.
 */
object StubServer {
    const val BASE_URL = "http://localhost:8765"

    fun ensureRunning(): String {
        if (answers()) return BASE_URL
        val script = File("stubs/server/xget_stub.py").absoluteFile
        val process = ProcessBuilder("python3", script.path, "--port", "8765")
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 15_000
        while (!answers()) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stub server did not start" }
            Thread.sleep(100)
        }
        return BASE_URL
    }

    /** A page or file the stub serves, e.g. url("/media/pages/video.html"). */
    fun url(path: String) = BASE_URL + path

    private fun answers(): Boolean = try {
        (URL("$BASE_URL/api/version").openConnection() as HttpURLConnection).run {
            connectTimeout = 500
            readTimeout = 2000
            responseCode == 200
        }
    } catch (e: Exception) {
        false
    }
}

/** WorkManager for tests, running the app's workers through its HiltWorkerFactory. */
fun initTestWorkManager(): Context {
    val app = ApplicationProvider.getApplicationContext<XgetApplication>()
    val config = Configuration.Builder()
        .setWorkerFactory(app.workerFactory)
        .setExecutor(SynchronousExecutor())
        .setMinimumLoggingLevel(Log.DEBUG)
        .build()
    WorkManagerTestInitHelper.initializeTestWorkManager(app, config)
    return app
}

/** Polls until the condition holds, running the main looper in between; fails after the timeout. */
fun waitUntil(timeoutMs: Long = 15_000, message: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $message" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
