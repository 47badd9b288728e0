/*
 * Builds the settings screen as two columns that share one focusedOption state: menu entries on
 * the left set it, and the right column shows the panel whose key equals it. The server-list state
 * (loading flag, fetched servers, chosen id) is created here and handed both to the URLs entry,
 * with a coroutine scope and ApiService, and to the panel that lists and updates it. Panels keep
 * their own state in remember, so switching options drops it and a panel reads its preferences
 * again when shown. Changes that affect home go through clearHomeCacheAndNotify; display,
 * multi-screen and player preferences are written directly, without a toast.
 */
package com.example.new_sonic

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavController
import org.json.JSONObject

/**
 * Shared by the whole screen's background.
 */
private val SettingsBackground = Color(0xFF0D1B2A)

/**
 * The settings: the menu on the left, the panel of the focused entry on the right. Changes that
 * alter what home shows empty its cache, so home loads again on return.
 */
@Composable
fun Settings(navController: NavController) {
    val context = LocalContext.current
    val isTV = remember { context.isTvDevice() }
    val apiService = remember { ApiService(context) }
    val scope = rememberCoroutineScope()
    // Starts on the bouquet panel. The values set here and by the entries must match the strings
    // in the when below exactly; any other value shows an empty panel, since the when has no else.
    val focusedOption = remember { mutableStateOf("Show/Hide Bouquet") }
    val isLoadingUrls = remember { mutableStateOf(false) }
    val serverUrls = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // Read from preferences once, on first composition; after that the panel's clicks keep it up
    // to date.
    val selectedUrlId = remember { mutableStateOf(getSelectedUrlId(context)) }
    // Shared by the panels so that every save that reports ends with the same toast.
    val onSettingsUpdated = { Toast.makeText(context, "Settings saved", Toast.LENGTH_SHORT).show() }

    Row(Modifier.fillMaxSize().background(SettingsBackground)) {
        LazyColumn(Modifier.width(260.dp).fillMaxHeight().padding(12.dp)) {
            // Entries built as lambdas are invoked on the spot with the item scope and the current
            // composer; the last three entries are called as plain composables.
            item { SettingsScreenCardLambda(navController, isTV).invoke(currentComposer, 0) }
            item { SettingsScreenBouquetItem(isTV, focusedOption).invoke(this, currentComposer, 0) }
            item { SettingsScreenReorderItem(isTV, focusedOption).invoke(this, currentComposer, 0) }
            item { SettingsScreenMatureItem(isTV, focusedOption).invoke(this, currentComposer, 0) }
            item {
                SettingsScreenUrlsItem(scope, apiService, context, isTV, focusedOption, isLoadingUrls, serverUrls, selectedUrlId)
                    .invoke(this, currentComposer, 0)
            }
            item { DisplayModeMenuItem(isTV, focusedOption) }
            item { MultiScreenMenuItem(isTV, focusedOption) }
            item { PlayerTypeMenuItem(isTV, focusedOption) }
        }
        Column(Modifier.weight(1f).fillMaxHeight().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (focusedOption.value) {
                "Show/Hide Bouquet" -> BouquetPanel(context, onSettingsUpdated)
                "Reorder Categories" -> ReorderPanel(context, apiService, onSettingsUpdated)
                "Show/Hide Mature content" -> MaturePanel(context, onSettingsUpdated)
                "URLs List" -> when {
                    // While the list loads, only the spinner shows. An empty list afterwards shows
                    // no choices at all.
                    isLoadingUrls.value -> CircularProgressIndicator()
                    else -> serverUrls.value.forEach { server ->
                        val id = (server["id"] as? Number)?.toInt()
                        // A server without "name" gets an empty label.
                        Choice(server["name"]?.toString() ?: "", selectedUrlId.value == id) {
                            saveSelectedUrlIfSet(context, id)
                            id?.let { selectedUrlId.value = it }
                            // Switching server changes what home loads, so its cache is emptied as
                            // well.
                            clearHomeCacheAndNotify(context, onSettingsUpdated)
                        }
                    }
                }
                "Display Mode" -> {
                    // Remembered inside this branch, so the state lives only while this option is
                    // shown and is read again from preferences when the user returns to it.
                    var mode by remember { mutableStateOf(DisplayModePreferences.getDisplayMode(context)) }
                    DisplayMode.values().forEach { option ->
                        Choice(if (option == DisplayMode.GRID) "Grid" else "Carousel", mode == option) {
                            mode = option
                            DisplayModePreferences.setDisplayMode(context, option)
                        }
                    }
                }
                "Multi-Screen" -> {
                    var enabled by remember { mutableStateOf(MultiScreenPreferences.getMultiScreenMode(context)) }
                    var count by remember { mutableStateOf(MultiScreenPreferences.getMultiScreenCount(context)) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Multi-screen for the next channel", color = Color.White, modifier = Modifier.weight(1f))
                        // Each toggle writes the preference at once; there is no separate save
                        // step.
                        Switch(checked = enabled, onCheckedChange = { enabled = it; MultiScreenPreferences.setMultiScreenMode(context, it) })
                    }
                    (2..4).forEach { screens ->
                        Choice("$screens screens", count == screens) {
                            count = screens
                            MultiScreenPreferences.setMultiScreenCount(context, screens)
                        }
                    }
                }
                "Player Type" -> {
                    // The two players are kept and written separately, so one choice never changes
                    // the other.
                    var moviesPlayer by remember { mutableStateOf(PlayerPreferences.getPlayerTypeForMoviesSeries(context)) }
                    var channelsPlayer by remember { mutableStateOf(PlayerPreferences.getPlayerTypeForChannels(context)) }
                    Text("Movies and series", color = Color.White, fontSize = 18.sp)
                    PlayerType.values().forEach { type ->
                        Box { PlayerTypeOption(type, moviesPlayer) { moviesPlayer = it; PlayerPreferences.setPlayerTypeForMoviesSeries(context, it) } }
                    }
                    Text("Channels", color = Color.White, fontSize = 18.sp)
                    PlayerType.values().forEach { type ->
                        Box { PlayerTypeOption(type, channelsPlayer) { channelsPlayer = it; PlayerPreferences.setPlayerTypeForChannels(context, it) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onSelect: () -> Unit) {
    // Both the row and the radio button call onSelect, so a tap on either the label or the button
    // selects.
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label, color = Color.White, fontSize = 16.sp)
    }
}

// The bouquets of the account (as login stored them), each shown or hidden.
@Composable
private fun BouquetPanel(context: Context, onSettingsUpdated: () -> Unit) {
    val prefs = remember { context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE) }
    // A JSON object whose keys are the names shown and whose values are the bouquet ids. A missing
    // value reads as "{}" and lists no bouquets.
    val names = remember { JSONObject(prefs.getString("bouquet_names", null) ?: "{}").toMap() }
    val shown = remember {
        mutableStateMapOf<String, Boolean>().apply {
            // Only a value equal to true counts as shown; anything else, such as "1" or null,
            // starts unchecked.
            putAll(JSONObject(prefs.getString("id_bool_map", null) ?: "{}").toMap().mapValues { it.value == true })
        }
    }
    Text("Bouquets", color = Color.White, fontSize = 18.sp)
    names.forEach { (name, id) ->
        val key = id.toString()
        // A tap on the row toggles; a bouquet with no stored flag counts as hidden, so its first
        // tap shows it.
        Row(Modifier.fillMaxWidth().clickable { shown[key] = shown[key] != true }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = shown[key] == true, onCheckedChange = { shown[key] = it })
            Text(name, color = Color.White, fontSize = 16.sp)
        }
    }
    // toMap() hands over a copy, so edits made after the click do not change what is saved.
    Button(onClick = { saveBouquetSelectionsAndReset(context, shown.toMap(), onSettingsUpdated) }) { Text("Save bouquets") }
}

// The parent categories of a type, moved up or down into the order the categories screen shows.
@Composable
private fun ReorderPanel(context: Context, apiService: ApiService, onSettingsUpdated: () -> Unit) {
    var type by remember { mutableStateOf("movies") }
    // remember(type) gives a new, empty list each time the type changes, so the effect below fills
    // a fresh list instead of appending to the previous type's list.
    val categories = remember(type) { mutableStateListOf<Map<String, Any?>>() }
    // A change of type cancels a load that is still running and starts one for the new type.
    LaunchedEffect(type) {
        val order = savedCategoryOrder(context, type)
        // Keys other than "error" are category ids; toInt() fails on a key that is not numeric,
        // which ends this load. A category without a "name" gets an empty one.
        val loaded = apiService.getCategories(apiService.enabledBouquetIds(), type, emptyList(), order.isNotEmpty())
            .filterKeys { it != "error" }
            .map { (id, details) -> mapOf("id" to id.toInt(), "name" to JSONObject(details.toString()).optString("name")) }
        // Sorts by position in the saved order, with unsaved ids last in their loaded order
        // because sortedBy is stable. With saved order [5,2], loaded categories 2, 9, 5 become 5,
        // 2, 9.
        categories.addAll(loaded.sortedBy { order.indexOf(it["id"]).let { index -> if (index == -1) Int.MAX_VALUE else index } })
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("movies" to "Movies", "series" to "Series", "channels" to "Channels").forEach { (key, label) ->
            TextButton(onClick = { type = key }) { Text(label, color = if (type == key) Color(0xFFFFD046) else Color.White) }
        }
    }
    categories.forEachIndexed { index, category ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(category["name"].toString(), color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
            // Up moves an entry one place toward the top: with [A,B,C], Up on C removes it to give
            // [A,B] and inserts it at 1, giving [A,C,B]. Down on A gives [B,A,C]. The enabled
            // bounds keep index - 1 and index + 1 in range.
            TextButton(enabled = index > 0, onClick = { categories.add(index - 1, categories.removeAt(index)) }) { Text("Up") }
            TextButton(enabled = index < categories.size - 1, onClick = { categories.add(index + 1, categories.removeAt(index)) }) { Text("Down") }
        }
    }
    // Only the order of the type currently shown is saved.
    Button(onClick = {
        saveCategoryOrderNow(context, type, categories.toList())
        clearHomeCacheAndNotify(context, onSettingsUpdated)
    }) { Text("Save order") }
}

// Whether the adult categories show, and their PIN.
@Composable
private fun MaturePanel(context: Context, onSettingsUpdated: () -> Unit) {
    // Shows mature content by default until the switch first writes the key.
    var show by remember { mutableStateOf(showsMatureContent(context)) }
    var changingPin by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Show mature content", color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // The switch saves at once and empties home's cache, since it changes which categories
        // home lists.
        Switch(checked = show, onCheckedChange = {
            show = it
            context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("show_mature_content", it).apply()
            clearHomeCacheAndNotify(context, onSettingsUpdated)
        })
    }
    Button(onClick = { changingPin = true }) { Text("Change PIN") }
    // The dialog's state is created only while it is open, so opening it again starts with empty
    // fields and no error.
    if (changingPin) {
        val errorMessage = remember { mutableStateOf<String?>(null) }
        val oldPin = remember { mutableStateOf("") }
        val newPin = remember { mutableStateOf("") }
        val confirmPin = remember { mutableStateOf("") }
        // Built once per opening and invoked inside the Surface. Its callback closes the dialog
        // and confirms the change with a toast.
        val content = remember {
            ChangePinDialogContent(errorMessage, oldPin, newPin, confirmPin, context) {
                changingPin = false
                Toast.makeText(context, "PIN changed", Toast.LENGTH_SHORT).show()
            }
        }
        // A fixed width, as the PIN dialog of the categories has: the dialog's window then keeps its size.
        Dialog(onDismissRequest = { changingPin = false }) {
            Surface(Modifier.width(360.dp)) { content() }
        }
    }
}
