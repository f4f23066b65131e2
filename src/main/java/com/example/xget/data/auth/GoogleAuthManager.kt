/*
 * Builds a Google authorization-code sign-in request with AppAuth, exchanges the code from the
 * returned intent for an ID token, and reads a few claims from that token locally. Launch the
 * intent from getSignInIntent first, then pass the intent that comes back to handleLoginResult.
 * Both methods use the same AuthorizationService instance.
 */
package com.example.xget.data.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import org.json.JSONObject

/**
 * Google OAuth 管理类, 使用 AppAuth-Android 库
 * 支持 Google 登录获取 ID Token
 */
@Singleton
class GoogleAuthManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    companion object {
        private const val CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com"
        private val AUTHORIZATION_ENDPOINT = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth")
        private val TOKEN_ENDPOINT = Uri.parse("https://www.googleapis.com/oauth2/v4/token")
        private const val REDIRECT_URI = "com.example.xget:/oauth2callback"
        private const val SCOPE_OPENID = "openid"
        private const val SCOPE_PROFILE = "profile"
        private const val SCOPE_EMAIL = "email"
    }

    /**
     * One AuthorizationService builds the request intent and also performs the later token
     * request.
     */
    private val authService = AuthorizationService(context)

    /**
     * 获取登录 Intent
     */
    fun getSignInIntent(): Intent {
        val serviceConfig = AuthorizationServiceConfiguration(
            AUTHORIZATION_ENDPOINT,
            TOKEN_ENDPOINT,
        )

        val authRequestBuilder = AuthorizationRequest.Builder(
            serviceConfig,
            CLIENT_ID,
            ResponseTypeValues.CODE, // 使用 Authorization Code 流程
            Uri.parse(REDIRECT_URI)
        )

        // 设置 Scope。注意: openid 必须包含, 否则无法获取 id_token
        authRequestBuilder.setScopes(SCOPE_PROFILE, SCOPE_EMAIL, SCOPE_OPENID)

        val authRequest = authRequestBuilder.build()

        return authService.getAuthorizationRequestIntent(authRequest)
    }

    /**
     * 登录成功后将 authorization code 交换为 token (从 Intent 中提取后调用)
     */
    suspend fun handleLoginResult(intent: Intent): Result<String> {
        // Suspends until one of the branches below resumes it. Each path resumes exactly once:
        // immediately on failure, or from the token callback.
        return suspendCancellableCoroutine { cont ->
            val authResponse = AuthorizationResponse.fromIntent(intent)
            val authException = AuthorizationException.fromIntent(intent)

            // A non-null response means the redirect carried an authorization code. Otherwise the
            // exception stored in the intent is reported, or a generic one if there is none.
            if (authResponse != null) {
                // 使用 code 交换 token
                val tokenRequest = authResponse.createTokenExchangeRequest()
                authService.performTokenRequest(tokenRequest) { response, ex ->
                    if (response != null) {
                        // The ID token is present only when the openid scope was granted. Without
                        // it the exchange still succeeds but yields a failure here.
                        val idToken = response.idToken
                        if (idToken != null) {
                            cont.resume(Result.success(idToken))
                        } else {
                            cont.resume(Result.failure(Exception("ID Token 为空")))
                        }
                    } else {
                        // The callback may give neither a response nor an exception, so a generic
                        // exception is used instead.
                        cont.resume(Result.failure(ex ?: Exception("Token 交换失败")))
                    }
                }
            } else {
                val exception = authException ?: Exception("用户取消或登录失败")
                cont.resume(Result.failure(exception))
            }
        }
    }

    /**
     * 用于在本地解析 JWT 的 ID Token (如果直接在客户端获取)
     */
    fun parseIdToken(idToken: String): Map<String, String> {
        val parts = idToken.split(".")
        // A JWT is header.payload.signature. Any other part count returns an empty map instead of
        // throwing.
        if (parts.size != 3) return emptyMap()
        
        return try {
            val payload = parts[1]
            // JWT segments use unpadded base64url. Decode or JSON errors fall into the catch and
            // give an empty map.
            val decodedBytes = Base64.decode(payload, Base64.URL_SAFE)
            val decodedString = String(decodedBytes, Charsets.UTF_8)
            val json = JSONObject(decodedString)
            
            val info = mutableMapOf<String, String>()
            // optString returns "" for absent claims, so a successful parse always yields all four
            // keys.
            info["sub"] = json.optString("sub")
            info["email"] = json.optString("email")
            info["name"] = json.optString("name")
            info["picture"] = json.optString("picture")
            info
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }
    }

    /**
     * 登出
     */
    fun signOut() {
    }
}
