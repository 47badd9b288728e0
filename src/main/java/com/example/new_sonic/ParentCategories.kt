/*
 * Builds the Compose category browser for movies, series, channels, kids, special services and
 * watch-provider catalogues. CategoriesScreen gets most of its state from CategoriesViewModel and
 * sends each tap back to it, then picks one view from that state: parent tabs over subcategories,
 * a subcategory's items, provider content-type and genre tabs, or a stepwise carousel. A drawer
 * overlay and a PIN dialog sit on top of the content, and the PIN dialog must succeed before two
 * categories are fetched. The other composables render those views: tab rows, fixed and lazy item
 * grids, genre tiles, several carousels and cards. Opening an item navigates through NavController
 * routes built from its id and type, and channel items go through navigateToChannelPlayer, which
 * writes the channel list to SharedPreferences before it navigates.
 */
package com.example.new_sonic

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import kotlinx.coroutines.delay
import java.net.URLEncoder
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.TextUnit
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.style.TextAlign
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import kotlin.random.Random
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import coil.compose.AsyncImage
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.runtime.derivedStateOf
import kotlin.math.abs
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.filled.Add
import android.net.Uri
import androidx.compose.foundation.focusable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Church
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Mosque
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import com.google.gson.Gson

// Categories browser: parent category tabs, subcategory and item grids,
// provider/genre views, the carousel layout, the side drawer and the adult-content PIN dialog.
@Composable
fun CategoriesScreen(
    navController: NavController,
    type: String,
    specialService: Map<String, Any>? = null,
    watchProvider: String? = null
) {
    val context = LocalContext.current
    // Remembered with no key, so the device check runs once while this screen stays in composition
    // and later recompositions reuse the result.
    val isTV = remember { isTvDevice(context) }

    // Initialize ViewModel
    val apiService = remember { ApiService(context) }
    // viewModel() returns the instance already held by the current ViewModelStoreOwner when there
    // is one, and uses the factory only to create the first instance. After that, a new ApiService
    // passed here is not used.
    val viewModel: CategoriesViewModel = viewModel(
        factory = CategoriesViewModelFactory(apiService, context)
    )

    // The three lists come from SharedPreferences and are handed to initFromPrefs in the first
    // LaunchedEffect, before initialize runs with the screen arguments.
    val (movies, series, channels) = rememberCategoryIds()

    // State
    val isLoading by viewModel.isLoading
    // Every property in this block is read through a state delegate, so reading it here subscribes
    // CategoriesScreen to it and recomposes the screen whenever the view model writes a new value.
    val progress by viewModel.progress
    val isSubcategoryLevel by viewModel.isSubcategoryLevel
    val selectedParentId by viewModel.selectedParentId
    val selectedSubcategoryId by viewModel.selectedSubcategoryId
    val currentGridSize by viewModel.currentGridSize
    val isDrawerVisible by viewModel.isDrawerVisible
    val currentCategories by viewModel.currentCategories
    val isFilterDropdownVisible by viewModel.isFilterDropdownVisible
    val selectedGenreFilter by viewModel.selectedGenreFilter
    val selectedRatingFilter by viewModel.selectedRatingFilter
    val isProviderMode by viewModel.isProviderMode
    val movieGenres by viewModel.movieGenres
    val seriesGenres by viewModel.seriesGenres
    val currentGenres by viewModel.currentGenres
    val isGenreLevel by viewModel.isGenreLevel
    val selectedContentType by viewModel.selectedContentType
    val isFetchingItems by viewModel.isFetchingItems
    val loadingCategories by viewModel.loadingCategories
    val selectedGenre by viewModel.selectedGenre
    val selectedParentIndex by viewModel.selectedParentIndex
    val errorMessage by viewModel.errorMessage
    val specialSelectedType by viewModel.specialSelectedType
    val useCarouselLayout by viewModel.useCarouselLayout
    val carouselStep by viewModel.carouselStep
    val selectedParentCategoryForCarousel by viewModel.selectedParentCategoryForCarousel

    // Display mode, read once from the stored preference
    val displayMode = remember { mutableStateOf(DisplayModePreferences.getDisplayMode(context)) }

    // These are taken without a delegate. In this screen subcategoriesMap and itemsMap are keyed
    // by category id, with -999 holding last viewed items and -1 last added ones. itemsByGenre is
    // read through .value and keyed by genre name, and originalItemsMap keeps the unfiltered items
    // that feed the filter menu.
    val subcategoriesMap = viewModel.subcategoriesMap
    val itemsMap = viewModel.itemsMap
    val originalItemsMap = viewModel.originalItemsMap
    val originalItemsByGenre = viewModel.originalItemsByGenre
    val itemsByGenre = viewModel.itemsByGenre
    val featuredSpacetoon by viewModel.featuredSpacetoon
    val featuredSpacetoonLoading by viewModel.isFetchingSpacetoon

    // One scroll state serves whichever CustomTabRow is shown and is also given to the focus
    // handler, so focus moves and tab scrolling share a position.
    val tabState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()

    // Kept locally rather than in the view model, so the menu closes whenever this screen leaves
    // composition.
    var dropdownExpanded by remember { mutableStateOf(false) }

    // Adult content state
    var showAdultPinDialog by remember { mutableStateOf(false) }
    // The index and id of the tab that opened the PIN dialog. Both are set together before the
    // dialog shows and cleared together on dismiss or success, so onSuccess can fetch the category
    // that was tapped.
    var pendingAdultCategoryIndex by remember { mutableStateOf<Int?>(null) }
    var pendingAdultCategoryId by remember { mutableStateOf<Int?>(null) }

    // Built over the same tabState and view model. getFocusRequester(0) from it is what the TV
    // focus effect below asks to focus.
    val focusHandler = rememberFocusHandler(tabState, viewModel)

    // Without a watchProvider, searchType is ignored and the route is "search/$type". With one,
    // the route uses searchType or falls back to type; for example, type "movies" and provider "X"
    // give "search/movies?provider=X".
    fun navigateToSearch(watchProvider: String? = null, searchType: String? = null) {
        val route = if (watchProvider != null) {
            "search/${searchType ?: type}?provider=$watchProvider"
        } else {
            "search/$type"
        }
        navController.navigate(route)
    }

    // Initialize on first composition
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition, so the stored ids and then
        // the screen arguments are applied in that order. A later change to type, specialService
        // or watchProvider does not rerun it.
        viewModel.initFromPrefs(movies, series, channels)
        viewModel.initialize(type, specialService, watchProvider)
    }

    // Move focus to the first tab once categories are shown on TV
    LaunchedEffect(currentCategories, isTV, isLoading) {
        // The key list restarts this effect whenever categories, device type or loading change,
        // which cancels a pending delay. Focus is requested only on TV, once loading has finished
        // and at least one category exists.
        if (isTV && currentCategories.isNotEmpty() && !isLoading) {
            // The 600 ms wait gives the tab row time to compose and attach its requesters before
            // focus is asked for.
            delay(600)
            try {
                // requestFocus throws IllegalStateException when requester 0 is not attached to
                // any composable. The catch logs that and leaves focus where it is.
                focusHandler.getFocusRequester(0).requestFocus()
            } catch (e: IllegalStateException) {
                println("Focus request skipped: ${e.message}")
            }
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize()
    ) {
        // Only the key-up of Back is handled, and returning true stops it from going further. An
        // open drawer is closed first; the view model handles back navigation only when the drawer
        // is hidden.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onKeyEvent { event ->
                    if (event.type == KeyEventType.KeyUp && event.key == Key.Back) {
                        if (isDrawerVisible) {
                            viewModel.setDrawerVisibility(false)
                        } else {
                            viewModel.handleBackPress(navController)
                        }
                        true
                    } else {
                        false
                    }
                }
        ) {
            // Background
            if (watchProvider != "Spacetoon") {
                // Spacetoon has its own background, and every other value of watchProvider,
                // including null, uses the home background. The Column below also scrolls
                // vertically only for Spacetoon.
                Image(
                    painter = painterResource(id = R.drawable.home_background),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Image(
                    painter = painterResource(id = R.drawable.spacetoonback),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            // Main content structure
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .then(
                        if (watchProvider == "Spacetoon") Modifier.verticalScroll(rememberScrollState()) else Modifier
                    )
            ) {
                // Top bar
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The focusable card and the IconButton inside it call the same handler, so
                    // back works from either a TV card click or a direct touch on the icon.
                    AdaptiveFocusableCard(
                        onClick = { viewModel.handleBackPress(navController) },
                        isTV = isTV
                    ) {
                        IconButton(onClick = { viewModel.handleBackPress(navController) }) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
                        }
                    }

                    // Opens the drawer through the view model, and the overlay further down is
                    // shown while isDrawerVisible is true.
                    AdaptiveFocusableCard(
                        onClick = { viewModel.setDrawerVisibility(true) },
                        isTV = isTV
                    ) {
                        IconButton(onClick = { viewModel.setDrawerVisibility(true) }) {
                            Icon(Icons.Default.Menu, contentDescription = "Menu", tint = Color.White)
                        }
                    }

                    // Shows the Spacetoon title next to the navigation buttons. The weighted
                    // Spacer below then pushes the remaining buttons to the right edge.
                    if (watchProvider == "Spacetoon") {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.spacetoon_categories),
                                contentDescription = "Spacetoon Icon",
                                modifier = Modifier.size(24.dp),
                                tint = Color.Unspecified
                            )
                            Text(
                                text = "Spacetoon Go",
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    Spacer(Modifier.weight(1f))

                    // Search inside the selected provider
                    if (isProviderMode && watchProvider != null) {
                        // Spacetoon search always uses type "series", and other providers use the
                        // content type of the selected tab. For example, provider "X" with
                        // "movies" selected navigates to "search/movies?provider=X", and Spacetoon
                        // gives "search/series?provider=Spacetoon".
                        val searchType = if (watchProvider == "Spacetoon") "series" else selectedContentType
                        AdaptiveFocusableCard(
                            onClick = { navigateToSearch(watchProvider, searchType) },
                            isTV = isTV
                        ) {
                            IconButton(onClick = { navigateToSearch(watchProvider, searchType) }) {
                                Icon(Icons.Default.Search, contentDescription = "Search", tint = Color.White)
                            }
                        }
                    }

                    // Grid size and display mode options
                    AdaptiveFocusableCard(
                        modifier = Modifier.size(48.dp),
                        onClick = { dropdownExpanded = true },
                        isTV = isTV
                    ) {
                        Icon(Icons.Default.Settings, contentDescription = "View options", tint = Color.White)
                        // Placed inside the card, the menu anchors to the settings button. It
                        // lists every GridSize first and then every DisplayMode, and the current
                        // choice of each is shown in bold.
                        DropdownMenu(
                            expanded = dropdownExpanded,
                            onDismissRequest = { dropdownExpanded = false }
                        ) {
                            GridSize.values().forEach { size ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = size.name,
                                            fontWeight = if (size == currentGridSize) FontWeight.Bold else FontWeight.Normal
                                        )
                                    },
                                    onClick = {
                                        viewModel.setGridSize(size)
                                        dropdownExpanded = false
                                    }
                                )
                            }
                            // Choosing a mode updates the remembered state, so this screen
                            // recomposes at once, and also stores it through
                            // DisplayModePreferences so the next screen start reads it. In this
                            // file the mode is passed only to SubcategoriesView.
                            DisplayMode.values().forEach { mode ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = mode.name,
                                            fontWeight = if (mode == displayMode.value) FontWeight.Bold else FontWeight.Normal
                                        )
                                    },
                                    onClick = {
                                        displayMode.value = mode
                                        DisplayModePreferences.setDisplayMode(context, mode)
                                        dropdownExpanded = false
                                    }
                                )
                            }
                        }
                    }

                    // Special services, kids and provider mode get neither the filter nor this
                    // search button; provider mode has its own search above. For type "movies"
                    // outside provider mode the search button is always shown, and the filter only
                    // at subcategory level.
                    if (type != "special_service" && type != "kids" && !isProviderMode) {
                        Row {
                            // The filter needs a chosen subcategory to gather genres from, so it
                            // appears only at subcategory level and never for channels.
                            if (isSubcategoryLevel && type != "channels") {
                                AdaptiveFocusableCard(
                                    onClick = { viewModel.setFilterVisibility(true) },
                                    isTV = isTV
                                ) {
                                    Icon(Icons.Default.List, contentDescription = "Filter", tint = Color.White)
                                    if (isFilterDropdownVisible) {
                                        // A null subcategory id reads key -1. Genres come from
                                        // this subcategory's items, non-String values are dropped,
                                        // and first-seen order is kept. For example, genres Drama,
                                        // Comedy, Drama, null give [Drama, Comedy]. The items as
                                        // fetched, not as filtered, so that a filter can be undone.
                                        val subcategoryItems = originalItemsMap[selectedSubcategoryId ?: -1] ?: emptyList()
                                        // Picking a genre keeps the current rating filter and only
                                        // replaces the genre; picking a rating keeps the genre.
                                        val genres = subcategoryItems.mapNotNull { it["genre"] as? String }.distinct()
                                        // A null from either callback becomes the reset value,
                                        // "All" for the genre and "None" for the rating, before
                                        // applyFilters receives both.
                                        FilterDropdown(
                                            isTV, genres, selectedGenreFilter, selectedRatingFilter,
                                            onGenreSelected = { viewModel.applyFilters(it ?: "All", selectedRatingFilter) },
                                            onRatingSelected = { viewModel.applyFilters(selectedGenreFilter, it ?: "None") },
                                            onDismiss = { viewModel.setFilterVisibility(false) }
                                        )
                                    }
                                }
                            }

                            // With no provider the route is "search/$type", so the search follows
                            // the screen's own type.
                            AdaptiveFocusableCard(
                                onClick = { navigateToSearch() },
                                isTV = isTV
                            ) {
                                IconButton(onClick = { navigateToSearch() }) {
                                    Icon(Icons.Default.Search, contentDescription = "Search", tint = Color.White)
                                }
                            }
                        }
                    }
                }

                // Content is shown only when loading has finished and categories exist. While
                // isLoading is true the spinner branch replaces everything, even if categories
                // from an earlier load are still present.
                if (!isLoading && currentCategories.isNotEmpty()) {
                    // Chosen by the view model's useCarouselLayout, which is separate from the
                    // display mode stored by the settings menu.
                    if (!useCarouselLayout) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                        ) {
                            // The featured strip appears only for Spacetoon, and only after its
                            // fetch has finished with at least one item.
                            if (watchProvider == "Spacetoon" && !featuredSpacetoonLoading && featuredSpacetoon.isNotEmpty()) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(16.dp)
                                ) {
                                    Text(
                                        text = "Featured Content",
                                        modifier = Modifier.padding(bottom = 8.dp),
                                        color = Color.White,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // Spacetoon items always open as series with spacetoon=true,
                                    // whatever the selected tab is.
                                    FeaturedSpacetoonList(featuredSpacetoon, isTV) { item ->
                                        navController.navigate("item_details/${item["id"]}/series?fromTmdb=false&spacetoon=true")
                                    }
                                }
                            }

                            // The branches are checked in order: the Spacetoon provider, a
                            // provider at genre level, a provider at content-type level, then
                            // ordinary parent or subcategory tabs. Spacetoon never reaches the
                            // other provider branches.
                            if (isProviderMode && watchProvider == "Spacetoon") {
                                Text(
                                    text = "Spacetoon Planets",
                                    modifier = Modifier.padding(bottom = 8.dp),
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // Keyed on Unit, this runs when the Spacetoon branch first enters
                                // composition and selects the first series genre and fetches it.
                                // If seriesGenres is still empty then, nothing is selected until
                                // the branch leaves and re-enters composition.
                                LaunchedEffect(Unit) {
                                    if (seriesGenres.isNotEmpty()) {
                                        viewModel.setCurrentGenres(seriesGenres)
                                        viewModel.setSelectedParentIndex(0)
                                        viewModel.setSelectedGenre(seriesGenres.first())
                                        viewModel.fetchItemsByGenre(seriesGenres.first(), "series", watchProvider)
                                    }
                                }
                                // A null selectedParentIndex is shown as tab 0. Genres are plain
                                // strings, so the text lambda returns each one as it is.
                                CustomTabRow(
                                    isTV,
                                    currentGenres,
                                    selectedParentIndex ?: 0,
                                    { index ->
                                        viewModel.setSelectedParentIndex(index)
                                        // The index is used with currentGenres as it was at
                                        // composition, and the same genre string is both stored as
                                        // selected and used for the fetch.
                                        viewModel.setSelectedGenre(currentGenres[index])
                                        viewModel.fetchItemsByGenre(currentGenres[index], "series", watchProvider)
                                    },
                                    { it },
                                    focusHandler = focusHandler,
                                    scrollState = tabState,
                                    coroutineScope = coroutineScope,
                                    isSpacetoon = true
                                )
                                Spacer(Modifier.height(16.dp))
                            } else if (isProviderMode && isGenreLevel) {
                                // Genre tabs for other providers fetch with the content type of
                                // the selected content-type tab, where Spacetoon always uses
                                // "series".
                                CustomTabRow(
                                    isTV,
                                    currentGenres,
                                    selectedParentIndex ?: 0,
                                    { index ->
                                        viewModel.setSelectedParentIndex(index)
                                        viewModel.setSelectedGenre(currentGenres[index])
                                        viewModel.fetchItemsByGenre(currentGenres[index], selectedContentType, watchProvider)
                                    },
                                    { it },
                                    focusHandler = focusHandler,
                                    scrollState = tabState,
                                    coroutineScope = coroutineScope
                                )
                            } else if (isProviderMode) {
                                // At this level the tabs are content types. Each entry must carry
                                // a String under "type" and "name"; the casts throw otherwise.
                                CustomTabRow(
                                    isTV,
                                    currentCategories,
                                    selectedParentIndex ?: 0,
                                    { index ->
                                        viewModel.setSelectedParentIndex(index)
                                        // Switching content type drops genre level and clears the
                                        // genres and their items, so the area below shows
                                        // GenreGrid for the new type instead of items from the old
                                        // one.
                                        viewModel.setSelectedContentType(currentCategories[index]["type"] as String)
                                        viewModel.setIsGenreLevel(false)
                                        viewModel.setCurrentGenres(emptyList())
                                        viewModel.setItemsByGenre(emptyMap())
                                    },
                                    { it["name"] as String },
                                    focusHandler = focusHandler,
                                    scrollState = tabState,
                                    coroutineScope = coroutineScope
                                )
                            } else {
                                CustomTabRow(
                                    isTV,
                                    currentCategories,
                                    selectedParentIndex ?: 0,
                                    { index ->
                                        if (!isSubcategoryLevel) {
                                            // At parent level currentCategories holds parent
                                            // entries, each with an Int "id"; the cast throws for
                                            // any other value.
                                            val categoryId = currentCategories[index]["id"] as Int
                                            // These categories need the PIN before they open
                                            val isAdultCategory = (type == "channels" && categoryId == 134) ||
                                                    (type == "movies" && categoryId == 156)
                                            // The tapped tab is not selected yet. Its index and id
                                            // wait in the pending state until the PIN dialog
                                            // reports success.
                                            if (isAdultCategory) {
                                                pendingAdultCategoryIndex = index
                                                pendingAdultCategoryId = categoryId
                                                showAdultPinDialog = true
                                            } else {
                                                // The id and index are stored before
                                                // fetchSubcategories starts, so the Box below can
                                                // look up subcategoriesMap for the new parent while
                                                // the fetch runs.
                                                viewModel.setSelectedParentId(categoryId)
                                                viewModel.setSelectedParentIndex(index)
                                                // remote_ids is passed through untyped. "items"
                                                // becomes null when the key is absent or its value
                                                // is not a List; because of erasure the cast checks
                                                // only the list, not its elements.
                                                val remoteIds = currentCategories[index]["remote_ids"]
                                                val items = if (currentCategories[index].containsKey("items")) {
                                                    currentCategories[index]["items"] as? List<Map<String, Any>>
                                                } else {
                                                    null
                                                }
                                                viewModel.fetchSubcategories(categoryId, remoteIds, items, type)
                                            }
                                        } else {
                                            // At subcategory level the tabs are subcategory names,
                                            // so the tab's name is sent along with the stored
                                            // parent id, or -1 when none is stored.
                                            viewModel.onSubcategorySelected(
                                                selectedParentId ?: -1,
                                                currentCategories[index]["name"] as String,
                                                type
                                            )
                                        }
                                    },
                                    { it["name"] as String },
                                    focusHandler = focusHandler,
                                    scrollState = tabState,
                                    coroutineScope = coroutineScope
                                )
                            }

                            Box(modifier = Modifier.fillMaxSize()) {
                                if (isProviderMode) {
                                    if (watchProvider == "Spacetoon") {
                                        // With no genre at the selected index, for example an
                                        // empty currentGenres, return@Box leaves the area empty
                                        // rather than showing a grid.
                                        val genre = currentGenres.getOrNull(selectedParentIndex ?: 0) ?: return@Box
                                        val genreItems = itemsByGenre.value[genre] ?: emptyList()
                                        // The spinner shows only while a fetch runs and nothing is
                                        // cached for this genre. Cached items stay visible during
                                        // a refetch, and an empty result after fetching shows an
                                        // empty grid.
                                        if (isFetchingItems && genreItems.isEmpty()) {
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxSize()
                                                    .padding(40.dp),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                CircularProgressIndicator()
                                            }
                                        } else {
                                            // The Spacetoon column scrolls vertically, and this
                                            // grid is built from plain rows rather than a lazy
                                            // grid. Its category id is -1 because genre items
                                            // belong to no category.
                                            NonScrollableItemsGrid(
                                                genreItems,
                                                genre,
                                                -1,
                                                "series",
                                                isTV,
                                                { item ->
                                                    navController.navigate("item_details/${item["id"]}/series?fromTmdb=false&spacetoon=true")
                                                },
                                                currentGridSize
                                            )
                                        }
                                    } else if (isGenreLevel) {
                                        val genre = currentGenres.getOrNull(selectedParentIndex ?: 0) ?: return@Box
                                        val genreItems = itemsByGenre.value[genre] ?: emptyList()
                                        if (isFetchingItems && genreItems.isEmpty()) {
                                            Box(
                                                modifier = Modifier.fillMaxSize(),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                CircularProgressIndicator()
                                            }
                                        } else {
                                            // Items open with the provider's selected content type
                                            // in the route, for example
                                            // "item_details/42/movies?fromTmdb=false" for item 42.
                                            ItemsGrid(
                                                genreItems,
                                                genre,
                                                -1,
                                                selectedContentType,
                                                isTV,
                                                { item ->
                                                    navController.navigate("item_details/${item["id"]}/$selectedContentType?fromTmdb=false")
                                                },
                                                currentGridSize,
                                                true
                                            )
                                        }
                                    } else {
                                        // The genre list follows the "type" of the selected tab.
                                        // "movies" and "series" pick the stored lists, and any
                                        // other type or a missing tab gives an empty list and the
                                        // empty message.
                                        val contentType = currentCategories.getOrNull(selectedParentIndex ?: 0)?.get("type")
                                        val genres = when (contentType) {
                                            "movies" -> movieGenres
                                            "series" -> seriesGenres
                                            else -> emptyList()
                                        }
                                        if (genres.isEmpty()) {
                                            EmptyState("No genres available")
                                        } else {
                                            // The type is read again from currentCategories when a
                                            // tile is tapped, so the genre goes to onGenreSelected
                                            // with the tab that is selected at that moment.
                                            GenreGrid(
                                                genres,
                                                { genre ->
                                                    val selectedType = currentCategories[selectedParentIndex ?: 0]["type"] as String
                                                    viewModel.onGenreSelected(genre, selectedType, watchProvider)
                                                },
                                                isTV,
                                                currentGridSize,
                                                true
                                            )
                                        }
                                    }
                                } else if (!isSubcategoryLevel) {
                                    // Last viewed is checked before the subcategoriesMap test, so
                                    // it never waits on a subcategory fetch. Last added (-1) is
                                    // checked after it and shows a spinner until subcategoriesMap
                                    // has an entry for -1.
                                    if (selectedParentId == -999) {
                                        // Last viewed items
                                        val lastViewed = itemsMap[-999]
                                        if (lastViewed != null) {
                                            ItemsGrid(
                                                lastViewed,
                                                "Last Viewed",
                                                -999,
                                                type,
                                                isTV,
                                                { item ->
                                                    val resolvedType = specialSelectedType ?: type
                                                    // Channels from last viewed are not opened at all.
                                                    // Other types carry the saved season and episode in
                                                    // the route.
                                                    if (resolvedType != "channels") {
                                                        // The season is URL-encoded with form encoding, so
                                                        // "Season 2" becomes "Season+2". A missing value is
                                                        // sent as the text "null", since toString is called
                                                        // on null.
                                                        val season = URLEncoder.encode(item["lastWatchedSeason"].toString(), "UTF-8")
                                                        navController.navigate(
                                                            "item_details/${item["id"]}/$resolvedType?fromTmdb=false&lastWatchedSeason=$season&lastWatchedEpisode=${item["lastWatchedEpisode"]}"
                                                        )
                                                    }
                                                },
                                                currentGridSize,
                                                true
                                            )
                                        } else if (isLoading) {
                                            CircularProgressIndicator()
                                        } else {
                                            EmptyState("No recently viewed items")
                                        }
                                    } else if (subcategoriesMap[selectedParentId ?: -1] == null) {
                                        // A null entry means subcategories for this parent have
                                        // not arrived yet, so a spinner shows. An empty list means
                                        // the fetch finished with nothing and is handled two
                                        // branches below.
                                        Box(
                                            modifier = Modifier.fillMaxSize(),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            CircularProgressIndicator()
                                        }
                                    } else if (selectedParentId == -1) {
                                        // Last added items
                                        val lastAdded = itemsMap[-1]
                                        // When subcategoriesMap has an entry for -1 but itemsMap
                                        // has none, this branch draws nothing.
                                        if (lastAdded != null) {
                                            ItemsGrid(
                                                lastAdded,
                                                "Last Added",
                                                -1,
                                                type,
                                                isTV,
                                                { item ->
                                                    val resolvedType = specialSelectedType ?: type
                                                    // Channels open the player with the whole last-added
                                                    // list and all categories, so the player receives
                                                    // the list the tapped channel came from.
                                                    if (resolvedType == "channels") {
                                                        val categoryName = currentCategories[selectedParentIndex ?: 0]["name"] as? String ?: ""
                                                        // The item cast checks at run time that the map is a
                                                        // java.util.HashMap, which LinkedHashMap from
                                                        // mutableMapOf passes. The list casts check only the
                                                        // lists, not their elements.
                                                        navigateToChannelPlayer(
                                                            navController,
                                                            item as HashMap<String, Any>,
                                                            categoryName,
                                                            lastAdded as List<HashMap<String, Any>>,
                                                            selectedSubcategoryId ?: -1,
                                                            currentCategories as List<HashMap<String, Any>>,
                                                            context
                                                        )
                                                    } else {
                                                        navController.navigate("item_details/${item["id"]}/$resolvedType?fromTmdb=false")
                                                    }
                                                },
                                                currentGridSize,
                                                true
                                            )
                                        }
                                    } else if (subcategoriesMap[selectedParentId ?: -1]!!.isEmpty()) {
                                        Box(
                                            modifier = Modifier.fillMaxSize(),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // An error message from the view model takes the place
                                            // of the default text when one is set.
                                            EmptyState(errorMessage ?: "No subcategories available")
                                        }
                                    } else {
                                        // The stored display mode decides here between the
                                        // subcategory grid and the subcategory carousel; the
                                        // tapped name goes to onSubcategorySelected with the
                                        // screen type.
                                        subcategoriesMap[selectedParentId ?: -1]?.let { subcategories ->
                                            SubcategoriesView(
                                                subcategories,
                                                isTV,
                                                selectedParentId ?: -1,
                                                currentGridSize,
                                                displayMode.value
                                            ) { parentId, name ->
                                                viewModel.onSubcategorySelected(parentId, name, type)
                                            }
                                        }
                                    }
                                } else {
                                    // Items are looked up under the selected subcategory id, or -1
                                    // when none is selected, and a missing entry counts as no
                                    // items.
                                    val subcategoryItems = itemsMap[selectedSubcategoryId ?: -1] ?: emptyList()
                                    // Items are shown only when this subcategory is not in
                                    // loadingCategories and has at least one item; a finished
                                    // fetch that returned no items shows the empty state, and the
                                    // spinner shows while it loads.
                                    if (!loadingCategories.contains(selectedSubcategoryId) && subcategoryItems.isNotEmpty()) {
                                        // The grid title is the selected parent tab's name, and an
                                        // entry without a String name gives "".
                                        val parentName = currentCategories[selectedParentIndex ?: 0]["name"] as? String ?: ""
                                        ItemsGrid(
                                            subcategoryItems,
                                            parentName,
                                            selectedSubcategoryId ?: -1,
                                            specialSelectedType ?: type,
                                            isTV,
                                            { item ->
                                                val resolvedType = specialSelectedType ?: type
                                                if (resolvedType == "channels") {
                                                    val categoryName = currentCategories[selectedParentIndex ?: 0]["name"] as? String ?: ""
                                                    navigateToChannelPlayer(
                                                        navController,
                                                        item as HashMap<String, Any>,
                                                        categoryName,
                                                        subcategoryItems as List<HashMap<String, Any>>,
                                                        selectedSubcategoryId ?: -1,
                                                        currentCategories as List<HashMap<String, Any>>,
                                                        context
                                                    )
                                                } else {
                                                    navController.navigate("item_details/${item["id"]}/$resolvedType?fromTmdb=false")
                                                }
                                            },
                                            currentGridSize,
                                            true
                                        )
                                    } else if (!loadingCategories.contains(selectedSubcategoryId)) {
                                        Box(
                                            modifier = Modifier.fillMaxSize(),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            EmptyState("No items available")
                                        }
                                    } else {
                                        Box(
                                            modifier = Modifier.fillMaxSize(),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            CircularProgressIndicator()
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Carousel mode moves through steps: choosing a parent moves to step 2 and
                        // choosing a subcategory moves to step 3. CarouselLayoutContent picks what
                        // to draw for each step.
                        CarouselLayoutContent(
                            carouselStep,
                            currentCategories,
                            subcategoriesMap,
                            itemsMap,
                            isLoading,
                            isTV,
                            errorMessage,
                            { parent ->
                                viewModel.setSelectedParentCategoryForCarousel(parent)
                                // The parent must carry an Int "id". remote_ids and the optional
                                // items list follow the same rule as the tab click above.
                                val parentId = parent["id"] as Int
                                val remoteIds = parent["remote_ids"]
                                val items = if (parent.containsKey("items")) {
                                    parent["items"] as? List<Map<String, Any>>
                                } else {
                                    null
                                }
                                // The subcategory fetch starts before the step changes, so step 2
                                // can show loading for this parent.
                                viewModel.fetchSubcategories(parentId, remoteIds, items, type)
                                viewModel.setCarouselStep(2)
                            },
                            { subcategory ->
                                viewModel.setSelectedSubcategoryId(subcategory["id"] as Int)
                                // The parent id comes from the stored carousel parent and becomes
                                // null when none is stored or its id is not an Int. The
                                // subcategory must carry an Int "id" and a String "name".
                                viewModel.fetchItems(
                                    subcategory["id"] as Int,
                                    subcategory["name"] as String,
                                    selectedParentCategoryForCarousel?.get("id") as? Int,
                                    type
                                )
                                viewModel.setCarouselStep(3)
                            },
                            currentGridSize,
                            selectedParentCategoryForCarousel,
                            type,
                            focusHandler,
                            specialSelectedType,
                            navController
                        )
                    }
                } else if (isLoading) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // With no categories after loading, the message depends on whether the
                        // screen is at subcategory or parent level.
                        EmptyState(
                            if (isSubcategoryLevel) "No subcategories available" else "No parent categories available"
                        )
                    }
                }
            }

            // Drawer that overlaps the content
            if (isDrawerVisible) {
                // zIndex 3 draws the drawer above the background and main column, which come
                // earlier in the same Box.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(3f)
                ) {
                    // Scrim overlay
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.54f))
                            .clickable { viewModel.setDrawerVisibility(false) }
                    )
                    // Drawer panel
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .width(80.dp)
                            .fillMaxHeight()
                            .background(Color(0xFF071934))
                    ) {
                        // The panel is 80 dp wide, and its close callback hides the drawer the
                        // same way the scrim tap does.
                        CustomDrawer({ viewModel.setDrawerVisibility(false) }, navController, isTV)
                    }
                }
            }

            // PIN dialog for adult content
            if (showAdultPinDialog) {
                // The callbacks are, in order, dismiss, success and error. Only success fetches
                // the pending category.
                AdultContentPinDialog(
                    isTV,
                    {
                        // Dismissing clears both pending values, so a later success cannot open
                        // the category tapped before.
                        showAdultPinDialog = false
                        pendingAdultCategoryIndex = null
                        pendingAdultCategoryId = null
                    },
                    {
                        // Runs the same steps as an ordinary parent tab click, using the stored
                        // index and id. If either is null nothing is fetched, but the dialog still
                        // closes.
                        pendingAdultCategoryIndex?.let { index ->
                            pendingAdultCategoryId?.let { categoryId ->
                                viewModel.setSelectedParentId(categoryId)
                                viewModel.setSelectedParentIndex(index)
                                val remoteIds = currentCategories[index]["remote_ids"]
                                val items = if (currentCategories[index].containsKey("items")) {
                                    currentCategories[index]["items"] as? List<Map<String, Any>>
                                } else {
                                    null
                                }
                                viewModel.fetchSubcategories(categoryId, remoteIds, items, type)
                            }
                        }
                        // Cleared after the fetch starts, so the pending values are read before
                        // they are dropped.
                        showAdultPinDialog = false
                        pendingAdultCategoryIndex = null
                        pendingAdultCategoryId = null
                    },
                    {
                        // A wrong or unset PIN only shows a toast here. The dialog stays open, so
                        // the user can try again.
                        Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }
    }
}

/**
 * Each helper from here to the end of this block reads or writes the value of the State passed in,
 * and does nothing else.
 */
private fun isLoadingValue(isLoading: MutableState<Boolean>): Boolean = isLoading.value
private fun progressValue(progress: MutableFloatState): Float = progress.floatValue
private fun isSubcategoryLevelValue(isSubcategoryLevel: MutableState<Boolean>): Boolean = isSubcategoryLevel.value
private fun selectedParentIdValue(selectedParentId: MutableState<Int?>): Int? = selectedParentId.value
internal fun selectedSubcategoryIdValue(selectedSubcategoryId: MutableState<Int?>): Int? = selectedSubcategoryId.value
internal fun currentGridSizeValue(currentGridSize: MutableState<GridSize>): GridSize = currentGridSize.value
internal fun isDrawerVisibleValue(isDrawerVisible: MutableState<Boolean>): Boolean = isDrawerVisible.value
private fun currentCategoriesValue(currentCategories: MutableState<List<Map<String, Any>>>): List<Map<String, Any>> = currentCategories.value
internal fun isFilterDropdownVisibleValue(isFilterDropdownVisible: MutableState<Boolean>): Boolean = isFilterDropdownVisible.value
internal fun selectedGenreFilterValue(selectedGenreFilter: MutableState<String>): String = selectedGenreFilter.value
internal fun selectedRatingFilterValue(selectedRatingFilter: MutableState<String>): String = selectedRatingFilter.value
private fun isProviderModeValue(isProviderMode: MutableState<Boolean>): Boolean = isProviderMode.value
private fun movieGenresValue(movieGenres: MutableState<List<String>>): List<String> = movieGenres.value
internal fun seriesGenresValue(seriesGenres: MutableState<List<String>>): List<String> = seriesGenres.value
private fun currentGenresValue(currentGenres: MutableState<List<String>>): List<String> = currentGenres.value
private fun isGenreLevelValue(isGenreLevel: MutableState<Boolean>): Boolean = isGenreLevel.value
private fun selectedContentTypeValue(selectedContentType: MutableState<String>): String = selectedContentType.value
private fun isFetchingItemsValue(isFetchingItems: MutableState<Boolean>): Boolean = isFetchingItems.value
private fun loadingCategoriesValue(loadingCategories: MutableState<Set<Int>>): Set<Int> = loadingCategories.value
private fun selectedGenreValue(selectedGenre: MutableState<String>): String = selectedGenre.value
private fun selectedParentIndexValue(selectedParentIndex: MutableState<Int?>): Int? = selectedParentIndex.value
private fun errorMessageValue(errorMessage: MutableState<String>): String = errorMessage.value
private fun specialSelectedTypeValue(specialSelectedType: MutableState<String>): String = specialSelectedType.value

private fun useCarouselLayoutValue(useCarouselLayout: MutableState<Boolean>): Boolean = useCarouselLayout.value
private fun carouselStepValue(carouselStep: MutableState<Int>): Int = carouselStep.value
private fun selectedParentCategoryForCarouselValue(selectedParentCategoryForCarousel: MutableState<Map<String, Any>?>): Map<String, Any>? = selectedParentCategoryForCarousel.value
private fun featuredSpacetoonValue(featuredSpacetoon: MutableState<List<Map<String, Any>>>): List<Map<String, Any>> = featuredSpacetoon.value
private fun featuredSpacetoonLoadingValue(featuredSpacetoonLoading: MutableState<Boolean>): Boolean = featuredSpacetoonLoading.value
internal fun dropdownExpandedValue(dropdownExpanded: MutableState<Boolean>): Boolean = dropdownExpanded.value
internal fun setDropdownExpanded(dropdownExpanded: MutableState<Boolean>, value: Boolean) { dropdownExpanded.value = value }
private fun showAdultPinDialogValue(showAdultPinDialog: MutableState<Boolean>): Boolean = showAdultPinDialog.value
private fun setShowAdultPinDialog(showAdultPinDialog: MutableState<Boolean>, value: Boolean) { showAdultPinDialog.value = value }
private fun pendingAdultCategoryIndexValue(pendingAdultCategoryIndex: MutableState<Int?>): Int? = pendingAdultCategoryIndex.value
private fun setPendingAdultCategoryIndex(pendingAdultCategoryIndex: MutableState<Int?>, value: Int?) { pendingAdultCategoryIndex.value = value }
private fun pendingAdultCategoryIdValue(pendingAdultCategoryId: MutableState<Int?>): Int? = pendingAdultCategoryId.value
private fun setPendingAdultCategoryId(pendingAdultCategoryId: MutableState<Int?>, value: Int?) { pendingAdultCategoryId.value = value }

// دالة مساعدة للتنقل لشاشة البحث
internal fun navigateToSearch(
    type: String,
    navController: NavController,
    provider: String? = null,
    customType: String? = null  // overrides the search type when given
) {
    // customType wins over type even without a provider. For example, type "series", customType
    // null and provider "P" give "search/series?provider=P". Calls inside CategoriesScreen resolve
    // to that function's local navigateToSearch, which has different parameters.
    val finalType = customType ?: type
    val route = if (provider != null) {
        "search/$finalType?provider=$provider"
    } else {
        "search/$finalType"
    }
    navController.navigate(route)
}

/**
 * Converts each object of the array into a map of its keys and values. For example,
 * [{"id":1,"name":"A"}] gives one map with id 1 and name "A", and an empty array gives an empty
 * list.
 */
fun JSONArray.toMapList(): List<Map<String, Any>> {
    val list = mutableListOf<Map<String, Any>>()
    for (i in 0 until length()) {
        val obj = getJSONObject(i)
        val map = mutableMapOf<String, Any>()
        // Values are stored as JSONObject.get returns them, so nested objects and arrays stay
        // JSONObject and JSONArray, and a JSON null stays JSONObject.NULL.
        obj.keys().forEach { key -> map[key] = obj.get(key) }
        list.add(map)
    }
    return list
}

/**
 * Non-Composable function: forwards a tab click to the selection callback
 */
private fun customTabRowOnTabClick(onTabSelected: (Int) -> Unit, index: Int) {
    onTabSelected(index)
}

/**
 * Draws one focusable tab for each item and reports taps by index. With fewer than
 * centerWhenFewerThan items the row is centered at 80% width; otherwise it starts at the left and
 * fills the width. For example, 3 tabs with the default 5 are centered and 7 start at the left;
 * both scroll horizontally through scrollState.
 */
@Composable
internal fun <T : Any> CustomTabRow(
    isTV: Boolean,
    items: List<T>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    getTabText: (T) -> String,
    modifier: Modifier = Modifier,
    focusHandler: FocusHandler,
    scrollState: ScrollState = rememberScrollState(),
    coroutineScope: CoroutineScope = rememberCoroutineScope(),
    // Style parameters
    selectedFontWeight: FontWeight = FontWeight.Black,
    unselectedFontWeight: FontWeight = FontWeight.Normal,
    selectedFontSize: TextUnit = 20.sp,
    unselectedFontSize: TextUnit = 16.sp,
    selectedColor: Color = Color.White,
    unselectedColor: Color = Color.White.copy(alpha = 0.54f),
    shadowColor: Color = Color(0xFF1198D1),
    shadowOffset: Offset = Offset(2f, 2f),
    shadowBlurRadius: Float = 4f,
    centerWhenFewerThan: Int = 5,
    isSpacetoon: Boolean = false
) {
    // Determine if we should center the row based on tab count
    val shouldCenter = items.size < centerWhenFewerThan
    
    // Determine alignment for the Box container
    val boxAlignment = if (shouldCenter) {
        Alignment.Center
    } else {
        Alignment.CenterStart
    }
    
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = boxAlignment
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(if (shouldCenter) 0.8f else 1f) // Limit width for centered tabs
                .horizontalScroll(scrollState),
            horizontalArrangement = if (shouldCenter) {
                Arrangement.Center
            } else {
                Arrangement.Start
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
        // Each tab remembers its click lambda, keyed on the callback and the index, so a new
        // lambda is built only when one of them changes. Styling and focus live in
        // CustomTabRowItemContent, which gets the same callback, list and scroll state.
        items.forEachIndexed { index, item ->
                // Remembered click handler for this tab
                val onItemClick = remember(onTabSelected, index) {
                    { customTabRowOnTabClick(onTabSelected, index) }
                }
                
                // Tab item wrapped in an adaptive focusable card
                 AdaptiveFocusableCard(
                    onClick = onItemClick,
                    isTV = isTV
                ) {
                    CustomTabRowItemContent(
                        onTabSelected,
                        index,
                        focusHandler,
                        items,
                        coroutineScope,
                        scrollState,
                        isSpacetoon,
                        getTabText,
                        item,
                        selectedIndex,
                        selectedFontWeight,
                        unselectedFontWeight,
                        selectedFontSize,
                        unselectedFontSize,
                        selectedColor,
                        unselectedColor,
                        shadowColor,
                        shadowOffset,
                        shadowBlurRadius
                    )
                }
            }
        }
    }
}

/**
 * The settings icon opens ViewSettingsDialog instead of a dropdown. Visibility is owned by the
 * caller through expanded and onExpandedChange, and closing the dialog reports false.
 */
@Composable
fun DropdownMenuButton(
    currentGridSize: GridSize,
    onGridSizeSelected: (GridSize) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    currentDisplayMode: DisplayMode,
    onDisplayModeSelected: (DisplayMode) -> Unit,
    isTV: Boolean
) {
    Box {
        IconButton(onClick = { onExpandedChange(true) }, modifier = Modifier.size(48.dp)) {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "View Settings",
                tint = Color(0xFFEEEEEE)
            )
        }

        if (expanded) {
            ViewSettingsDialog(
                currentGridSize = currentGridSize,
                currentDisplayMode = currentDisplayMode,
                onGridSizeSelected = onGridSizeSelected,
                onDisplayModeSelected = onDisplayModeSelected,
                onDismiss = { onExpandedChange(false) },
                isTV = isTV
            )
        }
    }
}

@Composable
fun ViewSettingsDialog(
    currentGridSize: GridSize,
    currentDisplayMode: DisplayMode,
    onGridSizeSelected: (GridSize) -> Unit,
    onDisplayModeSelected: (DisplayMode) -> Unit,
    onDismiss: () -> Unit,
    isTV: Boolean
) {
    // Create FocusRequester lists outside the dialog content
    val gridSizeFocusRequesters = remember { List(3) { FocusRequester() } }
    // The when expressions below have no else, so GridSize has exactly three values and
    // DisplayMode exactly two. That matches these list sizes, which forEachIndexed indexes.
    val displayModeFocusRequesters = remember { List(2) { FocusRequester() } }

    // usePlatformDefaultWidth is false so that the fixed 500 dp card width takes effect instead of
    // the platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier
                .width(500.dp)
                .background(Color.Transparent),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E))
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = "View Settings",
                        color = Color(0xFFEEEEEE),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )

                    IconButton(onClick = onDismiss) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = Color(0xFFEEEEEE)
                        )
                    }
                }

                Divider(color = Color(0xFF424242), thickness = 1.dp)

                // Grid size
                Text("Grid Size", color = Color(0xFFEEEEEE), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Choosing a size reports it and closes the dialog in one tap, so no separate
                    // confirm step exists. The chip of the current size is drawn as selected.
                    GridSize.values().forEachIndexed { index, size ->
                        FilterChip(
                            onClick = {
                                onGridSizeSelected(size)
                                onDismiss()
                            },
                            label = {
                                Text(
                                    when (size) {
                                        GridSize.LARGE -> "Large"
                                        GridSize.MEDIUM -> "Medium"
                                        GridSize.SMALL -> "Small"
                                    },
                                    fontSize = 14.sp
                                )
                            },
                            selected = currentGridSize == size,
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(gridSizeFocusRequesters[index])
                                .then(getTVFocusModifier(isTV, gridSizeFocusRequesters[index], gridSizeFocusRequesters, index))
                        )
                    }
                }

                Divider(color = Color(0xFF424242), thickness = 1.dp)

                // Display mode
                Text("Display Mode", color = Color(0xFFEEEEEE), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Choosing a mode also closes the dialog straight away, like the grid size
                    // chips.
                    DisplayMode.values().forEachIndexed { index, mode ->
                        FilterChip(
                            onClick = {
                                onDisplayModeSelected(mode)
                                onDismiss()
                            },
                            label = {
                                Text(
                                    when (mode) {
                                        DisplayMode.GRID -> "Grid View"
                                        DisplayMode.CAROUSEL -> "Carousel View"
                                    },
                                    fontSize = 14.sp
                                )
                            },
                            selected = currentDisplayMode == mode,
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(displayModeFocusRequesters[index])
                                .then(getTVFocusModifier(isTV, displayModeFocusRequesters[index], displayModeFocusRequesters, index))
                        )
                    }
                }

                // Bottom padding
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Picks the subcategory view from the display mode. The grid also uses gridSize, while the
 * carousel ignores it.
 */
@Composable
fun SubcategoriesView(
    subcategories: List<Map<String, Any>>,
    isTV: Boolean,
    parentId: Int,
    gridSize: GridSize,
    displayMode: DisplayMode,
    onSubcategoryTap: (Int, String) -> Unit
) {
    when (displayMode) {
        DisplayMode.GRID -> {
            SubcategoriesGrid(
                subcategories = subcategories,
                isTV = isTV,
                parentId = parentId,
                gridSize = gridSize,
                onSubcategoryTap = onSubcategoryTap
            )
        }
        DisplayMode.CAROUSEL -> {
            SubcategoriesCarouselNew(
                subcategories = subcategories,
                isTV = isTV,
                parentId = parentId,
                onSubcategoryTap = onSubcategoryTap
            )
        }
    }
}

// Lays out a category's items as a grid of rows, with a card per item
// and spacers that fill the empty cells of a short last row.
@Composable
fun NonScrollableItemsGrid(
    items: List<Map<String, Any>>,
    categoryName: String,
    categoryId: Int,
    type: String,
    isTV: Boolean,
    onItemTap: (Map<String, Any>) -> Unit,
    gridSize: GridSize
) {
    // The number of columns per row follows the grid size. For example, 13 items at MEDIUM give 5
    // per row, so rows of 5, 5 and 3.
    val crossAxisCount = when(gridSize) { GridSize.SMALL -> 6; GridSize.MEDIUM -> 5; GridSize.LARGE -> 4 }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The grid is built from plain Rows inside a Column, so every item is composed and the
        // parent's scroll handles overflow.
        val rows = items.chunked(crossAxisCount)
        for (rowItems in rows) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (item in rowItems) {
                    Box(
                        modifier = Modifier.weight(1f).aspectRatio(0.9f).padding(2.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Movies and series are turned into media items for their cards, and
                        // channels use the raw map. Any other type leaves the cell empty.
                        when (type) {
                            "movies" -> {
                                val mediaItem = item.mapToMediaItem()
                                val onTap = remember(item, onItemTap) { { onItemTap(item) } }
                                MovieItemCard(mediaItem, onTap, isTV)
                            }
                            "series" -> {
                                val mediaItem = item.mapToMediaItem()
                                val onTap = remember(item, onItemTap) { { onItemTap(item) } }
                                SeriesItemCard(mediaItem, onTap, isTV)
                            }
                            "channels" -> {
                                val onTap = remember(item, onItemTap) { { onItemTap(item) } }
                                ChannelItemCard(item, onTap, isTV, Modifier.fillMaxSize())
                            }
                        }
                    }
                }
                // Fills a short last row with weighted spacers so its cards keep the width of full
                // rows. In the 13-item example the last row gets 2 spacers.
                repeat(crossAxisCount - rowItems.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * A horizontally scrolling strip of featured cards, each showing an image and a title, with arrow
 * buttons layered over its two ends.
 */
@Composable
fun FeaturedSpacetoonList(
    items: List<Map<String, Any>>,
    isTV: Boolean,
    onItemTap: (Map<String, Any>) -> Unit
) {
    val scrollState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    
    Box(modifier = Modifier.fillMaxWidth()) {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            state = scrollState,
            contentPadding = PaddingValues(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            items(items) { item ->
                Card(
                    modifier = Modifier.clickable { onItemTap(item) },
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    shape = MaterialTheme.shapes.large
                ) {
                    Column(
                        modifier = Modifier
                            .width(160.dp)
                            .padding(0.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // "media_name" is used as the image URL. Cards without it or with an empty
                        // value show only the title.
                        item["media_name"]?.toString()?.let { name ->
                            if (name.isNotEmpty()) {
                                Image(
                                    painter = rememberAsyncImagePainter(
                                        model = ImageRequest.Builder(LocalContext.current)
                                            .data(name)
                                            .crossfade(true)
                                            .build()
                                    ),
                                    contentDescription = item["media_displayname"]?.toString(),
                                    modifier = Modifier
                                        .size(170.dp)
                                        .padding(horizontal = 3.dp)
                                        .padding(vertical = 10.dp),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                        Text(
                            text = item["media_displayname"]?.toString()?.replace("S", "") ?: "",
                            style = MaterialTheme.typography.titleMedium,
                            color = Color.Gray,
                            maxLines = 1,
                            modifier = Modifier.padding(vertical = 0.dp),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
        
        // Overlay buttons that scroll the row back and forward
        IconButton(
            onClick = {
                scope.launch {
                    // 160.dp.value is the plain number 160, and animateScrollBy takes pixels, so
                    // each press moves the row 160 pixels back.
                    scrollState.animateScrollBy(-160.dp.value)
                }
            },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowLeft,
                contentDescription = "Scroll left",
                tint = Color.White
            )
        }
        
        IconButton(
            onClick = {
                scope.launch {
                    // The distance grows with the item count, for example 1600 pixels for 10
                    // items, and the lazy row stops scrolling at its end.
                    scrollState.animateScrollBy(160.dp.value * items.size)
                }
            },
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = "Scroll right",
                tint = Color.White
            )
        }
    }
}

/**
 * Shows the genre names as tiles in a lazy grid of five fixed columns, each with a light color of
 * its own, and reports the tapped genre. On TV it can focus the first tile once the list is
 * available.
 */
@Composable
fun GenreGrid(
    genres: List<String>,
    onGenreTap: (String) -> Unit,
    isTV: Boolean,
    gridSize: GridSize,
    requestFocusOnFirst: Boolean = false
) {
    val firstItemFocusRequester = remember { FocusRequester() }
    // Each genre gets a stable light color seeded by its name
    val randomColors = remember(genres) {
        genres.associateWith {
            // A Random seeded with the name's hash gives the same color for the same genre in
            // every composition. Each channel is 100 to 255 out of 255, so about 0.39 to 1.0,
            // which keeps tiles light.
            val rnd = Random(it.hashCode())
            Color(
                (rnd.nextInt(156) + 100) / 255f,
                (rnd.nextInt(156) + 100) / 255f,
                (rnd.nextInt(156) + 100) / 255f
            )
        }
    }

    // Restarts when the list changes. The 300 ms wait lets the first tile attach its requester,
    // and the catch ignores the case where it has not.
    LaunchedEffect(requestFocusOnFirst, genres) {
        if (requestFocusOnFirst && isTV && genres.isNotEmpty()) {
            delay(300)
            try { firstItemFocusRequester.requestFocus() } catch (e: IllegalStateException) { /* ignore */ }
        }
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = Modifier.padding(16.dp)
    ) {
        itemsIndexed(genres) { index, genre ->
            genreGridItem(
                genre = genre,
                index = index,
                randomColors = randomColors,
                firstItemFocusRequester = firstItemFocusRequester,
                onGenreTap = onGenreTap,
                isTV = isTV
            )
        }
    }
}

/**
 * Reads the three stored id sets once per composition lifetime. Entries that are not numbers are
 * dropped, for example {"12","x","7"} gives 12 and 7, and the order follows the set's iteration.
 */
@Composable
fun rememberCategoryIds(): Triple<List<Int>, List<Int>, List<Int>> {
    val context = LocalContext.current
    return remember {
        val pref = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val movies = pref.getStringSet("moviesIds", emptySet())?.mapNotNull { it.toIntOrNull() } ?: emptyList()
        val series = pref.getStringSet("seriesIds", emptySet())?.mapNotNull { it.toIntOrNull() } ?: emptyList()
        val channels = pref.getStringSet("channelsIds", emptySet())?.mapNotNull { it.toIntOrNull() } ?: emptyList()
        Triple(movies, series, channels)
    }
}

/**
 * Fills all the space it is given and centers a white message in it.
 */
@Composable
fun EmptyState(message: String, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = message, color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center)
    }
}

/*
 * The 3D carousel: it lays out the category cards on a ring, rotates them with a
 * horizontal drag, and reports taps on a card.
 */

@Composable
fun ThreeDCarousel(
    items: List<Map<String, Any>>,
    isTV: Boolean,
    parentId: Int,
    onItemTap: (Int, String) -> Unit
) {
    // Places the category cards around a ring with graphicsLayer transforms and turns the ring by
    // horizontal drags. A tap reports the parentId together with the card's name.
    val config = LocalConfiguration.current
    val screenWidth = config.screenWidthDp.dp
    val itemWidth = if (isTV) 210.dp else 150.dp
    val itemHeight = if (isTV) 230.dp else 130.dp

    val rotationState = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current.density

    // The ring is split evenly, for example π/2 between cards for four items. With no items the
    // loop below draws nothing.
    val angleStep = (2 * Math.PI / items.size).toFloat()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Every 300 pixels of drag turns the ring by one radian, and dragging right
                // increases the angle.
                detectHorizontalDragGestures { _, dragAmount ->
                    rotationState.floatValue += dragAmount / 300f
                }
            },
        contentAlignment = Alignment.Center
    ) {
        items.forEachIndexed { index, category ->
            val angle = index * angleStep + rotationState.floatValue

            // Each card sits on a 200-pixel circle. At angle 0 it is moved 200 pixels right and
            // not moved vertically.
            val xOffset = cos(angle) * 200f
            val zOffset = sin(angle) * 200f

            // Cards lower on the ring are drawn smaller and fainter
            val scale = (1f - (zOffset + 200f) / 400f) * 0.5f + 0.5f
            // The vertical offset from -200 to 200 maps scale and alpha from 1.0 down to 0.5, so a
            // card at offset 0 is drawn at 0.75.
            val alpha = scale

            val rotateY = Math.PI.toFloat() / 2f + angle

            Box(
                modifier = Modifier
                    .graphicsLayer {
                        translationX = xOffset
                        this.translationY = zOffset
                        rotationY = rotateY
                        scaleX = scale
                        scaleY = scale
                        this.alpha = alpha
                        // Camera distance is scaled by screen density so the 3D rotation looks
                        // alike on different screens.
                        cameraDistance = 8f * density
                    }
                    .size(itemWidth, itemHeight),
                contentAlignment = Alignment.TopStart
            ) {
                val categoryName = category["name"] as? String ?: "Unnamed"
                val imgLink = category["image_url"] as? String ?: "none"
                val cardShape = RoundedCornerShape(20.dp)

                Card(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable { onItemTap(parentId, categoryName) },
                    shape = cardShape,
                    elevation = CardDefaults.cardElevation(8.dp)
                ) {
                    val context = LocalContext.current

                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(imgLink)
                                .error(R.drawable.empty_category)
                                .build(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )

                        // The darkening gradient starts at 60% of the card height, so only the
                        // lower part behind the name is shaded.
                        val centerY = with(LocalDensity.current) {
                            itemHeight.toPx() * 0.6f
                        }

                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    brush = Brush.verticalGradient(
                                        colors = listOf(
                                            Color.Transparent,
                                            Color.Black.copy(alpha = 0.4f)
                                        ),
                                        startY = centerY
                                    )
                                )
                        )

                        val textStyle = MaterialTheme.typography.bodyLarge.copy(
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.5f),
                                offset = Offset(1f, 1f),
                                blurRadius = 4f
                            )
                        )

                        Text(
                            text = categoryName,
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 16.dp),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = textStyle
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows subcategories in a horizontally snapping row where the card nearest the viewport center is
 * widest and the others overlap toward it, colored by their distance from it. A tap, or center or
 * enter on TV, reports the parent id and the subcategory name. Lists of more than four items are
 * repeated so the row seems endless.
 */
@Composable
fun SubcategoriesCarouselNew(
    subcategories: List<Map<String, Any>>,
    isTV: Boolean,
    parentId: Int,
    onSubcategoryTap: (Int, String) -> Unit
) {
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    var selectedIndex by remember { mutableStateOf<Int?>(null) }

    val density = LocalDensity.current

    val firstItemFocusRequester = remember { FocusRequester() }

    val realItems = subcategories
    // More than four items turns on repetition: each item is repeated 1000 times, so 5
    // subcategories give a 5000-entry list.
    val shouldUseInfiniteScroll = realItems.size > 4
    val displayItems = if (shouldUseInfiniteScroll) {
        val repeatCount = 1000
        List(realItems.size * repeatCount) { index -> realItems[index % realItems.size] }
    } else {
        realItems
    }

    // A repeated list starts at its middle entry, 2500 in the 5-item example, so there is room to
    // scroll both ways. Short lists start at item 0.
    LaunchedEffect(Unit) {
        if (shouldUseInfiniteScroll) {
            val startIndex = displayItems.size / 2
            listState.scrollToItem(startIndex)
        } else {
            listState.scrollToItem(0)
        }
    }

    // Only short lists get the first-item requester, so with a repeated list this request finds
    // nothing attached and the catch leaves focus as it is.
    LaunchedEffect(isTV, subcategories) {
        if (isTV && subcategories.isNotEmpty()) {
            // Wait briefly before focusing the first item on TV
            delay(400)
            try {
                firstItemFocusRequester.requestFocus()
            } catch (e: IllegalStateException) {
                // FocusRequester may not be attached to a composable yet; safe to ignore
            }
        }
    }

    // The center item is the visible entry whose midpoint is nearest the viewport's midpoint, and
    // with a repeated list its index is taken modulo the real count. derivedStateOf recomposes
    // readers only when that result changes, not on every scroll pixel.
    val centerItemIndex by remember {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            if (layoutInfo.visibleItemsInfo.isEmpty()) {
                0
            } else {
                val viewportCenter = layoutInfo.viewportStartOffset + layoutInfo.viewportSize.width / 2
                val centerItem = layoutInfo.visibleItemsInfo.minByOrNull {
                    abs((it.offset + it.size / 2) - viewportCenter)
                }
                val logicalIndex = centerItem?.index ?: 0
                if (shouldUseInfiniteScroll) logicalIndex % subcategories.size else logicalIndex
            }
        }
    }

    val subcategoryItemWidth = if (isTV) 210.dp else 150.dp
    val subcategoryItemHeight = if (isTV) 230.dp else 130.dp
    val subcategoryItemSpacing = if (isTV) 12.dp else 8.dp

    val screenWidth = with(density) {
        LocalConfiguration.current.screenWidthDp.dp
    }

    // Half the width left over beside one card is added on each side, so the first and last cards
    // can scroll to the middle. A 400 dp screen with 150 dp cards gives 125 dp per side.
    val horizontalPadding = (screenWidth - subcategoryItemWidth) / 2f

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (isTV) 50.dp else 24.dp),
        contentAlignment = Alignment.Center
    ) {
        val contentPadding = PaddingValues(horizontal = horizontalPadding)

        val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState)

        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = contentPadding,
            horizontalArrangement = Arrangement.spacedBy(subcategoryItemSpacing),
            flingBehavior = flingBehavior
        ) {
            // Entries are grouped for reuse by the shape of their "Category" value, a list of each
            // length, a string or other. Entries without one fall into four groups by position.
            items(
                count = displayItems.size,
                contentType = { index ->
                    val subcat = displayItems[index]
                    subcat["Category"]?.let { category ->
                        when (category) {
                            is List<*> -> "subcategory_multiple_${category.size}"
                            is String -> "subcategory_string"
                            else -> "subcategory_other"
                        }
                    } ?: "subcategory_${index % 4}"
                }
            ) { index ->
                val actualIndex = if (shouldUseInfiniteScroll) index % subcategories.size else index
                val subcategory = displayItems[index]

                val cardAlignment = when {
                    actualIndex == centerItemIndex -> Alignment.CenterStart
                    actualIndex < centerItemIndex -> Alignment.CenterEnd
                    else -> Alignment.CenterStart
                }

                // Colors follow the distance from the center, with each band checked in order.
                // With the center at 3, index 0 gets the first pair, 1 the second, 2 the third, 4
                // the fifth, 5 the sixth, and 6 or more the last.
                val gradientColors = when {
                    actualIndex < centerItemIndex - 2 -> listOf(Color(0xFF1E293B), Color(0xFF334155))
                    actualIndex < centerItemIndex - 1 -> listOf(Color(0xFF374151), Color(0xFF6B7280))
                    actualIndex < centerItemIndex -> listOf(Color(0xFF166534), Color(0xFF22C55E))
                    actualIndex == centerItemIndex -> listOf(Color(0xFF1D4ED8), Color(0xFF3B82F6))
                    actualIndex <= centerItemIndex + 1 -> listOf(Color(0xFF92400E), Color(0xFFD97706))
                    actualIndex <= centerItemIndex + 2 -> listOf(Color(0xFF7F1D1D), Color(0xFFDC2626))
                    else -> listOf(Color(0xFF581C87), Color(0xFF8B5CF6))
                }

                val isCenterItem = actualIndex == centerItemIndex

                val relativePosition = actualIndex - centerItemIndex

                val offsetAnimationDuration = 240

                // Calculate offset based on position relative to center:
                // the center item sticks out slightly, all other items overlap
                // by (itemWidth - 10dp) per step away from the center
                val offsetDp = when {
                    // Cards to either side are pulled toward the center by (width - 10 dp) per
                    // step. On a phone, two steps away that is 2 × 140 = 280 dp to the left, and
                    // the center card moves only 8 dp.
                    isCenterItem -> -8.dp  // Center sticks out slightly
                    relativePosition < 0 -> {
                        // LEFT SIDE: overlap by (itemWidth - 10dp) per step
                        val baseOverlap = (subcategoryItemWidth.value - 10f) * abs(relativePosition)
                        -baseOverlap.dp
                    }
                    relativePosition > 0 -> {
                        // RIGHT SIDE: overlap by (itemWidth - 10dp) per step
                        val baseOverlap = (subcategoryItemWidth.value - 10f) * abs(relativePosition)
                        -baseOverlap.dp
                    }
                    else -> 0.dp  // Fallback
                }

                // The offset and width animate over 240 ms, so cards slide into place when the
                // center item changes.
                val animatedOffset by animateDpAsState(
                    targetValue = offsetDp,
                    animationSpec = tween(offsetAnimationDuration),
                    label = "offset"
                )

                val itemCornerRadius = 2.dp

                val baseWidth = subcategoryItemWidth.value
                // The center, the cards next to it and all other cards each get their own scale of
                // the base width, and repeated lists use a different set of scales.
                val targetWidthDp = when {
                    isCenterItem -> {
                        // Center card
                        val scale = if (shouldUseInfiniteScroll) FIXED_CENTER_SCALE_INFINITE else FIXED_CENTER_SCALE
                        (baseWidth * scale).dp
                    }
                    abs(relativePosition) <= 1 -> {
                        // Cards adjacent to center
                        val scale = if (shouldUseInfiniteScroll) FIXED_ADJACENT_SCALE_INFINITE else FIXED_ADJACENT_SCALE
                        (baseWidth * scale).dp
                    }
                    else -> {
                        // Distant cards
                        val scale = if (shouldUseInfiniteScroll) FIXED_DISTANT_SCALE_INFINITE else FIXED_DISTANT_SCALE
                        (baseWidth * scale).dp
                    }
                }
                val animatedCardWidth by animateDpAsState(
                    targetValue = targetWidthDp,
                    animationSpec = tween(offsetAnimationDuration),
                    label = "cardWidth"
                )

                Box(
                    modifier = Modifier
                        .graphicsLayer {
                            translationX = animatedOffset.toPx()
                            cameraDistance = 12f * density.density
                        }
                        .width(animatedCardWidth)
                        .height(subcategoryItemHeight)
                ) {
                    // Only the first entry of a short list gets the shared requester that the
                    // focus effect above uses.
                    val focusRequester = if (!shouldUseInfiniteScroll && index == 0) firstItemFocusRequester else null

                    // A tap is reported only when "id" is a Number, although only the parent id
                    // and the name are passed on. Items are numbered by their real position, so in
                    // a 5-item list entry 2503 shows 4.
                    NetflixSubcategoryItem(
                        name = subcategory["name"]?.toString() ?: "",
                        imageUrl = subcategory["image_url"]?.toString() ?: "",
                        gradientColors = gradientColors,
                        isSelected = index == selectedIndex,
                        onClick = {
                            selectedIndex = index
                            val subName = subcategory["name"]?.toString() ?: "Category"
                            (subcategory["id"] as? Number)?.toInt()?.let { subID ->
                                onSubcategoryTap(parentId, subName)
                            }
                        },
                        cornerRadius = itemCornerRadius,
                        itemNumber = (index % realItems.size) + 1,
                        showNumber = true,
                        isTV = isTV,
                        isCenter = isCenterItem,
                        onFocused = { focused ->
                            if (focused) {
                                // On focus, select the item and scroll it into view
                                val targetIndex = if (shouldUseInfiniteScroll) {
                                    val middle = displayItems.size / 2
                                    val offset = index - (index % realItems.size)
                                    middle + offset
                                } else {
                                    index
                                }
                                selectedIndex = index
                                coroutineScope.launch {
                                    listState.animateScrollToItem(targetIndex)
                                }
                            }
                        },
                        onKeyDown = { keyCode ->
                            // Handle D-pad navigation for TV
                            when (keyCode) {
                                // Center and enter open the focused subcategory and consume the
                                // key. Left and right return false, so Compose moves focus to the
                                // neighbour card.
                                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                                android.view.KeyEvent.KEYCODE_ENTER -> {
                                    // Select/open the focused subcategory when pressing center/enter
                                    val name = subcategory["name"]?.toString() ?: "Category"
                                    (subcategory["id"] as? Number)?.toInt()?.let { id ->
                                        onSubcategoryTap(parentId, name)
                                    }
                                    true
                                }
                                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                    // Allow default Compose focus traversal to move to next item
                                    false
                                }
                                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                                    // Allow default Compose focus traversal to move to previous item
                                    false
                                }
                                else -> false
                            }
                        },
                        focusRequester = focusRequester,
                        tvItemWidth = animatedCardWidth
                    )
                }
            }
        }
        
        // Navigation buttons with 3D perspective
        if (subcategories.size > 1) {
            // Left navigation button
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 4.dp)
                    .graphicsLayer {
                        rotationY = -15f  // 3D rotation for perspective
                        shadowElevation = 8.dp.toPx()
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // With a repeated list the step is taken from the first visible index, and from 0
                // it jumps to the last real index. A short list moves to the card before the
                // center, never below 0.
                IconButton(
                    onClick = {
                        coroutineScope.launch {
                            if (shouldUseInfiniteScroll) {
                                val currentItem = listState.firstVisibleItemIndex
                                val targetItem = if (currentItem > 0) currentItem - 1 else subcategories.lastIndex
                                listState.animateScrollToItem(targetItem)
                            } else {
                                val targetIndex = maxOf(centerItemIndex - 1, 0)
                                listState.animateScrollToItem(targetIndex)
                            }
                        }
                    },
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(Icons.Default.ArrowBack, "Previous", tint = Color.White)
                }
            }
            
            // Right navigation button
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 4.dp)
                    .graphicsLayer {
                        rotationY = 15f  // 3D rotation for perspective
                        shadowElevation = 8.dp.toPx()
                    },
                contentAlignment = Alignment.TopStart
            ) {
                IconButton(
                    onClick = {
                        coroutineScope.launch {
                            // With a repeated list the step is taken from the first visible index
                            // and wraps to 0 at the end. A short list moves to the card after the
                            // center, never past its last index.
                            if (shouldUseInfiniteScroll) {
                                val currentItem = listState.firstVisibleItemIndex
                                val maxIndex = displayItems.size - 1
                                val targetItem = if (currentItem < maxIndex) currentItem + 1 else 0
                                listState.animateScrollToItem(targetItem)
                            } else {
                                val targetIndex = minOf(centerItemIndex + 1, subcategories.lastIndex)
                                listState.animateScrollToItem(targetIndex)
                            }
                        }
                    },
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(Icons.Default.ArrowForward, "Next", tint = Color.White)
                }
            }
        }
    }
}

/**
 * Draws the selected parent's subcategories in CircularCarouselWithPeek. While isLoading is true
 * it shows a spinner, and without a parent or subcategories it shows the error or default message.
 */
@Composable
fun SubcategoriesCarousel(
    parentCategories: List<Map<String, Any?>>,
    selectedParent: Map<String, Any?>?,
    subcategoriesMap: Map<Int, List<Map<String, Any?>>>,
    isLoading: Boolean,
    errorMessage: String?,
    isTV: Boolean,
    onSubcategorySelected: (Map<String, Any?>) -> Unit,
    gridSize: GridSize
) {

    if (isLoading) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else {
        // The selected parent must carry an Int "id". With no parent selected the list is empty,
        // which leads to the empty message.
        val subcategories = selectedParent?.let { subcategoriesMap[it["id"] as Int] } ?: emptyList()

        if (subcategories.isEmpty()) {
            EmptyState(errorMessage ?: "No subcategories available")
        } else {
            CircularCarouselWithPeek(
                subcategories,
                onSubcategorySelected
            ) { subcategory, modifier ->
                SubcategoryCard(
                    subcategory = subcategory,
                    onClick = { onSubcategorySelected(subcategory) },
                    isTV = isTV,
                    modifier = modifier,
                    gridSize = gridSize
                )
            }
        }
    }
}

// A circular carousel that scrolls horizontally, with items scaled and offset
// by their distance from the centre.
@Composable
fun <T> CircularCarouselWithPeek(
    items: List<T>,
    onItemSelected: (T) -> Unit,
    itemContent: @Composable (item: T, modifier: Modifier) -> Unit
) {
    // An empty list throws IllegalArgumentException here. SubcategoriesCarousel handles the empty
    // case before it calls this function.
    require(items.isNotEmpty()) { "Items list must not be empty" }

    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val itemWidthDp = 200.dp
    val itemWidthPx = with(density) { itemWidthDp.toPx() }

    // Every item is repeated 1000 times in a non-lazy Row, and the first scroll puts the middle
    // repetition at the start so there is room both ways.
    val virtualItemCount = items.size * 1000
    val middleIndex = virtualItemCount / 2

    // Ensure starting position is in the middle
    LaunchedEffect(Unit) {
        scrollState.scrollTo((middleIndex * itemWidthPx).toInt())
    }

    val centerOffset = scrollState.value + scrollState.maxValue / 2f

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Circular background behind the items
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .align(Alignment.BottomCenter)
        ) {
            drawCircle(
                color = Color.LightGray.copy(alpha = 0.2f),
                radius = size.width * 0.8f / 2f,
                center = Offset(size.width / 2f, size.height)
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState)
                .padding(horizontal = 32.dp),
            horizontalArrangement = Arrangement.spacedBy((-50).dp),
            verticalAlignment = Alignment.Top
        ) {
            repeat(virtualItemCount) { index ->
                val originalItem = items[index % items.size]
                val itemCenter = index * itemWidthPx
                // Distance is measured from each entry's position to the scroll value plus half
                // the maximum scroll, and counted in item widths capped at 2.
                val distanceFromCenter = abs(itemCenter - scrollState.value - scrollState.maxValue / 2f)
                val normalizedDistance = (distanceFromCenter / itemWidthPx).coerceIn(0f, 2f)

                // Scale drops by 0.2 per item width, and the drop is pushed down by 40 dp per
                // unit. One width away gives scale 0.8 and 8 dp down; two or more give 0.6 and 16
                // dp.
                val scaleTarget = 1f - (0.2f * normalizedDistance)
                val yOffsetTarget = 40f * (1f - scaleTarget)

                val scale = animateFloatAsState(targetValue = scaleTarget, label = "scale")
                val yOffset = animateDpAsState(targetValue = yOffsetTarget.dp, label = "offset")

                Box(
                    modifier = Modifier
                        .graphicsLayer {
                            scaleX = scale.value
                            scaleY = scale.value
                        }
                        .offset(x = 0.dp, y = yOffset.value)
                        .width(itemWidthDp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Each repeated entry shows the real item at its index modulo the count, so
                    // entry 1003 in a 10-item list shows item 3.
                    itemContent(originalItem, Modifier.fillMaxSize())
                }
            }
        }
    }
}

/**
 * Shows a tab for each subcategory with a grid of the selected tab's items below. The selected tab
 * is kept locally and starts at 0, and the items come from itemsMap by subcategory id.
 */
@Composable
fun ItemsTabsLayout(
    subcategories: List<Map<String, Any>>,
    itemsMap: Map<Int, List<Map<String, Any>>>,
    gridSize: GridSize,
    focusHandler: FocusHandler,
    type: String,
    isTV: Boolean,
    specialSelectedType: String?,
    navController: NavController
) {
    var selectedTabIndex by remember { mutableStateOf(0) }
    val tabFocusRequesters = remember { subcategories.map { FocusRequester() } }

    val coroutineScope = rememberCoroutineScope()
    val tabScrollState = rememberScrollState()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CustomTabRow(
            isTV = isTV,
            items = subcategories,
            selectedIndex = selectedTabIndex,
            onTabSelected = { selectedTabIndex = it },
            getTabText = { tab -> tab["name"] as String },
            focusHandler = focusHandler,
            scrollState = tabScrollState,
            coroutineScope = coroutineScope
        )

        // An index past the list shows the "no subcategory" message. An id that is not an Int
        // looks up a null key and shows no items, while the grid itself needs an Int id and a
        // String name.
        subcategories.getOrNull(selectedTabIndex)?.let { subcategory ->
            val items = itemsMap[subcategory["id"] as? Int] ?: emptyList()
            if (items.isNotEmpty()) {
                ItemsGrid(
                    items = items,
                    categoryName = subcategory["name"] as String,
                    categoryId = subcategory["id"] as Int,
                    type = specialSelectedType ?: type,
                    isTV = isTV,
                    onItemTap = { item ->
                        navController.navigate(
                            "item_details/${item["id"]}/${specialSelectedType ?: type}?fromTmdb=false"
                        )
                    },
                    gridSize = gridSize
                )
            } else {
                EmptyState(message = "No items available")
            }
        } ?: EmptyState(message = "No subcategory selected")
    }
}

/**
 * Wraps the card in AdaptiveFocusableCard, and both layers call onClick.
 */
@Composable
fun CategoryCard(
    category: Map<String, Any>,
    onClick: () -> Unit,
    isTV: Boolean,
    modifier: Modifier = Modifier
) {
    AdaptiveFocusableCard(
        isTV = isTV,
        onClick = onClick
    ) {
        Card(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(16.dp)
        ) {
            CategoryCardContent(category)
        }
    }
}

@Composable
private fun CategoryCardContent(category: Map<String, Any>) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Category icon
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(
                    color = Color.Blue,
                    shape = RoundedCornerShape(24.dp)
                )
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = category["name"] as? String,
                tint = Color.White,
                modifier = Modifier.size(24.dp)
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp)
        ) {
            Text(
                text = category["name"] as? String ?: "",
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp
                ),
                color = MaterialTheme.colorScheme.onSurface
            )

            (category["description"] as? String)?.let { description ->
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            // Shows the stored count, or 0 when the key is absent, for example "0 subcategories".
            Text(
                text = "${category["subcategory_count"] ?: 0} subcategories",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF6B7280),
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        // Arrow icon
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Navigate",
            tint = Color(0xFF4A90E2),
            modifier = Modifier.size(20.dp)
        )
    }
}

/**
 * Shows an icon chosen from the subcategory name, with the name under it, inside a focusable card.
 */
@Composable
fun SubcategoryCard(
    subcategory: Map<String, Any?>,
    onClick: () -> Unit,
    isTV: Boolean,
    modifier: Modifier = Modifier,
    gridSize: GridSize
) {
    AdaptiveFocusableCard(
        onClick = onClick,
        isTV = isTV
    ) {
        Card(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(16.dp)
        ) {
            // The name may arrive with "&amp;" escaped, and this turns it back into "&" for
            // display and matching. A missing name becomes "".
            val categoryName = subcategory["name"]?.toString()?.replace("&amp;", "&") ?: ""

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(AdaptiveDimensions.AdaptivePadding.small),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The tests run in order and the first match wins, so "English Drama" gets the
                // English icon. The "EN" test is case-sensitive and matches inside words, so "OPEN
                // AIR" also gets it.
                Icon(
                    when {
                        categoryName.contains("Arabic", ignoreCase = true) || categoryName.contains("عربي") -> Icons.Default.Language
                        categoryName.contains("English", ignoreCase = true) || categoryName.contains("EN") -> Icons.Default.Translate
                        categoryName.contains("Indian", ignoreCase = true) || categoryName.contains("Hindi") -> Icons.Default.Public
                        categoryName.contains("Bangla", ignoreCase = true) || categoryName.contains("Bengali") -> Icons.Default.MusicNote
                        categoryName.contains("DRAMA", ignoreCase = true) || categoryName.contains("درامز") -> Icons.Default.Theaters
                        categoryName.contains("BEIN", ignoreCase = true) || categoryName.contains("بي ان") -> Icons.Default.LiveTv
                        categoryName.contains("RAMADAN", ignoreCase = true) || categoryName.contains("رمضان") -> Icons.Default.Mosque
                        categoryName.contains("Pakistani", ignoreCase = true) || categoryName.contains("باكستانية") -> Icons.Default.Flag
                        categoryName.contains("Islamic", ignoreCase = true) || categoryName.contains("إسلامي") -> Icons.Default.Church
                        categoryName.contains("Turkish", ignoreCase = true) || categoryName.contains("تركية") -> Icons.Default.Public
                        categoryName.contains("Animation", ignoreCase = true) || categoryName.contains("أنيميشن") -> Icons.Default.NewReleases
                        else -> Icons.Default.Movie
                    },
                    contentDescription = null,
                    tint = FocusRingColor,
                    modifier = Modifier.size(48.dp)
                )
                Spacer(modifier = Modifier.height(AdaptiveDimensions.AdaptiveSpacing.small))
                Text(
                    text = categoryName,
                    color = OnSurfaceColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Navigate to channel player with all necessary data
 */
fun navigateToChannelPlayer(
    navController: NavController,
    item: HashMap<String, Any>,
    categoryName: String,
    items: List<HashMap<String, Any>>,
    categoryId: Int,
    allCategories: List<HashMap<String, Any>>,
    context: Context
) {
    // Any exception from serializing, storing or navigating is logged and stops this function, so
    // no navigation happens after a failure.
    try {
        // Store the lists in SharedPreferences
        val sharedPreferences = context.getSharedPreferences("channel_player_prefs", Context.MODE_PRIVATE)

        // Convert data to JSON strings
        val itemJson = Gson().toJson(item)
        // Only the channel list and all categories go into SharedPreferences. The tapped item
        // travels in the route itself.
        val itemsJson = Gson().toJson(items)
        val allCategoriesJson = Gson().toJson(allCategories)

        // Store in SharedPreferences
        sharedPreferences.edit()
            .putString("channel_items", itemsJson)
            .putString("channel_all_categories", allCategoriesJson)
            .apply()

        // URL encode the parameters
        val encodedItem = Uri.encode(itemJson)
        // The item JSON and category name are URL-encoded so that characters such as & and ? in
        // them do not split the route's query.
        val encodedCategoryName = Uri.encode(categoryName)

        // Navigate with minimal data
        navController.navigate(
            "playChannel?item=$encodedItem&category=$encodedCategoryName&categoryId=$categoryId"
        )

    } catch (e: Exception) {
        // The error is logged under the "Navigation" tag, and the user stays on the current
        // screen.
        Log.e("Navigation", "Failed to navigate to channel player", e)
    }
}

/**
 * Builds one map per category with its id, its name or "" and its items from itemsMap, or an empty
 * list. Each category must carry an Int "id", and the cast throws for a missing or non-Int value.
 */
fun combineCategoriesWithItems(
    currentCategories: List<HashMap<String, Any>>,
    itemsMap: Map<Int, List<Map<String, Any>>>
): ArrayList<HashMap<String, Any>> {
    return currentCategories.map { category ->
        val categoryId = category["id"] as Int
        hashMapOf(
            "id" to categoryId,
            "name" to (category["name"] ?: ""),
            "items" to (itemsMap[categoryId] ?: emptyList())
        )
    }.toCollection(ArrayList())
}

/**
 * Asks for a PIN and compares it with the one saved by AdminSettingsActivity. On a match it grants
 * adult access and calls onSuccess; otherwise it calls onError.
 */
@Composable
fun AdultContentPinDialog(
    isTV: Boolean,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    onError: () -> Unit
) {
    val context = LocalContext.current
    var pinCode by remember { mutableStateOf("") }
    // pinError shows the "Wrong code" text and is reset on every edit, so the message disappears
    // as soon as the user types again.
    var pinError by remember { mutableStateOf(false) }

    // Focus management
    val pinInputFocusRequester = remember { FocusRequester() }
    val submitButtonFocusRequester = remember { FocusRequester() }
    val cancelButtonFocusRequester = remember { FocusRequester() }

    // Auto-focus PIN input on TV when dialog opens
    LaunchedEffect(Unit) {
        // On TV the field gets focus after 100 ms, once the dialog content exists. A failure is
        // ignored, and phones keep the default focus.
        if (isTV) {
            delay(100)
            try {
                pinInputFocusRequester.requestFocus()
            } catch (e: Exception) {
                // Focus request failed
            }
        }
    }

    // Back and a tap outside both dismiss the dialog. On TV the platform width is turned off so
    // the 400 dp surface width takes effect.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = !isTV
        )
    ) {
        Surface(
            modifier = Modifier
                .width(if (isTV) 400.dp else 300.dp)
                .onKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown) {
                        // Directional key-downs that reach the surface are consumed, so they do
                        // not move focus from here. Back and Escape dismiss the dialog.
                        when (keyEvent.key) {
                            Key.DirectionUp, Key.DirectionDown,
                            Key.DirectionLeft, Key.DirectionRight -> {
                                true // Consume directional keys
                            }
                            Key.Back, Key.Escape -> {
                                onDismiss()
                                true
                            }
                            else -> false
                        }
                    } else false
                },
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF1E1E2E)
        ) {
            Column(
                modifier = Modifier.padding(all = if (isTV) 32.dp else 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Title
                Text(
                    text = "Enter PIN Code",
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )

                Spacer(modifier = Modifier.height(24.dp))

                // PIN Input Field - Focusable on TV
                OutlinedTextField(
                    value = pinCode,
                    onValueChange = {
                        pinCode = it
                        pinError = false
                    },
                    label = { Text("PIN Code", color = Color.White.copy(alpha = 0.7f)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    isError = pinError,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (isTV) {
                                // The Done action moves focus to Submit on TV only. On phones it
                                // does nothing more.
                                try {
                                    submitButtonFocusRequester.requestFocus()
                                } catch (e: Exception) { }
                            }
                        }
                    ),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        cursorColor = Color.Red,
                        focusedBorderColor = Color.Red,
                        unfocusedBorderColor = Color.Gray
                    ),
                    modifier = Modifier
                        .focusRequester(pinInputFocusRequester)
                        .focusable(enabled = isTV)
                        .fillMaxWidth()
                )

                if (pinError) {
                    Text(
                        text = "Wrong code",
                        color = Color.Red,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Buttons - Both focusable on TV
                Row(
                    horizontalArrangement = Arrangement.Absolute.Right,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Cancel Button
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .focusRequester(cancelButtonFocusRequester)
                            .focusable(enabled = isTV)
                    ) {
                        Text(
                            "Cancel",
                            color = Color.White
                        )
                    }

                    Spacer(modifier = Modifier.width(8.dp))

                    // Submit Button
                    Button(
                        onClick = {
                            val savedPin = AdminSettingsActivity.getSavedAdultContentPin(context)
                            if (savedPin.isNullOrEmpty()) {
                                // With no saved PIN every entry is rejected through onError, but
                                // pinError stays false, so the red text does not appear.
                                onError()
                            } else if (pinCode == savedPin) {
                                // Access is stored before onSuccess runs, so the permission is
                                // already saved when the caller starts its fetch.
                                AdminSettingsActivity.setAdultContentAccessPermission(context, true)
                                onSuccess()
                            } else {
                                // A mismatch shows the red message and calls onError, and the
                                // entered PIN stays in the field.
                                pinError = true
                                onError()
                            }
                        },
                        enabled = pinCode.isNotEmpty(),
                        modifier = Modifier
                            .focusRequester(submitButtonFocusRequester)
                            .focusable(enabled = isTV),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Red,
                            disabledContainerColor = Color.Gray
                        )
                    ) {
                        Text("Submit")
                    }
                }
            }
        }
    }
}
