package com.example.new_sonic

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
fun SubcategoriesCarouselNew(
    subcategories: List<Map<String, Any>>,
    isTV: Boolean,
    parentId: Int,
    onSubcategoryTap: (Int, String) -> Unit
) {
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    var selectedIndex by remember { mutableStateOf<Int?>(null) }

    val density = LocalDensity.current

    val firstItemFocusRequester = remember { FocusRequester() }

    val realItems = subcategories
    // With more than 4 items the list is repeated 1000 times, so the row can be scrolled a long
    // way in either direction. For example, 6 subcategories become 6000 display entries.
    val shouldUseInfiniteScroll = realItems.size > 4
    val displayItems = if (shouldUseInfiniteScroll) {
        val repeatCount = 1000
        List(realItems.size * repeatCount) { index -> realItems[index % realItems.size] }
    } else {
        realItems
    }

    // Keyed on Unit, so this runs only on first composition. A later change to subcategories does
    // not reset the scroll position. With the infinite list, startIndex is size * 500, which is
    // always a multiple of realItems.size. For example, 6 items give 6000 entries, and the start
    // is 3000, which maps to logical item 0.
    LaunchedEffect(Unit) {
        if (shouldUseInfiniteScroll) {
            val startIndex = displayItems.size / 2
            listState.scrollToItem(startIndex)
        } else {
            listState.scrollToItem(0)
        }
    }

    // This re-runs whenever isTV or the list changes, so focus is requested again for a new list.
    LaunchedEffect(isTV, subcategories) {
        if (isTV && subcategories.isNotEmpty()) {
            // Wait briefly before focusing the first item on TV
            delay(400)
            try {
                firstItemFocusRequester.requestFocus()
            } catch (e: IllegalStateException) {
                // FocusRequester may not be attached to a composable yet; safe to ignore
            }
        }
    }

    val centerItemIndex by remember {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            // Before the first layout no items are visible, so the center falls back to logical
            // index 0.
            if (layoutInfo.visibleItemsInfo.isEmpty()) {
                0
            } else {
                // The center item is the visible item whose midpoint lies closest to the viewport
                // midpoint. For example, with a viewport 400 wide, an item at offset 120 with size
                // 150 has its midpoint at 195, which is 5 away from 200.
                val viewportCenter = layoutInfo.viewportStartOffset + layoutInfo.viewportSize.width / 2
                val centerItem = layoutInfo.visibleItemsInfo.minByOrNull {
                    abs((it.offset + it.size / 2) - viewportCenter)
                }
                val logicalIndex = centerItem?.index ?: 0
                // In infinite mode this maps a display index back to its logical index. For
                // example, with 6 items, index 3004 gives 4. The size is greater than 4 here, so
                // the modulo never divides by zero.
                if (shouldUseInfiniteScroll) logicalIndex % subcategories.size else logicalIndex
            }
        }
    }

    val subcategoryItemWidth = if (isTV) 210.dp else 150.dp
    val subcategoryItemHeight = if (isTV) 230.dp else 130.dp
    val subcategoryItemSpacing = if (isTV) 12.dp else 8.dp

    val screenWidth = with(density) {
        androidx.compose.ui.platform.LocalConfiguration.current.screenWidthDp.dp
    }

    // This padding lets the first and last items reach the viewport center. For example, a 400dp
    // screen with 150dp items gives 125dp on each side.
    val horizontalPadding = (screenWidth - subcategoryItemWidth) / 2f

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (isTV) 50.dp else 24.dp),
        contentAlignment = Alignment.Center
    ) {
        val contentPadding = PaddingValues(horizontal = horizontalPadding)

        val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState)

        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = contentPadding,
            horizontalArrangement = Arrangement.spacedBy(subcategoryItemSpacing),
            flingBehavior = flingBehavior
        ) {
            // Items with a list Category get one content type per list size. Items without a
            // Category rotate through four types by index.
            items(
                count = displayItems.size,
                contentType = { index ->
                    val subcat = displayItems[index]
                    subcat["Category"]?.let { category ->
                        when (category) {
                            is List<*> -> "subcategory_multiple_${category.size}"
                            is String -> "subcategory_string"
                            else -> "subcategory_other"
                        }
                    } ?: "subcategory_${index % 4}"
                }
            ) { index ->
                val actualIndex = if (shouldUseInfiniteScroll) index % subcategories.size else index
                val subcategory = displayItems[index]

                val cardAlignment = when {
                    // The center card and cards to its right anchor to the start of their slot.
                    // Cards to its left anchor to the end.
                    actualIndex == centerItemIndex -> Alignment.CenterStart
                    actualIndex < centerItemIndex -> Alignment.CenterEnd
                    else -> Alignment.CenterStart
                }

                // Colors are banded by distance from the center. For example, with center 5, items
                // 3, 4, 5, 6, 7 and 8 get the 2-left, 1-left, center, 1-right, 2-right and far
                // colors. Item 2 and below get the first band.
                val gradientColors = when {
                    actualIndex < centerItemIndex - 2 -> listOf(Color(0xFF1E293B), Color(0xFF334155))
                    actualIndex < centerItemIndex - 1 -> listOf(Color(0xFF374151), Color(0xFF6B7280))
                    actualIndex < centerItemIndex -> listOf(Color(0xFF166534), Color(0xFF22C55E))
                    actualIndex == centerItemIndex -> listOf(Color(0xFF1D4ED8), Color(0xFF3B82F6))
                    actualIndex <= centerItemIndex + 1 -> listOf(Color(0xFF92400E), Color(0xFFD97706))
                    actualIndex <= centerItemIndex + 2 -> listOf(Color(0xFF7F1D1D), Color(0xFFDC2626))
                    else -> listOf(Color(0xFF581C87), Color(0xFF8B5CF6))
                }

                val isCenterItem = actualIndex == centerItemIndex

                val relativePosition = actualIndex - centerItemIndex

                val offsetAnimationDuration = 240

                // Calculate offset based on position relative to center:
                // the center item sticks out slightly, all other items overlap
                // by (itemWidth - 10dp) per step away from the center
                val offsetDp = when {
                    isCenterItem -> -8.dp  // Center sticks out slightly
                    // For example, with 150dp items, two steps to the left gives -(140 * 2) =
                    // -280dp.
                    relativePosition < 0 -> {
                        // LEFT SIDE: overlap by (itemWidth - 10dp) per step
                        val baseOverlap = (subcategoryItemWidth.value - 10f) * abs(relativePosition)
                        -baseOverlap.dp
                    }
                    relativePosition > 0 -> {
                        // RIGHT SIDE: overlap by (itemWidth - 10dp) per step
                        val baseOverlap = (subcategoryItemWidth.value - 10f) * abs(relativePosition)
                        -baseOverlap.dp
                    }
                    else -> 0.dp  // Fallback
                }

                // Offset and width share the 240ms tween, so cards slide and resize together when
                // the center changes.
                val animatedOffset by animateDpAsState(
                    targetValue = offsetDp,
                    animationSpec = tween(offsetAnimationDuration),
                    label = "offset"
                )

                val itemCornerRadius = 2.dp

                val baseWidth = subcategoryItemWidth.value
                val targetWidthDp = when {
                    isCenterItem -> {
                        // Center card
                        val scale = if (shouldUseInfiniteScroll) FIXED_CENTER_SCALE_INFINITE else FIXED_CENTER_SCALE
                        (baseWidth * scale).dp
                    }
                    // Distance 0 is handled by the branch above, so this branch covers only
                    // distance 1.
                    abs(relativePosition) <= 1 -> {
                        // Cards adjacent to center
                        val scale = if (shouldUseInfiniteScroll) FIXED_ADJACENT_SCALE_INFINITE else FIXED_ADJACENT_SCALE
                        (baseWidth * scale).dp
                    }
                    else -> {
                        // Distant cards
                        val scale = if (shouldUseInfiniteScroll) FIXED_DISTANT_SCALE_INFINITE else FIXED_DISTANT_SCALE
                        (baseWidth * scale).dp
                    }
                }
                val animatedCardWidth by animateDpAsState(
                    targetValue = targetWidthDp,
                    animationSpec = tween(offsetAnimationDuration),
                    label = "cardWidth"
                )

                Box(
                    modifier = Modifier
                        .graphicsLayer {
                            translationX = animatedOffset.toPx()
                            // Camera distance is scaled by screen density so the perspective looks
                            // the same across densities.
                            cameraDistance = 12f * density.density
                        }
                        .width(animatedCardWidth)
                        .height(subcategoryItemHeight)
                ) {
                    // Only the first item of a non-repeated list takes the shared requester. In
                    // infinite mode no item is attached to it, so requestFocus throws and the
                    // catch above absorbs it.
                    val focusRequester = if (!shouldUseInfiniteScroll && index == 0) firstItemFocusRequester else null

                    NetflixSubcategoryItem(
                        name = subcategory["Name"]?.toString() ?: "",
                        imageUrl = subcategory["img"]?.toString() ?: "",
                        gradientColors = gradientColors,
                        isSelected = index == selectedIndex,
                        onClick = {
                            selectedIndex = index
                            val subName = subcategory["Name"]?.toString() ?: "Category"
                            (subcategory["ID"] as? Number)?.toInt()?.let { subID ->
                                onSubcategoryTap(subID, subName)
                            }
                        },
                        cornerRadius = itemCornerRadius,
                        itemNumber = (index % realItems.size) + 1,
                        showNumber = true,
                        isTV = isTV,
                        isCenter = isCenterItem,
                        onFocused = { focused ->
                            if (focused) {
                                // On focus, select the item and scroll it into view
                                val targetIndex = if (shouldUseInfiniteScroll) {
                                    val middle = displayItems.size / 2
                                    val offset = index - (index % realItems.size)
                                    middle + offset
                                } else {
                                    index
                                }
                                selectedIndex = index
                                coroutineScope.launch {
                                    listState.animateScrollToItem(targetIndex)
                                }
                            }
                        },
                        onKeyDown = { keyCode ->
                            // Handle D-pad navigation for TV
                            when (keyCode) {
                                // Returning true consumes the key so it is not handled again. The
                                // other keys return false and fall through to default handling.
                                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                                android.view.KeyEvent.KEYCODE_ENTER -> {
                                    // Select/open the focused subcategory when pressing center/enter
                                    val name = subcategory["Name"]?.toString() ?: "Category"
                                    (subcategory["ID"] as? Number)?.toInt()?.let { id ->
                                        onSubcategoryTap(id, name)
                                    }
                                    true
                                }
                                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                    // Allow default Compose focus traversal to move to next item
                                    false
                                }
                                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                                    // Allow default Compose focus traversal to move to previous item
                                    false
                                }
                                else -> false
                            }
                        },
                        focusRequester = focusRequester,
                        tvItemWidth = animatedCardWidth
                    )
                }
            }
        }
        
        // Navigation buttons with 3D perspective
        if (subcategories.size > 1) {
            // Left navigation button
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 4.dp)
                    .graphicsLayer {
                        // The opposite rotations on the left and right buttons tilt them toward
                        // the carousel.
                        rotationY = -15f  // 3D rotation for perspective
                        shadowElevation = 8.dp.toPx()
                    },
                contentAlignment = Alignment.TopStart
            ) {
                IconButton(
                    onClick = {
                        coroutineScope.launch {
                            if (shouldUseInfiniteScroll) {
                                val currentItem = listState.firstVisibleItemIndex
                                val targetItem = if (currentItem > 0) currentItem - 1 else subcategories.lastIndex
                                listState.animateScrollToItem(targetItem)
                            } else {
                                // In finite mode the logical center equals the display index. The
                                // target is clamped at 0 so the button stops at the first item.
                                val targetIndex = maxOf(centerItemIndex - 1, 0)
                                listState.animateScrollToItem(targetIndex)
                            }
                        }
                    },
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(Icons.Default.ArrowBack, "Previous", tint = Color.White)
                }
            }
            
            // Right navigation button
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 4.dp)
                    .graphicsLayer {
                        rotationY = 15f  // 3D rotation for perspective
                        shadowElevation = 8.dp.toPx()
                    },
                contentAlignment = Alignment.TopStart
            ) {
                IconButton(
                    onClick = {
                        coroutineScope.launch {
                            if (shouldUseInfiniteScroll) {
                                val currentItem = listState.firstVisibleItemIndex
                                val maxIndex = displayItems.size - 1
                                // At the last display entry this wraps to the start of the
                                // repeated list.
                                val targetItem = if (currentItem < maxIndex) currentItem + 1 else 0
                                listState.animateScrollToItem(targetItem)
                            } else {
                                // The target is clamped to the last item so the button stops at
                                // the end of the finite list.
                                val targetIndex = minOf(centerItemIndex + 1, subcategories.lastIndex)
                                listState.animateScrollToItem(targetIndex)
                            }
                        }
                    },
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(Icons.Default.ArrowForward, "Next", tint = Color.White)
                }
            }
        }
    }
}
