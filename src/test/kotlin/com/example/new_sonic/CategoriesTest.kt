/*
 * End-to-end Robolectric tests of the category screens reached from home, run against the stub
 * backend with the sample data's "ads" entry removed. Each test builds its own AppRun and sets any
 * data or preference changes before openHome launches the app. It then walks the screens by touch
 * and asserts on shown text, backend requests, toasts, and the on-screen position or width of
 * cards. tearDown closes the run after every test, stopping that test's backend.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.google.gson.JsonArray
import com.google.gson.JsonObject

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CategoriesTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(MainThreadEffects)
    private val run = AppRun { remove("ads") }

    /**
     * Stops this test's backend and clears the server property, so the next test starts on a fresh
     * one.
     */
    @After fun tearDown() = run.close()

    // Home's entry for a type, with the subcategories shown as a grid unless the test says otherwise.
    private fun open(entry: String, displayMode: DisplayMode = DisplayMode.GRID) {
        // Written before launch, so the first screen that opens already uses this mode.
        DisplayModePreferences.setDisplayMode(run.context, displayMode)
        compose.openHome(run)
        compose.openEntry(entry)
    }

    private fun click(text: String) = compose.clickText(text)

    /**
     * Reads the left edge in root coordinates, used to compare the order of two cards in the same
     * row.
     */
    private fun left(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left

    /**
     * The card width in root coordinates, compared before and after changing the grid size.
     */
    private fun width(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.width

    @Test fun moviesShowTheBouquetsParentsThenSubcategoriesThenItemsAndAnItemOpensItsDetails() {
        open("Movies")
        compose.waitForText("Films")
        click("Action")
        compose.waitForText("The Chase")
        compose.onNodeWithText("Night Raid").assertExists()
        click("The Chase")
        compose.waitForText("Director: Lena Ortiz")
    }

    @Test fun aSubcategoryWithNoItemsShowsTheEmptyState() {
        // Adds movie category 22 under parent "2" in bouquet 1, before open launches the app. No
        // item in the data belongs to it.
        run.data.getAsJsonArray("categories").add(JsonObject().apply {
            addProperty("id", 22); addProperty("name", "Western"); addProperty("type", "movies")
            add("bouquets", JsonArray().apply { add(1) }); addProperty("parent", "2")
        })
        open("Movies")
        click("Western")
        compose.waitForText("No items available")
    }

    @Test fun eachOtherTypeShowsItsCategoriesAndItems() {
        DisplayModePreferences.setDisplayMode(run.context, DisplayMode.GRID)
        compose.openHome(run)
        listOf(
            "Series" to listOf("Shows", "Comedy", "Office Days"),
            "Kids" to listOf("Series", "Cartoons", "Space Kids"),
            "Ramadan" to listOf("Movies", "Action", "The Chase"),
        ).forEach { (entry, path) ->
            compose.openEntry(entry)
            compose.waitForText(path[0])
            click(path[1])
            compose.waitForText(path[2])
            // Goes back to home and waits for it before opening the next entry, so each entry
            // starts from the same place.
            run.back()
            compose.waitForText("Expires")
        }
        // The Spacetoon entry is checked separately, because it shows a featured view and a search
        // instead of the category path.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Spacetoon"))
        compose.onNodeWithText("Spacetoon").performClick()
        compose.waitForText("Spacetoon Planets")
        compose.waitForText("Space Kids")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.waitForText("Search Spacetoon series")
    }

    @Test fun spacetoonsFeaturedRowShowsItsSeriesWhichOpensItsDetails() {
        open("Spacetoon")
        compose.waitForText("Featured Content")
        // Waits for the series image to be requested, so the featured row has loaded before the
        // click.
        compose.waitForRequest(run, "GET /img/spacekids.png")
        // The featured card is the first of the series' two, above the planets' items.
        compose.onAllNodesWithContentDescription("Space Kids")[0].performClick()
        compose.waitForText("Season 1")
    }

    @Test fun aChannelOpensTheChannelPlayer() {
        open("Channels")
        compose.waitForText("Live TV")
        click("News")
        // ExoPlayer is chosen before the channel tap. The test then checks playback by waiting for
        // the stream request, not for text on screen.
        PlayerPreferences.setPlayerTypeForChannels(run.context, PlayerType.EXO_PLAYER)
        click("News 24")
        // The player opens the channel's stream.
        compose.waitForRequest(run, "GET /live/1001.ts")
    }

    @Test fun displayModeAndGridSizeChangeWhatShows() {
        open("Movies", DisplayMode.CAROUSEL)
        compose.waitForText("Action")
        // The carousel numbers its cards.
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithContentDescription("View options").performClick()
        click("GRID")
        // The numbered carousel cards disappear once the grid replaces them.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("1").fetchSemanticsNodes().isEmpty() }
        assertEquals(DisplayMode.GRID, DisplayModePreferences.getDisplayMode(run.context))
        click("Action")
        compose.waitForText("The Chase")
        // The card's width at the medium grid size, which the large size must exceed.
        val medium = width("The Chase")
        compose.onNodeWithContentDescription("View options").performClick()
        click("LARGE")
        compose.waitForIdle()
        assertTrue(width("The Chase") > medium)
    }

    @Test fun theGenreAndRatingFiltersChangeWhatShows() {
        open("Movies")
        click("Action")
        compose.waitForText("Night Raid")
        // Establishes the starting order, which sorting ascending later reverses.
        assertTrue(left("The Chase") < left("Night Raid"))
        compose.onNodeWithContentDescription("Filter").performClick()
        click("Thriller")
        // The Thriller filter must hide The Chase while Night Raid stays.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("The Chase").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Night Raid").assertExists()
        compose.onNodeWithContentDescription("Filter").performClick()
        // Resets the genre first, so both films show again before the sort order is checked.
        click("All")
        compose.onNodeWithContentDescription("Filter").performClick()
        click("Ascending")
        compose.waitForText("The Chase")
        assertTrue(left("Night Raid") < left("The Chase"))
    }

    @Test fun anAdultCategoryOpensOnlyWithTheStoredPin() {
        // Stores the PIN in the app's preferences before launch. The category must accept only
        // this value.
        run.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("mature_content_pin", "1234").apply()
        open("Channels")
        click("Adult")
        compose.waitForText("Enter PIN Code")
        compose.onNode(hasSetTextAction()).performTextReplacement("0000")
        compose.onNodeWithText("Submit").performClick()
        // A wrong PIN produces both inline text and a toast. The toast is the first one shown in
        // this test.
        compose.waitForText("Wrong code")
        assertEquals("Incorrect PIN", compose.waitForToast(1))
        compose.onNode(hasSetTextAction()).performTextReplacement("1234")
        compose.onNodeWithText("Submit").performClick()
        compose.waitForText("Late Night")
    }

    @Test fun backWalksUpTheLevels() {
        open("Movies")
        click("Action")
        compose.waitForText("The Chase")
        // Each press of the Back control goes up one level: items, then subcategories, then home.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Films")
        compose.onNodeWithText("The Chase").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Expires")
    }
}
