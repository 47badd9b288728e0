/*
 * Lists example requests under a heading, one clickable card each, with larger sizes and spacing
 * when isTV is set. Clicking a card turns its request into a short title and writes it into the
 * shared contentTitle state, which SubmitRequestAction later reads as the title to submit.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ExampleRequestsItem(
    private val isTV: Boolean,
    private val exampleRequests: List<String>,
    private val contentTitle: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column {
            Text(
                text = "Exemples de demandes populaires",
                color = Color.White,
                fontSize = if (isTV) 18.sp else 16.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(bottom = if (isTV) 12.dp else 10.dp)
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(if (isTV) 12.dp else 10.dp)
            ) {
                // remember is keyed on the request, so each card keeps the same click lambda
                // across recompositions and gets a new one only if its text changes.
                exampleRequests.forEach { request ->
                    val onClick = remember(request) {
                        {
                            // Checks run in order and contains is case-sensitive, so a request
                            // naming both Marvel and comédie becomes Latest Marvel Movie, while
                            // lowercase marvel falls through to the full request text.
                            val title = when {
                                // Simplify title based on request content
                                request.contains("Marvel") -> "Latest Marvel Movie"
                                request.contains("Money Heist") -> "Money Heist"
                                request.contains("comédie") -> "French Romantic Comedy"
                                else -> request
                            }
                            contentTitle.value = title
                        }
                    }
                    AdaptiveFocusableCard(
                        content = {
                            ExampleRequestCardContent(
                                isTV = isTV,
                                text = request
                            )
                        },
                        onClick = onClick,
                        isTV = isTV
                    )
                }
            }
        }
    }
}
