/*
 * Content-type lookup that yields null for every index, whether the item is null or not.
 */
package com.example.new_sonic

class ItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let {
        null
    }
}
