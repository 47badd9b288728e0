package com.example.new_sonic

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

/**
 * A box around [content] that reacts to a tap on a phone, and on a TV takes D-pad focus (shown by a
 * white border) and treats OK or Enter as the click. What onClick returns (a launched job, say) is
 * ignored.
 */
@Composable
fun AdaptiveFocusableCard(
    onClick: () -> Any?,
    isTV: Boolean,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    content: @Composable BoxScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val target = if (focusRequester != null) modifier.focusRequester(focusRequester) else modifier
    Box(
        modifier = if (isTV) {
            target
                .border(2.dp, if (isFocused) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
                .onKeyEvent { event ->
                    val ok = event.key == Key.DirectionCenter || event.key == Key.Enter
                    if (ok && event.type == KeyEventType.KeyUp) onClick()
                    ok
                }
                .focusable(interactionSource = interactionSource)
        } else {
            target.clickable { onClick() }
        },
        contentAlignment = Alignment.Center,
        content = content
    )
}
