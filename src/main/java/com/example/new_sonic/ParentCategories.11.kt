package com.example.new_sonic

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs

// A circular carousel that scrolls horizontally, with items scaled and offset
// by their distance from the centre.
@Composable
fun <T> CircularCarouselWithPeek(
    items: List<T>,
    onItemSelected: (T) -> Unit,
    itemContent: @Composable (item: T, modifier: Modifier) -> Unit
) {
    // An empty list would make index % items.size divide by zero, so it fails early with
    // IllegalArgumentException.
    require(items.isNotEmpty()) { "Items list must not be empty" }

    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val itemWidthDp = 200.dp
    // Pixels are needed because scrollState.value and maxValue are in pixels.
    val itemWidthPx = with(density) { itemWidthDp.toPx() }

    // Pads the list to 1000 copies so scrolling seems endless. middleIndex is always items.size *
    // 500, a multiple of the size, so the start lands on items[0]. With 3 items: 3000 slots, start
    // 1500.
    val virtualItemCount = items.size * 1000
    val middleIndex = virtualItemCount / 2

    // Ensure starting position is in the middle
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once on entering composition, not on each recomposition.
        scrollState.scrollTo((middleIndex * itemWidthPx).toInt())
    }

    val centerOffset = scrollState.value + scrollState.maxValue / 2f

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Circular background behind the items
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .align(Alignment.BottomCenter)
        ) {
            drawCircle(
                color = Color.LightGray.copy(alpha = 0.2f),
                radius = size.width * 0.8f / 2f,
                center = Offset(size.width / 2f, size.height)
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState)
                .padding(horizontal = 32.dp),
            horizontalArrangement = Arrangement.spacedBy((-50).dp),
            verticalAlignment = Alignment.Top
        ) {
            repeat(virtualItemCount) { index ->
                val originalItem = items[index % items.size]
                val itemCenter = index * itemWidthPx
                val distanceFromCenter = abs(itemCenter - scrollState.value - scrollState.maxValue / 2f)
                val normalizedDistance = (distanceFromCenter / itemWidthPx).coerceIn(0f, 2f)

                // normalizedDistance runs 0..2, so scale runs 1..0.6 and the drop runs 0..16 dp.
                // At distance 2: scale 0.6, yOffset 40 * 0.4 = 16.
                val scaleTarget = 1f - (0.2f * normalizedDistance)
                val yOffsetTarget = 40f * (1f - scaleTarget)

                // Animating lets scale and offset ease toward new targets as scrolling changes
                // them.
                val scale = animateFloatAsState(targetValue = scaleTarget, label = "scale")
                val yOffset = animateDpAsState(targetValue = yOffsetTarget.dp, label = "offset")

                Box(
                    modifier = Modifier
                        .graphicsLayer {
                            // Scaling in graphicsLayer leaves layout size alone, so every slot
                            // keeps itemWidthDp in the Row.
                            scaleX = scale.value
                            scaleY = scale.value
                        }
                        .offset(x = 0.dp, y = yOffset.value)
                        .width(itemWidthDp),
                    contentAlignment = Alignment.TopStart
                ) {
                    itemContent(originalItem, Modifier.fillMaxSize())
                }
            }
        }
    }
}
