/*
 * Loads the items of one category and publishes them into the view model on the main thread.
 * Category -1 reuses the subcategory list cached under -1, and any other category resolves a list
 * of type ids and an items type and calls the view model's apiService. Success stores the same
 * list in itemsMap and originalItemsMap, removes the category from loadingCategories and resets
 * both filters. Any exception only removes the loading entry and sets an error message.
 */
package com.example.new_sonic

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Task to fetch items for a category
internal class FetchItemsWork(
    private val viewModel: CategoriesViewModel,
    private val categoryId: Int,
    private val type: String,
    private val parentId: Int?
) {
    suspend fun run() {
        try {
            val isSpecialService = type == "special_service" || type == "kids"
            val items = if (categoryId == -1) {
                viewModel.subcategoriesMap[-1] ?: listOf()
            } else {
                // Determine the ids to request and the items type
                val (typeId, itemsType) = if (!isSpecialService) {
                    Pair(viewModel.typeToIds[type] ?: listOf(), type)
                } else {
                    // Special types with parent -100, -101 or -102 use the movie, series or
                    // channel ids, and other parents fall back to the type's own ids.
                    when (parentId) {
                        -100 -> Pair(viewModel.moviesIds.value, "movies")
                        -101 -> Pair(viewModel.seriesIds.value, "series")
                        -102 -> Pair(viewModel.channelsIds.value, "channels")
                        else -> Pair(viewModel.typeToIds[type] ?: listOf(), type)
                    }
                }
                Log.d("fetshing item",typeId.toString())
                Log.d("fetshing item",itemsType)
                Log.d("fetshing item",categoryId.toString())
                viewModel.apiService.getItemsByCategory(itemsType, categoryId, typeId)
            }
            withContext(Dispatchers.Main) {
                viewModel.itemsMap[categoryId] = items
                Log.d("fetshing item",items.toString())
                viewModel.originalItemsMap[categoryId] = items
                viewModel.loadingCategories.value = viewModel.loadingCategories.value - categoryId
                viewModel.selectedGenreFilter.value = "All"
                viewModel.selectedRatingFilter.value = "None"
            }
        } catch (e: Exception) {
            println("Error fetching items for category $categoryId: $e")
            withContext(Dispatchers.Main) {
                // Clearing the loading entry here too keeps a failed category from staying marked
                // as loading.
                viewModel.loadingCategories.value = viewModel.loadingCategories.value - categoryId
                viewModel.errorMessage.value = "Failed to fetch items."
            }
        }
    }
}
