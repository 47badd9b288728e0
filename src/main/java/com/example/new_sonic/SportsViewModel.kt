/*
 * Holds sports screen state as Compose State values and fills them through SportsRepository calls
 * run in viewModelScope. Construction triggers loadAllData, which fetches matches, highlights,
 * news, standings, seasons, leagues and a live list in parallel and publishes them together.
 * loadMoreNews and loadMoreMatches append further pages using private page counters. filterMatches
 * restarts the matches list under a season and league, and later pages reuse that filter. Failures
 * from every operation land in one error string, where the latest message replaces any earlier
 * one.
 */
package com.example.new_sonic

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Takes a Context only to open the private AppPrefs preferences file, from which the stored
 * credentials for the live request are read.
 */
class SportsViewModel(
    private val repository: SportsRepository,
    private val context: Context
) : ViewModel() {

    /**
     * Read on each loadAllData call, so credentials saved after construction are picked up on the
     * next refresh.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)


    /**
     * Each list has a private mutable State written only inside this class and a read-only State
     * view for the UI; assigning a new list, rather than changing one in place, is what notifies
     * Compose observers.
     */
    private val _matches = mutableStateOf<List<Match>>(emptyList())
    val matches: State<List<Match>> = _matches
    private val _highlights = mutableStateOf<List<Highlight>>(emptyList())
    val highlights: State<List<Highlight>> = _highlights
    private val _actualities = mutableStateOf<List<Actuality>>(emptyList())
    val actualities: State<List<Actuality>> = _actualities
    private val _standings = mutableStateOf<List<Standing>>(emptyList())
    val standings: State<List<Standing>> = _standings
    private val _seasons = mutableStateOf<List<String>>(emptyList())
    val seasons: State<List<String>> = _seasons
    private val _leagues = mutableStateOf<List<String>>(emptyList())
    val leagues: State<List<String>> = _leagues

    /**
     * Entries are untyped maps assigned straight from getDiwanLive without a Result wrapper, so
     * this list has no failure branch.
     */
    private val _diwanLive = mutableStateOf<List<Map<String, Any?>>>(emptyList())
    val diwanLive: State<List<Map<String, Any?>>> = _diwanLive
    /**
     * Covers only the initial load; paging and filtering have their own flags, so a list can stay
     * visible while more items come in.
     */
    private val _isLoading = mutableStateOf(false)
    val isLoading: State<Boolean> = _isLoading

    /**
     * One slot for all operations: each failure overwrites the previous message, and only the
     * start of loadAllData clears it.
     */
    private val _error = mutableStateOf<String?>(null)
    val error: State<String?> = _error

    // NEWS PAGINATION STATES
    private val _isLoadingNews = mutableStateOf(false)
    val isLoadingNews: State<Boolean> = _isLoadingNews
    /**
     * Starts true and turns false only when a news page comes back empty; refreshData sets it back
     * to true.
     */
    private val _hasMoreDataNews = mutableStateOf(true)
    val hasMoreDataNews: State<Boolean> = _hasMoreDataNews

    // MATCHES PAGINATION STATES
    private val _isLoadingMatches = mutableStateOf(false)
    val isLoadingMatches: State<Boolean> = _isLoadingMatches
    private val _hasMoreMatches = mutableStateOf(true)
    val hasMoreMatches: State<Boolean> = _hasMoreMatches

    /**
     * Page counters start at 1, and paging asks for the stored value plus one.
     */
    private var currentNewsPage = 1
    private var currentMatchPage = 1
    /**
     * Remembered so that loadMoreMatches keeps asking for the same season and league as the list
     * it extends; null is passed through as is.
     */
    private var currentLeagueFilter: String? = null
    private var currentSeasonFilter: String? = null
    // Counts filterMatches and refreshData calls: an answer asked for under an earlier filter is dropped.
    private var matchesFilterCount = 0
    private val pageSize = 10

    init {
        // Runs on construction, so the first screen gets data without the UI asking for it.
        loadAllData()
    }

    fun loadAllData() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                val username = sharedPreferences.getString("username",null)
                val password = sharedPreferences.getString("password",null)
                val diwanLiveCategoryId = 404
                // All seven requests start before any is awaited, so the total wait follows the
                // slowest call rather than the sum of all of them.
                val diwanLiveDeferred = async(){
                    // A missing stored username or password is left out of the request.
                    repository.getDiwanLive(username, password, diwanLiveCategoryId)

                }
                // Launch all API calls in parallel
                val matchesDeferred = async { repository.getFilteredMatches(page = 1) }
                val highlightsDeferred = async { repository.getHighlights() }
                val actualitiesDeferred = async { repository.getActualities() }
                val standingsDeferred = async { repository.getStandings() }
                val seasonsDeferred = async { repository.getSeasons() }
                val leaguesDeferred = async { repository.getLeagues() }

                // Await all results
                val matchesResult = matchesDeferred.await()
                // Results are read only after every await returns; if any call throws, control
                // jumps to the catch before a single list is updated.
                val diwanLiveResult = diwanLiveDeferred.await()
                val highlightsResult = highlightsDeferred.await()
                val actualitiesResult = actualitiesDeferred.await()
                val standingsResult = standingsDeferred.await()
                val seasonsResult = seasonsDeferred.await()
                val leaguesResult = leaguesDeferred.await()

                // Update states with results
                matchesResult.onSuccess { response ->
                    _matches.value = response.matches
                }

                // Only a success replaces a list; on failure the previous contents stay on screen.
                highlightsResult.onSuccess { response ->
                    _highlights.value = response.highlights
                }

                actualitiesResult.onSuccess { response ->
                    _actualities.value = response.actualities
                }

                standingsResult.onSuccess { response ->
                    _standings.value = response.standings
                }

                seasonsResult.onSuccess { response ->
                    _seasons.value = response.seasons
                }

                leaguesResult.onSuccess { response ->
                    _leagues.value = response.leagues
                }

                    // Assigned without a check, since getDiwanLive returns the list itself.
                    _diwanLive.value = diwanLiveResult
                Log.d("diwan live",diwanLive.value.firstOrNull().toString())
                // Check for any errors
                matchesResult.onFailure { error ->
                    _error.value = "Failed to load matches: ${error.message}"
                }
                // Checked in this order, so when several calls fail, the last one wins: if matches
                // and standings both fail, the error names standings. Failures of seasons and
                // leagues leave no message.
                highlightsResult.onFailure { error ->
                    _error.value = "Failed to load highlights: ${error.message}"
                }
                actualitiesResult.onFailure { error ->
                    _error.value = "Failed to load actualities: ${error.message}"
                }
                standingsResult.onFailure { error ->
                    _error.value = "Failed to load standings: ${error.message}"
                }

            } catch (e: Exception) {
                _error.value = "Network error: ${e.message}"
            } finally {
                // Clears the loading flag whether the block finished, failed or threw.
                _isLoading.value = false
            }
        }
    }

    // LOAD MORE NEWS
    fun loadMoreNews() {
        // Prevents two requests for the same page at once and stops asking after an empty page has
        // marked the end.
        if (_isLoadingNews.value || !_hasMoreDataNews.value) {
            return
        }

        viewModelScope.launch {
            _isLoadingNews.value = true

            try {
                // Example: with currentNewsPage at 1 this asks for page 2; a non-empty answer is
                // appended and the counter becomes 2, so the next call asks for page 3.
                val result = repository.getActualities(
                    page = currentNewsPage + 1
                )

                result.onSuccess { response ->
                    if (response.actualities.isEmpty()) {
                        // No more news to load
                        _hasMoreDataNews.value = false
                    } else {
                        // Add new news to existing list
                        _actualities.value = _actualities.value + response.actualities
                        currentNewsPage++
                    }
                }

                // On failure the counter is unchanged, so the next call retries the same page.
                result.onFailure { error ->
                    _error.value = "Failed to load more news: ${error.message}"
                }

            } catch (e: Exception) {
                _error.value = "Network error: ${e.message}"
            } finally {
                _isLoadingNews.value = false
            }
        }
    }

    // LOAD MORE MATCHES
    fun loadMoreMatches() {
        // Also returns early while filterMatches is running, since both share the matches loading
        // flag.
        if (_isLoadingMatches.value || !_hasMoreMatches.value) {
            return
        }

        // Example: under filter A the counter is 1 and a page-2 request starts; the user switches
        // to filter B, making the counter 2, before the page returns; 1 differs from 2, so A's
        // matches are not appended to B's list.
        val filterCount = matchesFilterCount
        viewModelScope.launch {
            _isLoadingMatches.value = true

            try {
                // Asks for the page after the last one appended. The filters are the ones stored by
                // the last filterMatches call.
                val result = repository.getFilteredMatches(
                    season = currentSeasonFilter,
                    league = currentLeagueFilter,
                    page = currentMatchPage + 1
                )

                // As with news, the counter moves only on a non-empty page, so a failed page
                // is retried.
                result.onSuccess { response ->
                    if (filterCount != matchesFilterCount) return@onSuccess
                    // An empty page ends paging for this filter until filterMatches or refreshData
                    // sets the flag again.
                    if (response.matches.isEmpty()) {
                        // No more matches to load
                        _hasMoreMatches.value = false
                    } else {
                        // Add new matches to existing list
                        _matches.value = _matches.value + response.matches
                        currentMatchPage++
                    }
                }

                // Failures are reported whatever the filter counter says.
                result.onFailure { error ->
                    _error.value = "Failed to load more matches: ${error.message}"
                }

            } catch (e: Exception) {
                _error.value = "Network error: ${e.message}"
            } finally {
                _isLoadingMatches.value = false
            }
        }
    }

    // FILTER MATCHES
    fun filterMatches(season: String? = null, league: String? = null) {
        Log.d("SportsViewModel", "filterMatches called with season=$season, league=$league")

        // Stored before the request, so later pages use the new filter.
        currentSeasonFilter = season
        currentLeagueFilter = league
        // The next loadMoreMatches call will then ask for page 2.
        currentMatchPage = 1 // Reset to first page
        _hasMoreMatches.value = true // Reset pagination state
        // Incremented before launching, so any page or earlier filter answer still in flight fails
        // its count check.
        val filterCount = ++matchesFilterCount

        viewModelScope.launch {
            _isLoadingMatches.value = true

            try {
                Log.d("SportsViewModel", "Calling getFilteredMatches...")
                val result = repository.getFilteredMatches(
                    season = season,
                    league = league,
                    page = 1
                )

                result.onSuccess { response ->
                    if (filterCount != matchesFilterCount) return@onSuccess
                    Log.d("SportsViewModel", "Filter success: ${response.matches.size} matches")
                    _matches.value = response.matches
                    // Example: a season with no matches yields an empty list and false here, so
                    // loadMoreMatches will not ask for page 2.
                    _hasMoreMatches.value = response.matches.isNotEmpty()
                }

                result.onFailure { error ->
                    Log.e("SportsViewModel", "Filter failed: ${error.message}")
                    _error.value = "Failed to filter matches: ${error.message}"
                }

            } catch (e: Exception) {
                Log.e("SportsViewModel", "Filter error: ${e.message}")
                _error.value = "Network error: ${e.message}"
            } finally {
                _isLoadingMatches.value = false
            }
        }
    }

    /**
     * Returns the first three entries in the order the repository gave them, fewer if the list is
     * shorter, and an empty list before data loads.
     */
    fun getTopStandings(): List<Standing> {
        return _standings.value.take(3)
    }

    /**
     * Reads the full list, including appended pages, but only its first three items, so paging
     * does not change the result.
     */
    fun getRecentActualities(): List<Actuality> {
        return _actualities.value.take(3)
    }

    /**
     * Reloads the lists from their first pages, unfiltered: pagination counters, filters and
     * end-of-data flags start again, and a page asked for before the refresh is dropped.
     */
    fun refreshData() {
        currentNewsPage = 1
        currentMatchPage = 1
        currentLeagueFilter = null
        currentSeasonFilter = null
        _hasMoreDataNews.value = true
        _hasMoreMatches.value = true
        // Makes any filter or matches-page request started before the refresh fail its count
        // check.
        matchesFilterCount++
        loadAllData()
    }
}
