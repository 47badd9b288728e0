/*
 * Saves the bouquet on/off map, then clears the HomeCache preferences and runs the callback, doing
 * the same cleanup as clearHomeCacheAndNotify.
 */
package com.example.new_sonic

import android.content.Context

fun saveBouquetSelectionsAndReset(
    context: Context,
    bouquetMap: Map<String, Boolean>,
    onSettingsUpdated: () -> Unit
) {
    saveBouquetSelections(context, bouquetMap)
    val sharedPref = context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE)
    sharedPref.edit().clear().apply()
    onSettingsUpdated()
}
