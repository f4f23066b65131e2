/*
 * Horizontal drag handler that adds up a pending seek offset in seconds in shared state instead of
 * seeking the player; the first unlocked drag event with no action set marks the gesture as Seek.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

class HorizontalSeekDrag(
    private val scope: PointerInputScope,
    private val isLockedState: MutableState<Boolean>,
    private val gestureActionState: MutableState<GestureAction?>,
    private val gestureValueState: MutableState<Float>): (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        if (isLocked(isLockedState)) return
        // An action that is already set is kept as it is, while the value below still grows.
        if (gestureAction(gestureActionState) == null) {
            setGestureAction(gestureActionState, GestureAction.Seek)
        }
        // A drag across the full width seeks 90 seconds
        val totalWidth=scope.size.width
        // Example: a 270 px drag on a 1080 px wide area adds 22.5 seconds, and a leftward drag
        // makes the offset smaller.
        val seekSeconds=(dragAmount/totalWidth)*90
        setGestureValue(gestureValueState, gestureValue(gestureValueState) + seekSeconds)
    }
}
