package com.example.new_sonic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Shows a loading spinner while data loads and otherwise a circular carousel
// of category cards.
@Composable
fun ParentCategoriesCarousel(
    categories: List<Map<String, Any>>,
    isLoading: Boolean,
    isTV: Boolean,
    onCategorySelected: (Map<String, Any>) -> Unit
) {
    // Loading takes precedence: categories are ignored while isLoading is true, and an empty list
    // still reaches the carousel.
    if (isLoading) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        // Selection can come from the carousel or a card click; each card keeps the carousel's
        // modifier.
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
