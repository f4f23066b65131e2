package com.example.xget

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * Builds the Dagger graph (Hilt_XgetApplication) and hands WorkManager the HiltWorkerFactory,
 * so DownloadWorker gets its DAO and HTTP client injected.
 */
@HiltAndroidApp
class XgetApplication : Hilt_XgetApplication(), Configuration.Provider {
    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()
}
