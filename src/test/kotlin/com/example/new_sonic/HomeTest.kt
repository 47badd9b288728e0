/*
 * Checks home after activation: its entries and expiry date, the bouquet ids it stores, the
 * drawer, the demo account, advertisements, and reloading after a settings change. openHome takes
 * the activation code, 111111 by default, while the demo test uses 222222. `run` is a var because
 * the ad test closes it and replaces it with a run that keeps its ads.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(MainThreadEffects)
    /**
     * A var so that the ad test can swap in a run that keeps the "ads" entry.
     */
    private var run = AppRun { remove("ads") }

    @After fun tearDown() = run.close()

    private fun openHome(code: String = "111111") = compose.openHome(run, code)

    private fun back() = run.back()

    private fun drawerEntries() = compose.drawerEntries()

    @Test fun homeLoadsTheIdsOfTheUsersBouquetsAndShowsItsEntriesAndExpiryDate() {
        openHome()
        compose.onNodeWithText("Expires: 2035-12-31").assertExists()
        listOf("Movies", "Series", "Channels", "Kids", "Ramadan", "Spacetoon", "Favorites", "Sports", "Request content").forEach {
            // performScrollToNode fails when no node matches, so scrolling to each entry also
            // asserts that it exists.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(it))
        }
        val prefs = run.prefs
        // Home stores each type's ids as a string set in the run's preferences.
        assertEquals(setOf("2001", "2002", "2003"), prefs.getStringSet("moviesIds", null))
        assertEquals(setOf("3001", "3002"), prefs.getStringSet("seriesIds", null))
        assertEquals(setOf("1001", "1002", "1003", "1004", "1005"), prefs.getStringSet("channelsIds", null))
    }

    @Test fun eachEntryOpensItsRoute() {
        openHome()
        listOf(
            "Movies" to "Films", "Series" to "Shows", "Channels" to "Live TV", "Kids" to "Cartoons",
            "Ramadan" to "Action", "Spacetoon" to "Space Kids", "Favorites" to "No items in favorites",
            "Sports" to "Accueil", "Request content" to "Demande de contenu"
        ).forEach { (entry, screen) ->
            compose.openEntry(entry)
            // Each entry's screen is recognised by one text, and back must return to home before
            // the next entry.
            compose.waitForText(screen)
            back()
            compose.waitForText("Expires")
        }
        compose.onNodeWithContentDescription("Chatbot").performClick()
        compose.waitForText("Votre message")
    }

    @Test fun theDrawerOpensUserInfoWithTheStoredAccountAndSettings() {
        openHome()
        val entries = drawerEntries()
        // drawerEntries gives indices among the clickable nodes; the regular account has two, user
        // info first, while openSettings opens the other.
        assertEquals(2, entries.size)
        compose.onAllNodes(hasClickAction())[entries[0]].performClick()
        compose.waitForText("User info")
        listOf("Activation code: 111111", "Username: user1", "Expiry date: 2035-12-31", "User ID: 101", "Android ID: a1b2c3d4e5f60718")
            .forEach { compose.onNodeWithText(it).assertExists() }
        back()
        compose.waitForText("Expires")
        compose.openSettings()
    }

    @Test fun aDemoAccountHasNoSettingsAndItsChannelsAreTheDemoChannels() {
        PlayerPreferences.setPlayerTypeForChannels(run.context, PlayerType.EXO_PLAYER)
        openHome("222222")
        // The demo account's drawer has a single entry, so there are no settings.
        assertEquals(1, drawerEntries().size)
        compose.onNodeWithContentDescription("Close Drawer").performClick()
        compose.openEntry("Channels")
        compose.clickText("Demo One")
        // The stream requested has id 1006, which is not among the regular account's channel ids
        // 1001–1005.
        compose.waitForRequest(run, "GET /live/1006.ts")
    }

    @Test fun anAdIsShownAsManyTimesAsItsDisplayTimesSay() {
        // Closes the ads-free run and starts one with the full data.
        run.close()
        run = AppRun()
        openHome()
        repeat(2) { shown ->
            compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Advertisement").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Close").performClick()
            // Each close lowers the stored count: 1 after the first pass (shown = 0) and 0 after
            // the second.
            assertEquals(1 - shown, run.context.getSharedPreferences("AdsPrefs", Context.MODE_PRIVATE).getInt("ad_remaining_1", -1))
            run.relaunch()
            compose.skipIntro()
            compose.waitForText("Expires")
        }
        // The third launch still fetches ads, making three requests, but with a count of 0 no
        // advertisement shows.
        compose.waitWithLooper { run.backend.requests.count { it == "GET /getAdsForApp" } == 3 }
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithContentDescription("Advertisement").fetchSemanticsNodes().isEmpty())
    }

    @Test fun afterASettingsChangeHomeLoadsAgain() {
        openHome()
        compose.openSettings()
        compose.onNodeWithText("Save bouquets").performClick()
        back()
        compose.waitForText("Expires")
        // Saving bouquets makes home initialize again, which shows up as a second "POST
        // /initialize_app".
        compose.waitWithLooper { run.backend.requests.count { it == "POST /initialize_app" } == 2 }
    }
}
