package com.example.xget.data.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.example.xget.util.DeviceIdProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 服务端 OAuth 登录管理类
 *
 * 登录方式:
 * 1. 打开 Chrome Custom Tab 访问服务端登录页, 携带 state=设备 ID
 * 2. 服务端通过自定义 scheme(xget://)重定向回 App, 携带授权结果
 * 3. 从回调 URI 的查询参数中提取: token, user_id, email, name, avatar 等
 */
@Singleton
class ServerAuthManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val deviceIdProvider: DeviceIdProvider
) {
    companion object {
        private const val AUTH_URL = "https://login-service.example/auth/google"

        // 自定义 URI scheme 回调
        const val CALLBACK_SCHEME = "xget"
        const val CALLBACK_HOST = "auth"
        const val CALLBACK_PATH = "/callback"
    }

    /**
     * 获取登录 Intent, 使用 Chrome Custom Tab 打开服务端登录页
     * 服务端需要重定向到 xget://auth/callback 并携带授权返回的参数
     */
    fun getSignInIntent(): Intent {
        val state = deviceIdProvider.getDeviceId()
        val url = "$AUTH_URL?state=$state"

        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setUrlBarHidingEnabled(true)
            .build()

        customTabsIntent.intent.data = Uri.parse(url)
        return customTabsIntent.intent
    }

    /**
     * 解析服务端回调 URI 中的授权结果
     *
     * 回调格式:
     * xget://auth/callback?
     *   token=xxx&                              // 登录态 token (必需)
     *   user_id=xxx&                            // 用户 ID (必需)
     *   email=xxx&                              // 邮箱
     *   name=xxx&                               // 用户名
     *   avatar=https://...&                     // 头像 URL
     *   membership_expires_at=...&              // 会员到期时间
     *   effective_membership_expires_at=...&    // 有效会员到期时间
     *   state=xxx                               // 登录时发出的 state (设备 ID), 不符则拒绝
     *
     * 如果错误:
     * xget://auth/callback?error=xxx&message=xxx
     *
     * 非回调 URI 返回 null
     */
    fun parseCallbackUri(uri: Uri): AuthCallbackResult? {
        if (uri.scheme != CALLBACK_SCHEME || uri.host != CALLBACK_HOST || uri.path != CALLBACK_PATH) {
            return null
        }

        val error = uri.getQueryParameter("error")
        val errorMessage = uri.getQueryParameter("message")

        if (!error.isNullOrEmpty()) {
            return AuthCallbackResult.Error(errorMessage ?: error)
        }

        val token = uri.getQueryParameter("token")
        val userId = uri.getQueryParameter("user_id")
        val email = uri.getQueryParameter("email")
        val name = uri.getQueryParameter("name")
        val avatar = uri.getQueryParameter("avatar")
        val membershipExpiresAt = uri.getQueryParameter("membership_expires_at")
        val effectiveMembershipExpiresAt = uri.getQueryParameter("effective_membership_expires_at")

        if (token.isNullOrEmpty() || userId.isNullOrEmpty()) {
            return AuthCallbackResult.Error("缺少必要的认证参数")
        }
        if (uri.getQueryParameter("state") != deviceIdProvider.getDeviceId()) {
            return AuthCallbackResult.Error("登录状态校验失败")
        }

        return AuthCallbackResult.Success(
            token = token,
            userId = userId,
            email = email ?: "",
            displayName = name,
            photoUrl = avatar,
            membershipExpiresAt = membershipExpiresAt,
            effectiveMembershipExpiresAt = effectiveMembershipExpiresAt
        )
    }

    /**
     * 登出
     */
    fun signOut() {
    }
}
