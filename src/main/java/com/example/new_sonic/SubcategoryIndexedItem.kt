package com.example.new_sonic

import kotlin.jvm.internal.Lambda

// Content type lookup for indexed items; every item has no content type.
class SubcategoryIndexedItem(val items: List<SubCategory>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index lies outside items.
        items[index]
        return null
    }
}
