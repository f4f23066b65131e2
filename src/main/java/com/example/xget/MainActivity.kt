/*
 * Hosts the whole Compose UI and passes on two app-wide events. onCreate and onNewIntent both give
 * the intent to handleAuthCallback, which forwards only URIs matching ServerAuthManager's callback
 * scheme and host into a buffered channel. Payment success goes out through a shared flow that any
 * code can trigger with emitPaymentSuccess. XgetApp lays a Scaffold, with a bottom bar shown only
 * on tab routes, over XgetNavHost, which maps each Screen route to its screen.
 */
package com.example.xget

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.xget.data.auth.ServerAuthManager
import com.example.xget.ui.navigation.Screen
import com.example.xget.ui.screens.download.DownloadListScreen
import com.example.xget.ui.screens.folder.FolderDetailScreen
import com.example.xget.ui.screens.home.HomeScreen
import com.example.xget.ui.screens.payment.PaymentScreen
import com.example.xget.ui.screens.player.ImageViewerScreen
import com.example.xget.ui.screens.player.VideoPlayerScreen
import com.example.xget.ui.screens.profile.ProfileScreen
import com.example.xget.ui.screens.settings.SettingsScreen
import com.example.xget.ui.screens.settings.SmartClassificationScreen
import com.example.xget.ui.screens.webview.WebViewScreen
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The one activity: a bottom bar (Home, Downloads, Profile) over the app's NavHost. It also
 * receives the sign-in callback xget://auth/callback?... and passes it on through
 * authCallbackEvent.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    companion object {
        // Buffered until collected, so a callback that cold-starts the app reaches ProfileViewModel
        // once it exists; each callback is handled once.
        private val authCallbacks = Channel<Uri>(Channel.BUFFERED)
        /**
         * receiveAsFlow splits values among collectors: with two collectors, each URI reaches only
         * one of them.
         */
        val authCallbackEvent: Flow<Uri> = authCallbacks.receiveAsFlow()

        /**
         * There is no replay: an emit while nothing collects is dropped. The one extra slot lets
         * tryEmit succeed without suspending while a collector is busy.
         */
        private val paymentSuccess = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val paymentSuccessEvent: SharedFlow<Unit> = paymentSuccess

        /**
         * tryEmit never suspends, so any code can call this. A second emit while the first is
         * still waiting in the slot for a busy collector fails and is lost.
         */
        fun emitPaymentSuccess() {
            paymentSuccess.tryEmit(Unit)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handles the intent that started the activity; a cold start from the callback link
        // arrives here, not in onNewIntent.
        handleAuthCallback(intent)
        setContent {
            MaterialTheme {
                XgetApp()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the latest intent, so later reads do not see the one that
        // first started the activity.
        setIntent(intent)
        handleAuthCallback(intent)
    }

    private fun handleAuthCallback(intent: Intent?) {
        // Intents without data, such as a launcher start, stop here.
        val uri = intent?.data ?: return
        if (uri.scheme == ServerAuthManager.CALLBACK_SCHEME && uri.host == ServerAuthManager.CALLBACK_HOST) {
            // trySend fails only when the channel's buffer is full, and then the URI is dropped.
            authCallbacks.trySend(uri)
        }
    }
}

/**
 * icon is a drawable resource id, read through painterResource.
 */
private data class BottomTab(val route: String, val label: String, val icon: Int)

private val bottomTabs = listOf(
    BottomTab(Screen.Home.route, "首页", R.drawable.ic_nav_home),
    BottomTab(Screen.Downloads.route, "下载", R.drawable.ic_nav_download),
    BottomTab(Screen.Profile.route, "我的", R.drawable.ic_nav_profile),
)

@Composable
fun XgetApp() {
    val navController = rememberNavController()
    /**
     * Reading the back stack as state recomposes the bar whenever the destination changes.
     */
    val backStackEntry by navController.currentBackStackEntryAsState()
    /**
     * For argument routes this is the pattern, such as "folder/{folderId}", not the filled-in
     * path, so it never equals a tab route.
     */
    val currentRoute = backStackEntry?.destination?.route
    Scaffold(
        bottomBar = {
            // The bar belongs to the three tabs; detail, player and payment screens are full screen.
            if (bottomTabs.any { it.route == currentRoute }) {
                NavigationBar {
                    bottomTabs.forEach { tab ->
                        NavigationBarItem(
                            selected = currentRoute == tab.route,
                            onClick = { navController.navigateToTab(tab.route) },
                            icon = { Icon(painterResource(tab.icon), contentDescription = tab.label) },
                            label = { Text(tab.label) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            XgetNavHost(navController)
        }
    }
}

private fun NavHostController.navigateToTab(route: String) {
    // Pops back to the start destination and saves the popped screens' state, skips a new copy
    // when the tab is already on top, and restores any state saved for the target tab.
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
private fun XgetNavHost(navController: NavHostController) {
    // Home is the start destination, so it is also where navigateToTab pops to.
    NavHost(navController = navController, startDestination = Screen.Home.route) {
        composable(Screen.Home.route) { HomeScreen(navController) }
        composable(Screen.Downloads.route) { DownloadListScreen(navController) }
        // A missing folderId reaches FolderDetailScreen as an empty string.
        composable(
            "folder/{folderId}",
            arguments = listOf(navArgument("folderId") { type = NavType.StringType })
        ) { entry ->
            FolderDetailScreen(entry.arguments?.getString("folderId") ?: "", navController)
        }
        // The path arrives with its percent-escapes already decoded by Navigation.
        composable(Screen.Player.route) { entry ->
            VideoPlayerScreen(navController, entry.arguments?.getString("path") ?: "")
        }
        // Same path argument and empty fallback as the player route.
        composable(Screen.ImageViewer.route) { entry ->
            ImageViewerScreen(navController, entry.arguments?.getString("path") ?: "")
        }
        composable(Screen.Profile.route) { ProfileScreen(navController) }
        composable(Screen.Payment.route) { PaymentScreen(navController) }
        composable(Screen.Settings.route) { SettingsScreen(navController) }
        composable(Screen.SmartClassification.route) { SmartClassificationScreen(navController) }
        // The callers encode the URL; the route's argument arrives decoded.
        composable(Screen.WebView.route) { entry -> WebViewScreen(navController, entry.arguments?.getString("url").orEmpty()) }
    }
}
