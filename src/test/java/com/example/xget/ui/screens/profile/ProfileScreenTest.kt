/*
 * Compose tests of the profile screen's account and membership flows against the shared stub
 * server. Before each test the device id is read and the Profile tab is opened. signIn fetches the
 * stub sign-in endpoint's redirect without following it, delivers that callback to the running
 * activity as a new intent, then waits for the bound label. Tests check shown texts, the
 * auth_token in xget_prefs, the intent started for sign-in and the orders the stub recorded.
 */
package com.example.xget.ui.screens.profile

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.xget.MainActivity
import com.example.xget.StubServer
import com.example.xget.ui.screens.profile.ProfileSteps.deliverLink
import com.example.xget.ui.screens.profile.ProfileSteps.openProfile
import com.example.xget.ui.screens.profile.ProfileSteps.ordersOf
import com.example.xget.ui.screens.profile.ProfileSteps.signInRedirect
import com.example.xget.ui.screens.profile.ProfileSteps.waitFor
import com.example.xget.ui.screens.profile.ProfileSteps.waitForText
import com.example.xget.ui.screens.profile.ProfileSteps.waitForToast
import com.example.xget.util.DeviceIdProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    companion object {
        /** Up before the rule launches MainActivity, whose Home start registers the device. */
        @JvmStatic
        @BeforeClass
        fun server() {
            StubServer.ensureRunning()
        }
    }

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private lateinit var deviceId: String

    @Before
    fun setUp() {
        // Sign-in state and orders are matched against this id.
        deviceId = DeviceIdProvider(composeRule.activity).getDeviceId()
        composeRule.openProfile()
    }

    /**
     * Null means no token is stored, that is, signed out.
     */
    private fun authToken() = composeRule.activity
        .getSharedPreferences("xget_prefs", Context.MODE_PRIVATE).getString("auth_token", null)

    /** Signs in through the stub's sign-in page; extra is appended to the callback link. */
    private fun signIn(extra: String = ""): Uri {
        // extra is appended to the redirect's full string, so it must start with & to join the
        // query the stub already put there.
        val callback = Uri.parse(signInRedirect("state=$deviceId").toString() + extra)
        deliverLink(composeRule.activity, callback)
        composeRule.waitForText("已绑定")
        return callback
    }

    @Test
    fun accountRowStartsSignInAndTheCallbackBindsTheAccount() {
        composeRule.onNodeWithText("谷歌账号登陆").performClick()
        val started = shadowOf(composeRule.activity).nextStartedActivity
        // Sign-in opens the external sign-in URL with state set to the device id.
        assertEquals("https://login-service.example/auth/google?state=$deviceId", started.dataString)

        val callback = signIn()
        composeRule.onNodeWithText("谷歌账号").assertIsDisplayed()
        composeRule.waitForText("tester@example.com")
        // The stored token equals the token parameter the callback carried.
        assertEquals(callback.getQueryParameter("token"), authToken())
    }

    @Test
    fun failedCallbacksShowLoginErrorsClearedAfterThreeSeconds() {
        deliverLink(composeRule.activity, signInRedirect("error=access_denied"))
        composeRule.waitForText("登录失败: 用户取消了登录")
        // Advances the main looper's clock by 3 s so the error's timed clearing runs without real
        // waiting.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        composeRule.waitFor("the error cleared") {
            composeRule.onAllNodesWithText("登录失败", substring = true).fetchSemanticsNodes().isEmpty()
        }

        // A callback with a token but no other parameters is rejected as incomplete, and no token
        // is stored.
        deliverLink(composeRule.activity, Uri.parse("xget://auth/callback?token=abc"))
        composeRule.waitForText("登录失败: 缺少必要的认证参数")
        composeRule.onNodeWithText("绑定账号").assertIsDisplayed()
        assertNull(authToken())
    }

    @Test
    fun signOutUnbindsAndRemovesTheToken() {
        signIn()
        // The button may sit below the visible area, hence the scroll before the click.
        composeRule.onNodeWithText("退出登录").performScrollTo().performClick()
        composeRule.waitForText("绑定账号")
        assertNull(authToken())
        composeRule.onNodeWithText("退出登录").assertDoesNotExist()
    }

    @Test
    fun membershipOpensPaymentInAppModeAndIsRefreshedOnReturn() {
        // The appended expiry lets the screen show a membership before any refresh.
        signIn("&membership_expires_at=2099-12-31%2000:00:00")
        composeRule.waitForText("2099-12-31 00:00:00")
        composeRule.onNodeWithText("开通会员").performScrollTo().performClick()
        composeRule.waitForText("充值中心")
        // The shared stub answers app mode, so the tap opened the in-app payment screen; Back
        // leaves it.
        composeRule.onNodeWithContentDescription("Back").performClick()
        // The stub's account is no member, so the refresh on return clears the expiry.
        composeRule.waitForText("未开通")
    }

    @Test
    fun renewPaysThroughAlipayAndPaymentSuccessRefreshesMembership() {
        composeRule.onNodeWithText("续费会员").performScrollTo().performClick()
        composeRule.waitForToast("支付已取消")
        // Exactly one order, plan 1, stays unpaid for this device.
        assertEquals(listOf(1 to "unpaid"), ordersOf(deviceId))

        signIn("&membership_expires_at=2099-12-31%2000:00:00")
        composeRule.waitForText("2099-12-31 00:00:00")
        // Payment success triggers a membership refresh, and the stub's account has none, so the
        // expiry clears.
        composeRule.runOnUiThread { MainActivity.emitPaymentSuccess() }
        composeRule.waitForText("未开通")
    }
}
