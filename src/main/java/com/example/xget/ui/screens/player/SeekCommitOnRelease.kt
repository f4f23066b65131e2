/*
 * Release handler that turns the seek offset collected during a drag into a single player seek,
 * then resets the gesture action and value; when locked or not seeking it leaves everything
 * unchanged.
 */
package com.example.xget.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class SeekCommitOnRelease(
    private val exoPlayer: ExoPlayer,
    private val isLockedState: MutableState<Boolean>,
    private val gestureActionState: MutableState<GestureAction?>,
    private val currentPositionState: MutableState<Long>,
    private val gestureValueState: MutableState<Float>,
    private val durationState: MutableState<Long>
): () -> Unit {
    override fun invoke() {
        if (!isLocked(isLockedState) && gestureAction(gestureActionState) == GestureAction.Seek) {
            // The gesture value is in seconds, while the position and duration states are in
            // milliseconds.
            val seekMs = gestureValue(gestureValueState) * 1000
            // Example: at 30000 ms with a value of -45.5, the target is -15500, which is clamped
            // to 0.
            val newPos = (currentPosition(currentPositionState) + seekMs.toLong()).coerceIn(0L,
                duration(durationState)
            )
            exoPlayer.seekTo(newPos)
            setGestureAction(gestureActionState, null)
            setGestureValue(gestureValueState, 0f)
        }
    }
}
