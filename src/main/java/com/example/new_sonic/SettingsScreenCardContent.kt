/*
 * Draws the inside of the back card: an IconButton whose click pops the NavController back stack
 * and whose icon comes from a shared singleton lambda. SettingsScreenCardLambda wraps an instance
 * of this class as the content passed to AdaptiveFocusableCard, so the button and the card around
 * it each navigate back.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavController

internal class SettingsScreenCardContent(
    private val navController: NavController,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(
        boxScope: BoxScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@6770L32,152@6749L329:settings.kt#ag2l98")
        // Skip when the parameters are unchanged and the composer allows skipping
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1518023356, changed, -1, "com.example.new_sonic.SettingsScreen.<anonymous>.<anonymous>.<anonymous> (settings.kt:152)")
            }
            composer.startReplaceGroup(-738387266)
            sourceInformation(composer, "CC(remember):settings.kt#9igjgp")
            // changedInstance compares navController by identity with the value stored at the last
            // composition and stores the new one in its own slot, so it has to stay before
            // rememberedValue or the slot that is read would shift.
            val changedInstance = composer.changedInstance(navController)
            var remembered = composer.rememberedValue()
            // A different NavController instance forces a new lambda, so the stored handler pops
            // the back stack of the controller this composition received.
            if (changedInstance || remembered === Composer.Empty) {
                remembered = {
                    navController.popBackStack()
                    Unit
                }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            IconButton(
                onClick,
                null,
                false,
                null,
                null,
                `ComposableSingletons$SettingsKt`.INSTANCE.`getLambda_1$app_internalDebug`(),
                composer,
                196608,
                30,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
