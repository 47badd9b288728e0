package com.example.new_sonic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun SubcategoriesCarousel(
    parentCategories: List<Map<String, Any?>>,
    selectedParent: Map<String, Any?>?,
    subcategoriesMap: Map<Int, List<Map<String, Any?>>>,
    isLoading: Boolean,
    errorMessage: String?,
    isTV: Boolean,
    onSubcategorySelected: (Map<String, Any?>) -> Unit,
    gridSize: GridSize
) {

    // Loading takes precedence, so the spinner hides both any error and any subcategories already
    // present.
    if (isLoading) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else {
        // The parent's "id" must be a non-null Int, or the cast throws. A null selectedParent, or
        // an id missing from subcategoriesMap, yields an empty list.
        val subcategories = selectedParent?.let { subcategoriesMap[it["id"] as Int] } ?: emptyList()

        if (subcategories.isEmpty()) {
            // errorMessage only shows when the list is empty; otherwise it is ignored.
            EmptyState(errorMessage ?: "No subcategories available")
        } else {
            CircularCarouselWithPeek(
                subcategories,
                onSubcategorySelected
            ) { subcategory, modifier ->
                SubcategoryCard(
                    subcategory = subcategory,
                    onClick = { onSubcategorySelected(subcategory) },
                    isTV = isTV,
                    modifier = modifier,
                    gridSize = gridSize
                )
            }
        }
    }
}
