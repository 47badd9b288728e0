@file:JvmName("PlayerGestureDetectorKt")

package com.example.new_sonic.utils

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext

@Composable
fun Modifier.playerGestureDetector(
    gestureDetector: PlayerGestureDetector,
    enabled: Boolean = true
): Modifier {
    // When disabled, no pointer input is installed at all.
    if (!enabled) return this

    val context = LocalContext.current
    // Sizes come from the whole display in pixels, not from this node's bounds.
    val screenWidth = context.resources.displayMetrics.widthPixels.toFloat()
    val screenHeight = context.resources.displayMetrics.heightPixels.toFloat()

    var dragStart by remember { mutableStateOf(Offset.Zero) }

    // Keyed on Unit, these blocks are not restarted on recomposition, so they keep the detector
    // and screen sizes from the first composition. Taps and drags run in separate pointerInput
    // blocks.
    return this
        .pointerInput(Unit) {
            detectTapGestures(
                onDoubleTap = { offset ->
                    gestureDetector.handleDoubleTap(offset, screenWidth)
                }
            )
        }
        .pointerInput(Unit) {
            // dragStart holds the touch-down point for the whole drag, so the zone never shifts
            // mid-gesture. Each change is consumed so enclosing scrollables do not also handle the
            // drag.
            detectDragGestures(
                onDragStart = { offset ->
                    dragStart = offset
                },
                onDragEnd = {
                    gestureDetector.onDragEnd()
                    dragStart = Offset.Zero
                },
                // A drag the system cancels ends as one that ends normally, so its feedback hides.
                onDragCancel = {
                    gestureDetector.onDragEnd()
                    dragStart = Offset.Zero
                },
                onDrag = { change, dragAmount ->
                    gestureDetector.handleDragGesture(
                        dragStart = dragStart,
                        dragAmount = dragAmount,
                        screenWidth = screenWidth,
                        screenHeight = screenHeight
                    )
                    // 직접 change를 consume
                    change.consume()
                }
            )
        }
}

fun formatTime(millis: Long): String {
    // 3,725,000 ms gives 01:02:05, and under an hour 125,000 ms gives 02:05.
    val totalSeconds = (millis / 1000).toInt()
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60

    return if (hours > 0) {
        String.format("%02d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}
