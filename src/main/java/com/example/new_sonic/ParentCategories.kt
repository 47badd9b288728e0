package com.example.new_sonic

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
    // The device type is worked out once and kept for the lifetime of this composition.
    val isTV = remember { isTvDevice(context) }

    // Initialize ViewModel
    val apiService = remember { ApiService(context) }
    val viewModel: CategoriesViewModel = viewModel(
        factory = CategoriesViewModelFactory(apiService, context)
    )

    val (movies, series, channels) = rememberCategoryIds()

    // State
    val isLoading by viewModel.isLoading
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

    // itemsByGenre is held as a State and read through .value below, while the other maps are
    // indexed directly.
    val subcategoriesMap = viewModel.subcategoriesMap
    val itemsMap = viewModel.itemsMap
    val originalItemsMap = viewModel.originalItemsMap
    val originalItemsByGenre = viewModel.originalItemsByGenre
    val itemsByGenre = viewModel.itemsByGenre
    val featuredSpacetoon by viewModel.featuredSpacetoon
    val featuredSpacetoonLoading by viewModel.isFetchingSpacetoon

    val tabState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()

    var dropdownExpanded by remember { mutableStateOf(false) }

    // Adult content state
    var showAdultPinDialog by remember { mutableStateOf(false) }
    var pendingAdultCategoryIndex by remember { mutableStateOf<Int?>(null) }
    var pendingAdultCategoryId by remember { mutableStateOf<Int?>(null) }

    val focusHandler = rememberFocusHandler(tabState, viewModel)

    // Without a watchProvider, searchType is ignored and the route is "search/$type". With one,
    // the route uses searchType or falls back to type; for example, type "movies" and provider "X"
    // give "search/movies?watchProvider=X".
    fun navigateToSearch(watchProvider: String? = null, searchType: String? = null) {
        val route = if (watchProvider != null) {
            "search/${searchType ?: type}?watchProvider=$watchProvider"
        } else {
            "search/$type"
        }
        navController.navigate(route)
    }

    // Initialize on first composition
    LaunchedEffect(Unit) {
        viewModel.initFromPrefs(movies, series, channels)
        viewModel.initialize(type, specialService, watchProvider)
    }

    // Move focus to the first tab once categories are shown on TV
    LaunchedEffect(currentCategories, isTV, isLoading) {
        if (isTV && currentCategories.isNotEmpty() && !isLoading) {
            delay(600)
            try {
                focusHandler.getFocusRequester(0).requestFocus()
            } catch (e: IllegalStateException) {
                println("Focus request skipped: ${e.message}")
            }
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize()
    ) {
        // Back is handled on KeyUp and consumed. An open drawer closes first, and only a second
        // Back reaches handleBackPress.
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
                    // The card and the inner IconButton trigger the same action, so
                    // focus-and-select on TV and a touch tap behave alike.
                    AdaptiveFocusableCard(
                        onClick = { viewModel.handleBackPress(navController) },
                        isTV = isTV
                    ) {
                        IconButton(onClick = { viewModel.handleBackPress(navController) }) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
                        }
                    }

                    AdaptiveFocusableCard(
                        onClick = { viewModel.setDrawerVisibility(true) },
                        isTV = isTV
                    ) {
                        IconButton(onClick = { viewModel.setDrawerVisibility(true) }) {
                            Icon(Icons.Default.Menu, contentDescription = "Menu", tint = Color.White)
                        }
                    }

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
                        // Spacetoon search is always for series. Other providers search the
                        // currently selected content type.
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

                    // Filter and plain search are shown only outside special_service, kids and
                    // provider mode. Provider mode has its own search above.
                    if (type != "special_service" && type != "kids" && !isProviderMode) {
                        Row {
                            // Genre filtering is offered only at subcategory level and never for
                            // channels.
                            if (isSubcategoryLevel && type != "channels") {
                                AdaptiveFocusableCard(
                                    onClick = { viewModel.setFilterVisibility(true) },
                                    isTV = isTV
                                ) {
                                    Icon(Icons.Default.List, contentDescription = "Filter", tint = Color.White)
                                    DropdownMenu(
                                        expanded = isFilterDropdownVisible,
                                        onDismissRequest = { viewModel.setFilterVisibility(false) }
                                    ) {
                                        // A null subcategory id reads key -1. Genres come from
                                        // this subcategory's items, non-String values are dropped,
                                        // and first-seen order is kept. For example, genres Drama,
                                        // Comedy, Drama, null give [Drama, Comedy].
                                        val subcategoryItems = itemsMap[selectedSubcategoryId ?: -1] ?: emptyList()
                                        // Picking a genre keeps the current rating filter and only
                                        // replaces the genre.
                                        val genres = subcategoryItems.mapNotNull { it["genre"] as? String }.distinct()
                                        genres.forEach { genre ->
                                            DropdownMenuItem(
                                                text = {
                                                    Text(
                                                        text = genre,
                                                        fontWeight = if (genre == selectedGenreFilter) FontWeight.Bold else FontWeight.Normal
                                                    )
                                                },
                                                onClick = { viewModel.applyFilters(genre, selectedRatingFilter) }
                                            )
                                        }
                                    }
                                }
                            }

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

                // Content shows only when loading is finished and there is at least one category.
                // Otherwise the screen shows a spinner while loading, or else the empty state.
                if (!isLoading && currentCategories.isNotEmpty()) {
                    if (!useCarouselLayout) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                        ) {
                            // Featured content appears only after it has loaded and is non-empty,
                            // so no placeholder is ever shown.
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
                                    FeaturedSpacetoonList(featuredSpacetoon, isTV) { item ->
                                        navController.navigate("item_details/${item["id"]}/series?fromTmdb=false&spacetoon=true")
                                    }
                                }
                            }

                            if (isProviderMode && watchProvider == "Spacetoon") {
                                Text(
                                    text = "Spacetoon Planets",
                                    modifier = Modifier.padding(bottom = 8.dp),
                                    color = Color.White,
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // Keyed on Unit, this runs once each time the Spacetoon branch
                                // enters composition. seriesGenres is not a key, so if it is still
                                // empty at that moment, nothing is selected or fetched while the
                                // branch stays composed.
                                LaunchedEffect(Unit) {
                                    if (seriesGenres.isNotEmpty()) {
                                        viewModel.setCurrentGenres(seriesGenres)
                                        viewModel.setSelectedParentIndex(0)
                                        viewModel.setSelectedGenre(seriesGenres.first())
                                        viewModel.fetchItemsByGenre(seriesGenres.first(), "series", watchProvider)
                                    }
                                }
                                CustomTabRow(
                                    isTV,
                                    currentGenres,
                                    selectedParentIndex ?: 0,
                                    { index ->
                                        viewModel.setSelectedParentIndex(index)
                                        // The tab index indexes currentGenres, whose strings also
                                        // serve as the tab labels.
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
                                // The provider top level shows content-type tabs. Switching tabs
                                // leaves genre level and clears genres and per-genre items, so the
                                // genre grid shows for the new type. A tab without a String "type"
                                // throws here.
                                CustomTabRow(
                                    isTV,
                                    currentCategories,
                                    selectedParentIndex ?: 0,
                                    { index ->
                                        viewModel.setSelectedParentIndex(index)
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
                                // The same currentCategories list serves both levels. At parent
                                // level a tab is a parent category; at subcategory level a tab is
                                // selected by its name under selectedParentId, with -1 when it is
                                // unset.
                                CustomTabRow(
                                    isTV,
                                    currentCategories,
                                    selectedParentIndex ?: 0,
                                    { index ->
                                        if (!isSubcategoryLevel) {
                                            // The id must be an Int, or this cast throws.
                                            val categoryId = currentCategories[index]["id"] as Int
                                            // These categories need the PIN before they open
                                            val isAdultCategory = (type == "channels" && categoryId == 134) ||
                                                    (type == "movies" && categoryId == 156)
                                            if (isAdultCategory) {
                                                // The index and id are parked until the PIN dialog
                                                // resolves. Nothing is selected or fetched before
                                                // then.
                                                pendingAdultCategoryIndex = index
                                                pendingAdultCategoryId = categoryId
                                                showAdultPinDialog = true
                                            } else {
                                                viewModel.setSelectedParentId(categoryId)
                                                viewModel.setSelectedParentIndex(index)
                                                val remoteIds = currentCategories[index]["remote_ids"]
                                                // Items are passed only when the key exists and
                                                // holds a List. A missing key, a null value or any
                                                // other type all give null.
                                                val items = if (currentCategories[index].containsKey("items")) {
                                                    currentCategories[index]["items"] as? List<Map<String, Any>>
                                                } else {
                                                    null
                                                }
                                                viewModel.fetchSubcategories(categoryId, remoteIds, items, type)
                                            }
                                        } else {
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
                                        // getOrNull guards a stale tab index. When there is no
                                        // genre at that index, the Box is left empty instead of
                                        // throwing.
                                        val genre = currentGenres.getOrNull(selectedParentIndex ?: 0) ?: return@Box
                                        val genreItems = itemsByGenre.value[genre] ?: emptyList()
                                        // The spinner shows only while a fetch runs and nothing is
                                        // cached for this genre. Cached items stay visible during
                                        // a refetch.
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
                                        // Same rule as the Spacetoon branch: cached genre items
                                        // are shown during a refetch, and the spinner only covers
                                        // an empty genre.
                                        if (isFetchingItems && genreItems.isEmpty()) {
                                            Box(
                                                modifier = Modifier.fillMaxSize(),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                CircularProgressIndicator()
                                            }
                                        } else {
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
                                        // The content type comes from the selected provider tab.
                                        // Types other than "movies" and "series", or a missing
                                        // tab, give an empty list and the empty state.
                                        val contentType = currentCategories.getOrNull(selectedParentIndex ?: 0)?.get("type")
                                        val genres = when (contentType) {
                                            "movies" -> movieGenres
                                            "series" -> seriesGenres
                                            else -> emptyList()
                                        }
                                        if (genres.isEmpty()) {
                                            EmptyState("No genres available")
                                        } else {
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
                                    // The sentinel ids are checked in a fixed order. -999 (last
                                    // viewed) is tested before the subcategoriesMap lookup, so it
                                    // renders without a subcategory entry. -1 (last added) is
                                    // tested after it, so it shows the spinner until
                                    // subcategoriesMap[-1] is non-null.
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
                                                    if (resolvedType != "channels") {
                                                        // The season is URL-encoded because it is placed in
                                                        // a query string; for example "Season 1" becomes
                                                        // "Season+1". A missing season becomes the text
                                                        // "null". The episode is inserted as is. For
                                                        // channels, a click here does nothing.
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
                                            // The spinner shows only while loading with no
                                            // last-viewed list. Once loading ends, the empty state
                                            // shows instead.
                                            CircularProgressIndicator()
                                        } else {
                                            EmptyState("No recently viewed items")
                                        }
                                    } else if (subcategoriesMap[selectedParentId ?: -1] == null) {
                                        Box(
                                            modifier = Modifier.fillMaxSize(),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            CircularProgressIndicator()
                                        }
                                    } else if (selectedParentId == -1) {
                                        // Last added items
                                        val lastAdded = itemsMap[-1]
                                        if (lastAdded != null) {
                                            ItemsGrid(
                                                lastAdded,
                                                "Last Added",
                                                -1,
                                                type,
                                                isTV,
                                                { item ->
                                                    val resolvedType = specialSelectedType ?: type
                                                    if (resolvedType == "channels") {
                                                        // The category name comes from the selected parent
                                                        // tab and falls back to "". A null subcategory id is
                                                        // passed as -1.
                                                        val categoryName = currentCategories[selectedParentIndex ?: 0]["name"] as? String ?: ""
                                                        // The item and lists are cast to HashMap types, so
                                                        // entries of another Map type throw here.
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
                                            // A stored error message replaces the default
                                            // empty-subcategories text.
                                            EmptyState(errorMessage ?: "No subcategories available")
                                        }
                                    } else {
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
                                    val subcategoryItems = itemsMap[selectedSubcategoryId ?: -1] ?: emptyList()
                                    // Items are shown only when this subcategory is not in
                                    // loadingCategories and has at least one item. Anything else,
                                    // including a finished fetch that returned no items, falls
                                    // through to the spinner.
                                    if (!loadingCategories.contains(selectedSubcategoryId) && subcategoryItems.isNotEmpty()) {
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
                        // The carousel advances by step number. Picking a parent stores it,
                        // fetches its subcategories and moves to step 2. Picking a subcategory
                        // stores its id, fetches its items and moves to step 3.
                        CarouselLayoutContent(
                            carouselStep,
                            currentCategories,
                            subcategoriesMap,
                            itemsMap,
                            isLoading,
                            isTV,
                            errorMessage,
                            { parent ->
                                viewModel.setselectedParentCategoryForCarousel(parent)
                                // The parent id must be an Int, or this cast throws before
                                // anything is fetched.
                                val parentId = parent["id"] as Int
                                val remoteIds = parent["remote_ids"]
                                val items = if (parent.containsKey("items")) {
                                    parent["items"] as? List<Map<String, Any>>
                                } else {
                                    null
                                }
                                viewModel.fetchSubcategories(parentId, remoteIds, items, type)
                                viewModel.setCarouselStep(2)
                            },
                            { subcategory ->
                                viewModel.setSelectedSubcategoryId(subcategory["id"] as Int)
                                // The parent id is read from the parent stored at step 1. It is
                                // null if no parent was stored or its id is not an Int.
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
                        EmptyState(
                            if (isSubcategoryLevel) "No subcategories available" else "No parent categories available"
                        )
                    }
                }
            }

            // Drawer that overlaps the content
            if (isDrawerVisible) {
                // zIndex 3 draws the drawer above the content. A tap on the scrim closes it, and
                // the panel is fixed at 80 dp wide.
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
                        CustomDrawer({ viewModel.setDrawerVisibility(false) }, navController, isTV)
                    }
                }
            }

            // PIN dialog for adult content
            if (showAdultPinDialog) {
                // The lambdas are, in order, cancel, correct PIN and wrong PIN. Cancel and success
                // both clear the pending pair. A wrong PIN only shows a toast and leaves the
                // dialog open.
                AdultContentPinDialog(
                    isTV,
                    {
                        showAdultPinDialog = false
                        pendingAdultCategoryIndex = null
                        pendingAdultCategoryId = null
                    },
                    {
                        // This opens the category only when both pending values are set, using the
                        // same steps as a non-adult tab click. The stored index is applied to
                        // currentCategories as it is at confirmation time.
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
                        showAdultPinDialog = false
                        pendingAdultCategoryIndex = null
                        pendingAdultCategoryId = null
                    },
                    {
                        Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }
    }
}
