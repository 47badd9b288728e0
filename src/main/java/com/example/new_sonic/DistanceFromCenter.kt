/*
 * Converts how far one list item's center sits from the viewport center into a float in units of
 * 1.5 item widths, read fresh from the list layout on each call.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

class DistanceFromCenter(
    private val listState: LazyListState,
    private val density: Density,
    private val index: Int,
    private val itemWidth: Dp
) : () -> Float {
    override fun invoke(): Float {
        val layoutInfo = listState.layoutInfo
        if (layoutInfo.visibleItemsInfo.isEmpty()) return 0f

        val viewportCenter = layoutInfo.viewportStartOffset +
                (layoutInfo.viewportSize.width / 2)

        val itemInfo = layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == index }

        // An item that is not visible counts as center 0, so the distance is the negated viewport
        // center. Example: viewport center 500, item center 800, itemWidth 200px gives 300 / 300 =
        // 1.0.
        val itemCenter = itemInfo?.let { it.offset + (it.size / 2) } ?: 0
        val distance = itemCenter - viewportCenter

        val itemWidthPx = with(density) { itemWidth.toPx() }
        return distance.toFloat() / (itemWidthPx * 1.5f)
    }
}
