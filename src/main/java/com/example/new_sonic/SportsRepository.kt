package com.example.new_sonic

/**
 * Wraps SportsApiService calls so thrown exceptions come back as values: Result.failure in most
 * methods, an empty list in getDiwanLive.
 */
class SportsRepository(private val apiService: SportsApiService) {

    suspend fun getMatches(): Result<MatchesResponse> {
        // The service already returns a Result, which passes through unchanged; only thrown
        // exceptions are converted.
        return try {
            apiService.getMatches()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * With no arguments this asks for page 1 with every filter null; nulls are forwarded as given.
     */
    suspend fun getFilteredMatches(
        season: String? = null,
        league: String? = null,
        team: String? = null,
        page: Int = 1
    ): Result<MatchesResponse> {
        return try {
            apiService.getFilteredMatches(
                season = season,
                league = league,
                team = team,
                page = page
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getHighlights(): Result<HighlightsResponse> {
        return try {
            apiService.getHighlights()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getDiwanLive(
        username: String?,
        password: String?,
        categoryId: Int
    ): List<Map<String, Any?>> {
        // A failed request returns the same empty list as a call that found no entries.
        return try {
            apiService.getDiwanLive(username, password, categoryId)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * A null page is forwarded as is; limit defaults to 10.
     */
    suspend fun getActualities(page: Int? = null, limit: Int = 10): Result<ActualityResponse> {
        return try {
            apiService.getActualities(page, limit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getStandings(): Result<StandingsResponse> {
        return try {
            apiService.getStandings()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getSeasons(): Result<SeasonsResponse> {
        return try {
            apiService.getSeasons()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * As elsewhere, the caught exception is kept inside the failure for the caller to inspect.
     */
    suspend fun getLeagues(): Result<LeaguesResponse> {
        return try {
            apiService.getLeagues()
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
