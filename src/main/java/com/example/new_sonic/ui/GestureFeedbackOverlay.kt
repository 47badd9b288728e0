/*
 * Shows a centered, fading overlay while a player gesture is in progress, picking a panel from the
 * PlayerGestureDetector gesture type. GestureFeedbackOverlay sends VOLUME, BRIGHTNESS and PROGRESS
 * to their own panels. Each panel puts a drawing or icon, a bar and the caller's preformatted text
 * inside the shared dark rounded FeedbackContainer. One progress fraction fills the bar and also
 * selects the icon or scales the sun drawing, so the thresholds here assume values from 0 to 1.
 * Small helpers map a fraction or a gesture type to a Material outlined icon.
 */
package com.example.new_sonic.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrightnessHigh
import androidx.compose.material.icons.outlined.BrightnessLow
import androidx.compose.material.icons.outlined.BrightnessMedium
import androidx.compose.material.icons.outlined.Forward10
import androidx.compose.material.icons.outlined.Replay10
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.VolumeDown
import androidx.compose.material.icons.outlined.VolumeMute
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.new_sonic.utils.PlayerGestureDetector
import kotlin.math.cos
import kotlin.math.sin

/**
 * The value string is displayed exactly as given and is never formatted here. The progress
 * fraction goes unchanged to whichever panel is chosen.
 */
@Composable
fun GestureFeedbackOverlay(
    gestureType: PlayerGestureDetector.GestureType,
    gestureValue: String,
    gestureProgress: Float,
    isVisible: Boolean,
    modifier: Modifier = Modifier
) {
    // AnimatedVisibility keeps its content composed until the fade-out ends. While it fades, the
    // panel still follows whatever gestureType and values are currently passed in.
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The Box fills the area supplied through modifier and centers the panel in it. The 16dp
        // padding keeps the panel away from the edges of that area.
        Box(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Any gesture type without its own branch, such as SEEK_FORWARD or SEEK_BACKWARD,
            // reaches the empty else branch, so the box inside the overlay stays blank.
            when (gestureType) {
                PlayerGestureDetector.GestureType.VOLUME -> {
                    VolumeFeedback(
                        value = gestureValue,
                        progress = gestureProgress
                    )
                }
                PlayerGestureDetector.GestureType.BRIGHTNESS -> {
                    BrightnessFeedback(
                        value = gestureValue,
                        progress = gestureProgress
                    )
                }
                PlayerGestureDetector.GestureType.PROGRESS -> {
                    ProgressFeedback(
                        value = gestureValue,
                        progress = gestureProgress
                    )
                }
                else -> {}
            }
        }
    }
}

/**
 * The volume panel stacks an icon chosen by getVolumeIcon, a 120dp white bar and the value text.
 * For example, progress 0.5 selects VolumeDown and fills half the bar.
 */
@Composable
private fun VolumeFeedback(value: String, progress: Float) {
    FeedbackContainer {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Volume icon
            Icon(
                imageVector = getVolumeIcon(progress),
                contentDescription = "Volume",
                modifier = Modifier.size(40.dp),
                tint = Color.White
            )
            
            // Progress bar
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier
                    .width(120.dp)
                    .height(6.dp),
                color = Color.White,
                trackColor = Color.White.copy(alpha = 0.3f)
            )
            
            // Value text
            Text(
                text = value,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * The brightness panel draws SunRays where the volume panel has an icon, and uses a yellow bar, so
 * both the drawing and the bar grow with progress.
 */
@Composable
private fun BrightnessFeedback(value: String, progress: Float) {
    FeedbackContainer {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Brightness icon with rays
            SunRays(progress = progress)
            
            // Progress bar
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier
                    .width(120.dp)
                    .height(6.dp),
                color = Color.Yellow,
                trackColor = Color.Yellow.copy(alpha = 0.3f)
            )
            
            // Value text
            Text(
                text = value,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * The progress panel has no icon, only a wider and taller blue bar (200 by 8dp) with the caller's
 * text below it.
 */
@Composable
private fun ProgressFeedback(value: String, progress: Float) {
    FeedbackContainer {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Timeline progress
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier
                    .width(200.dp)
                    .height(8.dp),
                color = Color.Blue,
                trackColor = Color.Blue.copy(alpha = 0.3f)
            )
            
            // Progress text
            Text(
                text = value,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * The seek panel lays out its icon and bold text in a single Row inside the container. Its own
 * 16dp padding adds to the container's 24dp, leaving 40dp between the content and the dark
 * background edge.
 */
@Composable
private fun SimpleFeedback(gestureType: PlayerGestureDetector.GestureType, value: String) {
    FeedbackContainer {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = getSeekIcon(gestureType),
                contentDescription = "Seek",
                modifier = Modifier.size(32.dp),
                tint = Color.White
            )
            
            Spacer(modifier = Modifier.width(12.dp))
            
            Text(
                text = value,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * The background is drawn before the padding is applied, so the 24dp padding falls inside the
 * painted rounded area. Content runs in ColumnScope, so each panel's own Column is nested inside
 * this one.
 */
@Composable
private fun FeedbackContainer(
    content: @Composable ColumnScope.() -> Unit
) {
    Box(
        modifier = Modifier
            .background(
                color = Color.Black.copy(alpha = 0.8f),
                shape = RoundedCornerShape(16.dp)
            )
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            content = content
        )
    }
}

/**
 * Draws up to three concentric ring outlines that appear one after another as progress rises. For
 * example, at progress 0.5 ring 0 gets 1.5, clamped to 1 (alpha 0.6); ring 1 gets 0.5 (alpha 0.3);
 * ring 2 gets -0.5, clamped to 0, and is skipped.
 */
@Composable
private fun SoundWaves(progress: Float) {
    Canvas(
        modifier = Modifier
            .size(60.dp)
            .padding(8.dp)
    ) {
        val centerX = size.width / 2
        val centerY = size.height / 2
        // The padding is part of the Canvas modifier, so the drawing area is 60dp minus 2 times
        // 8dp, a 44dp square. That gives a maxRadius of 22dp.
        val maxRadius = size.minDimension / 2
        
        val waveCount = 3
        for (i in 0 until waveCount) {
            val waveProgress = (progress * waveCount - i).coerceIn(0f, 1f)
            // Rings whose clamped progress is 0 would be fully transparent, so they are not drawn.
            if (waveProgress > 0) {
                // Ring radii are even thirds of maxRadius, so the outermost ring, i equal to 2,
                // touches the edge of the drawing area.
                val radius = (maxRadius * (i + 1) / waveCount)
                val alpha = waveProgress * 0.6f
                
                drawCircle(
                    color = Color.White.copy(alpha = alpha),
                    radius = radius,
                    style = Stroke(
                        width = 2.dp.toPx()
                    )
                )
            }
        }
    }
}

/**
 * Draws a filled center circle and eight lines radiating from the center. Their alpha equals
 * progress, and the ray length scales with it. At progress 0 everything is transparent and the
 * rays have zero length.
 */
@Composable
private fun SunRays(progress: Float) {
    Canvas(
        modifier = Modifier
            .size(60.dp)
            .padding(8.dp)
    ) {
        val center = Offset(size.width / 2, size.height / 2)
        val rayCount = 8
        // Rays start at the center, and the circle radius is minDimension/6. A ray therefore
        // reaches past the circle only when progress is above 0.5. At 1 a ray is about 14.7dp long
        // inside the 44dp area.
        val rayLength = size.minDimension / 3 * progress
        
        // Draw center circle
        drawCircle(
            color = Color.Yellow.copy(alpha = progress),
            radius = size.minDimension / 6
        )
        
        // Draw rays
        for (i in 0 until rayCount) {
            // Converts i times 45 degrees to radians. For example, i equal to 2 gives pi/2, which
            // points straight down because screen y grows downward.
            val angle = (i * 360f / rayCount) * (Math.PI / 180).toFloat()
            val startX = center.x
            val startY = center.y
            val endX = center.x + cos(angle) * rayLength
            val endY = center.y + sin(angle) * rayLength
            
            drawLine(
                color = Color.Yellow.copy(alpha = progress),
                start = Offset(startX, startY),
                end = Offset(endX, endY),
                strokeWidth = 2.dp.toPx()
            )
        }
    }
}

/**
 * Only an exact 0 gives VolumeOff. Values between 0 and 0.3, and negative values, give VolumeMute.
 * Values from 0.3 up to 0.7 give VolumeDown. Everything else, including values above 1, gives
 * VolumeUp.
 */
private fun getVolumeIcon(progress: Float): ImageVector {
    return when {
        progress == 0f -> Icons.Outlined.VolumeOff
        progress < 0.3f -> Icons.Outlined.VolumeMute
        progress < 0.7f -> Icons.Outlined.VolumeDown
        else -> Icons.Outlined.VolumeUp
    }
}

/**
 * Uses the same 0.3 and 0.7 cut points as the volume icon but has no separate case for 0, so 0
 * maps to BrightnessLow.
 */
private fun getBrightnessIcon(progress: Float): ImageVector {
    return when {
        progress < 0.3f -> Icons.Outlined.BrightnessLow
        progress < 0.7f -> Icons.Outlined.BrightnessMedium
        else -> Icons.Outlined.BrightnessHigh
    }
}

/**
 * The two seek types map to the forward and replay icons. Any other gesture type falls back to the
 * Schedule icon instead of failing.
 */
private fun getSeekIcon(gestureType: PlayerGestureDetector.GestureType): ImageVector {
    return when (gestureType) {
        PlayerGestureDetector.GestureType.SEEK_FORWARD -> Icons.Outlined.Forward10
        PlayerGestureDetector.GestureType.SEEK_BACKWARD -> Icons.Outlined.Replay10
        else -> Icons.Outlined.Schedule
    }
}
