package com.example.new_sonic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun ItemsGrid(
    items: List<Map<String, Any?>>,
    categoryName: String,
    categoryId: Int,
    type: String,
    isTV: Boolean,
    onItemTap: (Map<String, Any?>) -> Unit,
    gridSize: GridSize,
    requestFocusOnFirst: Boolean = false
) {
    // Grid focus management for TV
    val firstItemFocusRequester = remember { FocusRequester() }
    val gridState = rememberLazyGridState()

    // Request focus on first item
    LaunchedEffect(requestFocusOnFirst, items) {
        // This condition must match the one that attaches the requester to item 0. With an empty
        // list no card holds it, and off TV it is never attached. The effect restarts whenever the
        // flag or the list changes.
        if (requestFocusOnFirst && isTV && items.isNotEmpty()) {
            delay(300) // Small delay to ensure layout is complete
            // requestFocus throws IllegalStateException while the requester is not yet attached to
            // a composed node. That attempt is then dropped and is not retried until the effect's
            // keys change.
            try {
                firstItemFocusRequester.requestFocus()
            } catch (_: IllegalStateException) {
                // Focus requester not ready yet
            }
        }
    }

    // Calculate actual column count based on grid size for explicit bounds
    val columnCount = gridSize.itemsGridCrossAxisCount

    LazyVerticalGrid(
        columns = GridCells.Fixed(columnCount), // Explicitly use Fixed with calculated count
        modifier = Modifier.padding(2.dp),
        state = gridState,
        contentPadding = PaddingValues(0.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        itemsIndexed(items) { index, item ->
            // First item gets the focus requester for TV navigation
            val modifier = if (index == 0 && isTV) {
                // Only one item may carry the requester. Attaching it to several nodes would make
                // requestFocus ambiguous.
                Modifier.focusRequester(firstItemFocusRequester)
            } else {
                Modifier
            }
            MediaItemCard(
                item = item,
                type = type,
                onClick = onItemTap,
                isTV = isTV,
                modifier = modifier
            )
        }
    }
}

/**
 * Column count for the items grid based on size.
 */
private val GridSize.itemsGridCrossAxisCount: Int
    get() = when (this) {
        // Smaller tiles fit more columns, so SMALL uses 6 and LARGE uses 4.
        GridSize.SMALL -> 6
        GridSize.MEDIUM -> 5
        GridSize.LARGE -> 4
    }
