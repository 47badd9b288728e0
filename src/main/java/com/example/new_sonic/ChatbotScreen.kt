package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// The chat's content types: the label shown and the value sent as the request's "type". The values
// are the type names the recommendations come back with, which RecommendationClickAction maps to
// the app's "movies" and "series".
private val chatContentTypes = listOf("Films" to "films", "Séries TV" to "séries tv")

// Ready-made questions; choosing one sends it as it is, like a typed message.
private val suggestedPhrases = listOf(
    "Un film d'action pour ce soir",
    "Une comédie à voir en famille",
    "Une série policière captivante",
    "Quelque chose comme Breaking Bad"
)

/**
 * The recommendation chat: the user asks in words for a film or a series of the chosen type, the
 * server answers with a message and the titles it recommends, and a title opens its details.
 */
@Composable
fun ChatbotScreen(navController: NavController) {
    val context = LocalContext.current
    val isTV = remember { context.isTvDevice() }
    val coroutineScope = rememberCoroutineScope()
    val conversationHistory = remember { mutableStateListOf<ConversationItem>() }
    val showWelcomeMessage = remember { mutableStateOf(true) }
    val selectedType = remember { mutableStateOf(chatContentTypes.first().second) }
    val input = remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // SendPhraseAction adds the message to the history, hides the welcome and starts the request.
    val send = { phrase: String ->
        SendPhraseAction(phrase, conversationHistory, coroutineScope, showWelcomeMessage, context, selectedType)()
    }
    val sendInput: () -> Unit = {
        // The server refuses an empty message, so a blank field sends nothing.
        if (input.value.isNotBlank()) {
            send(input.value.trim())
            input.value = ""
        }
    }

    // Keyed on the last item, so the list also follows when its reply replaces the loading card.
    LaunchedEffect(conversationHistory.lastOrNull()) {
        if (conversationHistory.isNotEmpty()) listState.animateScrollToItem(conversationHistory.lastIndex)
    }

    Column(
        Modifier.fillMaxSize().background(Color(0xFF0D1B2A)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NavigateBackCardContent(navController, isTV)
            Spacer(Modifier.width(16.dp))
            TopAppBarIcon(isTV)
            Text("Assistant", color = Color.White, fontSize = if (isTV) 24.sp else 20.sp, fontWeight = FontWeight.Bold)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            chatContentTypes.forEach { (label, value) ->
                AdaptiveFocusableCard(onClick = { selectedType.value = value }, isTV = isTV) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = if (selectedType.value == value) Color(0xFF0097A7) else Color(0xFF1A2942)
                        ),
                        shape = RoundedCornerShape(20.dp)
                    ) {
                        Text(
                            label,
                            color = Color.White,
                            fontSize = if (isTV) 16.sp else 14.sp,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                }
            }
        }

        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(suggestedPhrases) { phrase ->
                AdaptiveFocusableCard(onClick = { send(phrase) }, isTV = isTV) { PhraseCard(isTV, phrase) }
            }
        }

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (showWelcomeMessage.value) {
                item {
                    Text(
                        "Bonjour ! Dites-moi ce que vous avez envie de regarder et je vous proposerai des titres.",
                        color = Color.White,
                        fontSize = if (isTV) 18.sp else 16.sp
                    )
                }
            }
            items(conversationHistory) { entry ->
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The user's message on the right, the answer under it on the left.
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E3A5F)),
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            Text(
                                entry.userMessage,
                                color = Color.White,
                                fontSize = if (isTV) 18.sp else 16.sp,
                                modifier = Modifier.padding(
                                    horizontal = if (isTV) 24.dp else 20.dp,
                                    vertical = if (isTV) 16.dp else 12.dp
                                )
                            )
                        }
                    }
                    Box(Modifier.fillMaxWidth()) {
                        val response = entry.botResponse
                        when {
                            entry.isLoading -> AdaptiveFocusableCardContent(isTV)(this)
                            entry.errorMessage != null -> ErrorCardContent(entry, isTV)(this)
                            response != null -> ResponseCardContent(response, isTV)(this)
                        }
                    }
                    val recommendations = entry.botResponse?.recommendations.orEmpty()
                    if (recommendations.isNotEmpty()) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(if (isTV) 12.dp else 8.dp)) {
                            items(recommendations) { recommendation ->
                                AdaptiveFocusableCard(
                                    onClick = RecommendationClickAction(recommendation, navController),
                                    isTV = isTV
                                ) {
                                    // Sized to hold the cover (90 or 130 dp high) and two lines of title.
                                    Card(
                                        modifier = Modifier.size(
                                            if (isTV) 150.dp else 110.dp,
                                            if (isTV) 190.dp else 140.dp
                                        ),
                                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2942)),
                                        shape = RoundedCornerShape(12.dp)
                                    ) {
                                        RecommendationCardContent(!recommendation.cover.isNullOrBlank(), isTV, recommendation)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextField(
                value = input.value,
                onValueChange = { input.value = it },
                label = { Text("Votre message") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { sendInput() }),
                colors = darkFieldColors(),
                modifier = Modifier.weight(1f)
            )
            AdaptiveFocusableCard(onClick = sendInput, isTV = isTV) {
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = "Envoyer",
                    tint = Color.White,
                    modifier = Modifier.padding(12.dp).size(if (isTV) 32.dp else 28.dp)
                )
            }
        }
    }
}

// The text fields of the chat and the request form: the default container is light, so it is
// darkened to keep the white text readable.
@Composable
internal fun darkFieldColors() = TextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedContainerColor = Color(0xFF1A2942),
    unfocusedContainerColor = Color(0xFF1A2942),
    unfocusedLabelColor = Color.LightGray
)

/**
 * Body of the loading card (AdaptiveFocusableCardContent) that stands for the answer while it is
 * awaited; same paddings as the response and error cards, so the answer takes its place without a
 * jump.
 */
@Composable
internal fun AdaptiveCardBody(isTV: Boolean) {
    Row(
        modifier = Modifier.padding(
            horizontal = if (isTV) 24.dp else 20.dp,
            vertical = if (isTV) 20.dp else 16.dp
        ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(if (isTV) 20.dp else 16.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        Text("...", color = Color.White, fontSize = if (isTV) 18.sp else 16.sp)
    }
}

// Fills the cover's slot of a recommendation card while the cover loads.
@Composable
internal fun RecommendationImageLoading(isTV: Boolean) {
    Box(Modifier.fillMaxSize().background(Color(0xFF2D3E50)), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(if (isTV) 28.dp else 20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    }
}

// Stands for a cover that failed to load: the title's first letter on the text-only card's gradient.
@Composable
internal fun RecommendationImageError(recommendation: Recommendation, isTV: Boolean) {
    Box(
        Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xFF2D3E50), Color(0xFF34495E)))),
        contentAlignment = Alignment.Center
    ) {
        Text(
            recommendation.title.take(1).uppercase(),
            color = Color.White,
            fontSize = if (isTV) 40.sp else 32.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Posts the message and the content type as a form to "$BASE_URL/chat" and hands the answer,
 * {"message", "recommendations": [{"id", "title", "type", "cover"}]}, to onSuccess. Only the call
 * runs on Dispatchers.IO: the callbacks write the conversation's Compose state, so they run on the
 * caller's thread (the screen's main-thread scope, through sendChatMessage).
 */
suspend fun sendChatRequest(
    context: Context,
    message: String,
    type: String,
    onLoading: (Boolean) -> Unit,
    onSuccess: (ChatMessage) -> Unit,
    onError: (String) -> Unit
) {
    val apiService = ApiService(context)
    onLoading(true)
    try {
        val request = Request.Builder()
            .url("${apiService.BASE_URL}/chat")
            .post(FormBody.Builder().add("message", message).add("type", type).build())
            .build()
        val (response, body) = withContext(Dispatchers.IO) {
            apiService.client.newCall(request).execute().use { it to it.body?.string().orEmpty() }
        }
        // reportNetworkError ends the loading itself; the other outcomes end it here.
        onLoading(false)
        if (!response.isSuccessful) {
            sendChatServerError(onError, response)
        } else {
            val json = JSONObject(body)
            val items = json.optJSONArray("recommendations") ?: JSONArray()
            val recommendations = List(items.length()) { index ->
                val item = items.getJSONObject(index)
                // optString gives a numeric id as its text; a null or missing cover means no image.
                Recommendation(
                    id = item.optString("id"),
                    title = item.optString("title"),
                    type = item.optString("type"),
                    cover = if (item.isNull("cover")) null else item.optString("cover")
                )
            }
            // sendChatSuccess would throw on a missing message, so such an answer counts as a failure.
            if (json.isNull("message")) sendChatError(onError)
            else sendChatSuccess(onSuccess, json.getString("message"), recommendations)
        }
    } catch (e: Exception) {
        reportNetworkError(onLoading, onError, e)
    }
}
