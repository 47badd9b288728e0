/*
 * Replaces the item list under key -999 with the processed series.
 */
package com.example.new_sonic

// Task to update processed series
internal class ProcessedSeriesUpdate(
    private val viewModel: CategoriesViewModel,
    private val processedSeries: List<Map<String, Any>>
) {
    fun run() {
        viewModel.itemsMap[-999] = processedSeries
    }
}
