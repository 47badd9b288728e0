/*
 * Shows the "Reorder Categories" row of the settings list through SettingsMenuItem. The row is
 * highlighted while focusedOption holds that label, and clicking it sets focusedOption to the
 * label. No navigation or loading happens here; the only effect of a click is the write to the
 * shared state.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SettingsScreenReorderItem(
    private val isTV: Boolean,
    private val focusedOption: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C202@8859L40,199@8642L340:settings.kt#ag2l98")
        // Skip when the parameters are unchanged and the composer allows skipping
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(844186617, changed, -1, "com.example.new_sonic.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (settings.kt:199)")
            }
            val name = "Reorder Categories"
            // Because focusedOption is shared by every row, at most one of the rows comparing
            // against it can be selected at a time.
            val selected = focusedOption.value == "Reorder Categories"
            // The remembered value lives inside this replace group, so the read, the optional
            // update and endReplaceGroup have to stay together between start and end.
            composer.startReplaceGroup(-812457116)
            sourceInformation(composer, "CC(remember):settings.kt#9igjgp")
            var remembered = composer.rememberedValue()
            // Only focusedOption is captured and it is never compared, so the lambda stored here
            // is not rebuilt on later compositions.
            if (remembered === Composer.Empty) {
                remembered = {
                    focusedOption.value = "Reorder Categories"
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
                3462,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
