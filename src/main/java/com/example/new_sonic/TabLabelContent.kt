/*
 * Draws one tab label with the name above a yellow underline. When the tab is selected, the name
 * is bold and fully white; otherwise it is semi-bold at 60% alpha. On selection the underline
 * fades in and grows out from the centre, and on deselection it fades and shrinks back to the
 * centre.
 */
package com.example.new_sonic

import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class TabLabelContent(
    private val isSelected: Boolean,
    private val tabName: String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Top arrangement with centred horizontal alignment stacks the name over the underline on
        // one shared centre line.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Despite the name, this colour switches at once; only the underline animates.
            val animatedTextColor = if (isSelected) Color.White else Color.White.copy(alpha = 0.6f)
            Text(
                text = tabName,
                color = animatedTextColor,
                fontSize = 17.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                modifier = Modifier.padding(vertical = 6.dp, horizontal = 0.dp)
            )
            // Expanding and shrinking from the center keeps the underline centred under the label
            // while it animates. It animates inside a 3 dp box, so selected and unselected tabs
            // keep the same height, during the animation too, and labels don't jump.
            Box(modifier = Modifier.height(3.dp)) {
                // The underline shows only while isSelected is true, and its fade and width change
                // run together on both enter and exit.
                androidx.compose.animation.AnimatedVisibility(
                    visible = isSelected,
                    enter = fadeIn(initialAlpha = 0f) + expandHorizontally(expandFrom = Alignment.CenterHorizontally),
                    exit = fadeOut(targetAlpha = 0f) + shrinkHorizontally(shrinkTowards = Alignment.CenterHorizontally)
                ) {
                    Box(
                        modifier = Modifier
                            .width((tabName.length * 7).dp)
                            .height(3.dp)
                            .background(Color(0xFFFFD046), shape = RoundedCornerShape(2.dp))
                    )
                }
            }
        }
    }
}
