/*
 * Composes a focusable settings card whose click pops the NavController back stack and whose body
 * is SettingsScreenCardContent. The card's click lambda is remembered inside a replace group and
 * rebuilt only when a different NavController instance arrives. isTV is passed unchanged to
 * AdaptiveFocusableCard.
 */
package com.example.new_sonic

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.navigation.NavController

internal class SettingsScreenCardLambda(
    private val navController: NavController,
    private val isTV: Boolean,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C151@6676L32,151@6723L377,151@6646L454:settings.kt#ag2l98")
        // Skip when the parameters are unchanged and the composer allows skipping
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1461625531, changed, -1, "com.example.new_sonic.SettingsScreen.<anonymous>.<anonymous> (settings.kt:151)")
            }
            composer.startReplaceGroup(-1212079233)
            sourceInformation(composer, "CC(remember):settings.kt#9igjgp")
            // As in SettingsScreenCardContent, changedInstance consumes a slot before the
            // remembered lambda is read, so these two calls must keep this order.
            val changedInstance = composer.changedInstance(navController)
            var remembered = composer.rememberedValue()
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
            // The body is wrapped by rememberComposableLambda so one composable wrapper around
            // SettingsScreenCardContent is kept across recompositions; because the body captures
            // the same navController, the card's own click and the inner IconButton both lead back
            // through popBackStack.
            AdaptiveFocusableCard(
                null,
                onClick,
                null,
                false,
                null,
                false,
                false,
                isTV,
                false,
                rememberComposableLambda(1518023356, true, SettingsScreenCardContent(navController), composer, 54),
                composer,
                817889280,
                381,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
