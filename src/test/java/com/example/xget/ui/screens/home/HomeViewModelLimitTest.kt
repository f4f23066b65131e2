/*
 * Tests how HomeViewModel sets the download-limit dialog's type and when it offers the daily
 * welfare dialog, with a MockWebServer answering registration and download checks.
 * refusedViewModel builds a fresh set of repositories against that server for each case. It waits
 * for the device user, starts a download the server refuses, and returns once the dialog shows.
 * Each case then dismisses the dialog and checks the result.
 */
package com.example.xget.ui.screens.home

import com.example.xget.data.Repositories
import com.example.xget.data.model.VideoInfo
import com.example.xget.data.model.VideoResolution
import com.example.xget.waitUntil
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The limit dialog's type and the welfare offer, with the account backend answered by a
 * MockWebServer (the stub has no member to refuse); the member-required offer to a new user runs
 * through the UI in HomeScreenTest.
 */
@RunWith(RobolectricTestRunner::class)
class HomeViewModelLimitTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
    }

    /** A view model whose device registers as new or returning and whose downloads are refused. */
    private fun refusedViewModel(created: Boolean, dailyLimit: Int): HomeViewModel {
        // Registration reports through created whether the device is new, and every check refuses.
        // isMember follows dailyLimit > 0, so a dailyLimit of 0 means a non-member. Any other path
        // gets null data.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                when (request.requestUrl!!.encodedPath) {
                    "/api/auth/device-register" -> """{"code":0,"data":{"user_id":"u1","email":"","display_name":"",
                        "photo_url":"","membership_expires_at":null,"created":$created}}"""
                    "/api/download/check" -> """{"code":0,"data":{"canDownload":false,"remainingDownloads":0,
                        "dailyLimit":$dailyLimit,"isMember":${dailyLimit > 0},"message":"不能下载"}}"""
                    else -> """{"code":0,"data":null}"""
                }
            )
        }
        // Clears the stored preferences before the view model starts, so earlier cases leave
        // nothing behind in them.
        val repositories = Repositories(server.url("/").toString()).also { it.prefs.edit().clear().commit() }
        return HomeViewModel(repositories.videos, repositories.auth).also { vm ->
            waitUntil(message = "registration") { runBlocking { repositories.db.userDao().getCurrentUserSync() } != null }
            val resolution = VideoResolution("高清", "http://example.com/v.mp4", 10, "mp4", null)
            vm.startDownload(VideoInfo("v1", "视频", null, "", "twitter", "http://example.com/p/1", listOf(resolution), null), resolution, null)
            waitUntil(message = "the limit dialog") { vm.downloadLimitState.value.show }
        }
    }

    @Test
    fun theLimitTypeFollowsDailyLimitAndOnlyANewUserDismissingMemberRequiredGetsTheWelfare() {
        // (new device, dailyLimit, dismissed rather than opening membership) -> (type, welfare shown)
        val cases = listOf(
            Triple(true, 50, true) to (LimitType.LIMIT_REACHED to false),
            Triple(false, 0, true) to (LimitType.MEMBER_REQUIRED to false),
            Triple(true, 0, false) to (LimitType.MEMBER_REQUIRED to false),
            Triple(true, 0, true) to (LimitType.MEMBER_REQUIRED to true),
        )
        // Worked cases: a refusal with dailyLimit 50 is LIMIT_REACHED and offers nothing. With 0
        // it is MEMBER_REQUIRED, and the welfare appears only for a new device that dismisses.
        for ((given, expected) in cases) {
            val vm = refusedViewModel(given.first, given.second)
            // The type is read while the dialog is still shown, before dismissing it.
            val type = vm.downloadLimitState.value.type
            vm.dismissLimitDialog(given.third)
            // The case triple serves as the failure message, so a failing row names itself.
            assertEquals("$given", expected, type to vm.showDailyWelfareDialog.value)
            assertEquals(false, vm.downloadLimitState.value.show)
        }
    }
}
