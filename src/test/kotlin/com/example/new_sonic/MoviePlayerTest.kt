/*
 * Plays "The Chase" on ExoPlayer or VLC on a landscape screen and checks the player through its
 * Android views. The test walks the activity's view tree to find the player view, then reads the
 * ExoPlayer or VLC media player directly to compare it with the controls it taps. The controls are
 * Compose nodes with content descriptions: showControls makes them visible, and they hide again
 * after idle time. Positions are compared with assertAbout because the test clock moves while the
 * test waits.
 */
package com.example.new_sonic

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.videolan.libvlc.util.VLCVideoLayout
import java.time.Duration
import android.media.AudioManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTouchInput

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// A landscape screen, as players are used, wide enough for the whole control bar.
@Config(qualifiers = "w960dp-h540dp-land")
class MoviePlayerTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(MainThreadEffects)
    private val run = AppRun { remove("ads") }

    @After fun tearDown() = run.close()

    private fun click(text: String) = compose.clickText(text)

    // From home through the categories and the details of "The Chase" to its player, on the player Settings chose.
    private fun playTheChase(player: PlayerType) {
        // VLC is the default, so only ExoPlayer needs to be stored.
        if (player == PlayerType.EXO_PLAYER) PlayerPreferences.setPlayerTypeForMoviesSeries(run.context, player)
        DisplayModePreferences.setDisplayMode(run.context, DisplayMode.GRID)
        compose.openHome(run)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Movies"))
        compose.onNodeWithText("Movies").performClick()
        click("Action")
        click("The Chase")
        click("Play")
        // The view class waited for depends on the chosen player.
        val playerView: Class<out View> = if (player == PlayerType.EXO_PLAYER) StyledPlayerView::class.java else VLCVideoLayout::class.java
        compose.waitUntil(15_000) { view(playerView) != null }
    }

    /**
     * Depth-first search from the decor view; found is overwritten at each match, so the last
     * match in that order is returned, or null when there is none.
     */
    private fun <T : View> view(type: Class<out T>): T? {
        var found: T? = null
        fun search(view: View) {
            if (type.isInstance(view)) found = type.cast(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))
        }
        // onActivity runs the search on the main thread, where views may be read.
        run.scenario!!.onActivity { search(it.window.decorView) }
        return found
    }

    /**
     * Assumes the view's player is an ExoPlayer; the cast fails otherwise.
     */
    private fun exo() = view(StyledPlayerView::class.java)!!.player as ExoPlayer

    /**
     * The controls count as shown while the Play/Pause node exists.
     */
    private fun controlsShown() = compose.onAllNodesWithContentDescription("Play/Pause").fetchSemanticsNodes().isNotEmpty()

    // A tap shows the controls, or hides them when they show.
    private fun showControls() {
        // The root is tapped only when the controls are hidden, because tapping while they show
        // would hide them.
        if (!controlsShown()) compose.onRoot().performClick()
        compose.waitUntil(5_000) { controlsShown() }
    }

    private fun control(name: String) = compose.onNodeWithContentDescription(name).performClick()

    // The player keeps time by the test's clock, which moves a little while the test waits.
    private fun assertAbout(expected: Long, actual: Long) = assertTrue("$actual is not about $expected", actual in expected..expected + 2_000)

    @Test fun theMovieOpensOnExoWithItsSourceAndTheControlsShowAndHide() {
        playTheChase(PlayerType.EXO_PLAYER)
        compose.waitForRequest(run, "GET /movies/2001.mp4")
        showControls()
        compose.onNodeWithText("The Chase").assertExists()
        // Letting the main looper run through 6 s of idle time lets the controls hide on their
        // own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        compose.waitUntil(5_000) { !controlsShown() }
    }

    @Test fun theControlsActOnThePlayer() {
        playTheChase(PlayerType.EXO_PLAYER)
        compose.waitWithLooper { exo().isPlaying }
        showControls()
        control("Play/Pause")
        compose.waitForIdle()
        assertFalse(exo().playWhenReady)
        control("Play/Pause")
        compose.waitForIdle()
        assertTrue(exo().playWhenReady)
        control("Forward 10s")
        control("Forward 10s")
        compose.waitForIdle()
        val forward = exo().currentPosition
        // Two skips of 10 s from near the start put the position at 20 000 ms or later.
        assertTrue(forward >= 20_000L)
        control("Rewind 10s")
        compose.waitForIdle()
        // For example, a forward position of 21 000 ms expects 11 000 to 13 000 ms after the
        // rewind.
        assertAbout(forward - 10_000L, exo().currentPosition)
        control("Speed playback")
        click("1.5x")
        compose.waitForIdle()
        assertEquals(1.5f, exo().playbackParameters.speed)
        showControls()
        // The controls are made visible again before the next taps.
        control("Aspect Ratio")
        compose.waitForIdle()
        // One tap on Aspect Ratio switches the view to zoom resizing.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view(StyledPlayerView::class.java)!!.resizeMode)
        control("Subtitles")
        click("Off")
        compose.waitForIdle()
        // Choosing "Off" disables the whole text track type rather than one track.
        assertTrue(C.TRACK_TYPE_TEXT in exo().trackSelectionParameters.disabledTrackTypes)
    }

    @Test fun leavingSavesThePositionAndReopeningOffersToResumeFromIt() {
        playTheChase(PlayerType.EXO_PLAYER)
        compose.waitWithLooper { exo().isPlaying }
        showControls()
        control("Forward 10s")
        compose.waitForIdle()
        val left = exo().currentPosition
        run.back()
        compose.waitForText("Director: Lena Ortiz")
        // Leaving saves the position in milliseconds as an Int under "movies_progress_" followed
        // by the id.
        val saved = run.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getInt("movies_progress_2001", 0)
        assertAbout(left, saved.toLong())
        click("Play")
        // With a saved position, Play offers Resume, which seeks the new player to that position.
        click("Resume")
        compose.waitForIdle()
        assertAbout(saved.toLong(), exo().currentPosition)
    }

    @Test fun theCastButtonsTapOpensTheRouteChooser() {
        playTheChase(PlayerType.EXO_PLAYER)
        showControls()
        // MediaRouteButton is a classic View, so it is clicked on the main thread through
        // onActivity.
        run.scenario!!.onActivity { view(MediaRouteButton::class.java)!!.performClick() }
        compose.waitForIdle()
        // single() also checks that the chooser dialog is the only fragment open.
        run.scenario!!.onActivity { assertTrue(it.supportFragmentManager.fragments.single() is MediaRouteChooserDialogFragment) }
    }

    @Test fun aSlowDragUpOnTheRightRaisesTheVolume() {
        playTheChase(PlayerType.EXO_PLAYER)
        val audio = run.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        // Waiting for the controls to hide keeps the drag from landing on a control.
        compose.waitUntil(10_000) { !controlsShown() }
        // Each move a few pixels, as a finger's slow drag reports it.
        compose.onRoot().performTouchInput { down(Offset(width * 0.75f, height * 0.6f)); repeat(30) { moveBy(Offset(0f, -4f)) }; up() }
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2)
    }

    @Test fun theDefaultPlayerIsVlcAndItsControlsActOnIt() {
        playTheChase(PlayerType.VLC_PLAYER)
        // The layout's media player is read directly, and the test fails if there is none.
        val vlc = view(VLCVideoLayout::class.java)!!.mediaPlayer!!
        compose.waitWithLooper { vlc.isPlaying }
        showControls()
        control("Play/Pause")
        compose.waitForIdle()
        assertFalse(vlc.isPlaying)
        control("Forward 10s")
        compose.waitForIdle()
        // Playback is paused, so one forward skip from the start should leave the time at about 10
        // 000 ms.
        assertAbout(10_000L, vlc.time)
        control("Exit")
        // Exit leaves the player and returns to the movie's details.
        compose.waitForText("Director: Lena Ortiz")
    }
}
