/*
 * Wraps the app's account flows (browser sign-in callback, device registration, membership
 * refresh, sign-out, plan lookup and payment orders) over a remote API, a local user table and
 * SharedPreferences. Two stores are shared by every method: SharedPreferences holds the auth
 * token, the new-user marker and the last synced app version, and UserDao holds the current user
 * row that other methods read back through getCurrentUserSync. Sign-in saves the token before
 * registerDevice runs, because that call reads the token to build its Bearer header. Every suspend
 * network method catches exceptions and returns a Result, so callers inspect failures instead of
 * handling throws.
 */
package com.example.xget.data.repository

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import com.example.xget.data.auth.AuthCallbackResult
import com.example.xget.data.auth.ServerAuthManager
import com.example.xget.data.local.UserDao
import com.example.xget.data.local.toEntity
import com.example.xget.data.local.toUser
import com.example.xget.data.model.AppPayOrderResponse
import com.example.xget.data.model.CreateOrderByTagRequest
import com.example.xget.data.model.CreateOrderRequest
import com.example.xget.data.model.DeviceRegisterRequest
import com.example.xget.data.model.MembershipPlan
import com.example.xget.data.model.User
import com.example.xget.data.model.VersionInfo
import com.example.xget.data.remote.AuthApiService
import com.example.xget.data.remote.UnbindGoogleRequest
import com.example.xget.util.DeviceIdProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 认证仓库，封装登录、设备注册、登出等认证相关操作。
 */
@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val serverAuthManager: ServerAuthManager,
    private val deviceIdProvider: DeviceIdProvider,
    private val authApiService: AuthApiService,
    private val userDao: UserDao,
    private val prefs: SharedPreferences
) {

    private fun normalizeEmail(email: String?): String? {
        return email?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    }

    /**
     * 检测 App 版本是否变更，变更时触发设备注册上传版本号。
     * @return true 表示版本变更且同步成功
     */
    suspend fun syncAppVersionIfNeeded(): Boolean {
        // The stored version is compared with versionName, which is replaced by "Unknown" when
        // null. On first launch the stored value is null, so any version counts as changed.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val currentVersion = packageInfo.versionName ?: "Unknown"
            val lastVersion = prefs.getString(KEY_LAST_SYNCED_APP_VERSION, null)
            if (currentVersion == lastVersion) {
                return false
            }
            // The new version is written only after deviceRegister succeeds, so a failed
            // registration is retried on the next call instead of being marked as done.
            val result = deviceRegister()
            if (result.isSuccess) {
                prefs.edit()
                    .putString(KEY_LAST_SYNCED_APP_VERSION, currentVersion)
                    .apply()
                true
            } else {
                false
            }
        } catch (_: Exception) {
            // Errors from the package lookup or from registration both end up here, so false means
            // either "unchanged" or "failed".
            false
        }
    }

    /** 当前登录用户流 */
    val currentUser: Flow<User?> = userDao.getCurrentUser()
        .map { it?.toUser() }

    /** 获取设备ID */
    fun getDeviceId(): String = deviceIdProvider.getDeviceId()

    /** 获取本地存储的 auth token（SharedPreferences） */
    fun getAuthToken(): String? {
        // Returns null until handleAuthCallback has stored a token, and again after signOut
        // removes it.
        return prefs.getString(KEY_AUTH_TOKEN, null)
    }

    /** 是否为今日新用户（设备注册返回 created=true） */
    fun isNewUserToday(): Boolean {
        // True only when deviceRegister has set the flag and its saved day equals today's date,
        // formatted the same way in the device's default time zone. A flag saved on an earlier day
        // therefore reads false, even though this method leaves it set.
        val populate = prefs.getBoolean(KEY_IS_NEW_USER, false)
        if (!populate) return false
        val registerDate = prefs.getString(KEY_NEW_USER_DATE, null) ?: return false
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return registerDate == today
    }

    /** 获取 Google 登录 Intent。 */
    fun getGoogleLoginIntent(): Intent {
        return serverAuthManager.getSignInIntent()
    }

    /**
     * 解析登录回调 URI 并保存登录结果。
     */
    suspend fun handleAuthCallback(uri: Uri): Result<User> {
        return try {
            // A null result means the URI was not a recognized callback, which is reported below
            // as an invalid callback URI.
            val result = serverAuthManager.parseCallbackUri(uri)
            when (result) {
                is AuthCallbackResult.Success -> {
                    // 直接使用回调中拿到的 JWT token 存储
                    val deviceId = deviceIdProvider.getDeviceId()
                    val existingUser = userDao.getCurrentUserSync()
                    // The expiry chosen is the effective value if it is non-blank, otherwise the
                    // API value. If that is null or empty, the expiry already stored for the
                    // previous user is kept. For example, effective " " and api null fall through
                    // to the old stored expiry.
                    val resolvedMembershipExpiresAt = resolveMembershipExpiresAt(
                        apiExpiresAt = result.membershipExpiresAt,
                        effectiveExpiresAt = result.effectiveMembershipExpiresAt
                    )?.takeIf { it.isNotEmpty() } ?: existingUser?.membershipExpiresAt
                    val user = User(
                        id = result.userId,
                        email = result.email,
                        displayName = result.displayName,
                        photoUrl = result.photoUrl,
                        deviceId = deviceId,
                        membershipExpiresAt = resolvedMembershipExpiresAt
                    )
                    // 存储 token 和用户信息
                    prefs.edit()
                        .putString(KEY_AUTH_TOKEN, result.token)
                        .apply()
                    // Clearing the table before inserting keeps exactly one user row, which
                    // getCurrentUserSync and isLoggedIn depend on.
                    userDao.deleteAllUsers()
                    userDao.insertUser(user.toEntity())
                    // 注册设备
                    try { registerDevice(result.userId) } catch (e: Exception) {
                        Log.w("AuthRepository", "设备注册失败: ${e.message}")
                    }
                    Result.success(user)
                }
                is AuthCallbackResult.Error -> Result.failure(Exception(result.message))
                null -> Result.failure(Exception("无效的回调 URI"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 调 device-register 刷新有效到期时间，
     * 使用本地存储的 email 和设备 ID。
     */
    suspend fun refreshMembershipStatus(): Result<Unit> {
        return try {
            val deviceId = deviceIdProvider.getDeviceId()
            val model = android.os.Build.MODEL
            val android = android.os.Build.VERSION.RELEASE

            val existingUser = userDao.getCurrentUserSync()
            val email = normalizeEmail(existingUser?.email)
            val version = context.packageManager
                .getPackageInfo(context.packageName, 0).versionName ?: "Unknown"

            // The device ID is sent as both userId and deviceId, which matches deviceRegister
            // rather than registerDevice.
            val request = DeviceRegisterRequest(
                userId = deviceId,
                deviceId = deviceId,
                deviceModel = model,
                osVersion = android,
                appVersion = version,
                email = email
            )
            val response = authApiService.deviceRegister(request)
            val body = response.body()
            // A request counts as failed if the HTTP call fails, the body is missing, or the
            // server code is not 0. The server message is used when a body exists.
            if (!response.isSuccessful || body == null || body.code != 0) {
                val msg = body?.msg ?: "刷新失败"
                return Result.failure(Exception(msg))
            }

            val data = body.data ?: return Result.failure(Exception("响应数据为空"))
            val resolvedMembershipExpiresAt = resolveMembershipExpiresAt(
                apiExpiresAt = data.membership_expires_at,
                effectiveExpiresAt = data.effective_membership_expires_at
            )
            // Only the stored row's expiry changes, and a null resolved value overwrites the
            // stored one. With no stored user, nothing is saved but the method still returns
            // success.
            if (existingUser != null) {
                userDao.insertUser(
                    existingUser.copy(
                        membershipExpiresAt = resolvedMembershipExpiresAt
                    )
                )
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 登出并清除本地数据 */
    suspend fun signOut() {
        // 调 unbind-google 端点清除服务器绑定
        try {
            val deviceId = deviceIdProvider.getDeviceId()
            // The server unbinds the device. On success with data, the identity it returns is
            // stored as the local user row, and the row is not deleted.
            val response = authApiService.unbindGoogle(UnbindGoogleRequest(deviceId))
            if (response.isSuccessful && response.body()?.code == 0) {
                response.body()?.data?.let { d ->
                    val user = User(d.user_id, d.email, d.display_name, d.photo_url, deviceId,
                        membershipExpiresAt = resolveMembershipExpiresAt(d.membership_expires_at, d.effective_membership_expires_at))
                    userDao.insertUser(user.toEntity())
                }
            }
        } catch (e: Exception) {
            // A failed unbind is only logged, so the local sign-out and token removal below still
            // happen.
            Log.e("AuthRepository", "解绑失败: ${e.message}")
        }
        serverAuthManager.signOut()
        prefs.edit()
            .remove(KEY_AUTH_TOKEN)
            .apply()
    }

    private fun resolveMembershipExpiresAt(
        apiExpiresAt: String?,
        effectiveExpiresAt: String?
    ): String? {
        // A non-blank effective expiry wins. Otherwise the API value is returned as is, even when
        // it is null or blank: ("X", " ") gives "X", and (null, "Y") gives null.
        return effectiveExpiresAt?.takeIf { it.isNotBlank() } ?: apiExpiresAt
    }

    /**
     * 向服务器注册设备（带 JWT Authorization 头）。
     */
    suspend fun registerDevice(userId: String): Result<Unit> {
        // Unlike deviceRegister, this uses the caller's userId and the authenticated endpoint, and
        // it does not write the response to the local table.
        return try {
            val deviceId = deviceIdProvider.getDeviceId()
            val existingUser = userDao.getCurrentUserSync()
            val email = normalizeEmail(existingUser?.email)
            val appVersion = context.packageManager
                .getPackageInfo(context.packageName, 0).versionName ?: "Unknown"

            val request = DeviceRegisterRequest(
                userId = userId,
                deviceId = deviceId,
                deviceModel = Build.MODEL,
                osVersion = Build.VERSION.RELEASE,
                appVersion = appVersion,
                email = email
            )

            // With no stored token, the header is sent as "Bearer " with nothing after it.
            val token = prefs.getString(KEY_AUTH_TOKEN, "") ?: ""
            val response = authApiService.registerDevice(
                request = request,
                token = "Bearer $token"
            )
            if (response.isSuccessful && response.body()?.code == 0) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("设备注册失败: ${response.body()?.msg}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 检查用户是否已登录 */
    suspend fun isLoggedIn(): Boolean {
        // Login state comes from whether a user row exists, not from whether a token is stored.
        return userDao.getCurrentUserSync() != null
    }

    /** 获取可用套餐列表 */
    suspend fun getMembershipPlans(): Result<List<MembershipPlan>> {
        return try {
            // Only HTTP success and a non-null body are checked here. The server code field is not
            // consulted, unlike the order methods.
            val response = authApiService.getMembershipPlans()
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.data)
            } else {
                Result.failure(Exception("获取套餐列表失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 获取版本信息及远程配置 */
    suspend fun fetchAppConfig(): Result<VersionInfo> {
        return try {
            // The whole response body is returned as VersionInfo, with no code field check.
            val response = authApiService.checkVersion()
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception("获取配置失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 创建支付订单 */
    suspend fun createAppPayOrder(planId: Int, userId: String): Result<AppPayOrderResponse> {
        return try {
            val response = authApiService.createAppPayOrder(CreateOrderRequest(planId, userId))
            // There are three outcomes: code 0 with data gives success, code 0 without data gives
            // a payment-info failure, and anything else gives the server message or a default.
            if (response.isSuccessful && response.body()?.code == 0) {
                val data = response.body()?.data
                if (data != null) {
                    Result.success(data)
                } else {
                    Result.failure(Exception("获取支付信息失败"))
                }
            } else {
                Result.failure(Exception(response.body()?.msg ?: "创建订单失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── 挽留套餐 API ──

    /** 根据 tag 获取挽留套餐信息 */
    suspend fun getRetentionPlan(tag: String): Result<MembershipPlan> {
        return try {
            // This uses the same success test as getMembershipPlans, so an HTTP-successful
            // response with a non-zero code still returns its data.
            val response = authApiService.getRetentionPlan(tag)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!.data)
            } else {
                Result.failure(Exception("获取挽留套餐失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 根据 tag 创建挽留支付订单 */
    suspend fun createAppPayOrderByTag(tag: String, userId: String): Result<AppPayOrderResponse> {
        return try {
            val response = authApiService.createAppPayOrderByTag(
                CreateOrderByTagRequest(tag, userId)
            )
            // This follows the same three-outcome pattern as createAppPayOrder, but identifies the
            // plan by tag instead of by plan ID.
            if (response.isSuccessful && response.body()?.code == 0) {
                val data = response.body()?.data
                if (data != null) {
                    Result.success(data)
                } else {
                    Result.failure(Exception("获取支付信息失败"))
                }
            } else {
                Result.failure(Exception(response.body()?.msg ?: "创建订单失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 调 device-register 注册设备，获取用户信息和会员到期时间并保存到本地。
     */
    suspend fun deviceRegister(): Result<User> {
        // This registers by device ID alone and sends the stored email so the server can match an
        // existing account. The response defines the local user row.
        return try {
            val deviceId = deviceIdProvider.getDeviceId()
            val model = android.os.Build.MODEL
            val android = android.os.Build.VERSION.RELEASE

            val existingUser = userDao.getCurrentUserSync()
            val email = normalizeEmail(existingUser?.email)
            val version = context.packageManager
                .getPackageInfo(context.packageName, 0).versionName ?: "Unknown"

            val request = DeviceRegisterRequest(
                userId = deviceId,
                deviceId = deviceId,
                deviceModel = model,
                osVersion = android,
                appVersion = version,
                email = email
            )
            val response = authApiService.deviceRegister(request)
            val body = response.body()
            if (!response.isSuccessful || body == null || body.code != 0) {
                val msg = body?.msg ?: "设备注册失败"
                return Result.failure(Exception(msg))
            }

            val data = body.data ?: return Result.failure(Exception("设备注册响应数据为空"))
            // Only a newly created record sets the new-user marker with today's date. A later call
            // that returns created false leaves an existing marker as it is.
            if (data.created) {
                // 新设备注册，标记新用户
                val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
                prefs.edit()
                    .putBoolean(KEY_IS_NEW_USER, true)
                    .putString(KEY_NEW_USER_DATE, today)
                    .apply()
            }

            val user = User(
                id = data.user_id,
                email = data.email,
                displayName = data.display_name,
                photoUrl = data.photo_url,
                deviceId = deviceId,
                membershipExpiresAt = resolveMembershipExpiresAt(
                    apiExpiresAt = data.membership_expires_at,
                    effectiveExpiresAt = data.effective_membership_expires_at
                )
            )
            // Unlike handleAuthCallback, this inserts without clearing the table first.
            userDao.insertUser(user.toEntity())

            Result.success(user)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * These SharedPreferences key names are read across launches, so renaming one drops the value
     * already stored under it.
     */
    companion object {
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_IS_NEW_USER = "is_new_user"
        private const val KEY_LAST_SYNCED_APP_VERSION = "last_synced_app_version"
        private const val KEY_NEW_USER_DATE = "new_user_date"
    }
}
