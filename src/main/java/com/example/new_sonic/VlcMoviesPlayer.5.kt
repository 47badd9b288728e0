package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom control bar of the movie player: its focus requesters,
// the seek slider with its key handling, and the row of icon buttons.
@Composable
fun MovieBottomControls(
    focusRequester: FocusRequester,
    isTvDevice: Boolean,
    position: Long,
    duration: Long,
    isPlaying: Boolean,
    onSeek: (Long) -> Unit,
    restartUITimer: () -> Unit,
    onPlayPause: () -> Unit,
    onForward10s: () -> Unit,
    onBackward10s: () -> Unit,
    onTrackSelection: () -> Unit,
    onAspectRatioChange: () -> Unit,
    onPipClick: () -> Unit,
    onPlaybackSpeedClick: () -> Unit,
    onExitClick: () -> Unit,
    onBackPressed: () -> Unit,
    modifier: Modifier = Modifier
) {
    val tvPadding = if (isTvDevice) 16.dp else 8.dp
    val tvSpacing = if (isTvDevice) 24.dp else 16.dp
    val tvButtonSize = if (isTvDevice) 60.dp else 45.dp
    val tvTextSize = if (isTvDevice) 18.sp else 14.sp
    val tvIconSize = if (isTvDevice) 24.sp else 18.sp
    val buttonSize = if (isTvDevice) 40.dp else 32.dp

    val exitFocusRequester = remember { FocusRequester() }
    val minus10sFocusRequester = remember { FocusRequester() }
    val playPauseFocusRequester = remember { FocusRequester() }
    val plus10sFocusRequester = remember { FocusRequester() }
    val aspectRatioFocusRequester = remember { FocusRequester() }
    val pipFocusRequester = remember { FocusRequester() }
    val tracksFocusRequester = remember { FocusRequester() }
    val playbackSpeedFocusRequester = remember { FocusRequester() }
    val sliderFocusRequester = remember { FocusRequester() }
    // Index 2 is the play/pause button, so the highlight starts there; indices 0 to 7 follow the
    // buttons left to right, exit through playback speed.
    val focusedIndex = remember { mutableStateOf(2) }
    // Set to true when slider focus is wanted; the slider only becomes focusable while this is
    // true, so D-pad navigation otherwise skips it.
    val isSliderFocused = remember { mutableStateOf(false) }  // slider focus control

    // Alpha rises from top to bottom, so the bar is faint where it meets the video and solid at
    // the screen edge.
    val colors = listOf(
        Color(0x40051225),
        Color(0x60051225),
        Color(0x90051225),
        Color(0xC0051225),
        Color(0xE0051225),
        Color(0xFF051225)
    )

    // Keyed on the flag, so focus moves to the slider only when it turns true. Turning it false
    // does not move focus here; the Enter branch below does that itself.
    LaunchedEffect(isSliderFocused.value) {
        if (isSliderFocused.value) {
            sliderFocusRequester.requestFocus()
        }
    }

    // Keyed on position and duration so each seek starts from the current position; without these
    // keys the lambda would keep seeking from a stale value.
    val onSliderKeyEvent = remember(position, duration, onSeek, restartUITimer) {
        { keyEvent: KeyEvent ->
            val native = keyEvent.nativeKeyEvent
            // Only key-down is handled, so one press seeks once and does not fire again on key-up.
            if (native.action == android.view.KeyEvent.ACTION_DOWN) {
                when (native.keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                        restartUITimer()
                        // Clamped at zero, e.g. position 45_000 goes to 0 rather than -15_000.
                        val newPosition = (position - 60_000).coerceAtLeast(0L)
                        onSeek(newPosition)
                        true
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Clamped at the end, e.g. duration 100_000 and position 70_000 gives
                        // 100_000, not 130_000.
                        val newPosition = (position + 60_000).coerceAtMost(duration)
                        restartUITimer()
                        onSeek(newPosition)
                        true
                    }
                    // Confirm leaves the slider and puts focus back on play/pause. The flag is
                    // cleared first so the slider stops being focusable.
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                    android.view.KeyEvent.KEYCODE_ENTER -> {
                        isSliderFocused.value = false
                        playPauseFocusRequester.requestFocus()
                        // Returning true consumes the key, so the Box handler above never sees it
                        // as a second action.
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }
    }

    // The focus requesters and state holders are remembered for the whole composition, so only the
    // values and callbacks that can change are listed as keys.
    val onBoxKeyEvent = remember(
        isTvDevice,
        restartUITimer,
        onExitClick,
        onBackward10s,
        onPlayPause,
        onForward10s,
        onTrackSelection,
        onAspectRatioChange,
        onPipClick,
        onPlaybackSpeedClick,
        onBackPressed
    ) {
        movieBottomControlsKeyHandler(
            isTvDevice = isTvDevice,
            restartUITimer = restartUITimer,
            playPauseFocusRequester = playPauseFocusRequester,
            onExitClick = onExitClick,
            onBackward10s = onBackward10s,
            onPlayPause = onPlayPause,
            onForward10s = onForward10s,
            onTrackSelection = onTrackSelection,
            onAspectRatioChange = onAspectRatioChange,
            onPipClick = onPipClick,
            onPlaybackSpeedClick = onPlaybackSpeedClick,
            onBackPressed = onBackPressed,
            isSliderFocused = isSliderFocused,
            focusedIndex = focusedIndex
        )
    }

    // The caller moves key focus here through focusRequester; keys the slider does not consume
    // reach onBoxKeyEvent.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(colors))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent(onBoxKeyEvent)
    ) {
        // Slider positions go through Float and back to Long, so values above 16,777,216 lose
        // precision and a drag can land a few units off.
        Column(
            modifier = Modifier.padding(tvPadding)
        ) {
            // Time display
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(text = formatTime(position), color = Color.White, fontSize = tvTextSize)
                Text(text = formatTime(duration), color = Color.White, fontSize = tvTextSize)
            }

            // Slider
            Slider(
                value = position.toFloat(),
                onValueChange = { onSeek(it.toLong()) },
                modifier = Modifier
                    .focusRequester(sliderFocusRequester)
                    .focusable(isSliderFocused.value)
                    .onKeyEvent(onSliderKeyEvent)
                    .background(if (isSliderFocused.value) Color.LightGray.copy(alpha = 0.2f) else Color.Transparent),
                valueRange = 0f..duration.toFloat(),
                steps = 0,
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = Color.White,
                    inactiveTrackColor = Color.Gray
                )
            )

            // Buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Exit
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    FocusableIconButton(
                        focused = focusedIndex.value == 0,
                        res = R.drawable.exit_icon,
                        contentDesc = "Exit",
                        onClick = onExitClick,
                        modifier = exitFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(tvSpacing))
                }

                // Center
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    FocusableIconButton(
                        focused = focusedIndex.value == 1,
                        res = R.drawable.rewind_10,
                        contentDesc = "Rewind 10s",
                        onClick = onBackward10s,
                        modifier = minus10sFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(tvSpacing))
                    // The highlight shows only on TV. On other devices play/pause is not drawn as
                    // focused, even though focusedIndex starts at 2.
                    FocusableIconButton(
                        focused = focusedIndex.value == 2 && isTvDevice,
                        res = if (isPlaying) R.drawable.pause else R.drawable.play,
                        contentDesc = "Play/Pause",
                        onClick = onPlayPause,
                        modifier = playPauseFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(tvSpacing))
                    FocusableIconButton(
                        focused = focusedIndex.value == 3,
                        res = R.drawable.forward_10,
                        contentDesc = "Forward 10s",
                        onClick = onForward10s,
                        modifier = plus10sFocusRequester,
                        size = buttonSize
                    )
                }

                // Right
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    FocusableIconButton(
                        focused = focusedIndex.value == 4,
                        res = R.drawable.subtitles,
                        contentDesc = "Subtitles",
                        onClick = onTrackSelection,
                        modifier = tracksFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(tvSpacing))
                    FocusableIconButton(
                        focused = focusedIndex.value == 5,
                        res = R.drawable.aspect_ratio,
                        contentDesc = "Aspect Ratio",
                        onClick = onAspectRatioChange,
                        modifier = aspectRatioFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(tvSpacing))
                    FocusableIconButton(
                        focused = focusedIndex.value == 6,
                        res = R.drawable.picture_in_picture,
                        contentDesc = "PiP Mode",
                        onClick = onPipClick,
                        modifier = pipFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(tvSpacing))
                    FocusableIconButton(
                        focused = focusedIndex.value == 7,
                        res = R.drawable.vlc_vitesse,
                        contentDesc = "Speed playback",
                        onClick = onPlaybackSpeedClick,
                        modifier = playbackSpeedFocusRequester,
                        size = buttonSize
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
            }
        }
    }
}
