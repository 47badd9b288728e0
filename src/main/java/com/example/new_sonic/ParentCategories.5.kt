package com.example.new_sonic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays out a category's items as a grid of rows, with a card per item
// and spacers that fill the empty cells of a short last row.
@Composable
fun NonScrollableItemsGrid(
    items: List<Map<String, Any>>,
    categoryName: String,
    categoryId: Int,
    type: String,
    isTV: Boolean,
    onItemTap: (Map<String, Any>) -> Unit,
    gridSize: GridSize
) {
    val crossAxisCount = when(gridSize) { GridSize.SMALL -> 6; GridSize.MEDIUM -> 5; GridSize.LARGE -> 4 }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Empty items give no rows, so nothing is drawn.
        val rows = items.chunked(crossAxisCount)
        for (rowItems in rows) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (item in rowItems) {
                    Box(
                        modifier = Modifier.weight(1f).aspectRatio(0.9f).padding(2.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Any other type leaves the box empty, though it still fills a cell.
                        when (type) {
                            "movies" -> {
                                val trackable = item.mapToMediaItem()
                                // Keyed on item and onItemTap, so the card gets the same lambda
                                // across recompositions until either changes.
                                val cb = remember(item, onItemTap) { { onItemTap(item) } }
                                MovieItemCard(trackable, cb, isTV)
                            }
                            "series" -> {
                                val trackable = item.mapToMediaItem()
                                val cb = remember(item, onItemTap) { { onItemTap(item) } }
                                SeriesItemCard(trackable, cb, isTV)
                            }
                            "channels" -> {
                                val cb = remember(item, onItemTap) { { onItemTap(item) } }
                                ChannelItemCard(item, cb, isTV, Modifier.fillMaxSize())
                            }
                        }
                    }
                }
                // Each spacer takes the same weight as a card, so a short last row keeps its cells
                // the width of full rows instead of stretching. For example, 14 items at MEDIUM
                // give rows of 5, 5 and 4, with 1 spacer.
                repeat(crossAxisCount - rowItems.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
