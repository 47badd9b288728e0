/*
 * Compose UI for category browsing: fixed-column grids of subcategories and media items, a genre
 * and rating filter dialog, a three-step carousel switcher and a PIN check. On TV, each grid can
 * move focus to its first cell through a FocusRequester that is attached only to index 0 and
 * requested after a short delay, once the grid has laid out. CarouselLayoutContent picks a screen
 * from carouselStep, and step 3 finds its subcategories by the selected parent's id. GridSize
 * drives the column count in both grids, and the items grid uses one more column than the
 * subcategory grid at every size.
 */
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
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.ui.focus.focusRequester
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import androidx.compose.material3.CircularProgressIndicator
import android.content.Context

@Composable
fun SubcategoriesGrid(
    subcategories: List<Map<String, Any>>,
    isTV: Boolean,
    parentId: Int,
    gridSize: GridSize,
    onSubcategoryTap: (Int, String) -> Unit,
    requestFocusOnFirst: Boolean = false
) {
    // Index of the card that last gained focus on TV; null until one does. It is set only on focus
    // gain and never cleared on loss, so the highlight stays on the last focused card.
    var selectedIndex by remember { mutableStateOf<Int?>(null) }
    val firstItemFocusRequester = remember { FocusRequester() }

    // Logs on every recomposition, not just the first render.
    println("Rendering SubcategoriesGrid with ${subcategories.size} items")

    // Calculate responsive font size based on screen width
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.screenWidthDp
    val baseFontSize = 8f
    // Font scales linearly against a 360 dp baseline: a 720 dp wide screen gives 720 / 360 = 2, so
    // 8 * 2 = 16 sp, and a 360 dp screen keeps 8 sp.
    val scaleFactor = screenWidthDp / 360f
    val responsiveFontSize = (baseFontSize * scaleFactor).sp

    // Request focus on first item for TV navigation
    LaunchedEffect(requestFocusOnFirst, subcategories) {
        // The effect restarts whenever the flag or the list changes. The 400 ms wait gives the
        // first card time to compose and attach its requester. requestFocus throws
        // IllegalStateException if nothing is attached yet, and that case is swallowed, so focus
        // is then simply not moved.
        if (requestFocusOnFirst && isTV && subcategories.isNotEmpty()) {
            delay(400)
            try {
                firstItemFocusRequester.requestFocus()
            } catch (e: IllegalStateException) {
                // Ignored when the focus target isn't ready
            }
        }
    }

    // Smaller cards mean more columns: SMALL gives 5, MEDIUM 4 and LARGE 3.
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
        // Only index 0 receives the shared requester. The tap callback sends the parent id and the
        // map's "name" value as text, so a missing name arrives as the string "null".
        itemsIndexed(subcategories) { index, subcategory ->
            val isThisItemFocused = isTV && index == selectedIndex
            val isFirstItem = index == 0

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
    // Remembered so the scroll position survives recomposition while the same grid stays in
    // composition.
    val gridState = rememberLazyGridState()

    // Request focus on first item
    LaunchedEffect(requestFocusOnFirst, items) {
        // Same pattern as SubcategoriesGrid with a 300 ms wait. It reruns when the items list
        // changes, so a new list pulls focus back to its first cell.
        if (requestFocusOnFirst && isTV && items.isNotEmpty()) {
            delay(300) // Small delay to ensure layout is complete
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
        // One column more than SubcategoriesGrid at each size: 6 / 5 / 4 versus 5 / 4 / 3.
        GridSize.SMALL -> 6
        GridSize.MEDIUM -> 5
        GridSize.LARGE -> 4
    }

@Composable
fun FilterDropdown(
    isTV: Boolean,
    genres: List<String>,
    selectedGenre: String,
    selectedRating: String,
    onGenreSelected: (String?) -> Unit,
    onRatingSelected: (String?) -> Unit,
    onDismiss: () -> Unit
) {
    // Turning off the platform default width lets the Box fill the window. The card can then sit
    // at the top-right, 400 dp wide and inset by 16 dp from the top and 75 dp from the end.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
            Card(
                modifier = Modifier
                    .width(400.dp)
                    .padding(
                        top = 16.dp, end = 75.dp
                    )
                    .background(Color.Transparent),
                colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = 0.8f)),
                shape = RoundedCornerShape(8.dp)
            ) {
                FilterDropdownCardContent(
                    genres = genres,
                    onGenreSelected = onGenreSelected,
                    onDismiss = onDismiss,
                    isTV = isTV,
                    selectedGenre = selectedGenre,
                    onRatingSelected = onRatingSelected,
                    selectedRating = selectedRating
                )
            }
        }
    }
}

/**
 * Callers must run on API 26 or later.
 */
@RequiresApi(Build.VERSION_CODES.O)
@Composable
fun CarouselLayoutContent(
    carouselStep: Int,
    currentCategories: List<Map<String, Any>>,
    subcategoriesMap: Map<Int, List<Map<String, Any>>>,
    itemsMap: Map<Int, List<Map<String, Any>>>,
    isLoading: Boolean,
    isTV: Boolean,
    errorMessage: String?,
    onParentCategorySelected: (Map<String, Any>) -> Unit,
    onSubcategorySelected: (Map<String, Any>) -> Unit,
    gridSize: GridSize,
    selectedParentCategoryForCarousel: Map<String, Any>?,
    type: String,
    focusHandler: FocusHandler,
    specialSelectedType: String?,
    navController: NavController
) {
    // Step 1: parent categories, step 2: subcategories, step 3: item tabs of the selected parent
    when (carouselStep) {
        // Any carouselStep other than 1, 2 or 3 matches no branch and renders nothing.
        1 -> ParentCategoriesCarousel(
            categories = currentCategories,
            isLoading = isLoading,
            isTV = isTV,
            onCategorySelected = onParentCategorySelected,
        )

        // The selected subcategory is passed on with an unchecked cast to Map<String, Any>.
        2 -> SubcategoriesCarousel(
            parentCategories = currentCategories,
            selectedParent = selectedParentCategoryForCarousel,
            subcategoriesMap = subcategoriesMap,
            isLoading = isLoading,
            errorMessage = errorMessage,
            isTV = isTV,
            onSubcategorySelected = { onSubcategorySelected(it as Map<String, Any>) },
            gridSize = gridSize
        )

        3 -> {
            // If the parent is null or its "id" is not an Int (for example a Long), the lookup
            // falls back to key -1. That yields an empty list unless the map holds that key.
            val categoryId = selectedParentCategoryForCarousel?.get("id") as? Int
            val subcategories = subcategoriesMap[categoryId ?: -1] ?: emptyList()
            ItemsTabsLayout(
                subcategories = subcategories,
                itemsMap = itemsMap,
                gridSize = gridSize,
                focusHandler = focusHandler,
                type = type,
                isTV = isTV,
                specialSelectedType = specialSelectedType,
                navController = navController
            )
        }
    }
}

// Shows a loading spinner while data loads and otherwise a circular carousel
// of category cards.
@Composable
fun ParentCategoriesCarousel(
    categories: List<Map<String, Any>>,
    isLoading: Boolean,
    isTV: Boolean,
    onCategorySelected: (Map<String, Any>) -> Unit
) {
    // While loading, the spinner replaces the carousel entirely rather than drawing over it.
    if (isLoading) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        // onCategorySelected is handed to the carousel and is also fired by each card's own click,
        // so both paths report the same category.
        CircularCarouselWithPeek(
            categories,
            onCategorySelected,
            { category, modifier ->
                CategoryCard(
                    category = category,
                    onClick = { onCategorySelected(category) },
                    isTV = isTV,
                    modifier = modifier
                )
            }
        )
    }
}

// Accepts the PIN stored in preferences.
fun verifyAdultPin(context: Context, enteredPin: String): Boolean {
    // Reads a private SharedPreferences file. When no PIN has been stored, getString returns null
    // and the check fails for every input, including an empty one.
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val stored = prefs.getString("mature_content_pin", null)
    return stored != null && stored == enteredPin
}
