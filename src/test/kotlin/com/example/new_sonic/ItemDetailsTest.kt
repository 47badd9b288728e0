/*
 * Opens items from home through an entry, a subcategory and an item, with the grid display stored
 * first. The tests check the details screen: its fields, the favorite toggle, actor and
 * similar-item links, the trailer, series seasons and episodes, and an item the server stops
 * returning. Playback checks choose ExoPlayer just before tapping Play and look for the stream's
 * request in the backend log.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ItemDetailsTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(MainThreadEffects)
    private val run = AppRun { remove("ads") }

    @After fun tearDown() = run.close()

    private fun click(text: String) = compose.clickText(text)

    // From home through the categories to an item's details.
    private fun openItem(entry: String, subcategory: String, item: String) {
        DisplayModePreferences.setDisplayMode(run.context, DisplayMode.GRID)
        compose.openHome(run)
        compose.openEntry(entry)
        click(subcategory)
        click(item)
    }

    @Test fun aMovieShowsItsDetailsAndPlayOpensTheMoviePlayerWithIt() {
        openItem("Movies", "Action", "The Chase")
        compose.waitForText("Director: Lena Ortiz")
        listOf("Action", "112 min", "2023-05-12", "A detective races across the city to stop a heist.", "Trailer").forEach {
            // onAllNodesWithText(...)[0] tolerates texts such as "Action" appearing more than
            // once, where a single-node lookup would fail.
            compose.onAllNodesWithText(it)[0].assertExists()
        }
        // Stored before Play, so the player that opens is ExoPlayer.
        PlayerPreferences.setPlayerTypeForMoviesSeries(run.context, PlayerType.EXO_PLAYER)
        click("Play")
        // The player opens the movie's sourceUrl.
        compose.waitForRequest(run, "GET /movies/2001.mp4")
    }

    @Test fun theFavoriteButtonAddsAndRemovesTheMovie() {
        openItem("Movies", "Action", "The Chase")
        click("Add to favorites")
        compose.waitForText("Remove from favorites")
        val prefs = run.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // The movie's id is stored in the "movies" set; removing it leaves an empty set rather
        // than no set.
        assertEquals(setOf("2001"), prefs.getStringSet("movies", null))
        click("Remove from favorites")
        compose.waitForText("Add to favorites")
        assertEquals(emptySet<String>(), prefs.getStringSet("movies", null))
    }

    @Test fun anActorAndASimilarItemOpenTheirDetails() {
        openItem("Movies", "Action", "The Chase")
        // Actors and similar items sit below the fold, so each is scrolled into view before it is
        // tapped.
        compose.scrollTo("Ana Cruz")
        click("Ana Cruz")
        // The actor's screen shows the role played in this movie.
        compose.waitForText("as Detective Vega")
        run.back()
        compose.scrollTo("Night Raid")
        click("Night Raid")
        compose.waitForText("Thriller")
    }

    @Test fun theTrailerButtonShowsTheTrailer() {
        openItem("Movies", "Action", "The Chase")
        click("Trailer")
        compose.waitForText("Close trailer")
        click("Close trailer")
        compose.waitForText("Trailer")
    }

    @Test fun aSeriesShowsItsSeasonsAndAnEpisodeOpensTheSeriesPlayerWithItsSeasonAndIndex() {
        openItem("Series", "Comedy", "Office Days")
        compose.waitForText("Pilot")
        compose.onNodeWithText("The Printer").assertExists()
        compose.scrollTo("Season 2")
        click("Season 2")
        compose.waitForText("New Boss")
        // Choosing season 2 replaces the listed episodes instead of adding to them.
        compose.onNodeWithText("Pilot").assertDoesNotExist()
        PlayerPreferences.setPlayerTypeForMoviesSeries(run.context, PlayerType.EXO_PLAYER)
        compose.scrollTo("New Boss")
        click("New Boss")
        // The player plays the second season's first episode.
        compose.waitForRequest(run, "GET /series/3001/2/1.mp4")
    }

    @Test fun anItemTheServerNoLongerGivesShowsTheEmptyState() {
        openItem("Movies", "Action", "Night Raid")
        compose.waitForText("Thriller")
        run.back()
        compose.waitForText("The Chase")
        // The item is removed from the backend after the list has loaded, so the list still shows
        // it, but opening its details finds nothing.
        run.data.getAsJsonArray("items").removeAll { it.asJsonObject.get("id").asInt == 2001 }
        click("The Chase")
        compose.waitForText("This item is not available")
    }
}
