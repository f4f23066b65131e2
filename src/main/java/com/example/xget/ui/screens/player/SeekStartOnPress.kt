/*
 * Press handler that marks the shared gesture as Seek unless the player is locked; it does not
 * touch the gesture value.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class SeekStartOnPress(
    private val isLockedState: MutableState<Boolean>,
    private val gestureActionState: MutableState<GestureAction?>
): (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (!isLocked(isLockedState)) {
            setGestureAction(gestureActionState, GestureAction.Seek)
        }
    }
}
