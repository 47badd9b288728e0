/*
 * Stores the subcategories fetched for a parent under its id, replacing any earlier list, and
 * prints the whole map.
 */
package com.example.new_sonic

// Task to update subcategories
internal class SubcategoriesUpdate(
    private val viewModel: CategoriesViewModel,
    private val parentId: Int,
    private val subcategories: List<Map<String, Any>>
) {
    fun run() {
        viewModel.subcategoriesMap[parentId] = subcategories
        println("Updated subcategoriesMap: ${viewModel.subcategoriesMap}")
    }
}
