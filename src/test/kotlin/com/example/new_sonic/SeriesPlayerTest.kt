/*
 * Drives the series and Spacetoon player screens under Robolectric against the backend that AppRun
 * brings up. Each test first walks to an episode through the UI, then acts by touch or by remote
 * key presses. Most tests go through playNewBoss, which stores ExoPlayer as the movies-and-series
 * player and the grid display mode before home opens. Tests end by waiting for the stream request
 * the backend logged, or by reading the live ExoPlayer that exo finds in the view tree. Each test
 * gets its own run, built with "ads" removed in its setup block, and tearDown closes it.
 */
package com.example.new_sonic

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.lifecycle.Lifecycle
import com.google.android.exoplayer2.C
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// A landscape screen, as players are used, wide enough for the whole control bar.
@Config(qualifiers = "w960dp-h540dp-land")
class SeriesPlayerTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(MainThreadEffects)
    /**
     * JUnit makes a new instance of the class for every test, so each test has its own run and
     * shares no state with the others.
     */
    private val run = AppRun { remove("ads") }

    @After fun tearDown() = run.close()

    private fun click(text: String) = compose.clickText(text)

    // From home through Series and Comedy to Office Days, its second season's first episode, on
    // ExoPlayer; the screens before it are walked by touch, and the player opens on a TV if asked.
    private fun playNewBoss(onTv: Boolean = false) {
        // These preferences are stored through run.context before openHome, so they are in place
        // before any of the app's screens is shown.
        PlayerPreferences.setPlayerTypeForMoviesSeries(run.context, PlayerType.EXO_PLAYER)
        DisplayModePreferences.setDisplayMode(run.context, DisplayMode.GRID)
        compose.openHome(run)
        compose.openEntry("Series")
        click("Comedy")
        click("Office Days")
        // The season and the episode may lie below the visible part of the list, so each is
        // scrolled to before it is clicked.
        compose.scrollTo("Season 2")
        click("Season 2")
        compose.scrollTo("New Boss")
        // TV mode is switched on only after the lists were walked by touch, just before the
        // episode opens, so only the player runs as on a TV.
        if (onTv) run.tv()
        click("New Boss")
        // The path carries season 2 and episode 1, so waiting for it means this episode's stream
        // was asked for before the caller goes on.
        compose.waitForRequest(run, "GET /series/3001/2/1.mp4")
    }

    /**
     * Searches the activity's whole view tree depth first from the decor view and keeps the player
     * of the last StyledPlayerView met. If no such view exists, or its player is not an ExoPlayer,
     * player stays null and the !! throws, failing the test.
     */
    private fun exo(): ExoPlayer {
        var player: ExoPlayer? = null
        fun search(view: View) {
            if (view is StyledPlayerView) player = view.player as? ExoPlayer
            if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))
        }
        // onActivity runs the search with the live activity on the main thread, where the view
        // tree may be read.
        run.scenario!!.onActivity { search(it.window.decorView) }
        return player!!
    }

    /**
     * A tap on the root brings up the controls. The title line beginning "Office Days ·" is taken
     * as the sign they are shown, so their buttons can then be found.
     */
    private fun showControls() {
        compose.onRoot().performClick()
        compose.waitForText("Office Days ·")
    }

    @Test fun onATvOkShowsTheControlsAndDownInTheirBarMovesToExit() {
        playNewBoss(onTv = true)
        run.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForText("Office Days ·")
        run.press(KeyEvent.KEYCODE_DPAD_DOWN)
        compose.onNodeWithContentDescription("Exit").assertIsFocused()
    }

    @Test fun onATvOkRunsTheRingedControlSoRightOfPlayPauseJumpsTenSeconds() {
        playNewBoss(onTv = true)
        // The start position is read only once ExoPlayer reports playing, so the check below
        // measures the jump rather than start-up.
        compose.waitWithLooper { exo().isPlaying }
        run.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForText("Office Days ·")
        val before = exo().currentPosition
        // One RIGHT then OK from where the controls put focus; the assertion below expects this to
        // run a forward jump.
        run.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        run.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForIdle()
        // With before at 5 000 ms, the position must reach at least 15 000. Using >= leaves room
        // for playback moving on during the wait.
        assertTrue(exo().currentPosition >= before + 10_000)
    }

    @Test fun onATvTheEpisodeMenuOpenedByRemoteTakesItsKeysAndOkPlaysAnEpisode() {
        playNewBoss(onTv = true)
        run.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForText("Office Days ·")
        // Two LEFT presses then OK are expected to open the episode menu, which is recognised by
        // its Season 1 entry.
        repeat(2) { run.press(KeyEvent.KEYCODE_DPAD_LEFT) }
        run.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForText("Season 1")
        // Once the menu has focus: from Season 2's New Boss to Season 1, then down to its second
        // episode, a frame apart as a user's presses are.
        compose.waitForIdle()
        run.press(KeyEvent.KEYCODE_DPAD_LEFT)
        compose.waitForIdle()
        run.press(KeyEvent.KEYCODE_DPAD_DOWN)
        run.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Season 1, episode 2 in the path: the episode two presses away was the one played.
        compose.waitForRequest(run, "GET /series/3001/1/2.mp4")
    }

    @Test fun subtitlesTurnedOffAreOffInExoPlayer() {
        playNewBoss()
        showControls()
        compose.onNodeWithContentDescription("Tracks").performClick()
        click("Off")
        compose.waitForIdle()
        // Choosing Off must show up as the text track type disabled as a whole in the player's
        // selection parameters, not merely as no text track being picked.
        assertTrue(C.TRACK_TYPE_TEXT in exo().trackSelectionParameters.disabledTrackTypes)
    }

    @Test fun leavingTheAppPausesTheEpisodeAndComingBackPlaysIt() {
        playNewBoss()
        compose.waitForIdle()
        // Moving to CREATED takes a resumed activity through onPause and onStop, as leaving the
        // app does; RESUMED below brings it back to the foreground.
        run.scenario!!.moveToState(Lifecycle.State.CREATED)
        assertFalse(exo().playWhenReady)
        run.scenario!!.moveToState(Lifecycle.State.RESUMED)
        assertTrue(exo().playWhenReady)
    }

    @Test fun theEpisodeMenuListsTheSeasonsEpisodesAndChoosingOnePlaysIt() {
        playNewBoss()
        showControls()
        compose.onNodeWithContentDescription("Episodes").performClick()
        compose.waitForText("Season 1")
        click("Season 1")
        // Pilot appearing shows that Season 1's list replaced Season 2's, so The Printer can be
        // chosen from it.
        compose.waitForText("Pilot")
        click("The Printer")
        compose.waitForRequest(run, "GET /series/3001/1/2.mp4")
    }

    @Test fun playPauseAndTenSecondsActOnThePlayer() {
        playNewBoss()
        compose.waitWithLooper { exo().isPlaying }
        showControls()
        compose.onNodeWithContentDescription("Play/Pause").performClick()
        compose.waitForIdle()
        // Play/Pause pressed while playing must clear playWhenReady.
        assertFalse(exo().playWhenReady)
        // The position is read while paused, so only the forward jump can move it by 10 000 ms or
        // more.
        val before = exo().currentPosition
        compose.onNodeWithContentDescription("Forward 10s").performClick()
        compose.waitForIdle()
        assertTrue(exo().currentPosition >= before + 10_000)
    }

    @Test fun aSpacetoonEpisodeOffersItsPlaylistsVariantsAndPlaysTheOneChosen() {
        PlayerPreferences.setPlayerTypeForMoviesSeries(run.context, PlayerType.EXO_PLAYER)
        compose.openHome(run)
        compose.openEntry("Spacetoon")
        click("Space Kids")
        compose.scrollTo("Planet One")
        click("Planet One")
        // The episode's stream is a master playlist; a chosen variant is asked for beside it under
        // its own name, as at the end of this test.
        compose.waitForRequest(run, "GET /spacetoon/3002/1/1/master.m3u8")
        compose.onRoot().performClick()
        // The variants come from the master playlist, once it is read.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Quality").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Quality").performClick()
        // 720p is waited for as the sign the quality list is open; 360p is then chosen and its
        // playlist must be requested.
        compose.waitForText("720p")
        click("360p")
        compose.waitForRequest(run, "GET /spacetoon/3002/1/1/360p.m3u8")
    }

    @Test fun leavingSavesTheProgressAndTheSeriesShowsInLastViewedAtThatEpisode() {
        playNewBoss()
        // One back goes to the series details, shown by the director line; two more reach home,
        // shown by "Expires".
        run.back()
        compose.waitForText("Director: Sam Lee")
        run.back()
        run.back()
        compose.waitForText("Expires")
        compose.openEntry("Series")
        compose.waitForText("Last Viewed")
        click("Office Days")
        compose.waitForText("Director: Sam Lee")
        compose.scrollTo("New Boss")
        // Pilot is season 1's first episode. Its absence after scrolling to New Boss means the
        // details reopened on season 2, the season of the saved episode.
        compose.onNodeWithText("Pilot").assertDoesNotExist()
    }
}
