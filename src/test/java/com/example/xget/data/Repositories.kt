/*
 * Each instance builds its own set of repositories, so a test that creates one starts from an
 * empty database. Preferences and device ids still come from the shared application context. One
 * Retrofit instance feeds both API services, and the same DAOs, preferences and settings
 * repository are handed to the auth and video repositories. As a result, rules or users written
 * through one of them are seen by the others.
 */
package com.example.xget.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.xget.data.auth.ServerAuthManager
import com.example.xget.data.local.AppDatabase
import com.example.xget.data.remote.ApiService
import com.example.xget.data.remote.AuthApiService
import com.example.xget.data.repository.AuthRepository
import com.example.xget.data.repository.SettingsRepository
import com.example.xget.data.repository.VideoRepository
import com.example.xget.di.NetworkModule
import com.example.xget.util.DeviceIdProvider
import com.example.xget.util.MediaStoreHelper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The repositories wired as the app's modules wire them, on an in-memory database; the servers are
 * the app's (manifest URL) unless a base URL is given (e.g. a MockWebServer's).
 */
class Repositories(baseUrl: String? = null) {
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * allowMainThreadQueries lets tests call DAO methods directly on the test thread, for example
     * a folder delete inside runBlocking, without Room refusing main-thread access.
     */
    val db: AppDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    val prefs = context.getSharedPreferences("xget_prefs", Context.MODE_PRIVATE)
    /**
     * With a base URL given, a plain Gson Retrofit is built for it. Without one, the app module's
     * own instance is used, with whatever server and settings that module gives it.
     */
    private val retrofit = baseUrl?.let {
        Retrofit.Builder().baseUrl(it).addConverterFactory(GsonConverterFactory.create()).build()
    } ?: NetworkModule.provideRetrofit(context)
    val deviceIds = DeviceIdProvider(context)
    val authApi: AuthApiService = NetworkModule.provideAuthApiService(retrofit)
    val api: ApiService = NetworkModule.provideApiService(retrofit)
    val settings = SettingsRepository(db.classificationRuleDao(), db.folderDao(), prefs)
    val auth = AuthRepository(context, ServerAuthManager(context, deviceIds), deviceIds, authApi, db.userDao(), prefs)
    /**
     * The video repository gets the same settings instance and folder DAO, so its folder choices
     * go through the rules table that this object's settings repository writes.
     */
    val videos = VideoRepository(
        api, authApi, db.downloadDao(), db.folderDao(), deviceIds, MediaStoreHelper(context), settings, context,
        NetworkModule.provideDownloadClient()
    )
}
