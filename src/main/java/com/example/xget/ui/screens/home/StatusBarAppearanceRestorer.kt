package com.example.xget.ui.screens.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

// Restores the original status bar icon appearance when the effect is disposed.
class StatusBarAppearanceRestorer(private val insetsController: WindowInsetsControllerCompat, private val originalState: Boolean) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition and puts back the captured flag, so a light or dark
     * icon choice made here does not persist.
     */
    override fun dispose() {
        insetsController.isAppearanceLightStatusBars = originalState
    }
}
