/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.example.new_sonic

class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any?  {
    override fun invoke(index: Int): Any = key(items[index])
}
