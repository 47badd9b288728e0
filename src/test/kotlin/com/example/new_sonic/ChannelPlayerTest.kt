/*
 * End-to-end Robolectric tests of the channel player, on a landscape screen against the stub
 * backend with ads removed. playNews24 walks from home to the News 24 channel and, for ExoPlayer,
 * waits until the stream is requested. The tests then find the player views by searching the
 * activity's view tree, because ExoPlayer and VLC render outside Compose. They check playback,
 * lifecycle pauses, release on back, the side menu, the EPG, track choice and multi-screen mode.
 * Remote-control tests mark the device as a TV only after the category screens, and send key
 * events through the activity.
 */
package com.example.new_sonic

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.google.android.exoplayer2.Player
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import java.text.SimpleDateFormat
import java.util.Calendar

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// A landscape screen, as players are used.
@Config(qualifiers = "w960dp-h540dp-land")
class ChannelPlayerTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(MainThreadEffects)
    private val run = AppRun { remove("ads") }

    @After fun tearDown() = run.close()

    private fun click(text: String) = compose.clickText(text)

    // From home through the News category to News 24, on ExoPlayer unless the default is wanted;
    // the screens before it are walked by touch, and the player opens on a TV if asked.
    private fun playNews24(player: PlayerType = PlayerType.EXO_PLAYER, onTv: Boolean = false) {
        // Only ExoPlayer is written to preferences. Asking for VLC writes nothing and leaves the
        // app's default in place.
        if (player == PlayerType.EXO_PLAYER) PlayerPreferences.setPlayerTypeForChannels(run.context, player)
        DisplayModePreferences.setDisplayMode(run.context, DisplayMode.GRID)
        compose.openHome(run)
        // Requires exactly one scrollable node on home.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Channels"))
        compose.onNodeWithText("Channels").performClick()
        click("News")
        if (onTv) run.tv()
        click("News 24")
        // Only the ExoPlayer path waits on the stream request. VLC tests wait on the VLC player's
        // state instead.
        if (player == PlayerType.EXO_PLAYER) compose.waitForRequest(run, "GET /live/1001.ts")
    }

    /**
     * Searches depth first and returns the first VLC layout found, or null when there is none.
     */
    private fun find(view: View): VLCVideoLayout? =
        view as? VLCVideoLayout ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    /**
     * Collects every ExoPlayer view in tree order, so a count of 2 means two players are shown.
     */
    private fun players(): List<StyledPlayerView> {
        val found = mutableListOf<StyledPlayerView>()
        fun search(view: View) {
            if (view is StyledPlayerView) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))
        }
        // onActivity runs on the main thread and returns only after the search finishes, so found
        // is complete here.
        run.scenario!!.onActivity { search(it.window.decorView) }
        return found
    }

    @Test fun theDefaultPlayerIsVlcOnTheChannelsStream() {
        playNews24(PlayerType.VLC_PLAYER)
        // Passes only once the player found on screen reports that it is playing. The main looper
        // runs while waiting.
        compose.waitWithLooper { vlc()?.isPlaying == true }
    }

    private fun vlc(): MediaPlayer? {
        var layout: VLCVideoLayout? = null
        run.scenario!!.onActivity { layout = find(it.window.decorView) }
        // Null when no VLC layout is on screen, for example before the player has opened.
        return layout?.mediaPlayer
    }

    @Test fun onATvTheRemotesOkShowsTheChannelBar() {
        playNews24(onTv = true)
        run.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForText("EPG")
    }

    @Test fun onATvTheChannelBarTakesTheRemoteAndItsEpgScrollsAndClosesOnBack() {
        // A day of programmes, more than the panel shows at once.
        run.data.getAsJsonArray("items").map { it.asJsonObject }.single { it.get("id").asInt == 1001 }.add("epg", JsonArray().apply {
            (1..24).forEach { add(JsonObject().apply { addProperty("title", "Hour $it"); addProperty("description", ""); addProperty("minutes", 60) }) }
        })
        playNews24(onTv = true)
        run.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForText("EPG")
        // Along the bar from Channels to Tracks and back to EPG.
        listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT).forEach { run.press(it); compose.waitForIdle() }
        // OK on the bar's EPG item opens the programme panel.
        run.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForText("Hour 1")
        // DOWN scrolls the panel, so the first hour leaves the screen.
        run.press(KeyEvent.KEYCODE_DPAD_DOWN)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Hour 1").fetchSemanticsNodes().isEmpty() }
        // Back closes the whole panel, so even the still-visible Hour 2 disappears.
        run.press(KeyEvent.KEYCODE_BACK)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Hour 2").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun anAudioTrackChosenOnVlcIsThePlayersTrack() {
        playNews24(PlayerType.VLC_PLAYER)
        compose.waitWithLooper { vlc()?.isPlaying == true }
        // Tapping the root brings up the player's controls, where Tracks is shown.
        compose.onRoot().performClick()
        click("Tracks")
        click("Audio 1")
        // The VLC player's selected audio track id must be 1 after choosing the entry labelled
        // Audio 1.
        assertEquals(1, vlc()!!.audioTrack)
    }

    @Test fun leavingTheAppPausesTheChannelAndComingBackPlaysIt() {
        playNews24()
        compose.waitUntil(5_000) { players().singleOrNull()?.player != null }
        val player = players().single().player!!
        // CREATED stops the activity: the same player object must pause, then resume when the
        // activity is RESUMED again.
        run.scenario!!.moveToState(Lifecycle.State.CREATED)
        assertFalse(player.playWhenReady)
        run.scenario!!.moveToState(Lifecycle.State.RESUMED)
        assertTrue(player.playWhenReady)
    }

    @Test fun theSideMenuListsTheCategoryAndItsChannelsAndAnotherChannelPlays() {
        playNews24()
        compose.onRoot().performClick()
        click("Channels")
        // The side menu lists the category's channels and the other categories, so Sports TV can
        // be opened from inside the player.
        listOf("News 24", "News Live", "News", "Sports TV").forEach { compose.waitForText(it) }
        click("Sports TV")
        compose.waitForText("Sport 1")
        click("Sport 1")
        compose.waitForRequest(run, "GET /live/1002.ts")
    }

    @Test fun theEpgShowsTheChannelsProgrammes() {
        playNews24()
        compose.onRoot().performClick()
        click("EPG")
        compose.waitForText("World Today")
        // The current hour with minutes zeroed. At 14:37, for example, the expected slot is "14:00
        // - 15:00".
        val hour = Calendar.getInstance().apply { set(Calendar.MINUTE, 0) }
        val time = SimpleDateFormat("HH:mm")
        val now = time.format(hour.time)
        hour.add(Calendar.HOUR_OF_DAY, 1)
        compose.onNodeWithText("$now - ${time.format(hour.time)}").assertExists()
        listOf("Morning Briefing", "Business Hour").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test fun multiScreenSetToTwoOpensTwoPlayers() {
        MultiScreenPreferences.setMultiScreenMode(run.context, true)
        MultiScreenPreferences.setMultiScreenCount(run.context, 2)
        playNews24()
        // Channel 1004 is requested only as the second screen's stream.
        compose.waitForRequest(run, "GET /live/1004.ts")
        compose.waitUntil(5_000) { players().count { it.player != null } == 2 }
        run.back()
        // Back leaves both players and returns to the category list, where News Live is shown.
        compose.waitForText("News Live")
        // The mode holds for one opening.
        assertFalse(MultiScreenPreferences.getMultiScreenMode(run.context))
    }

    @Test fun backLeavesThePlayerAndReleasesIt() {
        playNews24()
        compose.waitUntil(5_000) { players().singleOrNull()?.player != null }
        val player = players().single().player!!
        compose.waitWithLooper { player.playbackState == Player.STATE_READY }
        run.back()
        compose.waitForText("News Live")
        // After back, the player is idle and no ExoPlayer view remains in the window.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals(0, players().size)
    }
}
