/*
 * Draws one match card in a lazy grid at a fixed 200 dp height, looking the match up by grid index
 * and passing that match to the navigation callback when tapped.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MatchGridItem(
    private val matches: List<Match>,
    private val onNavigateToMatchDetail: (Match) -> Unit
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // The grid's item count must not exceed matches.size, since an out-of-range index throws.
        val match = matches[index]
        MatchCard(
            match = match,
            onClick = { onNavigateToMatchDetail(match) },
            modifier = Modifier.height(200.dp)
        )
    }
}
