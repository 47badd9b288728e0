/*
 * Test helpers that run the real app under Robolectric against a local stub backend. AppRun owns
 * the backend, the "new_sonic.server" system property and the activity scenario. The order is:
 * construct it, optionally set the device id or TV feature, launch, drive the app, then close,
 * which stops the backend and clears the property. The ComposeTestRule extensions walk the UI.
 * openHome sets the device id, launches, skips the intro, logs in and waits for home. The wait
 * helpers poll for text, backend requests or toasts, idling the main looper where the app reports
 * through it.
 */
package com.example.new_sonic

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavController
import androidx.navigation.Navigator
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

// The compose rule's effect context: effects run on the main thread, as on a device. The rule adds its
// own coroutine interceptor to the context it is given, and this puts Dispatchers.Main in its place:
// kept beside Dispatchers.Main, the rule's would become the dispatcher inside an effect's
// withContext(Dispatchers.IO) and run that block on the test's thread.
object MainThreadEffects : AbstractCoroutineContextElement(Key) {
    /**
     * Private, so nothing outside this object can look the element up by its key.
     */
    private object Key : CoroutineContext.Key<MainThreadEffects>

    /**
     * super.plus keeps this element in the result, so the combined context holds Dispatchers.Main
     * as its interceptor alongside every other element that was added.
     */
    override fun plus(context: CoroutineContext) = super.plus(if (context is ContinuationInterceptor) Dispatchers.Main else context)
}

// Test helper: the stubs backend on a free port with the sample data (changed as a test needs), the
// server setting pointed at it, and the app started from MainActivity as its launcher starts it.
class AppRun(change: JsonObject.() -> Unit = {}) {
    // The path is relative to the test's working directory. change runs on the parsed object
    // before Backend receives it.
    val data: JsonObject = JsonParser.parseString(File("stubs/backend/sample-data.json").readText()).asJsonObject.apply(change)
    val backend = Backend(data)
    val context: Context = ApplicationProvider.getApplicationContext()
    // A getter, so every use looks the preferences up again instead of holding one instance.
    val prefs get() = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    var scenario: ActivityScenario<MainActivity>? = null

    init {
        // Set in init, so the property exists before any launch. close clears it.
        System.setProperty("new_sonic.server", backend.start())
    }

    // Must run before launch so that the started app reads this id. openHome does this with the id
    // the sample data binds to.
    fun deviceId(id: String) = Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, id)

    // Stores the scenario for relaunch, navigate, press, back and close. Those that use !! throw
    // if launch was never called.
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    // The app closed and started again, as a user does; the backend stays.
    fun relaunch() {
        // Safe to call before any launch: it then just launches.
        scenario?.close()
        launch()
    }

    // Opens a route that no screen opens, through the app's NavController: NavHost's Back
    // callback holds its navigator, whose state belongs to the controller.
    fun navigate(route: String) = scenario!!.onActivity { activity ->
        fun Any.field(name: String, owner: Class<*> = javaClass): Any = owner.getDeclaredField(name).apply { isAccessible = true }.get(this)
        // Exactly one registered callback must have a currentOnBack field: none or several makes
        // single throw.
        val callback = (activity.onBackPressedDispatcher.field("onBackPressedCallbacks") as Iterable<*>)
            .single { callback -> callback!!.javaClass.declaredFields.any { it.name == "currentOnBack" } }!!
        val navigator = callback.field("currentOnBack").field("\$composeNavigator")
        (navigator.field("_state", Navigator::class.java).field("this\$0") as NavController).navigate(route)
    }

    // A TV: the device has the leanback feature.
    fun tv() = shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)

    // A press of a remote's key, delivered to the activity as the system delivers it.
    fun press(keyCode: Int) = scenario!!.onActivity {
        // Sends a down event followed by an up event as one full press. The main looper is then
        // idled so that work the key posted finishes before the test continues.
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }.also { shadowOf(Looper.getMainLooper()).idle() }

    // Idles the main looper afterwards so that navigation posted by the back press has finished
    // when the call returns.
    fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }.also { shadowOf(Looper.getMainLooper()).idle() }

    fun close() {
        // The activity is closed before the backend stops, so the app does not call a server that
        // has already gone.
        scenario?.close()
        backend.stop()
        System.clearProperty("new_sonic.server")
    }
}

/**
 * Matches substrings, so "Expires" also finds longer text that contains it. waitUntil throws once
 * the timeout passes.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

// The first node showing the text, once it shows.
fun ComposeTestRule.clickText(text: String) {
    waitForText(text)
    // The click matches whole text only, so the text must also be shown exactly, not just inside a
    // longer string. [0] takes the first match in semantics order.
    onAllNodesWithText(text)[0].performClick()
}

// The user skips the intro with a tap, as on a phone.
fun ComposeTestRule.skipIntro() {
    // Idling first lets the intro be composed before the tap reaches the root.
    waitForIdle()
    onRoot().performClick()
}

fun ComposeTestRule.logIn(code: String) {
    // Assumes the login screen has a single text field: onNode fails when more than one node
    // matches.
    onNode(hasSetTextAction()).performTextReplacement(code)
    onNodeWithText("Login").performClick()
}

// From the start to home, logged in on the device the sample binds account 111111 to.
fun ComposeTestRule.openHome(run: AppRun, code: String = "111111") {
    run.deviceId("a1b2c3d4e5f60718")
    run.launch()
    skipIntro()
    waitForText("Enter code")
    logIn(code)
    // "Expires" is what marks the home screen after a successful login.
    waitForText("Expires")
}

// Scrolls home's list to the entry and opens it.
fun ComposeTestRule.openEntry(entry: String) {
    // Requires exactly one scrollable node on home: onNode fails otherwise.
    onNode(hasScrollAction()).performScrollToNode(hasText(entry))
    onNodeWithText(entry).performClick()
}

// Scrolls the first scrollable list to the text, once it shows.
fun ComposeTestRule.scrollTo(text: String) {
    waitForText(text)
    // Unlike openEntry, this picks the first scrollable node, so it still works when a screen has
    // several.
    onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))
}

// Opens home's drawer; its entries after its Close button: user info, then settings unless the account is a demo.
fun ComposeTestRule.drawerEntries(): List<Int> {
    onNodeWithContentDescription("Menu").performClick()
    waitForIdle()
    val nodes = onAllNodes(hasClickAction()).fetchSemanticsNodes()
    // If no Close Drawer node is found, indexOfFirst gives -1, and the range then starts at 0 and
    // covers every clickable node.
    val close = nodes.indexOfFirst { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Close Drawer") }
    // For example, with Close at index 3 of 6 clickable nodes, the entries are [4, 5].
    return (close + 1 until nodes.size).toList()
}

// From home's drawer to settings.
fun ComposeTestRule.openSettings() {
    // Index 1 is the second entry after Close, so this needs a non-demo account.
    onAllNodes(hasClickAction())[drawerEntries()[1]].performClick()
    waitForText("Show/Hide Bouquet")
}

// Waits with the main looper running, which players and toasts report through.
fun ComposeTestRule.waitWithLooper(condition: () -> Boolean) = waitUntil(15_000) {
    // The looper is idled on every poll, so posted callbacks run between checks.
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

// Waits until the backend has had this request ("GET /path").
fun ComposeTestRule.waitForRequest(run: AppRun, request: String) = waitWithLooper { request in run.backend.requests }

// The text of the toast that makes [number] shown so far; the main looper runs while waiting.
fun ComposeTestRule.waitForToast(number: Int): String? {
    // Uses >=, so earlier toasts also count. The text returned is the latest toast's, which is
    // toast number [number] only if no further toast has appeared since.
    waitWithLooper { ShadowToast.shownToastCount() >= number }
    return ShadowToast.getTextOfLatestToast()
}
