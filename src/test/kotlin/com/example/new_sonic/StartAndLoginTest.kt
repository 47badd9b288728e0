/*
 * Covers the app's start under Robolectric, from the intro video through login to home. It checks
 * the intro ending or failing by itself, skipping it, logging in by code, restore, and login with
 * a stored code. It also checks codes being refused and the update dialog. Unlike the other test
 * classes, run is a var: tests that need other data close the default run and build a new AppRun
 * with edited data before launching. Logins are checked both on screen and through what run.prefs
 * holds afterwards.
 */
package com.example.new_sonic

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.google.gson.JsonObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.ExperimentalTestApi
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import android.os.Bundle
import androidx.activity.compose.setContent

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(MainThreadEffects)
    /**
     * A var so that a test can swap in a run with other data; tearDown closes whichever run is
     * current then.
     */
    private var run = AppRun()

    @After fun tearDown() = run.close()

    private fun openLogin() {
        run.launch()
        compose.skipIntro()
        compose.waitForText("Enter code")
    }

    // No tap: the intro plays to its end as time passes, and the app moves on by itself.
    @Test fun withNoTapTheIntroPlaysToItsEndAndLoginOpens() {
        run.launch()
        compose.waitUntil(15_000) {
            // Each check advances the main looper by 100 ms, so the intro's time passes with no
            // tap until the login screen shows or 15 seconds run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onAllNodesWithText("Enter code").fetchSemanticsNodes().isNotEmpty()
        }
        // The intro video and then the version check, with nothing else and in that order.
        assertEquals(listOf("GET /static/app/app_intro.mp4", "GET /version"), run.backend.requests)
    }

    // An intro the server can't give ends the splash as a played one does.
    @Test fun anIntroThatCannotBePlayedOpensLoginWithNoTap() {
        run.data.getAsJsonObject("intro").addProperty("path", "/static/app/other_intro.mp4")
        run.launch()
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onAllNodesWithText("Enter code").fetchSemanticsNodes().isNotEmpty()
        }
    }

    // The navigation state the activity keeps for its next start, handed back to AppNavigation, brings back the screen.
    @Test fun theNavigationStateHandedBackBringsBackTheScreenAndItsBackStack() {
        compose.openHome(run)
        compose.openSettings()
        // Reads the activity's private navigationState Bundle by reflection and gives it to a
        // fresh AppNavigation on the same activity, as a later start would.
        run.scenario!!.onActivity { activity ->
            val saved = MainActivity::class.java.getDeclaredField("navigationState").apply { isAccessible = true }.get(activity) as Bundle
            activity.setContent { AppNavigation(saved) }
        }
        // Idling the main looper runs the work the new content posted before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        compose.onNodeWithText("Show/Hide Bouquet").assertExists()
        // Back from the restored settings must reach home, so the back stack came back too.
        run.back()
        compose.waitForText("Expires")
    }

    @Test fun skippingTheIntroWithNoStoredCodeOpensLoginAndBackLeavesTheApp() {
        openLogin()
        assertTrue(run.backend.requests.contains("GET /version"))
        var finishing = false
        // Back is sent through the dispatcher and isFinishing is read in the same onActivity
        // block, right after it.
        run.scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        assertTrue(finishing)
    }

    @Test fun aCodeFromTheDataLogsInStoresTheAccountAndOpensHome() {
        // The device id is set before launch, so the login below is made from this device.
        run.deviceId("a1b2c3d4e5f60718")
        openLogin()
        compose.logIn("111111")
        compose.waitForText("Expires")
        val prefs = run.prefs
        assertEquals("user1", prefs.getString("username", null))
        assertEquals("pass1", prefs.getString("password", null))
        assertEquals("111111", prefs.getString("activation_code", null))
        assertEquals("2035-12-31", prefs.getString("exp_date", null))
        assertEquals(101, prefs.getInt("user_id", 0))
        assertEquals(setOf("1", "2", "3"), prefs.getStringSet("bouquet_ids", null))
        // id_bool_map is stored as JSON text; toMap turns it into a map for the comparison.
        assertEquals(mapOf("1" to true, "2" to true, "3" to true), JSONObject(prefs.getString("id_bool_map", "{}")!!).toMap())
        assertEquals(false, prefs.getBoolean("demo", true))
        assertEquals(true, prefs.getBoolean("vpn_enabled", false))
        assertEquals(3, prefs.getInt("vpn_version", 0))
    }

    @Test fun aWrongCodeAndAnEmptyFieldShowTheServersMessageAndStay() {
        openLogin()
        compose.logIn("999999")
        assertEquals("Invalid activation code", compose.waitForToast(1))
        compose.onNodeWithText("Enter code").assertExists()
        // An empty field gets the same refusal as a wrong code, as a second toast.
        compose.logIn("")
        assertEquals("Invalid activation code", compose.waitForToast(2))
        compose.onNodeWithText("Enter code").assertExists()
        assertEquals(null, run.prefs.getString("activation_code", null))
    }

    @Test fun aCodeBoundToAnotherDeviceIsRefusedWhicheverIdentifierBindsIt() {
        // The default run is closed before its replacement is built, so only one run is open at a
        // time.
        run.close()
        // 111111 is bound by Android ID and MAC; 444444 by its Android ID alone, 555555 by its MAC alone.
        run = AppRun {
            val accounts = getAsJsonArray("accounts")
            val bound = accounts[0].asJsonObject
            accounts.add(bound.deepCopy().apply { addProperty("code", "444444"); remove("mac") })
            accounts.add(bound.deepCopy().apply { addProperty("code", "555555"); remove("device_id") })
        }
        // A device id that matches none of the accounts' bindings.
        run.deviceId("0f0f0f0f0f0f0f0f")
        openLogin()
        listOf("111111", "444444", "555555").forEachIndexed { i, code ->
            compose.logIn(code)
            assertEquals("This code is activated on another device", compose.waitForToast(i + 1))
        }
        // None of the three refusals stored a code.
        assertEquals(null, run.prefs.getString("activation_code", null))
    }

    @Test fun anAccountPastItsExpiryDateIsRefused() {
        openLogin()
        compose.logIn("333333")
        assertEquals("Subscription expired", compose.waitForToast(1))
        compose.onNodeWithText("Enter code").assertExists()
    }

    @Test fun restoreFillsTheCodeOfAKnownDeviceAndLogsIn() {
        run.deviceId("a1b2c3d4e5f60718")
        openLogin()
        compose.onNodeWithText("Restore").performClick()
        compose.waitForText("Expires")
        assertEquals("111111", run.prefs.getString("activation_code", null))
    }

    @Test fun onTheNextStartTheStoredCodeLogsInByItself() {
        run.deviceId("a1b2c3d4e5f60718")
        openLogin()
        compose.logIn("111111")
        compose.waitForText("Expires")
        run.close()

        // The second run starts within the same test, and the test relies on the first run's
        // stored code to log in with no typing.
        run = AppRun()
        run.launch()
        compose.skipIntro()
        compose.waitForText("Expires")
        assertTrue(run.backend.requests.contains("POST /login"))
    }

    @Test fun aServerVersionOtherThanTheAppsOpensTheUpdateDialog() {
        run.close()
        // The server reports a version other than the app's, so the dialog must show instead of
        // login.
        run = AppRun { getAsJsonObject("version").addProperty("name", "1.0.1") }
        run.launch()
        compose.skipIntro()
        compose.waitForText("Update Available")
        // Leaving out the intro's .mp4, GET /version must be the only request, so the dialog comes
        // before any login.
        assertEquals(listOf("GET /version"), run.backend.requests.filter { !it.endsWith(".mp4") })
    }
}
