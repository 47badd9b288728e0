/*
 * Reads the current form values from shared state and passes them to submitCustomRequest, whose
 * callbacks update the loading, success and error states.
 */
package com.example.new_sonic

import android.content.Context

import androidx.compose.runtime.MutableState

class SubmitRequestAction(
    private val context: Context,
    private val selectedContentType: MutableState<String?>,
    private val contentTitle: MutableState<String>,
    private val selectedLanguage: MutableState<String>,
    private val selectedGenre: MutableState<String>,
    private val additionalNotes: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val showSuccess: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) {
    suspend operator fun invoke() {
        // Values are copied before the suspending call, so edits made while it runs don't change
        // what is sent; a null content type is sent as an empty string.
        val contentType = selectedContentType.value ?: ""
        val title = contentTitle.value
        val language = selectedLanguage.value
        val genre = selectedGenre.value
        val notes = additionalNotes.value
        submitCustomRequest(
            context,
            contentType,
            title,
            language,
            genre,
            notes,
            { loading -> isLoading.value = loading },
            {
                // Success also clears any earlier error, so ErrorMessageItem then shows empty
                // text.
                showSuccess.value = true
                errorMessage.value = null
            },
            { error ->
                errorMessage.value = error
            }
        )
    }
}
