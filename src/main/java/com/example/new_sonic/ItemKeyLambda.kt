/*
 * Adapts a two-argument key function into an index-only key lookup over items.
 */
package com.example.new_sonic

class ItemKeyLambda(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
