/*
 * Function object for a back action that pops the NavController's top destination each time it is
 * called.
 */
package com.example.xget.ui.screens.settings

import androidx.navigation.NavController

internal class PopBackStackAction(
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
