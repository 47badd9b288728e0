/*
 * Adapts a key function of index and item to a lookup by index alone, reading items[index] first.
 */
package com.example.new_sonic

class ItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
