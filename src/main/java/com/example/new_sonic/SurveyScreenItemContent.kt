/*
 * Renders the submit control of a custom content request form as a lazy list item: a focusable
 * card wrapping a full-width gradient button. Every form field and status flag is a MutableState
 * owned by the caller, so this class reads the entered values and writes loading, success and
 * error state back into them. A tap first checks that a content type is chosen and the title is
 * not blank. If the check passes, it launches submitCustomRequest on the supplied coroutine scope
 * with the current values; otherwise it sets an error message and sends nothing.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes state holders rather than plain values, so the remembered click lambdas read the latest
 * input through .value at click time instead of the values from the first composition.
 */
internal class SurveyScreenItemContent(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val isTV: Boolean,
    private val selectedContentType: MutableState<String?>,
    private val contentTitle: MutableState<String>,
    private val selectedLanguage: MutableState<String>,
    private val selectedGenre: MutableState<String>,
    private val additionalNotes: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val showSuccess: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block.
     */
    @Composable
    fun LazyItemScope.Content() {

        // The lambda is rebuilt only when the scope or context changes. This is safe across
        // recompositions because every field is read through .value when the lambda runs.
        val onSubmit: () -> Unit = remember(coroutineScope, context) {
            {
                // A title made only of whitespace counts as blank, so "   " fails the check just
                // as "" does.
                if (selectedContentType.value == null ||
                    contentTitle.value.isBlank()
                ) {
                    errorMessage.value =
                        "Veuillez s\u00e9lectionner le type de contenu et saisir le titre"
                } else {
                    // launch returns at once, so the click handler never waits for the request to
                    // finish.
                    coroutineScope.launch {
                        // orEmpty only satisfies the non-null parameter, because the null case
                        // already took the error branch. The three lambdas are passed in order:
                        // the loading flag setter, the success handler and the error handler that
                        // receives a message.
                        submitCustomRequest(
                            context,
                            selectedContentType.value.orEmpty(),
                            contentTitle.value,
                            selectedLanguage.value,
                            selectedGenre.value,
                            additionalNotes.value,
                            { isLoading.value = it },
                            {
                                // Clearing the error on success keeps a message from an earlier
                                // failed attempt from showing next to the success state.
                                showSuccess.value = true
                                errorMessage.value = null
                            },
                            { errorMessage.value = it }
                        )
                    }
                }
            }
        }

        // The card accepts the same submit action as the inner button, so focusing and selecting
        // the card also sends the request, unless one is already loading, as the button is then
        // disabled.
        AdaptiveFocusableCard(
            onClick = { if (!isLoading.value) onSubmit() },
            isTV = isTV
        ) {
            // The button's own click lambda repeats the same validation and launch steps as
            // onSubmit and is remembered with the same keys.
            Button(
                onClick = remember(coroutineScope, context) {
                    {
                        if (selectedContentType.value == null ||
                            contentTitle.value.isBlank()
                        ) {
                            errorMessage.value =
                                "Veuillez s\u00e9lectionner le type de contenu et saisir le titre"
                        } else {
                            coroutineScope.launch {
                                submitCustomRequest(
                                    context,
                                    selectedContentType.value.orEmpty(),
                                    contentTitle.value,
                                    selectedLanguage.value,
                                    selectedGenre.value,
                                    additionalNotes.value,
                                    { isLoading.value = it },
                                    {
                                        showSuccess.value = true
                                        errorMessage.value = null
                                    },
                                    { errorMessage.value = it }
                                )
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isTV) 64.dp else 56.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color(0xFF00D9FF), Color(0xFF00FFC5))
                        ),
                        RoundedCornerShape(12.dp)
                    ),
                enabled = !isLoading.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    disabledContainerColor = Color(0xFF37474F)
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                // While a request is loading, the spinner replaces the label and enabled =
                // !isLoading.value disables the button, so the button cannot start a second
                // request.
                if (isLoading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(if (isTV) 28.dp else 24.dp),
                        color = Color.White
                    )
                } else {
                    // The label uses 20sp on TV and 18sp elsewhere, matching the 64dp and 56dp
                    // button heights.
                    Text(
                        "Envoyer la demande",
                        color = Color.White,
                        fontSize = (if (isTV) 20 else 18).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
