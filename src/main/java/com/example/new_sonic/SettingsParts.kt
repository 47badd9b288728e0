/*
 * Provides the settings menu entry, a few call forms that take a Composer and flag integers as
 * extra arguments, and the SharedPreferences helpers that the settings screen uses under
 * "AppPrefs". Each call form wraps the plain composable in a lambda, casts it through compiled and
 * invokes it with the given composer and 0. The caller's flags are therefore not passed on, except
 * for the one bit IconButton reads. The preference helpers come in pairs: a save writes a key with
 * apply(), which updates memory at once and disk later, and its getter reads the same key with a
 * default.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// Parts of the settings screen that its entries call under these names. Some entries stand in the
// form the Compose compiler gives to calls (the composer and change flags passed on): the forms
// below take those calls to the composables they name.

// A composable block in the compiled form those entries call.
@Suppress("UNCHECKED_CAST")
private fun compiled(block: @Composable () -> Unit) = block as (Composer, Int) -> Unit

// One entry of the menu: highlighted while it is the focused option, which a click (or, on TV, the
// D-pad's focus) makes it.
@Composable
fun SettingsMenuItem(title: String, isSelected: Boolean, onFocus: () -> Unit, isTV: Boolean) {
    // One callback serves both for the click and, behind the isTV test, for focus, so on a phone a
    // focus change alone never selects an entry.
    AdaptiveFocusableCard(
        onClick = onFocus,
        isTV = isTV,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).onFocusChanged { if (isTV && it.isFocused) onFocus() }
    ) {
        // Background comes before padding in the chain, so the rounded highlight covers the padded
        // area as well as the text; the selected entry gets black text on the highlight colour.
        Text(
            title,
            color = if (isSelected) Color.Black else Color.White,
            fontSize = 16.sp,
            modifier = Modifier.fillMaxWidth()
                .background(if (isSelected) Color(0xFFFFD046) else Color(0xFF1A2942), RoundedCornerShape(10.dp))
                .padding(14.dp)
        )
    }
}

/**
 * JvmName gives this overload its own JVM method name while Kotlin callers still use
 * SettingsMenuItem. onClick becomes the composable's onFocus.
 */
@JvmName("SettingsMenuItemWithComposer")
fun SettingsMenuItem(title: String, isSelected: Boolean, onClick: () -> Unit, isTV: Boolean, composer: Composer, changed: Int) =
    compiled { SettingsMenuItem(title, isSelected, onClick, isTV) }(composer, 0)

/**
 * A null modifier becomes the empty Modifier. When bit 4 of default is set, the button is enabled
 * whatever enabled holds: default 4 gives 4 and 4 = 4, so it is enabled; default 0 uses enabled as
 * passed.
 */
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier?,
    enabled: Boolean,
    colors: IconButtonColors?,
    interactionSource: MutableInteractionSource?,
    content: @Composable () -> Unit,
    composer: Composer,
    changed: Int,
    default: Int
) = compiled { androidx.compose.material3.IconButton(onClick, modifier ?: Modifier, enabled = enabled || (default and 4) != 0, content = content) }(composer, 0)

/**
 * cache(false) computes the instance only the first time this composition slot is reached and
 * returns the stored one on later recompositions. key, tracked and block therefore take effect
 * only on that first call.
 */
fun rememberComposableLambda(key: Int, tracked: Boolean, block: Any, composer: Composer, changed: Int): ComposableLambda =
    composer.cache(false) { composableLambdaInstance(key, tracked, block) }

/**
 * A null modifier becomes Modifier. The card's content invokes the given ComposableLambda with the
 * content's receiver as its first argument and the composer current at that point.
 */
fun AdaptiveFocusableCard(
    modifier: Modifier?,
    onClick: () -> Unit,
    focusRequester: FocusRequester?,
    unused3: Boolean,
    unused4: Any?,
    unused5: Boolean,
    unused6: Boolean,
    isTV: Boolean,
    unused8: Boolean,
    content: ComposableLambda,
    composer: Composer,
    changed: Int,
    default: Int
) = compiled { AdaptiveFocusableCard(onClick, isTV, modifier ?: Modifier, focusRequester) { content(this, currentComposer, 0) } }(composer, 0)

/**
 * Holds one composable lambda, a white back-arrow icon, created with the object, so every call to
 * the getter returns the same instance.
 */
@Suppress("ClassName")
object `ComposableSingletons$SettingsKt` {
    // The entries reach the object as Java does, through INSTANCE.
    val INSTANCE: `ComposableSingletons$SettingsKt` get() = this

    private val lambda1: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) }

    fun `getLambda_1$app_internalDebug`(): @Composable () -> Unit = lambda1
}

// The old PIN is checked as the adult categories check theirs.
fun verifyPin(context: Context, pin: String): Boolean = verifyAdultPin(context, pin)

// Bouquet id -> shown, as login keeps it (AppPrefs "id_bool_map").
fun saveBouquetSelections(context: Context, bouquetMap: Map<String, Boolean>) {
    // JSONObject(map) writes each id with its flag; mapOf("3" to true, "7" to false) is stored as
    // {"3":true,"7":false}. The whole value is replaced, so ids missing from the map are dropped
    // from what is stored.
    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("id_bool_map", JSONObject(bouquetMap).toString()).apply()
}

// The order of a type's categories, as ids (AppPrefs "category_order_<type>"), which the
// categories screen shows them in.
fun saveCategoryOrder(context: Context, type: String, categories: List<Map<String, Any?>>) {
    // Only numeric ids are kept. Entries with ids 12, "x" and 5 store [12,5], and a Number such as
    // 3.0 is truncated to 3.
    val ids = JSONArray(categories.mapNotNull { (it["id"] as? Number)?.toInt() })
    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("category_order_$type", ids.toString()).apply()
}

fun savedCategoryOrder(context: Context, type: String): List<Int> {
    // A missing key reads as "[]" and gives an empty list. getInt fails on an element that is not
    // a number, which saveCategoryOrder never writes.
    val array = JSONArray(context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("category_order_$type", null) ?: "[]")
    return List(array.length()) { array.getInt(it) }
}

// The server address chosen in the URL list: its id goes out as "url" in the item requests.
fun saveSelectedUrl(context: Context, id: Int) {
    // Stored as an Int, so it is read back with getInt below under the same key.
    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putInt("selected_url_id", id).apply()
}

/**
 * -1 is returned until a server has been saved.
 */
fun getSelectedUrlId(context: Context): Int =
    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getInt("selected_url_id", -1)

// Whether the adult categories show at all (AppPrefs "show_mature_content", shown unless hidden).
fun showsMatureContent(context: Context): Boolean =
    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("show_mature_content", true)
