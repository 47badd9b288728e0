package com.example.new_sonic

// Content type lookup for indexed items; every item has no content type.
class SubcategoryIndexedItem(val items: List<SubCategory>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index lies outside items.
        items[index]
        return null
    }
}
