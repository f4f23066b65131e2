/*
 * Shows a web page inside the app: a top bar whose back arrow pops the navigation stack, over an
 * Android WebView that loads the given url.
 */
package com.example.xget.ui.screens.webview

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController

/** 应用内网页：打开路由传入的（已解码的）会员页地址。 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(navController: NavController, url: String) {
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("会员中心") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { padding ->
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // JavaScript and DOM storage are turned on so the page can run its scripts and
                    // keep web storage.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Setting a WebViewClient keeps link navigation inside this WebView instead of
                    // handing it to a browser.
                    webViewClient = WebViewClient()
                    // Loaded once in factory. There is no update block, so a new url on
                    // recomposition does not reload the page. The back arrow leaves the screen
                    // rather than going back in page history.
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding),
        )
    }
}
