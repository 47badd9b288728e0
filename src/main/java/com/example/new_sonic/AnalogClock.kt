/*
 * Draws an analog clock in a fixed 45dp Compose canvas and keeps it ticking. A coroutine stores a
 * fresh millisecond timestamp in state after each interval, which makes the canvas redraw. Each
 * draw paints the face and twelve tick marks. It then turns the timestamp into local hour, minute
 * and second angles, and drawHand paints each hand as an upright line rotated about the center.
 * Draw order sets layering: face first, hands over it, center dot last.
 */
package com.example.new_sonic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.util.Date
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun AnalogClock(
    modifier: Modifier = Modifier,
    clockColor: Color = Color.White,
    hourHandColor: Color = Color.Red,
    minuteHandColor: Color = Color.Blue,
    secondHandColor: Color = Color.Green,
    centerDotColor: Color = Color.Black,
    updateIntervalMs: Long = 1000L
) {
    // Epoch milliseconds; each write to this state triggers the redraw that moves the hands.
    var currentTime by remember { mutableStateOf(System.currentTimeMillis()) }

    // Keyed on Unit, the loop starts once and is cancelled when the clock leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(updateIntervalMs)
            currentTime = System.currentTimeMillis()
        }
    }

    Canvas(modifier = modifier.size(45.dp)) {
        val centerX = size.width / 2f
        val centerY = size.height / 2f
        // Half the smaller side, so the face fits a non-square canvas.
        val radius = size.minDimension / 2f
        val center = Offset(centerX, centerY)

        // Draw clock face
        drawCircle(color = clockColor, radius = radius)

        // Draw hour marks
        for (i in 0 until 12) {
            // 30° per mark; the marks are symmetric, so it does not matter that angle 0 points to
            // three o'clock here.
            val angle = (i * 30f)
            // Ticks run from 80% to 90% of the radius.
            val startRadius = radius * 0.8f
            val endRadius = radius * 0.9f
            val startX = centerX + startRadius * cos(angle * PI / 180).toFloat()
            val startY = centerY + startRadius * sin(angle * PI / 180).toFloat()
            val endX = centerX + endRadius * cos(angle * PI / 180).toFloat()
            val endY = centerY + endRadius * sin(angle * PI / 180).toFloat()
            
            drawLine(
                color = Color.Black,
                start = Offset(startX, startY),
                end = Offset(endX, endY),
                strokeWidth = 3f
            )
        }

        // Get current time
        val date = Date(currentTime)
        // At 14:30, hours is 2 and hourAngle is 2*30 + 30*0.5 = 75°.
        val hours = date.hours % 12
        val minutes = date.minutes
        val seconds = date.seconds

        // Calculate hand angles
        val hourAngle = (hours * 30f) + (minutes * 0.5f)
        // Both advance 6° per unit and move in whole steps, with no smoothing between ticks.
        val minuteAngle = minutes * 6f
        val secondAngle = seconds * 6f

        // Draw hour hand
        drawHand(hourAngle, radius * 0.5f, hourHandColor, 8f, center)
        
        // Draw minute hand
        drawHand(minuteAngle, radius * 0.7f, minuteHandColor, 4f, center)
        
        // Draw second hand
        drawHand(secondAngle, radius * 0.8f, secondHandColor, 2f, center)
        
        // Draw center dot
        drawCircle(color = centerDotColor, radius = 8f, center = center)
    }
}

private fun DrawScope.drawHand(
    angle: Float,
    length: Float,
    color: Color,
    strokeWidth: Float,
    center: Offset
) {
    // The line points to twelve before rotation, and rotate turns it clockwise by degrees, so 90°
    // points to three.
    rotate(degrees = angle, pivot = center) {
        drawLine(
            color = color,
            start = center,
            end = Offset(center.x, center.y - length),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
    }
}
