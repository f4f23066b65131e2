/*
 * Exercises the payment screen in two ways. A new user opens it from the profile and picks a plan
 * or the retention offer, and each payment attempt leaves an unpaid order on the stub server.
 * Separately, a failed plan load shows its error, and a retry loads the plans. authRepository
 * builds the app's AuthRepository by hand on an in-memory user table and any base URL. This lets
 * the second test point its PaymentViewModel at a MockWebServer that fails once and then serves
 * the stub's plan list.
 */
package com.example.xget.ui.screens.payment

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.navigation.compose.rememberNavController
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.xget.MainActivity
import com.example.xget.StubServer
import com.example.xget.data.auth.ServerAuthManager
import com.example.xget.data.local.AppDatabase
import com.example.xget.data.remote.AuthApiService
import com.example.xget.data.repository.AuthRepository
import com.example.xget.ui.screens.profile.ProfileSteps.openProfile
import com.example.xget.ui.screens.profile.ProfileSteps.ordersOf
import com.example.xget.ui.screens.profile.ProfileSteps.waitFor
import com.example.xget.ui.screens.profile.ProfileSteps.waitForText
import com.example.xget.ui.screens.profile.ProfileSteps.waitForToast
import com.example.xget.util.DeviceIdProvider
import java.net.URL
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class PaymentScreenTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** The app's AuthRepository on its own in-memory user table, talking to this server. */
    private fun authRepository(baseUrl: String): AuthRepository {
        // Retrofit requires a base URL that ends in a slash, which is why callers pass one.
        val api = Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
            .build().create(AuthApiService::class.java)
        val ids = DeviceIdProvider(context)
        // The in-memory database is separate from the app's, so this repository's user rows are
        // its own.
        val users = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build().userDao()
        return AuthRepository(context, ServerAuthManager(context, ids), ids, api, users,
            context.getSharedPreferences("xget_prefs", Context.MODE_PRIVATE))
    }

    /** Scrolls the plan list to the item with this text. */
    private fun lazyItem(text: String) = composeRule.onNode(hasScrollToNodeAction())
        .performScrollToNode(hasText(text)).let { composeRule.onNodeWithText(text) }

    @Test
    fun newUserPicksAPlanOrTheRetentionOfferAndPaysUnpaid() {
        // The app's start registers the new device (Home does it); the same repository call here.
        assertTrue(runBlocking { authRepository(StubServer.ensureRunning() + "/").deviceRegister() }.isSuccess)
        // The stub files orders under this id, and ordersOf reads them back by it.
        val deviceId = DeviceIdProvider(context).getDeviceId()
        ActivityScenario.launch(MainActivity::class.java).use {
            composeRule.openProfile()
            composeRule.onNodeWithText("开通会员").performScrollTo().performClick()
            // lazyItem throws until the list holds the item, so runCatching turns it into a poll.
            composeRule.waitFor("the plans") { runCatching { lazyItem("年卡") }.isSuccess }
            // The pay button stays disabled until a plan is picked.
            lazyItem("支付宝付款").assertIsNotEnabled()
            lazyItem("月卡").performClick()
            lazyItem("支付宝付款").assertIsEnabled().performClick()
            composeRule.waitForToast("支付已取消")
            // Picking that plan and paying leaves one order for plan 2, unpaid.
            assertEquals(listOf(2 to "unpaid"), ordersOf(deviceId))

            // Resetting the toasts lets the next wait see the second cancellation instead of the
            // first one's matching text.
            ShadowToast.reset()
            composeRule.waitFor("the retention offer") { runCatching { lazyItem("新用户今日专享") }.isSuccess }
            composeRule.onNodeWithText("挽留周卡 ¥1.99").assertExists()
            composeRule.onNodeWithText("仅需6元，立即体验").performClick()
            composeRule.waitForToast("支付已取消")
            // Orders accumulate: the earlier plan 2 order is now joined by one for plan 101.
            assertEquals(listOf(2 to "unpaid", 101 to "unpaid"), ordersOf(deviceId))
        }
    }

    @Test
    fun failedPlansShowTheErrorAndRetryLoadsThem() {
        // Fetches the stub's plan JSON, so the mock server can replay it after one failure.
        val plans = URL(StubServer.ensureRunning() + "/api/alipay/plans").readText()
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500))
            server.enqueue(MockResponse().setBody(plans))
            val viewModel = PaymentViewModel(authRepository(server.url("/").toString()))
            // Robolectric needs the bare ComponentActivity registered before ActivityScenario can
            // launch it.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
                scenario.onActivity { it.setContent { PaymentScreen(rememberNavController(), viewModel) } }
                // The error text carries the status code of the failed response.
                composeRule.waitForText("获取套餐列表失败: 500")
                composeRule.onNodeWithText("重试").performClick()
                composeRule.waitForText("年卡")
                // A successful retry removes the error.
                composeRule.onNodeWithText("获取套餐列表失败: 500").assertDoesNotExist()
            }
        }
    }
}
