/*
 * Builds the content request form as a LazyColumn over state held in remember: the type, four text
 * fields, and the loading, success and error flags. The success flag picks one of two layouts: the
 * form, or a thank-you message whose button clears every field and brings the form back. The last
 * form item, SurveyScreenItemContent, is handed all this state. submitCustomRequest posts the
 * fields as JSON and reports through three callbacks, keeping the loading flag set only while the
 * request runs.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// What a request can be for: the label shown and the value sent as "content_type" (the app's own
// type names).
private val requestContentTypes = listOf("Film" to "movies", "Série" to "series")

// Each names what ExampleRequestsItem turns into a title ("Marvel", "Money Heist", "comédie").
private val exampleRequests = listOf(
    "Le dernier film Marvel",
    "La série Money Heist (La Casa de Papel)",
    "Une comédie romantique française"
)

/**
 * The content request form: the user names a film or a series the service lacks, with its
 * language, genre and notes, and sends it to the server; once sent, a new request starts from an
 * empty form.
 */
@Composable
fun SurveyScreen(navController: NavController) {
    val context = LocalContext.current
    val isTV = remember { context.isTvDevice() }
    val coroutineScope = rememberCoroutineScope()
    // Null until a type card is tapped; it holds the sent value ("movies" or "series"), not the
    // label.
    val selectedContentType = remember { mutableStateOf<String?>(null) }
    val contentTitle = remember { mutableStateOf("") }
    val selectedLanguage = remember { mutableStateOf("") }
    val selectedGenre = remember { mutableStateOf("") }
    val additionalNotes = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val showSuccess = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Text is larger on TV (18sp) than on a phone (16sp).
    val fontSize = if (isTV) 18.sp else 16.sp

    LazyColumn(
        Modifier.fillMaxSize().background(Color(0xFF0D1B2A)),
        contentPadding = PaddingValues(if (isTV) 32.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (isTV) 16.dp else 12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                NavigateBackCardContent(navController, isTV)
                Text("Demande de contenu", color = Color.White, fontSize = if (isTV) 24.sp else 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        // While the thank-you message shows, the form items are not emitted at all, but their
        // values stay in state until reset clears them.
        if (showSuccess.value) {
            item {
                // Empties the form and shows it again for the next request.
                val reset = {
                    selectedContentType.value = null
                    listOf(contentTitle, selectedLanguage, selectedGenre, additionalNotes).forEach { it.value = "" }
                    errorMessage.value = null
                    showSuccess.value = false
                }
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(
                        "Votre demande a bien été envoyée. Merci !",
                        color = Color(0xFF00FFC5),
                        fontSize = fontSize,
                        textAlign = TextAlign.Center
                    )
                    // reset clears the fields before hiding the message, so the form reappears
                    // already empty.
                    AdaptiveFocusableCard(onClick = reset, isTV = isTV) {
                        Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2942)), shape = RoundedCornerShape(12.dp)) {
                            Text(
                                "Faire une autre demande",
                                color = Color.White,
                                fontSize = fontSize,
                                modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp)
                            )
                        }
                    }
                }
            }
        } else {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each card is highlighted when the selected value equals its own value.
                    requestContentTypes.forEach { (label, value) ->
                        AdaptiveFocusableCard(onClick = { selectedContentType.value = value }, isTV = isTV) {
                            Card(
                                colors = CardDefaults.cardColors(
                                    containerColor = if (selectedContentType.value == value) Color(0xFF0097A7) else Color(0xFF1A2942)
                                ),
                                shape = RoundedCornerShape(20.dp)
                            ) {
                                Text(
                                    label,
                                    color = Color.White,
                                    fontSize = fontSize,
                                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp)
                                )
                            }
                        }
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the type and the title are required; SurveyScreenItemContent checks them.
                    listOf(
                        "Titre" to contentTitle,
                        "Langue" to selectedLanguage,
                        "Genre" to selectedGenre,
                        "Remarques" to additionalNotes
                    ).forEach { (label, state) ->
                        TextField(
                            value = state.value,
                            onValueChange = { state.value = it },
                            label = { Text(label) },
                            singleLine = true,
                            colors = darkFieldColors(),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
            // contentTitle is passed in so that ExampleRequestsItem can write the title field.
            item { with(ExampleRequestsItem(isTV, exampleRequests, contentTitle)) { Content() } }
            // Shown only while an error message is set; reset clears it.
            if (errorMessage.value != null) {
                item { with(ErrorMessageItem(isTV, errorMessage)) { Content() } }
            }
            item {
                with(
                    SurveyScreenItemContent(
                        coroutineScope, context, isTV, selectedContentType, contentTitle, selectedLanguage,
                        selectedGenre, additionalNotes, isLoading, showSuccess, errorMessage
                    )
                ) { Content() }
            }
        }
    }
}

// One example in ExampleRequestsItem; the AdaptiveFocusableCard around it takes the click.
@Composable
internal fun ExampleRequestCardContent(isTV: Boolean, text: String) {
    // The Card has no click handler of its own. On TV it uses 16sp text with 20 by 14 dp padding;
    // elsewhere 14sp with 16 by 12 dp.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2942)),
        shape = RoundedCornerShape(12.dp)
    ) {
        Text(
            text,
            color = Color.White,
            fontSize = if (isTV) 16.sp else 14.sp,
            modifier = Modifier.padding(horizontal = if (isTV) 20.dp else 16.dp, vertical = if (isTV) 14.dp else 12.dp)
        )
    }
}

/**
 * Posts the request as JSON to "$BASE_URL/content_request". A 2xx answer is a success; any other
 * gives the answer's "message" to onError. Only the call runs on Dispatchers.IO: the callbacks
 * write the form's Compose state, so they run on the caller's thread.
 */
suspend fun submitCustomRequest(
    context: Context,
    contentType: String,
    title: String,
    language: String,
    genre: String,
    notes: String,
    onLoading: (Boolean) -> Unit,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    // A new ApiService for each request; its gson, client and BASE_URL build and send the call.
    val apiService = ApiService(context)
    // Set before try, so the finally below always pairs it with onLoading(false), whether the
    // request succeeds, is refused or throws.
    onLoading(true)
    try {
        // The JSON keys are the ones the server reads; the type is sent as its value, such as
        // "movies", not its label.
        val json = apiService.gson.toJson(
            mapOf("content_type" to contentType, "title" to title, "language" to language, "genre" to genre, "notes" to notes)
        )
        val request = Request.Builder()
            .url("${apiService.BASE_URL}/content_request")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        // The body is read inside use, so the response is closed before the result leaves
        // Dispatchers.IO; a missing body becomes an empty string.
        val (isSuccessful, body) = withContext(Dispatchers.IO) {
            apiService.client.newCall(request).execute().use { it.isSuccessful to it.body?.string().orEmpty() }
        }
        if (isSuccessful) {
            // onSuccess runs inside try, so an exception it throws also reaches onError.
            onSuccess()
        } else {
            // The body may be empty or not JSON; then the plain message stands in.
            val message = runCatching { JSONObject(body).getString("message") }.getOrNull()
            // Used when the error body has no readable "message".
            onError(message ?: "La demande n'a pas pu être envoyée")
        }
    } catch (e: Exception) {
        // Any exception, from building the request, the network or a callback, becomes a network
        // error with its localized message.
        onError("Erreur réseau : ${e.localizedMessage}")
    } finally {
        // Runs last in every case, after onSuccess or onError.
        onLoading(false)
    }
}
