/*
 * Walks the sports screen's tabs, season and league filters, list paging and match detail under
 * Robolectric, each test with its own run lacking "ads". openSports scrolls home to Sports and
 * waits for "Accueil" as the sign the screen is up. Each test then clicks a tab and waits for a
 * text that only that tab's data holds, such as a score, a headline or a points total.
 */
package com.example.new_sonic

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SportsTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(MainThreadEffects)
    private val run = AppRun { remove("ads") }

    @After fun tearDown() = run.close()

    private fun click(text: String) = compose.clickText(text)

    private fun openSports() {
        compose.openHome(run)
        // Sports may lie below the visible part of the home list, so the scrollable node is
        // scrolled to it before the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Sports"))
        compose.onNodeWithText("Sports").performClick()
        compose.waitForText("Accueil")
    }

    @Test fun theSportsScreenShowsMatchesNewsStandingsAndHighlights() {
        openSports()
        click("Matches")
        compose.waitForText("2 - 1")
        click("News")
        compose.waitForText("Lions top the table")
        click("Standings")
        compose.waitForText("9 pts")
        click("Highlights")
        compose.waitForText("Cup night recap")
    }

    @Test fun aSeasonOrALeagueShowsOnlyItsMatches() {
        openSports()
        click("Matches")
        // Both pages are in before filtering.
        compose.waitForText("1 - 3")
        // The season filter starts at Toutes. Choosing 2024 must remove the 2 - 1 match within 15
        // seconds while 1 - 3 stays.
        click("Season: Toutes")
        click("2024")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("2 - 1").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("1 - 3").assertExists()
        // The season is set back to Toutes before the league is filtered, so only the league
        // decides what remains.
        click("Season: 2024")
        click("Toutes")
        click("League: Toutes")
        compose.waitForText("2 - 1")
        // Cup must leave 3 - 2 and drop both 2 - 1 and 1 - 3.
        click("Cup")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("2 - 1").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("3 - 2").assertExists()
        compose.onNodeWithText("1 - 3").assertDoesNotExist()
    }

    @Test fun theNextPagesOfMatchesAndNewsLoadAtTheEndOfTheLists() {
        openSports()
        click("Matches")
        // A page holds two matches; the third and fourth come with the next page.
        compose.waitForText("2 - 1")
        compose.waitForText("1 - 3")
        click("News")
        compose.waitForText("Lions top the table")
        // A second GET /sports/actualities shows the news list asked for another page once its end
        // was reached.
        compose.waitWithLooper { run.backend.requests.count { it == "GET /sports/actualities" } >= 2 }
    }

    @Test fun aMatchOpensItsDetailAndPlayOpensItsStream() {
        PlayerPreferences.setPlayerTypeForMoviesSeries(run.context, PlayerType.EXO_PLAYER)
        openSports()
        click("Matches")
        click("2 - 1")
        // "Ligue 1 · 2025" marks the detail screen. [0] is used below because a team or score may
        // show more than once there.
        compose.waitForText("Ligue 1 · 2025")
        listOf("Lions", "Eagles", "2 - 1").forEach { compose.onAllNodesWithText(it)[0].assertExists() }
        click("Play")
        // Play must request the match's own stream, which ExoPlayer, set above, opens.
        compose.waitForRequest(run, "GET /sports/streams/m1.mp4")
    }
}
