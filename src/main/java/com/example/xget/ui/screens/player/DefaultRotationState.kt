/*
 * Creates a fresh orientation state that starts in portrait, so each call returns a new,
 * independent holder.
 */
package com.example.xget.ui.screens.player

import android.content.pm.ActivityInfo
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DefaultRotationState : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> = mutableStateOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
}
