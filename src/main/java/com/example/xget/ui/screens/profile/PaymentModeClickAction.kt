/*
 * Handles a tap on the payment entry by choosing a destination from a mode string. It first tells
 * the view model that payment has started. The "browser" mode opens the membership page in an
 * external app. The web modes open that page in the in-app web view. Any other value goes to the
 * in-app payment screen.
 */
package com.example.xget.ui.screens.profile

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.example.xget.data.model.User
import com.example.xget.ui.navigation.Screen

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

internal class PaymentModeClickAction(
  private val viewModel: ProfileViewModel,
  private val context: Context,
  private val navController: NavController,
  private val paymentModeState: State<String>,
  private val userState: State<User?>
) : () -> Unit {
  override fun invoke() {
    // Using Locale.ROOT makes "Browser" or "BROWSER" match the branches the same way on every
    // device locale.
    val mode = paymentModeState.value.lowercase(Locale.ROOT)
    viewModel.markPaymentStarted()
    val baseUrl = "https://xgetapp.com/membership"
    when (mode) {
      "browser" -> {
        val userId = userState.value?.id.orEmpty()
        // For example, id 42 gives the base URL plus "?user_id=42", while a missing or empty id
        // leaves the base URL unchanged.
        val url = if (userId.isNotEmpty()) "$baseUrl?user_id=$userId" else baseUrl
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
        // Falls back to the in-app web view when no browser can handle the link
        try { context.startActivity(intent) } catch (_: Exception) {
          // Encoding the URL keeps its slashes, "?" and "=" from being read as parts of the
          // navigation route.
          val encoded = URLEncoder.encode(url, StandardCharsets.UTF_8.toString())
          navController.navigate(Screen.WebView.createRoute(encoded))
        }
      }
      "webview", "web" -> {
        val userId = userState.value?.id.orEmpty()
        val url = if (userId.isNotEmpty()) "$baseUrl?user_id=$userId" else baseUrl
        val encoded = URLEncoder.encode(url, StandardCharsets.UTF_8.toString())
        navController.navigate(Screen.WebView.createRoute(encoded))
      }
      else -> {
        navController.navigate(Screen.Payment.route)
      }
    }
  }
}
