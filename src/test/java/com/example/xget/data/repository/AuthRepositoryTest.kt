/*
 * Drives AuthRepository against the stub server and prefs. It covers device registration, which
 * stores the user and a new-user flag tied to a date. It also covers the sign-in callback URI,
 * whose state must equal this device's id, and the failure message of each kind of bad callback.
 */
package com.example.xget.data.repository

import android.net.Uri
import com.example.xget.StubServer
import com.example.xget.data.Repositories
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    /**
     * JUnit creates a new instance for each test method, so each test starts with a fresh
     * in-memory database and no stored user.
     */
    private val repositories = Repositories()
    private val auth = repositories.auth

    @Test
    fun deviceRegistrationStoresTheDeviceUserAndMarksANewUserForToday() = runBlocking {
        StubServer.ensureRunning()
        val user = auth.deviceRegister().getOrThrow()
        assertEquals(repositories.deviceIds.getDeviceId(), user.id)
        assertEquals(user.id, auth.currentUser.first()?.id)
        // The first registration sets the flag for today.
        assertTrue(auth.isNewUserToday())
        // The server answers created=false the second time; the flag stays for the day.
        auth.deviceRegister().getOrThrow()
        assertTrue(auth.isNewUserToday())
    }

    @Test
    fun theNewUserFlagHoldsOnlyOnItsRegistrationDay() {
        assertFalse(auth.isNewUserToday())
        // A true flag dated to a past day still reads as false, so isNewUserToday checks both the
        // boolean and that the stored date is today.
        repositories.prefs.edit().putBoolean("is_new_user", true).putString("new_user_date", "2000-01-01").commit()
        assertFalse(auth.isNewUserToday())
    }

    @Test
    fun theCallbackStoresTheUserWithTheEffectiveExpiryFirst() = runBlocking {
        // The device id is the expected state, so every callback built below passes the state
        // check.
        val state = repositories.deviceIds.getDeviceId()
        fun callback(query: String) = runBlocking {
            auth.handleAuthCallback(Uri.parse("xget://auth/callback?token=t1&user_id=u1&email=a%40b.c&state=$state&$query")).getOrThrow()
        }
        assertFalse(auth.isLoggedIn())
        // With both values present, the effective expiry wins (2031-06-01 over 2030-01-01). An
        // empty effective value counts as absent, so the plain one is stored.
        assertEquals("2031-06-01", callback("membership_expires_at=2030-01-01&effective_membership_expires_at=2031-06-01").membershipExpiresAt)
        assertEquals("2030-01-01", callback("membership_expires_at=2030-01-01&effective_membership_expires_at=").membershipExpiresAt)
        // With neither, the stored expiry stays.
        assertEquals("2030-01-01", callback("name=x").membershipExpiresAt)
        assertEquals("a@b.c", auth.currentUser.first()?.email)
        assertEquals("t1", auth.getAuthToken())
        assertTrue(auth.isLoggedIn())
    }

    @Test
    fun badCallbacksFailWithTheirReason() = runBlocking {
        // Gives only the failure's message, or null when the callback succeeds.
        fun failure(uri: String) = runBlocking { auth.handleAuthCallback(Uri.parse(uri)).exceptionOrNull()?.message }
        assertEquals("用户取消", failure("xget://auth/callback?error=access_denied&message=用户取消"))
        assertEquals("缺少必要的认证参数", failure("xget://auth/callback?token=t"))
        // A callback that carries another state than this device's sign-in was not started here.
        assertEquals("登录状态校验失败", failure("xget://auth/callback?token=t&user_id=u&state=other"))
        // The callback rejected for its state stored no token.
        assertEquals(null, auth.getAuthToken())
        // A URI outside the app's own callback scheme is refused even though it carries token and
        // user_id.
        assertEquals("无效的回调 URI", failure("https://example.com/callback?token=t&user_id=u"))
    }
}
