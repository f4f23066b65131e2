/*
 * A swipe-to-reveal row built from two stacked layers. A red layer with the delete button sits
 * underneath, and the content layer on top is shifted horizontally by offsetX, an Animatable in
 * pixels. Each drag delta launches a coroutine running SwipeSnapOffsetAction with actionWidthPx.
 * On release the code picks -actionWidthPx or 0 and runs SwipeAnimateOffsetAction toward it.
 */
package com.example.xget.ui.screens.download

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * A row that slides left to reveal a delete action; released past half the action's width it stays
 * open, otherwise it springs back. Tapping the action closes the row and calls onDelete.
 */
@Composable
fun SwipeActionsBox(onDelete: () -> Unit, content: @Composable () -> Unit) {
    val actionWidth = 80.dp
    // Converted to pixels once because drag deltas and offsets are in pixels; at density 2.75,
    // 80dp becomes 220px.
    val actionWidthPx = with(LocalDensity.current) { actionWidth.toPx() }
    // Remembered without keys; negative values move the content to the left.
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Children draw in order, so the first Box lies under the second.
    Box(Modifier.fillMaxWidth()) {
        // matchParentSize makes the red layer exactly as tall as the content without affecting how
        // the content is measured.
        Box(
            modifier = Modifier.matchParentSize().background(Color(0xFFFF3B30)),
            contentAlignment = Alignment.CenterEnd
        ) {
            Box(
                modifier = Modifier.width(actionWidth).fillMaxHeight().clickable {
                    // The reset is launched and not awaited, so onDelete runs at once while the
                    // row animates shut.
                    scope.launch { resetOffset(offsetX) }
                    onDelete()
                },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Outlined.Delete, contentDescription = null, tint = Color.White)
            }
        }
        // The white background hides the red layer whenever the row is closed.
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .background(Color.White)
                .draggable(
                    state = rememberDraggableState { delta ->
                        scope.launch { SwipeSnapOffsetAction(offsetX, delta, actionWidthPx)() }
                    },
                    orientation = Orientation.Horizontal,
                    onDragStopped = {
                        val target = if (offsetX.value < -actionWidthPx / 2) -actionWidthPx else 0f
                        SwipeAnimateOffsetAction(offsetX, target)()
                    }
                )
        ) {
            content()
        }
    }
}
