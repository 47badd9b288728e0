package com.example.new_sonic.utils

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext

class PlayerGestureDetector(
    private val context: Context,
    private val onSeek: (Long) -> Unit,
    private val getCurrentPosition: () -> Long,
    private val getDuration: () -> Long,
    private val isControlsVisible: () -> Boolean
) {
    private val TAG = "PlayerGestureDetector"

    // 오디오 관리자
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    // 제스처 상태
    enum class GestureType {
        NONE, SEEK_FORWARD, SEEK_BACKWARD, VOLUME, BRIGHTNESS, PROGRESS
    }

    // 제스처 피드백 상태
    var gestureType: MutableState<GestureType> = mutableStateOf(GestureType.NONE)
    var gestureValue: MutableState<String> = mutableStateOf("")
    var gestureProgress: MutableState<Float> = mutableStateOf(0f)
    var showGestureFeedback: MutableState<Boolean> = mutableStateOf(false)

    // 제스처 감도 설정
    private val horizontalSensitivity = 10f // 수평 드래그 감도
    private val verticalSensitivity = 3f    // 수직 드래그 감도
    private val bottomZoneHeight = 0.3f     // 화면 하단 30% 영역 (진행바용)
    private val gestureThreshold = 3f       // 제스처 시작 임계값

    // The part of a volume step that the drag events so far have not yet made up.
    private var volumeRemainder = 0f

    // 자동 숨김 핸들러
    private var hideFeedbackHandler: Handler? = null
    /**
     * Resets visibility, type and progress, while gestureValue keeps its last text.
     */
    private val hideFeedbackRunnable = Runnable {
        showGestureFeedback.value = false
        gestureType.value = GestureType.NONE
        gestureProgress.value = 0f
    }

    // 더블탭 처리 - 10초 단위 시크
    fun handleDoubleTap(offset: Offset, screenWidth: Float) {
        // Double taps are ignored while the player controls are visible, and drags are too.
        if (isControlsVisible()) return

        val isRightSide = offset.x > screenWidth / 2

        if (isRightSide) {
            val newPosition = getCurrentPosition() + 10000
            // The target is clamped to the duration here and to 0 below, so seeks stay in range.
            onSeek(newPosition.coerceAtMost(getDuration()))
            showFeedback(GestureType.SEEK_FORWARD, "+10s", 0f)
        } else {
            val newPosition = getCurrentPosition() - 10000
            onSeek(newPosition.coerceAtLeast(0))
            showFeedback(GestureType.SEEK_BACKWARD, "-10s", 0f)
        }
        // A tap has no end event, so the hide is scheduled now.
        scheduleAutoHide()
    }

    // 드래그 제스처 처리 - 슬라이드 방향에 따라 자동 분기
    fun handleDragGesture(
        dragStart: Offset,
        dragAmount: Offset,
        screenWidth: Float,
        screenHeight: Float
    ) {
        // dragAmount is the delta of one move event, so the threshold applies to each event, not
        // to the total distance.
        if (isControlsVisible()) return

        // 임계값 이상으로 드래그할 때만 처리
        if (Math.abs(dragAmount.x) < gestureThreshold && Math.abs(dragAmount.y) < gestureThreshold) {
            return
        }

        // Zones come from where the drag began, not from the current pointer. With height 2000,
        // the bottom zone is y above 1400.
        val isBottomZone = dragStart.y > screenHeight * (1 - bottomZoneHeight)
        val isRightSide = dragStart.x > screenWidth / 2
        // Both tests are strict, so a move with equal x and y magnitude counts as neither.
        val isVertical = Math.abs(dragAmount.y) > Math.abs(dragAmount.x) * 1.0f
        val isHorizontal = Math.abs(dragAmount.x) > Math.abs(dragAmount.y) * 1.0f

        // 드래그 중에는 자동 숨김 취소
        cancelAutoHide()

        when {
            // 하단 영역에서 수평 드래그 - 진행바 조절 (우선순위 높음)
            isHorizontal && isBottomZone -> {
                adjustProgress(dragAmount.x, screenWidth)
            }
            // 화면 우측에서 상하 드래그 - 볼륨 조절
            isVertical && isRightSide && !isBottomZone -> {
                adjustVolume(dragAmount.y, screenHeight)
            }
            // 화면 좌측에서 상하 드래그 - 밝기 조절
            isVertical && !isRightSide && !isBottomZone -> {
                adjustBrightness(dragAmount.y, screenHeight)
            }
            // 하단 영역에서 대각선 드래그도 진행바로 처리
            isBottomZone && (Math.abs(dragAmount.x) > Math.abs(dragAmount.y)) -> {
                adjustProgress(dragAmount.x, screenWidth)
            }
            // 하단 외 영역에서 수직 드래그 - 좌우 구분하여 밝기/볼륨 조절
            !isBottomZone && Math.abs(dragAmount.y) > Math.abs(dragAmount.x) -> {
                if (isRightSide) {
                    adjustVolume(dragAmount.y, screenHeight)
                } else {
                    adjustBrightness(dragAmount.y, screenHeight)
                }
            }
        }
    }

    // 드래그 종료 시 호출
    fun onDragEnd() {
        if (showGestureFeedback.value) {
            scheduleAutoHide()
        }
    }

    private fun adjustVolume(dragY: Float, screenHeight: Float) {
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Upward drags have negative y, so the sign flip raises volume. The fraction of a step
        // that toInt leaves is carried to the next event: with maxVolume 15 and height 2000,
        // dragY -20 gives 0.9 and no change, and the next such event 1.8, so one step up.
        val steps = -(dragY / screenHeight * maxVolume * 2 * verticalSensitivity) + volumeRemainder
        val volumeChange = steps.toInt()
        volumeRemainder = steps - volumeChange
        val newVolume = (currentVolume + volumeChange).coerceIn(0, maxVolume)

        // Flag 0 changes the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
        // Integer division, so 7 of 15 shows 46%.
        val volumePercent = (newVolume * 100 / maxVolume)

        // 즉시 피드백 표시
        showFeedback(
            GestureType.VOLUME,
            "$volumePercent%",
            volumePercent / 100f
        )
    }

    private fun adjustBrightness(dragY: Float, screenHeight: Float) {
        try {
            // Without an Activity there is no window to change, so nothing happens.
            val activity = context as? Activity ?: return
            val window = activity.window
            val layoutParams = window.attributes

            // 현재 밝기 가져오기
            var currentBrightness = layoutParams.screenBrightness
            // A negative window value means the window follows the system setting, so the system
            // value is read and divided by 255 into the 0 to 1 range.
            if (currentBrightness < 0) {
                // 시스템 밝기를 가져와서 0-1 범위로 정규화
                currentBrightness = Settings.System.getInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS
                ) / 255f
            }

            // 밝기 변경량 계산
            val brightnessChange = -(dragY / screenHeight * 2 * verticalSensitivity)
            // Uses the same scale as volume, so dragY -20 on height 2000 raises brightness by
            // 0.06. The floor of 0.01 keeps the window from going fully dark.
            val newBrightness = (currentBrightness + brightnessChange).coerceIn(0.01f, 1f)

            // 밝기 설정
            layoutParams.screenBrightness = newBrightness
            window.attributes = layoutParams

            val brightnessPercent = (newBrightness * 100).toInt()

            // 즉시 피드백 표시
            showFeedback(
                GestureType.BRIGHTNESS,
                "$brightnessPercent%",
                newBrightness
            )
        } catch (e: Exception) {
            // Any failure, such as a missing system setting, is logged, leaves brightness
            // unchanged and shows no feedback.
            Log.e(TAG, "Error adjusting brightness", e)
        }
    }

    private fun adjustProgress(dragX: Float, screenWidth: Float) {
        val duration = getDuration()
        // There is no seeking while the duration is zero or negative.
        if (duration <= 0) return

        // 드래그 거리에 따른 시간 이동 계산
        val seekAmount = (dragX / screenWidth * 60000 * horizontalSensitivity).toLong()
        // Each move event seeks relative to the current position. A dragX of 30 on a 1080-pixel
        // width moves about 16,666 ms, and a full-width drag moves ten minutes.
        val newPosition = (getCurrentPosition() + seekAmount).coerceIn(0, duration)

        // 즉시 시크 실행
        onSeek(newPosition)

        val timeText = formatTime(newPosition)

        // 즉시 피드백 표시
        showFeedback(
            GestureType.PROGRESS,
            timeText,
            if (duration > 0) newPosition.toFloat() / duration else 0f
        )
    }

    private fun showFeedback(type: GestureType, value: String, progress: Float) {
        gestureType.value = type
        gestureValue.value = value
        gestureProgress.value = progress
        showGestureFeedback.value = true
    }

    private fun scheduleAutoHide() {
        // Cancelling first keeps at most one hide pending.
        cancelAutoHide()
        hideFeedbackHandler = Handler(Looper.getMainLooper())
        hideFeedbackHandler?.postDelayed(hideFeedbackRunnable, 1000)
    }

    private fun cancelAutoHide() {
        hideFeedbackHandler?.removeCallbacks(hideFeedbackRunnable)
        hideFeedbackHandler = null
    }

    /**
     * Removes any pending hide so it cannot fire after the detector is discarded.
     */
    fun cleanup() {
        cancelAutoHide()
    }
}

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
