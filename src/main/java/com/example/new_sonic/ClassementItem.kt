/*
 * Renders one standings row as a full-width StandingCard whose rank badge colours depend on the
 * rank.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun LazyItemScope.ClassementItem(index: Int, standings: List<Standing>) {
    val standing = standings[index]
    // Ranks 1, 2 and 3 each get their own background and text pair; any other rank, e.g. 4 or 0,
    // shares one dark background with white text.
    val rankColors = when (standing.rank) {
        1 -> Color(0xFFFDD835) to Color.Black
        2 -> Color(0xFF9E9E9E) to Color.White
        3 -> Color(0xFFFF9800) to Color.White
        else -> Color(0xFF1A1F2E) to Color.White
    }
    StandingCard(
        standing = standing,
        rankBgColor = rankColors.first,
        rankTextColor = rankColors.second,
        modifier = Modifier.fillMaxWidth()
    )
}
