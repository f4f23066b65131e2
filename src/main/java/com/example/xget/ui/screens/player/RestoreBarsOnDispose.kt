/*
 * On dispose, puts back the navigation bar color and the light-icon setting that were saved before
 * the screen changed them.
 */
package com.example.xget.ui.screens.player

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class RestoreBarsOnDispose(
    private val window: Window?,
    private val previousNavigationBarColor: Int?,
    private val insetsController: WindowInsetsControllerCompat?,
    private val previousLightNavigation: Boolean?
) : DisposableEffectResult {
    override fun dispose() {
        // A setting is restored only if both its saved value and its target are non-null;
        // otherwise the current setting stays.
        window?.let { w -> previousNavigationBarColor?.let { w.navigationBarColor = it } }
        insetsController?.let { ctrl -> previousLightNavigation?.let { ctrl.isAppearanceLightNavigationBars = it } }
    }
}
