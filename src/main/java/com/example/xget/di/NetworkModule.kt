/*
 * Builds one Retrofit instance from a base URL in the manifest meta-data and creates both API
 * services from it, so they share its client and timeouts. Downloads get a separate named
 * OkHttpClient with a longer read timeout that follows redirects.
 */
package com.example.xget.di

import android.content.Context
import android.content.pm.PackageManager
import com.example.xget.data.remote.ApiService
import com.example.xget.data.remote.AuthApiService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /** The manifest's meta-data that points the app at its servers. */
    private const val SERVER_URL_KEY = "com.example.xget.SERVER_URL"

    @Provides
    @Singleton
    fun provideRetrofit(@ApplicationContext context: Context): Retrofit {
        val metaData = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        // A missing key makes requireNotNull throw IllegalArgumentException when Retrofit is first
        // injected. Retrofit itself also rejects a base URL whose path does not end in "/".
        val baseUrl = requireNotNull(metaData?.getString(SERVER_URL_KEY)) { "$SERVER_URL_KEY is not set" }
        // The read timeout limits the wait between bytes, not the whole response.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)

    @Provides
    @Singleton
    fun provideAuthApiService(retrofit: Retrofit): AuthApiService = retrofit.create(AuthApiService::class.java)

    /** Downloads read long bodies, so the read timeout is per chunk and generous. */
    @Provides
    @Singleton
    @Named("download")
    fun provideDownloadClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
}
