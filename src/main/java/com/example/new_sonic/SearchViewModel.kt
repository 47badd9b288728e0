/*
 * Holds the state of a paged search screen as Compose-observable values and fetches pages from
 * ApiService inside viewModelScope. search resets the list and page counter, then fetches the
 * first page. loadMore uses the current searchText to fetch the page counter's page and appends
 * it. A page with no results sets hasMoreResults to false, which blocks further loadMore calls.
 * Errors are only logged, and finally blocks reset the loading flags.
 */
package com.example.new_sonic

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchViewModel : ViewModel() {
    var searchText by mutableStateOf("")
        private set

    val searchResults = mutableStateListOf<Map<String, Any>>()

    var isLoading by mutableStateOf(false)
        private set

    var isFetchingMore by mutableStateOf(false)
        private set

    /**
     * Next page number to request. It starts at 1 and goes up by one after each non-empty page, so
     * it becomes 2 after a successful first search.
     */
    var page by mutableIntStateOf(1)
        private set

    var hasMoreResults by mutableStateOf(true)
        private set

    var isHeaderVisible by mutableStateOf(true)
        private set

    // The search under way, cancelled when another starts so that its page cannot land in the new list.
    private var searchJob: Job? = null

    fun updateSearchText(text: String) {
        searchText = text
    }

    fun updateHeaderVisibility(visible: Boolean) {
        isHeaderVisible = visible
    }

    /**
     * Sets every field except isHeaderVisible back to its starting value. search calls this
     * instead of fetching when the query is empty.
     */
    fun clearSearch() {
        searchText = ""
        searchResults.clear()
        page = 1
        hasMoreResults = true
        isLoading = false
        isFetchingMore = false
    }

    fun search(query: String, ids: List<Int>, type: String, provider: String?, apiService: ApiService) {
        if (query.isEmpty()) {
            clearSearch()
            return
        }

        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            try {
                isLoading = true
                // Starting again from page 1 throws away earlier pages, so results from different
                // queries never mix.
                searchResults.clear()
                page = 1
                hasMoreResults = true

                val results = apiService.search(query, ids, type, provider, page)
                // An empty first page means nothing matched, and loadMore then returns early for
                // this query.
                if (results.isEmpty()) {
                    hasMoreResults = false
                } else {
                    searchResults.addAll(results)
                    page++
                }
            } catch (e: Exception) {
                Log.e("SearchViewModel", "Search error: ${e.message}", e)
            } finally {
                isLoading = false
            }
        }
    }

    fun loadMore(ids: List<Int>, type: String, provider: String?, apiService: ApiService) {
        // Returns early while a fetch is running, after the last page, or when there is no text.
        if (!hasMoreResults || isFetchingMore || searchText.isEmpty()) return

        viewModelScope.launch {
            try {
                isFetchingMore = true

                // Takes searchText instead of a query argument, so it fetches for whatever text
                // the field holds now.
                val results = apiService.search(searchText, ids, type, provider, page)
                if (results.isEmpty()) {
                    hasMoreResults = false
                } else {
                    searchResults.addAll(results)
                    // A failed fetch leaves page unchanged, so the next call asks for the same
                    // page.
                    page++
                }
            } catch (e: Exception) {
                Log.e("SearchViewModel", "Load more error: ${e.message}", e)
            } finally {
                isFetchingMore = false
            }
        }
    }
}
