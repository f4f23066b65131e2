package com.example.xget.data.auth

/**
 * 服务端 OAuth 回调结果
 *
 * 通过自定义 URI scheme (xget://auth/callback) 接收服务端授权结果
 *
 * 回调方式:
 * 查询参数: xget://auth/callback?token=xxx&email=xxx&membership_expires_at=...&...
 *
 * 会员字段说明:
 * - membership_expires_at: 会员到期时间
 * - effective_membership_expires_at: 有效会员到期时间
 */
sealed class AuthCallbackResult {
    data class Success(
        val token: String,
        val userId: String,
        val email: String,
        val displayName: String?,
        val photoUrl: String?,
        val membershipExpiresAt: String?,
        val effectiveMembershipExpiresAt: String?
    ) : AuthCallbackResult()

    data class Error(val message: String) : AuthCallbackResult()
}
