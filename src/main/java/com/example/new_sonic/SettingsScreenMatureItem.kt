/*
 * Shows the "Show/Hide Mature content" row of the settings list through SettingsMenuItem, selected
 * while focusedOption equals that exact label. A click stores the label in focusedOption, which
 * moves the selection away from any other row reading the same state. The click lambda is
 * remembered once per group and passed on unchanged.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SettingsScreenMatureItem(
    private val isTV: Boolean,
    private val focusedOption: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C211@9310L46,208@9081L358:settings.kt#ag2l98")
        // Skip when the parameters are unchanged and the composer allows skipping
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-961316678, changed, -1, "com.example.new_sonic.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (settings.kt:208)")
            }
            val name = "Show/Hide Mature content"
            // The match is an exact string comparison, so a label that differs only in case, such
            // as "show/hide mature content", leaves this row unselected.
            val selected = focusedOption.value == "Show/Hide Mature content"
            composer.startReplaceGroup(-812442678)
            sourceInformation(composer, "CC(remember):settings.kt#9igjgp")
            var remembered = composer.rememberedValue()
            // Composer.Empty appears only when the slot has never been written, so the lambda is
            // created on the first composition alone and the same instance goes to
            // SettingsMenuItem afterwards.
            if (remembered === Composer.Empty) {
                remembered = {
                    focusedOption.value = "Show/Hide Mature content"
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
