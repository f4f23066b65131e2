/*
 * Flips the shared lock flag and always shows the controls, whether this call locked or unlocked
 * the player.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState

class ToggleLock(
    private val isLockedState: MutableState<Boolean>,
    private val controlsVisibleState: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        setLocked(isLockedState, !isLocked(isLockedState))
        setControlsVisible(controlsVisibleState, true)
    }
}
