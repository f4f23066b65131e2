/*
 * Declares the Retrofit calls for the app version, Google sign-in, device registration, the
 * download quota, Google unbinding, and Alipay orders and plans. Each suspend method returns a
 * Retrofit Response, so a non-2xx status comes back as a value to check rather than as an
 * exception, while network failures still throw. Most bodies are wrapped in ApiResponse, but
 * checkVersion, getMembershipPlans and getRetentionPlan return their body type directly. In
 * checkDownload a null email leaves that parameter out of the query.
 */
package com.example.xget.data.remote

import com.example.xget.data.model.ApiResponse
import com.example.xget.data.model.AppPayOrderResponse
import com.example.xget.data.model.CreateOrderByTagRequest
import com.example.xget.data.model.CreateOrderRequest
import com.example.xget.data.model.DeviceRegisterRequest
import com.example.xget.data.model.DownloadCheckResponse
import com.example.xget.data.model.GoogleLoginRequest
import com.example.xget.data.model.PlansResponse
import com.example.xget.data.model.RetentionPlanResponse
import com.example.xget.data.model.User
import com.example.xget.data.model.VersionInfo
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthApiService {

    /**
     * Unlike most calls here, the body parses straight into VersionInfo with no ApiResponse
     * envelope.
     */
    @GET("/api/version")
    suspend fun checkVersion(): Response<VersionInfo>

    @POST("/auth/google")
    suspend fun loginWithGoogle(
        @Body request: GoogleLoginRequest
    ): Response<ApiResponse<User>>

    /**
     * The token is sent as the Authorization value exactly as given, so any scheme prefix must
     * already be part of it.
     */
    @GET("/auth/user")
    suspend fun getUserProfile(
        @Header("Authorization") token: String
    ): Response<ApiResponse<User>>

    /**
     * Needs both a body and a token, unlike deviceRegister below, which posts to a different path
     * with no header and returns DeviceRegisterResponse.
     */
    @POST("/auth/device")
    suspend fun registerDevice(
        @Body request: DeviceRegisterRequest,
        @Header("Authorization") token: String
    ): Response<ApiResponse<Unit>>

    // ** 下载限制检查 API **
    @GET("/api/download/check")
    suspend fun checkDownload(
        @Query("user_id") userId: String,
        @Query("device_id") deviceId: String,
        @Query("email") email: String?
    ): Response<ApiResponse<DownloadCheckResponse>>

    // ** 下载完成记录 API **
    @POST("/api/download/record")
    suspend fun recordDownload(
        @Body request: Map<String, String>
    ): Response<ApiResponse<Unit>>

    // ** 设备注册 API **
    @POST("/api/auth/device-register")
    suspend fun deviceRegister(
        @Body request: DeviceRegisterRequest
    ): Response<ApiResponse<DeviceRegisterResponse>>

    // ** 解绑 Google 账号 API **
    @POST("/api/auth/unbind-google")
    suspend fun unbindGoogle(
        @Body request: UnbindGoogleRequest
    ): Response<ApiResponse<DeviceRegisterResponse>>

    // ** App 内支付宝 API **
    @POST("/api/alipay/app/create")
    suspend fun createAppPayOrder(
        @Body request: CreateOrderRequest
    ): Response<ApiResponse<AppPayOrderResponse>>

    @POST("/api/alipay/app/create_by_tag")
    suspend fun createAppPayOrderByTag(
        @Body request: CreateOrderByTagRequest
    ): Response<ApiResponse<AppPayOrderResponse>>

    @GET("/api/alipay/plans")
    suspend fun getMembershipPlans(): Response<PlansResponse>

    // ** 挽留套餐 API **
    @GET("/api/alipay/retention")
    suspend fun getRetentionPlan(@Query("tag") tag: String): Response<RetentionPlanResponse>
}
