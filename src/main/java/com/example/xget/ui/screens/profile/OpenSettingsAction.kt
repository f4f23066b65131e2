/*
 * When invoked, navigates to the settings route, so it can be passed as a no-argument click
 * callback.
 */
package com.example.xget.ui.screens.profile

import androidx.navigation.NavController

import com.example.xget.ui.navigation.Screen

internal class OpenSettingsAction(
  private val navController: NavController
) : () -> Unit {
  override fun invoke() {
    navController.navigate(Screen.Settings.route)
  }
}
