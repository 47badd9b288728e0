/*
 * Turns a channel-player navigation entry into the arguments that ComposePlayer takes. The
 * selected item, its list and all categories arrive as JSON strings. The list and the categories
 * fall back to values saved in private preferences unless the entry is marked as favorite or
 * search. Gson parses each string into maps, and a parse failure yields null instead of throwing.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.gson.Gson

internal class ChannelPlayerScreen(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val context = LocalContext.current
        val prefs = context.getSharedPreferences("channel_player_prefs", Context.MODE_PRIVATE)
        val gson = Gson()

        val isFavoriteOrSearch = backStackEntry.arguments?.getBoolean("isFavoriteOrSearch") ?: false
        val itemJson = backStackEntry.arguments?.getString("item")
        // Example: a favorite entry with no items argument gets null here, not the saved list.
        val itemsJson = backStackEntry.arguments?.getString("items")
            ?: if (!isFavoriteOrSearch) prefs.getString("channel_items", null) else null
        val allItemsJson = backStackEntry.arguments?.getString("allItems")
            ?: if (!isFavoriteOrSearch) prefs.getString("channel_all_categories", null) else null
        val category = backStackEntry.arguments?.getString("category")
        // Bundle.getInt returns 0 for a missing key, so this is null only when the entry has no
        // arguments.
        val categoryId = backStackEntry.arguments?.getInt("categoryId")

        // Parse using type-specific TypeTokens
        val itemMap: HashMap<String, Any>? = itemJson?.let {
            // Gson reads JSON numbers in these maps as Double.
            try { gson.fromJson(it, ChannelItemMapType().type) as HashMap<String, Any> } catch (e: Exception) { null }
        }
        val itemsMap: ArrayList<HashMap<String, Any>>? = itemsJson?.let {
            try { gson.fromJson(it, ChannelItemsMapType().type) } catch (e: Exception) { null }
        }
        val allItemsMap: ArrayList<HashMap<String, Any>>? = allItemsJson?.let {
            try { gson.fromJson(it, AllItemsMapType().type) } catch (e: Exception) { null }
        }

        ComposePlayer(itemMap, category, categoryId, itemsMap, allItemsMap, navController)
    }
}
