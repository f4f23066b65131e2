/*
 * Checks two parts of Google sign-in. getSignInIntent returns an intent that carries, under the
 * "authIntent" extra, a browser intent aimed at Google's authorization endpoint, and the query
 * parameters of that intent are checked here. parseIdToken decodes the middle, base64url part of a
 * dot-separated token into a map of claims, and gives an empty map when the token is malformed. A
 * browser app is faked through Robolectric's package manager, because the test environment has
 * none installed.
 */
package com.example.xget.data.auth

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.Signature
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleAuthManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun signInIntentOpensGoogleAuthorizationInTheBrowser() {
        // AppAuth needs a browser: one full browser app (http and https, with a signature).
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        // The shadow package manager is edited in place, so lookups made later inside
        // getSignInIntent find this activity, its filter and its signature.
        val pm = shadowOf(context.packageManager)
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
        // Signature takes a hex string. Setting it on the package's mutable info makes the fake
        // app carry a signature when it is queried.
        pm.getInternalMutablePackageInfo(browser.packageName).signatures = arrayOf(Signature("0102"))

        val intent = GoogleAuthManager(context).getSignInIntent()
        @Suppress("DEPRECATION")
        val browserIntent = intent.getParcelableExtra<Intent>("authIntent")!!
        assertEquals("com.example.browser", browserIntent.`package`)
        val uri = browserIntent.data!!
        // Stripping the query isolates the endpoint itself, so the parameters can be checked one
        // at a time below. Scope is compared as a set, so the order of its words does not matter.
        assertEquals("https://accounts.google.com/o/oauth2/v2/auth", uri.buildUpon().clearQuery().build().toString())
        assertEquals("code", uri.getQueryParameter("response_type"))
        assertEquals("com.example.xget:/oauth2callback", uri.getQueryParameter("redirect_uri"))
        assertEquals(setOf("openid", "profile", "email"), uri.getQueryParameter("scope")!!.split(" ").toSet())
    }

    @Test
    fun parseIdTokenReadsTheClaimsAndGivesNothingForAMalformedToken() {
        val manager = GoogleAuthManager(context)
        val claims = """{"sub":"1001","email":"a@example.com","name":"张三","picture":"https://p.example/a.png"}"""
        // Encodes the claims the way a JWT payload is encoded: URL-safe alphabet, no '=' padding
        // and no line breaks. parseIdToken therefore has to accept unpadded input.
        val payload = Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertEquals(
            mapOf("sub" to "1001", "email" to "a@example.com", "name" to "张三", "picture" to "https://p.example/a.png"),
            manager.parseIdToken("header.$payload.signature")
        )
        // Two dot-separated parts instead of three yield an empty map, not an exception.
        assertEquals(emptyMap<String, String>(), manager.parseIdToken("header.$payload"))
        // Three parts, but the middle one is "not json".
        assertEquals(emptyMap<String, String>(), manager.parseIdToken("header.bm90IGpzb24.signature"))
    }
}
