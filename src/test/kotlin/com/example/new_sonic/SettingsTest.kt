/*
 * Checks the settings screen panel by panel under Robolectric, then follows each stored choice
 * back into the app. The choices covered are hidden bouquets, category order, the mature-content
 * PIN, the chosen server URL, display mode, multi-screen and player type. A typical test opens
 * settings from home and changes something. It then either reads the stored preference directly,
 * or goes back home and into the channel categories through openChannels to see the effect. Each
 * test has its own run, built with "ads" removed and closed after the test.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import org.robolectric.annotation.Config
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SettingsTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(MainThreadEffects)
    private val run = AppRun { remove("ads") }

    @After fun tearDown() = run.close()

    private fun click(text: String) = compose.clickText(text)

    private fun openSettings() {
        compose.openHome(run)
        compose.openSettings()
    }

    // Back to home from settings, then to the channel categories.
    private fun openChannels() {
        run.back()
        compose.waitForText("Expires")
        // Channels may lie below the visible part of the home list, so the scrollable node is
        // scrolled to it before the click; Live TV then marks the categories as loaded.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Channels"))
        compose.onNodeWithText("Channels").performClick()
        compose.waitForText("Live TV")
    }

    /**
     * Gives the left edge, in root coordinates, of the first node with this text; comparing two
     * such edges tells which category is laid out first.
     */
    private fun left(text: String) = compose.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.left

    @Test fun eachEntryShowsItsPanel() {
        openSettings()
        listOf(
            "Show/Hide Bouquet" to "Save bouquets", "Reorder Categories" to "Save order", "Show/Hide Mature content" to "Change PIN",
            "URLs List" to "Backup server", "Categories View" to "Carousel", "MultiScreen" to "3 screens", "Player Type" to "Movies and series"
        ).forEach { (entry, panel) ->
            click(entry)
            // Every entry is paired with a text only its own panel shows, so a panel that fails to
            // switch fails the test at that entry.
            compose.waitForText(panel)
        }
    }

    @Test fun hidingABouquetRemovesItsCategoriesAndShowingItBringsThemBack() {
        openSettings()
        // Clicking Basic and saving is expected to hide the Adult category. The same click and
        // save made a second time below are expected to bring it back.
        click("Basic")
        click("Save bouquets")
        openChannels()
        compose.onNodeWithText("Adult").assertDoesNotExist()
        run.back()
        compose.waitForText("Expires")
        compose.openSettings()
        click("Basic")
        click("Save bouquets")
        openChannels()
        compose.waitForText("Adult")
    }

    @Test fun aNewCategoryOrderIsTheOrderTheCategoriesShow() {
        openSettings()
        click("Reorder Categories")
        click("Channels")
        compose.waitForText("Adult")
        // Live TV must be present and placed on screen before the order changes, so the comparison
        // after saving has a baseline.
        assertTrue(left("Live TV") >= 0)
        // Adult comes second; its Up moves it first.
        compose.onAllNodesWithText("Up")[1].performClick()
        click("Save order")
        openChannels()
        compose.waitForText("Adult")
        // After saving, Adult's left edge must lie left of Live TV's, meaning it now comes first.
        assertTrue(left("Adult") < left("Live TV"))
    }

    @Test fun changingThePinNeedsTheOldOneAndTheAdultCategoryThenOpensWithTheNewOne() {
        // The old PIN is written straight into the AppPrefs shared preferences before the app
        // opens, so the change starts from 1234.
        run.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("mature_content_pin", "1234").apply()
        openSettings()
        click("Show/Hide Mature content")
        click("Change PIN")
        // Replaces the whole text of the one editable field carrying this label, so each entry
        // overwrites whatever that field held before.
        fun enter(field: String, pin: String) = compose.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(pin)
        // A wrong old PIN comes first and must be refused before the new PINs are compared.
        enter("Old PIN", "0000")
        enter("New PIN", "5678")
        enter("Confirm New PIN", "5678")
        click("Save")
        compose.waitForText("Incorrect old PIN")
        enter("Old PIN", "1234")
        // With the old PIN now right, a confirmation one digit off must give the mismatch message.
        enter("Confirm New PIN", "5679")
        click("Save")
        compose.waitForText("PINs don't match")
        enter("Confirm New PIN", "5678")
        click("Save")
        assertEquals("PIN changed", compose.waitForToast(1))
        openChannels()
        click("Adult")
        // The Adult category asks for a PIN; the new one must open it, shown by Late Night.
        compose.onNode(hasSetTextAction()).performTextReplacement("5678")
        compose.onNodeWithText("Submit").performClick()
        compose.waitForText("Late Night")
    }

    @Test fun aChosenUrlIsStoredAndTheNextRequestsCarryIt() {
        PlayerPreferences.setPlayerTypeForChannels(run.context, PlayerType.EXO_PLAYER)
        DisplayModePreferences.setDisplayMode(run.context, DisplayMode.GRID)
        openSettings()
        click("URLs List")
        click("Backup server")
        compose.waitForIdle()
        // The backup server is expected to be stored as URL id 2.
        assertEquals(2, getSelectedUrlId(run.context))
        openChannels()
        click("News")
        click("News 24")
        // The backup server serves the channel's stream.
        compose.waitForRequest(run, "GET /backup/live/1001.ts")
    }

    @Test fun theUrlListWithTheServerOutOfReachEndsItsLoadingAndTheScreenGoesOn() {
        openSettings()
        // The backend is stopped before the URL list is opened, so that list's loading fails.
        run.backend.stop()
        click("URLs List")
        // Loading counts as over once no indeterminate progress bar is left; five seconds are
        // allowed.
        compose.waitUntil(5_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Backup server").assertDoesNotExist()
        // With no list loaded, another panel must still open.
        click("Categories View")
        compose.waitForText("Carousel")
    }

    @Test fun displayModeMultiScreenAndPlayerTypeAreStoredAndFollowed() {
        openSettings()
        click("Categories View")
        click("Grid")
        click("MultiScreen")
        compose.waitForText("Multi-screen for the next channel")
        // onNode fails unless exactly one toggleable node exists, so this click reaches the
        // multi-screen switch.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("2 screens").performClick()
        click("Player Type")
        // The second ExoPlayer option is chosen; the assertion below reads it back as the
        // channels' player type.
        compose.onAllNodesWithText("ExoPlayer")[1].performClick()
        compose.waitForIdle()
        assertEquals(DisplayMode.GRID, DisplayModePreferences.getDisplayMode(run.context))
        assertEquals(PlayerType.EXO_PLAYER, PlayerPreferences.getPlayerTypeForChannels(run.context))
        openChannels()
        // The grid shows the subcategories by name only, without the carousel's numbers.
        compose.waitForText("News")
        compose.onNodeWithText("1").assertDoesNotExist()
        click("News")
        click("News 24")
        // With multi-screen on and 2 screens chosen, opening News 24 must request its own stream,
        // 1001, and a second one, 1004.
        compose.waitForRequest(run, "GET /live/1001.ts")
        compose.waitForRequest(run, "GET /live/1004.ts")
    }
}
