/*
 * Shows the season label at index as a SeasonButton that is highlighted when index equals
 * selectedSeasonIndex, and reports index on click.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SeasonItemContent(
    selectedSeasonIndex: Int,
    seasons: List<String>,
    isTV: Boolean,
    onSeasonSelected: (Int) -> Unit,
    index: Int
) {
    val isSelected = index == selectedSeasonIndex
    // index must lie within seasons, or this lookup throws.
    val season = seasons[index]
    SeasonButton(
        label = season,
        isSelected = isSelected,
        isTV = isTV,
        onClick = { onSeasonSelected(index) }
    )
}
