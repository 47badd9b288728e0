/*
 * Calls onLoadMore for each true value emitted, unless isLoading is set or hasMoreData is false;
 * both flags are fixed at construction.
 */
package com.example.new_sonic

import kotlinx.coroutines.flow.FlowCollector

class ActualityLoadMoreCollector(
    private val isLoading: Boolean,
    private val hasMoreData: Boolean,
    private val onLoadMore: () -> Unit
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && !isLoading && hasMoreData) {
            onLoadMore()
        }
    }
}
