/*
 * Drag-cancel callback that resets the shared gesture action to null, so no gesture stays in
 * progress.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState

class ClearGestureOnDragCancel(
    private val gestureAction: MutableState<GestureAction?>) : () -> Unit  {
    override fun invoke() {
        setGestureAction(gestureAction, null)
    }
}
