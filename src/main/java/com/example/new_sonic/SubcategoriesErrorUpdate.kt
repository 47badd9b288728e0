/*
 * Records a failed subcategory load by giving the parent an empty list and showing the error text.
 */
package com.example.new_sonic

// Task to update subcategories with error
internal class SubcategoriesErrorUpdate(
    private val viewModel: CategoriesViewModel,
    private val parentId: Int,
    private val data: Map<String, String>
) {
    fun run() {
        viewModel.subcategoriesMap[parentId] = emptyList()
        // A map without an "error" key makes this cast throw.
        viewModel.errorMessage.value = data["error"] as String
    }
}
