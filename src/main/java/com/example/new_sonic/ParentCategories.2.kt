package com.example.new_sonic

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import org.json.JSONArray

/**
 * These helpers read the state's current value, and a read made during composition subscribes the
 * caller to recompose when that state changes.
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
/**
 * Writing through these setters notifies every composable that read the same state.
 */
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
    // A non-null customType replaces type entirely, so type is ignored whenever customType is
    // given.
    val finalType = customType ?: type
    // With provider "p" and type "live" the route is "search/live?provider=p", and without a
    // provider it is "search/live".
    val route = if (provider != null) {
        "search/$finalType?provider=$provider"
    } else {
        "search/$finalType"
    }
    navController.navigate(route)
}

fun JSONArray.toMapList(): List<Map<String, Any>> {
    val list = mutableListOf<Map<String, Any>>()
    // An empty array yields an empty list, and the list keeps the array's order.
    for (i in 0 until length()) {
        // getJSONObject throws JSONException if any element is not an object, so one bad entry
        // aborts the whole conversion instead of being skipped.
        val obj = getJSONObject(i)
        val map = mutableMapOf<String, Any>()
        // Values are copied as returned by get, so nested objects and arrays stay JSONObject or
        // JSONArray, and a JSON null arrives as JSONObject.NULL rather than Kotlin null, which
        // keeps the map's Any values non-null.
        obj.keys().forEach { key -> map[key] = obj.get(key) }
        list.add(map)
    }
    return list
}
