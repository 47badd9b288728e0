/*
 * Builds a search screen whose query text, results, paging flags and header visibility all live in
 * SearchViewModel; the screen reads them and forwards events. Each keystroke stores the text and
 * then starts a search over the category ids of the route's type. Scrolling near the end of the
 * grid asks the view model for the next page, and scrolling away from the top hides the header. A
 * tap on a result leaves through the NavController: to the channel player for channels, otherwise
 * to the item details route.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

/**
 * Search within one type ("type" of the route; a provider's items only when "provider" is given):
 * results come as the query is typed, the next page when the list nears its end; a movie or series
 * opens its details, a channel the channel player.
 */
@Composable
fun Search(navController: NavController) {
    val context = LocalContext.current
    // Remembered so the device check runs once for this screen rather than on every recomposition.
    val isTV = remember { context.isTvDevice() }
    // One ApiService instance serves every search and loadMore call made from this screen.
    val apiService = remember { ApiService(context) }
    val viewModel: SearchViewModel = viewModel()
    // Read once on first composition; "type" and "provider" below always come from this back stack
    // entry.
    val arguments = remember { navController.currentBackStackEntry?.arguments }
    // A missing "type" means "movies". Any other unknown value also picks the movie ids in the
    // when below, but it is still passed on as type.
    val type = arguments?.getString("type") ?: "movies"
    val provider = arguments?.getString("provider")
    // The three id lists are destructured by position, so the order must be movies, series,
    // channels.
    val (movies, series, channels) = rememberCategoryIds()
    val ids = when (type) {
        "series" -> series
        "channels" -> channels
        else -> movies
    }
    val gridState = rememberLazyGridState()
    val nearEnd by remember {
        // True once the last visible index is within three of the end: with 20 results, index 17
        // or later counts. With nothing laid out, lastOrNull is null and the result is false.
        // derivedStateOf recomposes readers only when this Boolean flips, not on every scroll
        // frame.
        derivedStateOf { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index?.let { it >= viewModel.searchResults.size - 3 } == true }
    }

    // Keyed on the result count as well as nearEnd, so a page that arrives while the user is still
    // near the end runs the check again. The isLoading test keeps page loads from overlapping, and
    // the non-empty test keeps paging from starting before a first search.
    LaunchedEffect(nearEnd, viewModel.searchResults.size) {
        if (nearEnd && viewModel.hasMoreResults && !viewModel.isLoading && viewModel.searchResults.isNotEmpty()) {
            viewModel.loadMore(ids, type, provider, apiService)
        }
    }
    // Re-runs on every change of the first visible index; the header shows only while item 0 is
    // the first visible item.
    LaunchedEffect(gridState.firstVisibleItemIndex) { viewModel.updateHeaderVisibility(gridState.firstVisibleItemIndex == 0) }

    Column(Modifier.fillMaxSize().background(Color(0xFF0D1B2A)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (viewModel.isHeaderVisible) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                NavigateBackCardContent(navController, isTV)
                // With provider "abc" and type "series" the title reads "Search abc series"; with
                // no provider it reads "Search series".
                Text("Search ${provider?.let { "$it " } ?: ""}$type", color = Color.White, fontSize = 20.sp)
            }
        }
        // The new text is stored before the search starts, and every keystroke starts its own
        // search with the full current text.
        TextField(
            value = viewModel.searchText,
            onValueChange = {
                viewModel.updateSearchText(it)
                viewModel.search(it, ids, type, provider, apiService)
            },
            label = { Text("Search") },
            singleLine = true,
            trailingIcon = {
                if (viewModel.searchText.isNotEmpty()) {
                    // Shown only while there is text, so an empty field has no clear button.
                    IconButton(onClick = { viewModel.clearSearch() }) { Icon(Icons.Default.Close, contentDescription = "Clear") }
                }
            },
            colors = TextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
            modifier = Modifier.fillMaxWidth()
        )
        Box(Modifier.fillMaxSize()) {
            // The branches are checked in order, so loading wins, including during loadMore. The
            // "no results" message needs typed text; an empty query with no results shows an empty
            // grid.
            when {
                viewModel.isLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                viewModel.searchText.isNotEmpty() && viewModel.searchResults.isEmpty() ->
                    EmptyState("No results for \"${viewModel.searchText}\"")
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(110.dp),
                    state = gridState,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // For channels the player gets a snapshot of the current results from
                    // toList(), so pages added later do not change the list it was handed. Other
                    // types navigate by the result's "id" together with the route type.
                    items(viewModel.searchResults) { item ->
                        MediaItemCard(item, type, { result ->
                            if (type == "channels") navigateToChannelPlayerFavSearch(navController, item, "Search", viewModel.searchResults.toList(), -1)
                            else navController.navigate("item_details/${result["id"]}/$type")
                        }, isTV)
                    }
                }
            }
        }
    }
}
