package com.example.new_sonic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun SubcategoriesGrid(
    subcategories: List<Map<String, Any>>,
    isTV: Boolean,
    parentId: Int,
    gridSize: GridSize,
    onSubcategoryTap: (Int, String) -> Unit,
    requestFocusOnFirst: Boolean = false
) {
    // Null means no card is highlighted. It is set only on TV when a card gains focus and is never
    // cleared afterwards.
    var selectedIndex by remember { mutableStateOf<Int?>(null) }
    val firstItemFocusRequester = remember { FocusRequester() }

    println("Rendering SubcategoriesGrid with ${subcategories.size} items")

    // Calculate responsive font size based on screen width
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp
    val baseFontSize = 8f
    // Font size scales linearly with screen width relative to a 360 dp baseline. For example, 720
    // dp gives a factor of 2.0 and 16 sp, while 360 dp gives 8 sp. There is no upper or lower
    // bound.
    val scaleFactor = screenWidthDp / 360f
    val responsiveFontSize = (baseFontSize * scaleFactor).sp

    // Request focus on first item for TV navigation
    LaunchedEffect(requestFocusOnFirst, subcategories) {
        if (requestFocusOnFirst && isTV && subcategories.isNotEmpty()) {
            // Wait before requesting focus so the first card can be composed and attached. If it
            // still isn't, requestFocus throws and this attempt is dropped. It only runs again
            // when requestFocusOnFirst or subcategories change.
            delay(400)
            try {
                firstItemFocusRequester.requestFocus()
            } catch (e: IllegalStateException) {
                // Ignored when the focus target isn't ready
            }
        }
    }

    fun getCrossAxisCount(gridSize: GridSize): Int {
        return when (gridSize) {
            GridSize.SMALL -> 5
            GridSize.MEDIUM -> 4
            GridSize.LARGE -> 3
        }
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(getCrossAxisCount(gridSize)),
        modifier = Modifier.padding(16.dp),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        itemsIndexed(subcategories) { index, subcategory ->
            val isThisItemFocused = isTV && index == selectedIndex
            val isFirstItem = index == 0

            // A card without a "name" entry reports the string "null" to onSubcategoryTap.
            CategoryCard(
                category = subcategory,
                isTV = isTV,
                isFocused = isThisItemFocused,
                onClick = {
                    onSubcategoryTap(parentId, subcategory["name"].toString())
                },
                onFocus = { focused ->
                    if (isTV && focused) selectedIndex = index
                },
                fontSize = responsiveFontSize,
                focusRequester = if (isFirstItem) firstItemFocusRequester else null
            )
        }
    }
}
