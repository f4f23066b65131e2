/*
 * Seek-cancel callback that clears the shared gesture action, leaving the gesture value untouched.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState

class ClearGestureOnSeekCancel(
    private val gestureAction: MutableState<GestureAction?>): () -> Unit {
    override fun invoke() {
        setGestureAction(gestureAction, null)
    }
}
