/*
 * Launches a coroutine that fetches categories through the view model's ApiService, turns each
 * entry into a subcategory map and passes the list to showSubcategories on the main thread. A
 * non-empty "error" value goes to showSubcategoriesError instead; any exception clears the
 * parent's entry in subcategoriesMap and sets errorMessage.
 */
package com.example.new_sonic

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun CoroutineScope.fetchSubcategoriesLambda(
    customOrder: Boolean,
    model: CategoriesViewModel,
    bouquetIds: Ref.ObjectRef<List<Int>?>,
    categoryType: String,
    remoteIds: List<String>,
    parentId: Int
) {
    launch {
        try {
            println("custom:$customOrder")
            // bouquetIds.element must be set before this runs; if it is null, the throw lands in
            // the catch block.
            val data = model.apiService.getCategories(
                bouquetIds.element!!,
                categoryType,
                remoteIds,
                customOrder
            )
            if (data.containsKey("error") && data["error"].toString().isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    showSubcategoriesError(model, parentId, data)
                }
                return@launch
            }

            // Each key must parse as an Int and each value must be a JSON object string, or the
            // catch block runs.
            val subcategories = data.map { (catId, categoryDetailsString) ->
                val details = JSONObject(categoryDetailsString as String)
                mapOf(
                    "id" to catId.toInt(),
                    "name" to details.optString("name", ""),
                    "image_url" to details.optString("image_url", ""),
                    "remote_ids" to null
                )
            }.toList()
            withContext(Dispatchers.Main) {
                showSubcategories(model, parentId, subcategories)
            }
        } catch (e: Exception) {
            println("Error fetching subcategories for parentId $parentId: $e")
            withContext(Dispatchers.Main) {
                model.subcategoriesMap[parentId] = emptyList()
                model.errorMessage.value = "Failed to fetch subcategories."
            }
        }
    }
}
