/*
 * Reports a failed parse to Sentry. It captures a message with the URL, attaches user feedback
 * that holds the URL and error text, then marks feedback as submitted and shows a toast.
 */
package com.example.xget.ui.screens.home

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import io.sentry.Sentry
import io.sentry.UserFeedback

internal class SubmitErrorFeedback(
    private val errorState: HomeUiState.Error,
    private val context: Context,
    private val feedbackSubmitted: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The returned event id ties the feedback below to this message.
        val sentryId = Sentry.captureMessage("链接解析失败: ${errorState.url}")
        val userFeedback = UserFeedback(sentryId).apply {
            comments = "URL: ${errorState.url}\nError: ${errorState.message}"
        }
        Sentry.captureUserFeedback(userFeedback)
        feedbackSubmitted.value = true
        Toast.makeText(context, "反馈已提交", Toast.LENGTH_SHORT).show()
    }
}
