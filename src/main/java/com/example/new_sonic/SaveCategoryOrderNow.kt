/*
 * Passes the category list and its type key to saveCategoryOrder unchanged.
 */
package com.example.new_sonic

import android.content.Context

fun saveCategoryOrderNow(
    context: Context,
    type: String,
    categories: List<Map<String, Any?>>
) {
    saveCategoryOrder(context, type, categories)
}
