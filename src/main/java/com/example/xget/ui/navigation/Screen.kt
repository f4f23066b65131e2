/*
 * Route strings for every destination. The three argument routes pair a pattern for NavHost with a
 * createRoute that drops the argument in verbatim. Callers must encode it first; an unencoded path
 * containing "/" would not match the single-segment pattern.
 */
package com.example.xget.ui.navigation

/**
 * Navigation routes. Player and ImageViewer take an encoded save path, WebView an encoded URL.
 */
sealed class Screen(val route: String) {
    object Home : Screen("home")
    object Downloads : Screen("downloads")
    object Profile : Screen("profile")
    object Payment : Screen("payment")
    object Settings : Screen("settings")
    object SmartClassification : Screen("smart_classification")

    object WebView : Screen("webview/{url}") {
        fun createRoute(encodedUrl: String) = "webview/$encodedUrl"
    }

    object Player : Screen("player/{path}") {
        fun createRoute(encodedPath: String) = "player/$encodedPath"
    }

    object ImageViewer : Screen("image_viewer/{path}") {
        fun createRoute(encodedPath: String) = "image_viewer/$encodedPath"
    }
}
