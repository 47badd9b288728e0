/*
 * Drives the chatbot and the content-request form through the app's own screens under Robolectric,
 * against the backend held by AppRun. Each test starts from home with openHome, taps by visible
 * text or content description, and waits for texts to appear, because replies arrive
 * asynchronously. The chatbot tests check the suggestion counts, the server's error text, and that
 * each reply stays with the message that asked for it. The form test reads back what the backend
 * recorded, and `run` is closed after every test.
 */
package com.example.new_sonic

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.google.gson.JsonObject
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasAnyDescendant

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatbotAndSurveyTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(MainThreadEffects)
    /**
     * Drops the "ads" entry from the run's data, so no advertisement comes up over the screens
     * these tests tap.
     */
    private val run = AppRun { remove("ads") }

    /**
     * Closing the run after each test keeps one test's app and backend from carrying over into the
     * next.
     */
    @After fun tearDown() = run.close()

    private fun click(text: String) = compose.clickText(text)

    /**
     * Finds the editable node by the text it shows, its label, and replaces its content rather
     * than appending, so typing into the same field twice leaves only the second text.
     */
    private fun type(field: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(text)

    @Test fun aPhraseAsksForFilmsAndARecommendationOpensItsDetails() {
        compose.openHome(run)
        compose.onNodeWithContentDescription("Chatbot").performClick()
        // Tapping a suggested phrase sends it as the message, and the reply states how many films
        // it found: one here.
        click("Un film d'action pour ce soir")
        compose.waitForText("1 suggestion(s)")
        click("The Chase")
        compose.waitForText("Director: Lena Ortiz")
    }

    @Test fun aTypedMessageAsksForTheChosenTypeAndARefusedOneShowsTheServerError() {
        compose.openHome(run)
        compose.onNodeWithContentDescription("Chatbot").performClick()
        // Choosing the series type first makes the typed message ask for series, so the reply
        // lists a series rather than a film.
        click("Séries TV")
        type("Votre message", "comedy please")
        compose.onNodeWithContentDescription("Envoyer").performClick()
        compose.waitForText("Office Days")
        // The user's own message stays in the conversation beside the reply.
        compose.onNodeWithText("comedy please").assertExists()
        // The server refuses this message, and the conversation shows the HTTP status instead of
        // suggestions.
        type("Votre message", "?!")
        compose.onNodeWithContentDescription("Envoyer").performClick()
        compose.waitForText("Server error: 400")
    }

    // A slow server: the second message is sent before the first one's reply comes.
    @Test fun eachReplyGoesToItsOwnMessageWhenTheSecondIsSentBeforeTheFirstReply() {
        // Delays the backend's "/chat" replies by 1 000 ms, so the second message goes out while
        // the first is still unanswered.
        run.data.add("reply_ms", JsonObject().apply { addProperty("/chat", 1_000) })
        compose.openHome(run)
        compose.onNodeWithContentDescription("Chatbot").performClick()
        click("Un film d'action pour ce soir")
        type("Votre message", "comedy please")
        compose.onNodeWithContentDescription("Envoyer").performClick()
        // The second reply quotes its own message, so it was matched to that request and not
        // simply to the order in which replies arrived.
        compose.waitForText("suggestion(s) for \"comedy please\"")
        // The conversation scrolled back to its first message.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("comedy please"))).performScrollToIndex(0)
        compose.waitForText("1 suggestion(s) for \"Un film d'action pour ce soir\"")
    }

    @Test fun aRequestNeedsTypeAndTitleIsSentAndANewOneStartsEmpty() {
        compose.openHome(run)
        compose.openEntry("Request content")
        compose.waitForText("Demande de contenu")
        // Without a title nothing is sent; an example fills it.
        val form = compose.onNode(hasScrollAction())
        // Scrolls the form until the text is composed before clicking it, because a lazily laid
        // out form has nodes only for what is in view.
        val formClick = { text: String -> form.performScrollToNode(hasText(text)); click(text) }
        formClick("Série")
        formClick("Envoyer la demande")
        // Sending with only the type tapped gets the validation message, and nothing is recorded.
        compose.waitForText("Veuillez sélectionner le type de contenu")
        // The example fills the title; the assertion below shows that the backend receives the
        // plain title, without the parenthesised part.
        formClick("La série Money Heist (La Casa de Papel)")
        type("Langue", "Espagnol")
        formClick("Envoyer la demande")
        compose.waitForText("Votre demande a bien été envoyée")
        val request = run.backend.contentRequests.single()
        // single() also fails if more than one request was recorded, so the earlier refused send
        // must not have reached the backend.
        assertEquals(listOf("series", "Money Heist", "Espagnol"), listOf("content_type", "title", "language").map { request.get(it).asString })
        click("Faire une autre demande")
        compose.waitForText("Titre")
        // After "Faire une autre demande" the title field is back and the earlier title appears
        // nowhere, so the form was reset.
        compose.onAllNodesWithText("Money Heist").assertCountEquals(0)
    }
}
