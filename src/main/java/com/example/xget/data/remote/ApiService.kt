/*
 * Declares the four Retrofit calls that resolve a shared video link through the backend, one call
 * per platform. Each call sends uid, version and videoUrl and gets back an ApiResponse of
 * VideoInfoResponse inside a Retrofit Response. Each path starts with a slash, so Retrofit
 * resolves it against the base URL's host and drops any path the base URL carries.
 */
package com.example.xget.data.remote

import com.example.xget.data.model.ApiResponse
import com.example.xget.data.model.VideoInfoResponse
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /**
     * Only this call posts its fields as a form-encoded body; the other three put the same fields
     * in the query string.
     */
    @FormUrlEncoded
    @POST("/twitter/resolutionVideo")
    suspend fun getTwitterVideo(
        @Field("uid") uid: String,
        @Field("version") version: String,
        @Field("videoUrl") videoUrl: String
    ): Response<ApiResponse<VideoInfoResponse>>

    @GET("/youtube/resolutionVideo")
    suspend fun getYoutubeVideo(
        @Query("uid") uid: String,
        @Query("version") version: String,
        @Query("videoUrl") videoUrl: String
    ): Response<ApiResponse<VideoInfoResponse>>

    @GET("/instagram/resolutionVideo")
    suspend fun getInstagramVideo(
        @Query("uid") uid: String,
        @Query("version") version: String,
        @Query("videoUrl") videoUrl: String
    ): Response<ApiResponse<VideoInfoResponse>>

    @GET("/tiktok/resolutionVideo")
    suspend fun getTiktokVideo(
        @Query("uid") uid: String,
        @Query("version") version: String,
        @Query("videoUrl") videoUrl: String
    ): Response<ApiResponse<VideoInfoResponse>>
}
