/*
 * Turns a per-item grid span function into one that takes an index. It fetches the item from items
 * and then calls span.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanAt<T>(private val span: (LazyGridItemSpanScope, T) -> GridItemSpan, private val items: List<T>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
