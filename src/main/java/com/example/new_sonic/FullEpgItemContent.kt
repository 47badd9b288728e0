/*
 * Renders one row of the full EPG list inside a lazy list, showing the time range, title and
 * description, and tints the program that is airing now. Expansion state lives in a shared
 * snapshot map keyed by list index. A tap toggles that entry, and the row recomposes with an
 * unlimited description instead of two lines.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

//описание ячейки ЭПГ
class FullEpgItemContent(
    private val epgList: List<EpgItem>,
    private val expandedMap: SnapshotStateMap<Int, Boolean>
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must be within epgList, and it is also the key into expandedMap, so if the
        // list is reordered the expansion stays with the position rather than the program.
        val item = epgList[index]
        val isCurrentProgram = isCurrentProgram(item.startDate, item.endDate)
        // Rows that were never tapped have no map entry and count as collapsed.
        val isExpanded = expandedMap[index] ?: false
        
        val bgColor = if (isCurrentProgram) {
            Color(0xFF1E3A5F).copy(alpha = 0.5f) // Highlight for current program
        } else {
            Color.Transparent
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(bgColor)
                .clickable {
                    // Toggles from the same null-as-false default, so the first tap writes true.
                    expandedMap[index] = !(expandedMap[index] ?: false)
                }
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "${item.start} - ${item.end}",
                color = Color.White,
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = item.title ?: "No title",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Collapsed descriptions stop at two lines with an ellipsis, while expanded ones use
            // Int.MAX_VALUE to lift the limit.
            Text(
                text = item.description ?: "No description",
                color = Color.Gray,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (isExpanded) Int.MAX_VALUE else 2
            )
        }
        // The divider sits outside the Column, so it is neither tinted, clipped nor clickable.
        Divider(thickness = 1.dp, color = Color.White.copy(alpha = 0.1f))
    }
}
