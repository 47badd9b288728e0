/*
 * Flips one item's favourite flag. It reads the id set stored under the lowercased item type in
 * the private "AppPrefs" preferences. It adds or removes the id by the current state, updates the
 * Compose state and writes the set back asynchronously with apply.
 */
package com.example.new_sonic

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState

class FavoriteToggler(
    private val context: Context,
    private val itemType: String,
    private val itemId: Int,
    private val isFavorite: MutableState<Boolean>
) {

    suspend fun toggle() {
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

        val rawSet=
            prefs.getStringSet(itemType.lowercase(), emptySet()) ?: mutableSetOf()
        // The stored set is copied before any change, because the instance returned by
        // getStringSet must not be edited in place.
        val currentSet = rawSet.toMutableSet()


        if (isFavorite.value) {
            currentSet.remove(itemId.toString())
            isFavorite.value = false
        } else {
            currentSet.add(itemId.toString())
            isFavorite.value = true
        }
        Log.d("FavoritesLoader", "Movies: $currentSet")
        Log.d("FavoritesLoader", "Movies: ${itemType.lowercase()}")
        prefs.edit()
            .putStringSet(itemType.lowercase(), currentSet)
            .apply()
    }


}
