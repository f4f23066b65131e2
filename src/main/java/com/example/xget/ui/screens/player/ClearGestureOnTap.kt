/*
 * Tap callback that clears the shared gesture action to null; the tap offset itself is ignored.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class ClearGestureOnTap(
    private val gestureAction: MutableState<GestureAction?>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        setGestureAction(gestureAction, null)
    }
}
