/*
 * Renders one lazy-list entry as a full-width, horizontally padded ActualityCard and reports that
 * entry's id when it is tapped.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.ActualityItem(
    index: Int,
    actualities: List<Actuality>,
    onNavigateToActualityDetail: (Int) -> Unit
) {
    // index must be in 0 until actualities.size, or the lookup throws.
    val actuality = actualities[index]
    ActualityCard(
        actuality = actuality,
        onClick = { onNavigateToActualityDetail(actualities[index].id) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp)
    )
}
