/*
 * Covers favorites and search on a landscape 960 × 540 dp screen. The favorites test seeds stored
 * favorites in "AppPrefs" and marks a channel from its player. It then checks that the Favorites
 * screen lists and opens each kind, and that an unmarked item drops out. The search tests use one
 * result per page, set through search_page_size, and count "POST /search" in the backend's request
 * log to see paging and where it stops.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.google.gson.JsonObject

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class FavoritesAndSearchTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(MainThreadEffects)
    // A page of search results holds one item.
    private val run = AppRun { remove("ads"); addProperty("search_page_size", 1) }

    @After fun tearDown() = run.close()

    private fun click(text: String) = compose.clickText(text)

    @Test fun withNoFavoritesTheScreenShowsItsEmptyState() {
        compose.openHome(run)
        compose.openEntry("Favorites")
        compose.waitForText("No items in favorites")
    }

    @Test fun markedFavoritesAreListedOpenTheirScreensAndUnmarkingRemovesThem() {
        // Favorites are stored as string sets of ids under "movies" and "series"; 2001 and 3001
        // are the movie and series the list shows.
        run.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
            .putStringSet("movies", setOf("2001")).putStringSet("series", setOf("3001")).apply()
        // Stored before the app opens: channels play on ExoPlayer and the lists show as a grid.
        PlayerPreferences.setPlayerTypeForChannels(run.context, PlayerType.EXO_PLAYER)
        DisplayModePreferences.setDisplayMode(run.context, DisplayMode.GRID)
        compose.openHome(run)
        // A channel is marked from its player.
        compose.openEntry("Channels")
        click("News")
        click("News 24")
        compose.waitForRequest(run, "GET /live/1001.ts")
        // Tapping the player shows its controls, including the favorite button.
        compose.onRoot().performClick()
        click("Add to favorites")
        compose.waitForText("Remove from favorites")
        // Three backs, each followed by idling so it is handled before the next, leave the player,
        // the channel list and the category list.
        repeat(3) {
            run.back()
            compose.waitForIdle()
        }
        compose.waitForText("Expires")

        compose.openEntry("Favorites")
        // The section headers and one item of each kind must all appear.
        listOf("CHANNELS", "MOVIES", "SERIES", "News 24", "The Chase", "Office Days").forEach { compose.waitForText(it) }
        // The first scrollable node holds the favorites; the item is scrolled into composition
        // before it is tapped.
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Office Days"))
        click("Office Days")
        compose.waitForText("Director: Sam Lee")
        run.back()
        compose.waitForText("News 24")
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("News 24"))
        click("News 24")
        // Opening the channel from Favorites requests its stream again, so the count reaches 2.
        compose.waitWithLooper { run.backend.requests.count { it == "GET /live/1001.ts" } == 2 }
        run.back()
        compose.waitForText("The Chase")
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("The Chase"))
        click("The Chase")
        // The movie is unmarked from its details, so back on Favorites the series stays and the
        // movie is gone.
        click("Remove from favorites")
        compose.waitForText("Add to favorites")
        run.back()
        compose.waitForText("Office Days")
        compose.onNodeWithText("The Chase").assertDoesNotExist()
    }

    // Search for movies, from the movies' search icon.
    private fun searchMovies(query: String) {
        compose.openHome(run)
        compose.openEntry("Movies")
        compose.waitForText("Films")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.waitForText("Search movies")
        // The search runs when the text changes; there is no submit step.
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
    }

    @Test fun aQueryListsTheMatchingItemsOfTheTypePageByPageAndOneOpensItsDetails() {
        searchMovies("a")
        compose.waitForText("The Chase")
        // Near the end of the list the next page comes, until one is empty.
        compose.waitForText("Night Raid")
        // Three requests: two one-item pages followed by an empty page that stops the paging.
        // "Office Days" never appears because only movies are searched.
        compose.waitWithLooper { run.backend.requests.count { it == "POST /search" } == 3 }
        compose.onNodeWithText("Office Days").assertDoesNotExist()
        click("Night Raid")
        compose.waitForText("Thriller")
    }

    // A slow server: the second query is typed while the first one's page is on its way.
    @Test fun aQueryTypedOverAnEarlierOneListsOnlyItsOwnResults() {
        // Delays "/search" replies by 1 000 ms.
        run.data.add("reply_ms", JsonObject().apply { addProperty("/search", 1_000) })
        searchMovies("chase")
        compose.onNode(hasSetTextAction()).performTextReplacement("night")
        // The earlier query's page, asked for first, has come by now.
        compose.waitForText("Night Raid")
        // The earlier query's page is dropped even though it arrived, because it no longer matches
        // the query in the field.
        compose.onNodeWithText("The Chase").assertDoesNotExist()
    }

    @Test fun aQueryWithNoMatchShowsTheEmptyState() {
        searchMovies("zzz")
        compose.waitForText("No results for \"zzz\"")
        // The first page is empty, so paging stops after a single request.
        assertEquals(1, run.backend.requests.count { it == "POST /search" })
    }
}
