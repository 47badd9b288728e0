package com.example.new_sonic

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Non-Composable function: forwards a tab click to the selection callback
 */
private fun customTabRowOnTabClick(onTabSelected: (Int) -> Unit, index: Int) {
    onTabSelected(index)
}

/**
 * Tabs are centered only when items.size < centerWhenFewerThan. With the default of 5, four tabs
 * are centered and five or more start at the left. An empty list counts as centered. A threshold
 * of 0 or below never centers.
 */
@Composable
internal fun CustomTabRow(
    isTV: Boolean,
    items: List<Any>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    getTabText: (Any) -> String,
    modifier: Modifier = Modifier,
    focusHandler: FocusHandler,
    scrollState: ScrollState = rememberScrollState(),
    coroutineScope: CoroutineScope = rememberCoroutineScope(),
    // Style parameters
    selectedFontWeight: FontWeight = FontWeight.Black,
    unselectedFontWeight: FontWeight = FontWeight.Normal,
    selectedFontSize: TextUnit = 20.sp,
    unselectedFontSize: TextUnit = 16.sp,
    selectedColor: Color = Color.White,
    unselectedColor: Color = Color.White.copy(alpha = 0.54f),
    shadowColor: Color = Color(0xFF1198D1),
    shadowOffset: Offset = Offset(2f, 2f),
    shadowBlurRadius: Float = 4f,
    centerWhenFewerThan: Int = 5,
    isSpacetoon: Boolean = false
) {
    // Determine if we should center the row based on tab count
    val shouldCenter = items.size < centerWhenFewerThan
    
    // Determine alignment for the Box container
    val boxAlignment = if (shouldCenter) {
        Alignment.Center
    } else {
        Alignment.CenterStart
    }
    
    // The Box alignment only has a visible effect when the row is narrower than the Box, which
    // happens only in centered mode.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = boxAlignment
    ) {
        // In centered mode the row takes 80% of the width but keeps horizontal scrolling, so tabs
        // wider than that area can still be reached.
        Row(
            modifier = Modifier
                .fillMaxWidth(if (shouldCenter) 0.8f else 1f) // Limit width for centered tabs
                .horizontalScroll(scrollState),
            horizontalArrangement = if (shouldCenter) {
                Arrangement.Center
            } else {
                Arrangement.Start
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
        // The click lambda is remembered per tab, keyed on onTabSelected and index, so
        // recomposition reuses the same instance until either changes.
        items.forEachIndexed { index, item ->
                // Remembered click handler for this tab
                val onItemClick = remember(onTabSelected, index) {
                    { customTabRowOnTabClick(onTabSelected, index) }
                }
                
                // Tab item wrapped in an adaptive focusable card
                 AdaptiveFocusableCard(
                    onClick = onItemClick,
                    isTV = isTV
                ) {
                    CustomTabRowItemContent(
                        onTabSelected,
                        index,
                        focusHandler,
                        items,
                        coroutineScope,
                        scrollState,
                        isSpacetoon,
                        getTabText,
                        item,
                        selectedIndex,
                        selectedFontWeight,
                        unselectedFontWeight,
                        selectedFontSize,
                        unselectedFontSize,
                        selectedColor,
                        unselectedColor,
                        shadowColor,
                        shadowOffset,
                        shadowBlurRadius
                    )
                }
            }
        }
    }
}
