/*
 * Shows the "URLs List" row of the settings list. Clicking it marks the row focused and launches a
 * coroutine that loads the server URL list from apiService and the selected URL id from context
 * into shared state. isLoadingUrls is true while the load runs and false afterwards, and failures
 * are logged rather than rethrown.
 */
package com.example.new_sonic

import android.content.Context
import android.util.Log
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsScreenUrlsItem(
    private val coroutineScope: CoroutineScope,
    private val apiService: ApiService,
    private val context: Context,
    private val isTV: Boolean,
    private val focusedOption: MutableState<String>,
    private val isLoadingUrls: MutableState<Boolean>,
    private val serverUrls: MutableState<List<Map<String, Any>>>,
    private val selectedUrlId: MutableState<Int>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C220@9737L671,217@9538L953:settings.kt#ag2l98")
        // Skip when the parameters are unchanged and the composer allows skipping
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1528147323, changed, -1, "com.example.new_sonic.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (settings.kt:217)")
            }
            val name = "URLs List"
            val selected = focusedOption.value == "URLs List"
            composer.startReplaceGroup(-812428389)
            sourceInformation(composer, "CC(remember):settings.kt#9igjgp")
            // The click handler is rebuilt whenever one of the captured instances changes
            val changedInstances = composer.changedInstance(coroutineScope) or
                composer.changedInstance(apiService) or
                composer.changedInstance(context)
            var remembered = composer.rememberedValue()
            // The four MutableState holders are not compared, so only a new coroutineScope,
            // apiService or context rebuilds the lambda; the states stay as first captured.
            if (changedInstances || remembered === Composer.Empty) {
                remembered = {
                    focusedOption.value = "URLs List"
                    coroutineScope.launch { ->
                        isLoadingUrls.value = true
                        // Each click launches a separate coroutine and nothing here cancels an
                        // earlier one, so onClick returns at once while the fetch runs.
                        try {
                            // If listUrls throws, the list and the selected id stay as they were.
                            serverUrls.value = apiService.listUrls()
                            Log.d("serverUrls", serverUrls.value.toString())
                            // getSelectedUrlId is read only once listUrls has returned, so if it
                            // throws, serverUrls already holds the new list while selectedUrlId
                            // keeps its old value.
                            selectedUrlId.value = getSelectedUrlId(context)
                            Log.d("selectedUrlId", selectedUrlId.value.toString())
                        } catch (e: Exception) {
                            Log.e("serverUrls", "Failed to load the URL list", e)
                        } finally {
                            // Resetting in finally clears the loading flag both after success and
                            // after a caught exception.
                            isLoadingUrls.value = false
                        }
                    }
                    Unit
                }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            SettingsMenuItem(
                name,
                selected,
                onClick,
                isTV,
                composer,
                3078,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
