package com.example.new_sonic

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController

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
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Filling the whole window and aligning TopEnd pins the card to the top-right corner. The
        // end padding then holds it 75dp in from the right edge.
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
 * Callers must check for API 26 or higher before composing this.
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
        // Any step other than 1, 2 or 3 renders nothing, because the when has no else branch.
        1 -> ParentCategoriesCarousel(
            categories = currentCategories,
            isLoading = isLoading,
            isTV = isTV,
            onCategorySelected = onParentCategorySelected,
        )

        2 -> SubcategoriesCarousel(
            currentCategories = currentCategories,
            selectedParentCategoryForCarousel = selectedParentCategoryForCarousel,
            subcategoriesMap = subcategoriesMap,
            isLoading = isLoading,
            errorMessage = errorMessage,
            isTV = isTV,
            onSubcategorySelected = onSubcategorySelected,
            gridSize = gridSize
        )

        3 -> {
            // The "id" must be stored as an Int. Any other type, or no selected parent, yields
            // null here.
            val categoryId = selectedParentCategoryForCarousel?.get("id") as? Int
            // A null id looks up key -1. A missing key gives an empty list, so the tabs render
            // empty rather than failing.
            val subcategories = subcategoriesMap[categoryId ?: -1] ?: emptyList()
            ItemsTabsLayout(
                items = subcategories,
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
