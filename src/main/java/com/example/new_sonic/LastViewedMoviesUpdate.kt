package com.example.new_sonic

// Task to update last viewed movies
internal class LastViewedMoviesUpdate(
    private val viewModel: CategoriesViewModel,
    private val lastViewedMovies: List<Map<String, Any>>
) {
    fun run() {
        // This shares key -999 with ProcessedSeriesUpdate, so the later run wins.
        viewModel.itemsMap[-999] = lastViewedMovies
    }
}
