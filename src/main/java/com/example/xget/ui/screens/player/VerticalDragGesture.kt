/*
 * Vertical drag handler that changes window brightness on the left half of the area and music
 * stream volume on the right half, and does nothing while locked. Each call turns the drag
 * distance into a fraction of the area height and adds it to the current level. It then stores the
 * action name and the new level from 0 to 1 in shared state. Brightness is read back from the
 * window on every call, while volume goes on from the stored ratio once a volume drag is under
 * way.
 */
package com.example.xget.ui.screens.player

import android.app.Activity
import android.media.AudioManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

class VerticalDragGesture(
    private val scope: PointerInputScope,
    private val activity: Activity?,
    private val audioManager: AudioManager,
    private val maxVolume: Int,
    private val isLockedState: MutableState<Boolean>,
    private val gestureActionState: MutableState<GestureAction?>,
    private val gestureValueState: MutableState<Float>) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        if (isLocked(isLockedState)) return
        val screenWidth = scope.size.width
        // Left half controls brightness, right half controls volume
        val isLeft = change.position.x < (screenWidth / 2)

        // Upward drags have negative amounts, so the sign is flipped, and a drag over half the
        // height changes the level by 1; for example, -540 px on a 1080 px tall area gives +1.
        val delta = -dragAmount / scope.size.height * 2

        if (isLeft) {
            setGestureAction(gestureActionState, GestureAction.Brightness)
            val lp = activity?.window?.attributes
            // Without an activity window, brightness is left alone and the gesture value is not
            // updated.
            if (lp != null) {
                // -1 means the window follows the system brightness
                var brightness = if (lp.screenBrightness == -1f) 0.5f else lp.screenBrightness
                // The floor of 0.01 keeps the window from being set to zero brightness.
                brightness = (brightness + delta).coerceIn(0.01f, 1f)
                lp.screenBrightness = brightness
                activity!!.window.attributes = lp
                setGestureValue(gestureValueState, brightness)
            }
        } else {
            // An ongoing volume drag goes on from its unrounded ratio, so its small steps add up.
            val ongoing = gestureAction(gestureActionState) == GestureAction.Volume
            setGestureAction(gestureActionState, GestureAction.Volume)
            val currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Example: at volume 7 of 15 a new drag starts the ratio at about 0.467.
            var ratio = if (ongoing) gestureValue(gestureValueState) else currentVol.toFloat() / maxVolume

            ratio = (ratio + delta).coerceIn(0f, 1f)

            // The level is truncated, while the unrounded ratio is reported and kept.
            val newVol = (ratio * maxVolume).toInt()
            // The stream is only written when the whole level changes, and flag 0 asks for no
            // system volume UI.
            if (newVol != currentVol) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0)
            }
            setGestureValue(gestureValueState, ratio)
        }
    }
}
