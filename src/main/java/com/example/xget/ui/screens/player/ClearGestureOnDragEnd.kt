/*
 * Drag-end callback that clears the shared gesture action by setting it to null.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState

class ClearGestureOnDragEnd(
    private val gestureAction: MutableState<GestureAction?>) : () -> Unit {
    override fun invoke() = setGestureAction(gestureAction, null)
}
