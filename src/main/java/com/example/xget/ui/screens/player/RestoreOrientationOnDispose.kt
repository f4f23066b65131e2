/*
 * On dispose, hands orientation back to the system by requesting unspecified orientation, and does
 * nothing when there is no activity.
 */
package com.example.xget.ui.screens.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

internal class RestoreOrientationOnDispose(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
