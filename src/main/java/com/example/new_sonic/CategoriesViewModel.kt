package com.example.new_sonic

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * State of the categories browser (CategoriesScreen). The screen has three levels: parent categories
 * as tabs with the selected parent's subcategories below, then (isSubcategoryLevel) the
 * subcategories as tabs with the selected one's items below. In provider mode the levels are
 * content types, then genres (isGenreLevel) with their items.
 */
class CategoriesViewModel(val apiService: ApiService, private val context: Context) : ViewModel() {
    // A custom order is asked for once Settings saved one for the type (Reorder Categories).
    private val customOrder get() = savedCategoryOrder(context, screenType).isNotEmpty()

    // The content ids the user may see, from AppPrefs (see initFromPrefs)
    val moviesIds = mutableStateOf<List<Int>>(emptyList())
    val seriesIds = mutableStateOf<List<Int>>(emptyList())
    val channelsIds = mutableStateOf<List<Int>>(emptyList())

    // FetchItemsWork looks up the ids to send by the screen's type. Kids content is series.
    val typeToIds: Map<String, List<Int>>
        get() = mapOf(
            "movies" to moviesIds.value,
            "series" to seriesIds.value,
            "channels" to channelsIds.value,
            "kids" to seriesIds.value
        )

    val isLoading = mutableStateOf(false)
    val progress = mutableFloatStateOf(0f)
    val errorMessage = mutableStateOf<String?>(null)

    // The tabs: parent categories, or the selected parent's subcategories at subcategory level, or
    // the content types in provider mode
    val currentCategories = mutableStateOf<List<Map<String, Any>>>(emptyList())
    val isSubcategoryLevel = mutableStateOf(false)
    val selectedParentId = mutableStateOf<Int?>(null)
    val selectedSubcategoryId = mutableStateOf<Int?>(null)
    // Index of the selected tab, whichever level the tabs belong to
    val selectedParentIndex = mutableStateOf<Int?>(null)
    // The item type of the selected parent for "special_service" and "kids", null otherwise
    val specialSelectedType = mutableStateOf<String?>(null)

    // Parent id -> subcategories; parent -1 holds its items instead (see FetchItemsWork)
    val subcategoriesMap = mutableStateMapOf<Int, List<Map<String, Any>>>()
    // Category id -> items as shown (filtered) and as fetched
    val itemsMap = mutableStateMapOf<Int, List<Map<String, Any>>>()
    val originalItemsMap = mutableStateMapOf<Int, List<Map<String, Any>>>()
    // Categories whose items are being fetched
    val loadingCategories = mutableStateOf<Set<Int>>(emptySet())

    // Filter of the items of the selected subcategory: "All" or a genre, and "None", "Ascending"
    // or "Descending" by rating
    val selectedGenreFilter = mutableStateOf("All")
    val selectedRatingFilter = mutableStateOf("None")
    val isFilterDropdownVisible = mutableStateOf(false)

    val currentGridSize = mutableStateOf(GridSize.MEDIUM)
    val isDrawerVisible = mutableStateOf(false)

    // Provider mode (a watch provider such as Spacetoon): content-type tabs, then genres
    val isProviderMode = mutableStateOf(false)
    val movieGenres = mutableStateOf<List<String>>(emptyList())
    val seriesGenres = mutableStateOf<List<String>>(emptyList())
    val currentGenres = mutableStateOf<List<String>>(emptyList())
    val isGenreLevel = mutableStateOf(false)
    val selectedContentType = mutableStateOf("movies")
    val selectedGenre = mutableStateOf("")
    val isFetchingItems = mutableStateOf(false)
    // Genre -> items as shown and as fetched
    val itemsByGenre = mutableStateOf<Map<String, List<Map<String, Any>>>>(emptyMap())
    val originalItemsByGenre = mutableStateOf<Map<String, List<Map<String, Any>>>>(emptyMap())
    // Spacetoon's featured row, loaded when the screen opens on Spacetoon
    val featuredSpacetoon = mutableStateOf<List<Map<String, Any>>>(emptyList())
    val isFetchingSpacetoon = mutableStateOf(false)

    // Carousel layout: 1 parents, 2 subcategories, 3 items
    val useCarouselLayout = mutableStateOf(false)
    val carouselStep = mutableStateOf(1)
    val selectedParentCategoryForCarousel = mutableStateOf<Map<String, Any>?>(null)

    // One pending focus request for the tabs, carried out by rememberFocusHandler
    val focusAction = mutableStateOf<FocusAction?>(null)

    private var screenType = ""
    // The parent categories, kept to restore the tabs when leaving subcategory level
    private var parentCategories: List<Map<String, Any>> = emptyList()
    // The parent tab that was selected before the tabs became subcategories
    private var parentIndexBeforeSubcategories: Int? = null
    // The arguments of the last initialize; the screen calls it again whenever it re-enters
    // composition (e.g. back from an item), and the user's place must survive that.
    private var initializedWith: Triple<String, Map<String, Any>?, String?>? = null

    fun clearFocusAction() {
        focusAction.value = null
    }

    fun initFromPrefs(movies: List<Int>, series: List<Int>, channels: List<Int>) {
        moviesIds.value = movies
        seriesIds.value = series
        channelsIds.value = channels
    }

    /**
     * Loads the parent categories of [type]: the server's categories for movies, series and
     * channels; the service's items for "special_service"; the kids series for "kids"; the content
     * types and their genres when [watchProvider] is given.
     */
    fun initialize(type: String, specialService: Map<String, Any>?, watchProvider: String?) {
        val arguments = Triple(type, specialService, watchProvider)
        if (initializedWith == arguments) return
        initializedWith = arguments
        screenType = type
        isLoading.value = true
        progress.floatValue = 0f
        errorMessage.value = null
        viewModelScope.launch {
            try {
                if (watchProvider != null) {
                    loadProvider(type, watchProvider)
                } else {
                    val parents = when (type) {
                        "special_service" -> specialServiceParents(specialService)
                        // Kids is handled like a special service: parent -101 makes FetchItemsWork
                        // fetch series with the series ids.
                        "kids" -> listOf(
                            linkedMapOf("id" to -101, "name" to "Series", "type" to "series", "remote_ids" to listOf("kids"))
                        )
                        else -> lastViewedParent(type) + serverParents(type)
                    }
                    progress.floatValue = 0.5f
                    showParents(parents)
                }
            } catch (e: Exception) {
                Log.d("CategoriesViewModel", "Error loading categories for $type: $e")
                errorMessage.value = "Failed to fetch categories."
            }
            progress.floatValue = 1f
            isLoading.value = false
        }
    }

    // "Last Viewed" (-999) leads the parents once something of the type has been watched.
    private fun lastViewedParent(type: String): List<Map<String, Any>> {
        val watched = if (type == "series") seriesProgress(context).isNotEmpty() else type == "movies" && watchedMovies().isNotEmpty()
        return if (watched) listOf(linkedMapOf("id" to -999, "name" to "Last Viewed")) else emptyList()
    }

    // The movies whose position the movie player saved (movies_progress_<id>).
    private fun watchedMovies(): List<Int> {
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        return prefs.all.filter { (key, value) -> key.startsWith("movies_progress_") && (value as? Int ?: 0) > 0 }
            .keys.mapNotNull { it.removePrefix("movies_progress_").toIntOrNull()?.takeIf { id -> id > 0 } }
    }

    // What was watched, the latest series first, each series with the season and episode it was left at.
    private fun loadLastViewed(type: String) = viewModelScope.launch {
        if (type == "series") {
            val progress = seriesProgress(context)
            val series = progress.keys.mapNotNull { id ->
                val details = apiService.getSeriesDetails(id, seriesIds.value, false).takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val seasonKeys = (details["seasons"] as? Map<*, *>)?.keys?.map { it.toString() }.orEmpty()
                val left = progress[id].orEmpty()
                details + mapOf(
                    "id" to id,
                    "lastWatchedSeason" to (seasonKeys.getOrNull((left["season"] as? Number)?.toInt() ?: 0) ?: ""),
                    "lastWatchedEpisode" to ((left["episode"] as? Number)?.toInt() ?: 0)
                )
            }.sortedWith(LastViewedTimestampComparator(progress))
            ProcessedSeriesUpdate(this@CategoriesViewModel, series).run()
        } else {
            val movies = watchedMovies().mapNotNull { id ->
                apiService.getMovieDetails(id, moviesIds.value).takeIf { it.isNotEmpty() }?.plus("id" to id)
            }
            LastViewedMoviesUpdate(this@CategoriesViewModel, movies).run()
        }
    }

    private suspend fun serverParents(type: String): List<Map<String, Any>> {
        val data = withContext(Dispatchers.IO) {
            apiService.getCategories(apiService.enabledBouquetIds(), type, emptyList(), customOrder)
        }
        if (data.containsKey("error") && data["error"].toString().isNotEmpty()) {
            errorMessage.value = data["error"].toString()
            return emptyList()
        }
        // Same shape as the subcategories of FetchSubcategoriesLambda, without the null remote_ids;
        // in the order Settings saved, and without the adult categories where Settings hide them.
        val order = savedCategoryOrder(context, type)
        val showMature = showsMatureContent(context)
        return data.mapNotNull { (id, details) ->
            val categoryId = id.toIntOrNull() ?: return@mapNotNull null
            if (!showMature && isPinProtected(categoryId)) return@mapNotNull null
            val json = JSONObject(details as String)
            linkedMapOf<String, Any>(
                "id" to categoryId,
                "name" to json.optString("name", ""),
                "image_url" to json.optString("image_url", "")
            )
        }.sortedBy { category -> order.indexOf(category["id"]).let { if (it == -1) Int.MAX_VALUE else it } }
    }

    // The service's "items" are its parents; Gson gives their ids as Double, the screen wants Int.
    private fun specialServiceParents(specialService: Map<String, Any>?): List<Map<String, Any>> =
        (specialService?.get("items") as? List<*>).orEmpty().mapNotNull { entry ->
            val item = entry as? Map<*, *> ?: return@mapNotNull null
            val id = (item["id"] as? Number)?.toInt() ?: return@mapNotNull null
            linkedMapOf<String, Any>("id" to id, "name" to (item["name"]?.toString() ?: "")).apply {
                (item["type"] as? String)?.let { put("type", it) }
                (item["image_url"] as? String)?.let { put("image_url", it) }
                (item["remote_ids"] as? List<*>)?.let { ids -> put("remote_ids", ids.map { it.toString() }) }
            }
        }

    // Shows the parents as tabs and opens the first one, so the screen has subcategories to show.
    private fun showParents(parents: List<Map<String, Any>>) {
        parentCategories = parents
        currentCategories.value = parents
        isSubcategoryLevel.value = false
        // PIN-protected categories open only through the screen's PIN dialog.
        val index = parents.indexOfFirst { !isPinProtected(it["id"] as Int) }
        if (index == -1) return
        val parent = parents[index]
        val parentId = parent["id"] as Int
        selectedParentIndex.value = index
        selectedParentId.value = parentId
        @Suppress("UNCHECKED_CAST")
        fetchSubcategories(parentId, parent["remote_ids"], parent["items"] as? List<Map<String, Any>>, screenType)
    }

    private fun isPinProtected(categoryId: Int): Boolean =
        (screenType == "channels" && categoryId == 134) || (screenType == "movies" && categoryId == 156)

    private suspend fun loadProvider(type: String, watchProvider: String) {
        isProviderMode.value = true
        val genres = apiService.getGenresByProvider(watchProvider)
        movieGenres.value = (genres["movies"] as? List<*>).orEmpty().filterIsInstance<String>()
        seriesGenres.value = (genres["series"] as? List<*>).orEmpty().filterIsInstance<String>()
        progress.floatValue = 0.5f
        val tabs = listOf<Map<String, Any>>(
            linkedMapOf("id" to -100, "name" to "Movies", "type" to "movies"),
            linkedMapOf("id" to -101, "name" to "Series", "type" to "series")
        )
        parentCategories = tabs
        currentCategories.value = tabs
        if (watchProvider == "Spacetoon") viewModelScope.launch {
            isFetchingSpacetoon.value = true
            featuredSpacetoon.value = apiService.getFeaturedSpacetoon(seriesIds.value)
            isFetchingSpacetoon.value = false
        }
        // The provider's own type is the tab shown first.
        val index = tabs.indexOfFirst { it["type"] == type }.coerceAtLeast(0)
        selectedParentIndex.value = index
        selectedContentType.value = tabs[index]["type"] as String
    }

    /**
     * Back walks up one level: carousel step, genre level, subcategory level; from the top it
     * leaves the screen.
     */
    fun handleBackPress(navController: NavController) {
        when {
            useCarouselLayout.value && carouselStep.value > 1 -> carouselStep.value -= 1
            isProviderMode.value && isGenreLevel.value -> {
                isGenreLevel.value = false
                val index = currentCategories.value.indexOfFirst { it["type"] == selectedContentType.value }
                selectedParentIndex.value = index.coerceAtLeast(0)
                focusAction.value = FocusAction.RequestFocus(index.coerceAtLeast(0))
            }
            isSubcategoryLevel.value -> {
                isSubcategoryLevel.value = false
                isFilterDropdownVisible.value = false
                currentCategories.value = parentCategories
                selectedSubcategoryId.value = null
                selectedParentIndex.value = parentIndexBeforeSubcategories
                focusAction.value = FocusAction.RequestFocus(parentIndexBeforeSubcategories ?: 0)
            }
            else -> navController.popBackStack()
        }
    }

    fun setDrawerVisibility(visible: Boolean) {
        isDrawerVisible.value = visible
    }

    fun setGridSize(size: GridSize) {
        currentGridSize.value = size
    }

    fun setFilterVisibility(visible: Boolean) {
        isFilterDropdownVisible.value = visible
    }

    /**
     * Shows the selected subcategory's fetched items of [genre] ("All" for every genre), sorted by
     * [rating] ("None" keeps the server's order).
     */
    fun applyFilters(genre: String, rating: String) {
        selectedGenreFilter.value = genre
        selectedRatingFilter.value = rating
        isFilterDropdownVisible.value = false
        val categoryId = selectedSubcategoryId.value ?: return
        val original = originalItemsMap[categoryId] ?: return
        val filtered = if (genre == "All") original else original.filter { it["genre"] == genre }
        itemsMap[categoryId] = when (rating) {
            "Ascending" -> filtered.sortedWith(RatingComparator())
            "Descending" -> filtered.sortedWith(RatingDescendingComparator())
            else -> filtered.sortedWith(ZeroComparator())
        }
    }

    /**
     * Loads the subcategories of parent [parentId]. A parent that carries its [items] needs no
     * request; otherwise the server is asked for the categories under the parent's [remoteIds]
     * (a list of strings), or under the parent's own id when it has none.
     */
    fun fetchSubcategories(parentId: Int, remoteIds: Any?, items: List<Map<String, Any>>?, type: String) {
        errorMessage.value = null
        if (parentId == -999) {
            loadLastViewed(type)
            return
        }
        val isSpecialService = type == "special_service" || type == "kids"
        // The item type of a special service's parent decides the categories and the items asked for.
        specialSelectedType.value = if (isSpecialService) {
            parentCategories.firstOrNull { it["id"] == parentId }?.get("type") as? String
        } else {
            null
        }
        if (items != null) {
            SubcategoriesUpdate(this, parentId, items).run()
            // Parent -1 holds its items, which FetchItemsWork copies into itemsMap[-1].
            if (parentId == -1) fetchItems(-1, "", null, type)
            return
        }
        val categoryType = specialSelectedType.value ?: type
        val parentRemoteIds = (remoteIds as? List<*>)?.map { it.toString() } ?: listOf(parentId.toString())
        viewModelScope.launch(Dispatchers.IO) {
            // Left null when the bouquets can't be read; fetchSubcategoriesLambda reports that.
            val bouquetIds = Ref.ObjectRef<List<Int>?>()
            bouquetIds.element = runCatching { apiService.enabledBouquetIds() }.getOrNull()
            fetchSubcategoriesLambda(customOrder, this@CategoriesViewModel, bouquetIds, categoryType, parentRemoteIds, parentId)
        }
    }

    /**
     * Opens the subcategory [name] of parent [parentId]: the tabs become the parent's subcategories
     * and its items are fetched.
     */
    fun onSubcategorySelected(parentId: Int, name: String, type: String) {
        val subcategories = subcategoriesMap[parentId] ?: return
        val index = subcategories.indexOfFirst { it["name"]?.toString() == name }
        if (index == -1) {
            Log.d("CategoriesViewModel", "No subcategory $name under $parentId")
            return
        }
        val subcategoryId = (subcategories[index]["id"] as? Number)?.toInt() ?: return
        if (!isSubcategoryLevel.value) {
            parentIndexBeforeSubcategories = selectedParentIndex.value
            isSubcategoryLevel.value = true
            currentCategories.value = subcategories
        }
        selectedParentIndex.value = index
        selectedSubcategoryId.value = subcategoryId
        fetchItems(subcategoryId, name, parentId, type)
    }

    // FetchItemsWork fills itemsMap and originalItemsMap and takes the category out of
    // loadingCategories.
    fun fetchItems(categoryId: Int, name: String, parentId: Int?, type: String) {
        if (categoryId in loadingCategories.value) return
        Log.d("CategoriesViewModel", "Fetching items of $categoryId ($name), parent $parentId, type $type")
        loadingCategories.value = loadingCategories.value + categoryId
        viewModelScope.launch(Dispatchers.IO) {
            FetchItemsWork(this@CategoriesViewModel, categoryId, type, parentId).run()
        }
    }

    /** Provider mode: the genre grid's pick opens the genre level on [genre] of [type]. */
    fun onGenreSelected(genre: String, type: String, provider: String?) {
        val genres = if (type == "movies") movieGenres.value else seriesGenres.value
        selectedContentType.value = type
        currentGenres.value = genres
        selectedParentIndex.value = genres.indexOf(genre).coerceAtLeast(0)
        selectedGenre.value = genre
        isGenreLevel.value = true
        fetchItemsByGenre(genre, type, provider)
    }

    // Items already fetched for a genre stay shown while it is fetched again.
    fun fetchItemsByGenre(genre: String, type: String, provider: String?) {
        if (provider == null) return
        isFetchingItems.value = true
        viewModelScope.launch {
            try {
                val items = apiService.getItemsByGenre(genre, type, provider, typeToIds[type] ?: emptyList())
                itemsByGenre.value = itemsByGenre.value + (genre to items)
                originalItemsByGenre.value = originalItemsByGenre.value + (genre to items)
            } catch (e: Exception) {
                Log.d("CategoriesViewModel", "Error fetching $type of $provider in $genre: $e")
                errorMessage.value = "Failed to fetch items."
            } finally {
                isFetchingItems.value = false
            }
        }
    }

    fun setSelectedParentIndex(index: Int) {
        selectedParentIndex.value = index
    }

    fun setSelectedParentId(id: Int) {
        selectedParentId.value = id
    }

    fun setSelectedSubcategoryId(id: Int) {
        selectedSubcategoryId.value = id
    }

    fun setSelectedContentType(type: String) {
        selectedContentType.value = type
    }

    fun setSelectedGenre(genre: String) {
        selectedGenre.value = genre
    }

    fun setCurrentGenres(genres: List<String>) {
        currentGenres.value = genres
    }

    fun setItemsByGenre(items: Map<String, List<Map<String, Any>>>) {
        itemsByGenre.value = items
    }

    fun setIsGenreLevel(genreLevel: Boolean) {
        isGenreLevel.value = genreLevel
    }

    fun setCarouselStep(step: Int) {
        carouselStep.value = step
    }

    fun setSelectedParentCategoryForCarousel(parent: Map<String, Any>) {
        selectedParentCategoryForCarousel.value = parent
    }
}

// Called by fetchSubcategoriesLambda on the main thread. Its entries may hold null values
// ("remote_ids"), which the subcategory maps leave out.
fun showSubcategories(viewModel: CategoriesViewModel, parentId: Int, subcategories: List<Map<String, Any?>>) {
    val maps = subcategories.map { subcategory ->
        subcategory.entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
    }
    SubcategoriesUpdate(viewModel, parentId, maps).run()
}

// Called by fetchSubcategoriesLambda on the main thread with the server's {"error": message}.
fun showSubcategoriesError(viewModel: CategoriesViewModel, parentId: Int, data: Map<String, Any?>) {
    SubcategoriesErrorUpdate(viewModel, parentId, data.mapValues { (_, value) -> value?.toString() ?: "" }).run()
}
