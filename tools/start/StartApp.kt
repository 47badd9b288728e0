// The start command (README): starts the stubs backend on 127.0.0.1 with a data file (the sample, or
// the one named by -Dstart.data), points the server setting at it, launches MainActivity under
// Robolectric, lets time pass until the intro has ended and the screen shows text, prints the texts
// on the screen and writes a PNG screenshot of it (-Dstart.screenshot, default target/start-screenshot.png).
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import backend.Backend
import com.example.new_sonic.MainActivity
import com.example.new_sonic.MainThreadEffects
import androidx.compose.ui.test.ExperimentalTestApi
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        /**
         * Read once, when the class is first loaded. A relative path resolves against the working
         * directory, so the default sample is found only when the command runs from the project
         * root.
         */
        private val backend = Backend.fromFile(System.getProperty("start.data") ?: "stubs/backend/sample-data.json")

        init {
            // Runs in the companion's init, before the rule below launches MainActivity, so the
            // server setting holds the backend's address by the time the app reads it.
            System.setProperty("new_sonic.server", backend.start())
        }
    }

    @get:Rule val compose = createAndroidComposeRule(MainActivity::class.java, MainThreadEffects)

    @Test fun start() {
        // The intro plays as time passes; then the splash moves on.
        compose.waitUntil(60_000) {
            // Robolectric's main looper does not advance by itself, so each check moves it 100 ms
            // forward. This lets the intro's timed steps run until some text appears in the
            // unmerged tree.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).isNotEmpty()
        }
        // Lets the frame after the first text settle, so the texts printed and the screenshot show
        // the same state.
        compose.waitForIdle()
        println("Texts on the screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val file = File(System.getProperty("start.screenshot") ?: "target/start-screenshot.png")
        file.parentFile?.mkdirs()
        val view = compose.activity.window.decorView
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // PNG is lossless, so the quality of 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        backend.stop()
    }

    /**
     * Depth-first, with each node's own texts before its children's. A node's Text can hold
     * several strings, and EditableText adds a text field's content. For example, a row with the
     * child texts "Albums" and "Artists" gives ["Albums", "Artists"].
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }
}
